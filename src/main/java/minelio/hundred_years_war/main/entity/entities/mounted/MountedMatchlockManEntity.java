/*
 * Runs a mounted matchlock soldier that keeps a companion horse on the server side. tick() spawns
 * the horse, or re-finds it by its saved UUID after a load. The shift-click scroll recall stores
 * the horse's data inside the soldier's own tag, and readAdditionalSaveData turns that key back
 * into a pending spawn. The fields mountedHorse, horseUUID, horseSpawned, needsHorseSpawn and
 * savedHorseData are the shared state that tick, spawnHorse, setHorseEnabled,
 * restoreTemplateVehicle and the save methods read and reset. Toggling horse mode is gated by a
 * cooldown that tick counts down.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.HorseModeAction;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.MatchlockManEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.goals.HywNearestAttackableTargetGoal;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;

public class MountedMatchlockManEntity extends MatchlockManEntity implements CavalryUnit, HorseRider, CavalryMountToggleable, TemplateVehicleAware {
    // Attack reach distance
    private static final float ATTACK_REACH = 80.0F;

    // Movement speed
    private static final float MOVEMENT_SPEED = 0.30f;

    // Ranged attack damage
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.0f;

    // NPC horse riding fields
    private boolean horseSpawned = false;
    /**
     * Live reference to the ridden horse. It is not written to NBT, so after a load it stays null
     * until tick finds the horse again by horseUUID.
     */
    private AbstractHorse mountedHorse;
    private UUID horseUUID;
    /**
     * Starts true, and readAdditionalSaveData keeps it true when the key is absent, so older saves
     * load as mounted.
     */
    private boolean horseEnabled = true;
    /**
     * Set to 600 by setHorseEnabled and decremented once per tick, so a toggle blocks the next one
     * for 600 ticks.
     */
    private int horseToggleCooldownTicks = 0;
    private HorseModeAction horseModeAction;
    /**
     * Horse NBT waiting to be applied by spawnHorse. It is cleared only after a read that does not
     * throw.
     */
    private CompoundTag savedHorseData; // For template/item conversion
    /**
     * Set when SavedHorseData is loaded, so that tick spawns a horse even if horseSpawned was true
     * in the save.
     */
    private boolean needsHorseSpawn = false;

    public MountedMatchlockManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createMountedMatchlockManAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0f)
                .add(Attributes.ARMOR, 0.0f)
                .add(Attributes.MAX_HEALTH, 30.0f)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0f)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public double getHorseSpeed() {
        // Speed reported for the horse this rider uses, above the rider's own 0.30 walking base.
        return 0.34;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("HorseSpawned", horseSpawned);
        compound.putBoolean("HorseEnabled", horseEnabled);
        compound.putInt("HorseToggleCooldown", horseToggleCooldownTicks);
        if (horseUUID != null) {
            compound.putUUID("HorseUUID", horseUUID);
        }
        // Save horse data for template/item conversion
        if (savedHorseData != null) {
            compound.put("SavedHorseData", savedHorseData);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        horseSpawned = compound.getBoolean("HorseSpawned");
        // A missing key reads as enabled, while an explicit false disables the horse.
        horseEnabled = !compound.contains("HorseEnabled") || compound.getBoolean("HorseEnabled");
        horseToggleCooldownTicks = compound.getInt("HorseToggleCooldown");
        if (compound.hasUUID("HorseUUID")) {
            horseUUID = compound.getUUID("HorseUUID");
        }
        // Load horse data for template/item conversion
        if (compound.contains("SavedHorseData")) {
            savedHorseData = compound.getCompound("SavedHorseData");
            // A tag that carries SavedHorseData (for example, from a scroll) means the old horse
            // was discarded, so a new one must be spawned from that data instead of searching for
            // the old UUID.
            needsHorseSpawn = true;
            horseSpawned = false; // Reset so we can spawn the new horse
        }
    }

    @Override
    public Item getScrollType() {
        // Only levels 2 and 3 have a scroll. Any other level gives null, which makes
        // canConvertToScroll return false.
        return switch (this.getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_MATCHLOCKMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_MATCHLOCKMAN_3.get();
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();

        // Mounted Matchlockman gets higher ranged damage growth
        AttributeInstance rangedAttackDamage = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            // Adds 0.1 on top of whatever the superclass already did. For example, a base of 2.0
            // left unchanged by super becomes 2.1 after one level-up.
            rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1);
        }
    }

    @Override
    public void tick() {
        super.tick();

        if (horseToggleCooldownTicks > 0) {
            horseToggleCooldownTicks--;
        }

        // Apply horse speed boost to the rider only when the horse is active.
        if (!this.level().isClientSide) {
            // Re-applied on every server tick: 0.30 with the horse and 0.28 on foot. This keeps
            // the value correct after loads or toggles.
            setAttributeBaseValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, horseEnabled ? MOVEMENT_SPEED : 0.28);
        }

        // Spawn horse on first tick or if needed from template/item
        if (!this.level().isClientSide && horseEnabled && needsHorseSpawn && this.isAlive()) {
            spawnHorse();
            needsHorseSpawn = false;
        } else if (!this.level().isClientSide && horseEnabled && !horseSpawned && this.isAlive() && !this.isPassenger()) {
            spawnHorse();
        }

        // Reattach to the saved horse after loading
        if (!this.level().isClientSide && horseEnabled && horseSpawned && mountedHorse == null && horseUUID != null) {
            for (Entity entity : this.level().getEntitiesOfClass(AbstractHorse.class, this.getBoundingBox().inflate(10.0))) {
                if (entity.getUUID().equals(horseUUID)) {
                    mountedHorse = (AbstractHorse) entity;
                    ensureHorseSaddled(mountedHorse);
                    if (!this.isPassenger()) {
                        // Forced riding, so the mount is kept even when a normal mount check would
                        // refuse it.
                        this.startRiding(mountedHorse, true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Steps run in order: position, owner and rider links, data restore or equipment, rotation,
     * saddle, then adding to the world and mounting. horseUUID is recorded last. If
     * createHorseEntity returns null, nothing changes and horseSpawned stays false, so tick tries
     * again on the next tick.
     */
    private void spawnHorse() {
        // Create horse entity - subclasses can override this to spawn different horse types
        mountedHorse = createHorseEntity();
        if (mountedHorse != null) {
            mountedHorse.setPos(this.getX(), this.getY(), this.getZ());

            // Set owner for horse
            if (mountedHorse instanceof BaseCombatSupport baseCombat) {
                baseCombat.setOwnerUUID(this.getOwnerUUID());
            }

            // Register as NPC horse
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(this);
                hywHorse.setNpcHorse(true);
            }

            // Restore horse data from template/item or set equipment normally
            if (savedHorseData != null) {
                try {
                    // Restored data may overwrite the equipment and owner fields set above. On an
                    // exception the message is printed, savedHorseData is kept, and the horse is
                    // still added with whatever state it has.
                    mountedHorse.readAdditionalSaveData(savedHorseData);
                    savedHorseData = null; // Clear after use
                } catch (Exception e) {
                    System.err.println("Failed to restore horse data: " + e.getMessage());
                }
            } else if (mountedHorse instanceof BaseCombatSupport baseCombat) {
                // Without template data, the horse's equipment tier follows the soldier's
                // equipment level.
                baseCombat.setEquipment(this.getEquipmentLevel());
            }

            // PRE-INITIALIZE rotation arrays for spawned horse
            initializeSpawnedMountRotation(mountedHorse);

            // Make sure the horse is saddled
            ensureHorseSaddled(mountedHorse);

            this.level().addFreshEntity(mountedHorse);
            this.startRiding(mountedHorse, true);
            horseSpawned = true;
            horseUUID = mountedHorse.getUUID();
        }
    }

    /**
     * Creates the horse entity to mount. Subclasses can override this method
     * to spawn different horse types.
     *
     * @return The horse entity to mount, or null if spawn fails
     */
    protected AbstractHorse createHorseEntity() {
        // Default to regular horse
        return (AbstractHorse) HywEntityRegistry.HORSE.get().create(this.level());
    }

    @Override
    public void restoreTemplateVehicle(net.minecraft.world.entity.Entity vehicle) {
        // Adopts an existing horse rather than spawning one. Clearing needsHorseSpawn and setting
        // horseSpawned stops tick from creating a second horse. A vehicle that is not a horse is
        // ignored, and riding itself is not started here.
        if (vehicle instanceof AbstractHorse horse) {
            this.mountedHorse = horse;
            this.horseUUID = horse.getUUID();
            this.horseSpawned = true;
            this.needsHorseSpawn = false;
            this.ensureHorseSaddled(horse);
            if (horse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(this);
                hywHorse.setNpcHorse(true);
            }
        }
    }

    @Override
    @NotNull
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Shift plus main hand never reaches super: it either converts or returns PASS. Shift with
        // the off hand falls through to the normal interaction.
        if (player.isShiftKeyDown() && hand == InteractionHand.MAIN_HAND) {
            if (canConvertToScroll(player)) {
                return handleScrollConversion(player);
            }
            return InteractionResult.PASS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean canConvertToScroll(Player player) {
        // Requires a scroll for the current level, plus either the server recall option or a
        // creative player allowed to control all units.
        return player != null
                && this.getScrollType() != null
                && (ServerModConfig.INSTANCE.isAllowSoldierRecall()
                || (player.isCreative() && CreativeModeSettings.canControlAllUnits(player)));
    }

    /**
     * The horse's tag is put under SavedHorseData first, then the soldier's own save is written
     * into the same tag. Reading it back later sets needsHorseSpawn and rebuilds the horse. The
     * soldier and horse are both discarded, leaving only the item.
     */
    private InteractionResult handleScrollConversion(Player player) {
        ItemStack stack = new ItemStack(this.getScrollType());
        CompoundTag entityData = new CompoundTag();

        // If mounted, remove horse and save its data using saveWithoutId
        if (this.mountedHorse != null && this.mountedHorse.isAlive()) {
            CompoundTag horseData = new CompoundTag();
            // Dismount first
            this.stopRiding();
            // The horse's rider link is cleared before it is discarded, so it no longer points at
            // this soldier.
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            // Save horse data without ID
            this.mountedHorse.saveWithoutId(horseData);
            entityData.put("SavedHorseData", horseData);
            this.mountedHorse.discard();
            this.mountedHorse = null;
        }

        this.saveWithoutId(entityData);
        ((BaseScrollItem) stack.getItem()).saveEntityDataToItem(stack, entityData);

        // If the inventory is full, the scroll is dropped at the player instead of being lost.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        spawnDespawnParticles();
        this.discard();
        return InteractionResult.SUCCESS;
    }

    private void spawnDespawnParticles() {
        // Spawn a puff of cloud particles around the entity
        int particleCount = 40;

        if (this.level() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < particleCount; i++) {
                // Each of the 40 sends uses count 1 with random spread: X and Z within ±0.5, and Y
                // between 0.5 and 1.0 above the base point, which itself sits 0.5 above the feet.
                double offsetX = (this.level().random.nextDouble() - 0.5) * 1.0;
                double offsetY = this.level().random.nextDouble() * 0.5 + 0.5;
                double offsetZ = (this.level().random.nextDouble() - 0.5) * 1.0;

                serverLevel.sendParticles(ParticleTypes.CLOUD,
                    this.getX(),
                    this.getY() + 0.5,
                    this.getZ(),
                    1,
                    offsetX,
                    offsetY,
                    offsetZ,
                    0.0);
            }
        }
    }

    @Override
    protected void initCustomActions() {
        super.initCustomActions();
        // Created with the current state. getActions refreshes that state on every call, so later
        // toggles are reflected.
        this.horseModeAction = new HorseModeAction(this.isHorseEnabled());
        this.getActions().add(horseModeAction);
    }

    @Override
    public List<Action> getActions() {
        if (this.horseModeAction != null) {
            this.horseModeAction.setCurrentState(this.isHorseEnabled());
        }
        return super.getActions();
    }

    @Override
    public boolean isHorseEnabled() {
        // On the client, the answer comes from whether the soldier is riding rather than from the
        // field.
        if (this.level().isClientSide) {
            return this.isPassenger();
        }
        return this.horseEnabled;
    }

    @Override
    public int getHorseToggleCooldownTicks() {
        return this.horseToggleCooldownTicks;
    }

    @Override
    public void setClientHorseToggleCooldownTicks(int ticks) {
        if (this.level().isClientSide) {
            // Negative values are clamped to 0, and the server side ignores this call.
            this.horseToggleCooldownTicks = Math.max(0, ticks);
        }
    }

    @Override
    public boolean setHorseEnabled(boolean enabled) {
        // Returns false with no change on the client, when the state already matches, or when
        // canToggleHorse refuses.
        if (this.level().isClientSide || this.horseEnabled == enabled || !this.canToggleHorse()) {
            return false;
        }

        this.horseEnabled = enabled;
        this.resetArrivalDistance();
        this.horseToggleCooldownTicks = 600;
        setAttributeBaseValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, this.horseEnabled ? MOVEMENT_SPEED : 0.28);
        this.spawnDespawnParticles();
        if (enabled) {
            // Old horse identity is cleared. If the soldier is currently riding something, no
            // horse is spawned here, and tick's second branch spawns one once the soldier is no
            // longer a passenger.
            this.horseSpawned = false;
            this.horseUUID = null;
            if (this.isAlive() && !this.isPassenger()) {
                this.spawnHorse();
            }
        } else {
            this.dismissMountedHorseForToggle();
        }
        return true;
    }

    private void dismissMountedHorseForToggle() {
        AbstractHorse horse = this.mountedHorse;
        // Falls back to the current vehicle when mountedHorse is still null, for example after a
        // load before tick has reattached the horse.
        if (horse == null && this.getVehicle() instanceof AbstractHorse vehicleHorse) {
            horse = vehicleHorse;
        }
        if (horse != null) {
            if (this.getVehicle() == horse) {
                this.stopRiding();
            }
            if (horse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            horse.discard();
        }
        // The fields are reset even when no horse was found, so the next enable starts fresh.
        this.mountedHorse = null;
        this.horseUUID = null;
        this.horseSpawned = false;
    }

    @Override
    public void addTargetSelector() {
        // Define unified predicate for target acquisition
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;

        // Target acquisition for all LivingEntity targets (priority 1 - high priority)
        targetSelector.addGoal(1, new HywNearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false, unifiedPredicate));
    }

    @Override
    protected String getEquipmentJsonPath() {
        // Get the equipment filename from config and construct the full path
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        // Uses the same equipment folder as the unmounted matchlock man, with the file name taken
        // from the server config.
        return "hundred_years_war:hyw/npc/matchlock_man/" + equipmentFile;
    }

    @Override
    public void die(DamageSource damageSource) {
        // The mount is handled before super.die runs. The reference is then cleared so that later
        // calls no longer touch that horse.
        this.killMountAfterDismount(this.mountedHorse);
        this.mountedHorse = null;
        super.die(damageSource);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Riding-related suffocation is ignored completely, so the horse is not hurt for it
        // either.
        if (this.shouldIgnoreRidingSuffocationDamage(source)) {
            return false;
        }
        if (this.mountedHorse != null && this.mountedHorse.isAlive()) {
            // Other damage is also reported to the living horse before the soldier takes its own
            // damage.
            HywHorseEntity.hurtForMountedDamageSync(this.mountedHorse, source);
        }
        return super.hurt(source, amount);
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        return getHywTarget() != null;
    }

}
