/*
 * A mounted archer that creates, rides and keeps track of its own horse, and can be switched to
 * fight on foot. tick() spawns the horse or finds it again by UUID after a reload, driven by the
 * shared fields horseSpawned, horseUUID, needsHorseSpawn and savedHorseData. Turning this mob into
 * a scroll packs the horse's data under "SavedHorseData" in the mob's own data. Reading that data
 * back makes the next server tick rebuild the horse from it. setHorseEnabled switches between
 * horse and foot with a 600-tick cooldown. Damage and death are also passed on to the mount.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.HorseModeAction;
import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.goals.HywNearestAttackableTargetGoal;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;

/**
 * 双形态骑兵弓箭手（可切换骑马/步行）
 */
public class DualFormMountedArcherEntity extends DualFormArcherEntity implements HorseRider, CavalryUnit, CavalryMountToggleable, TemplateVehicleAware {

    private static final float ATTACK_REACH = 80f;
    private static final float MOVEMENT_SPEED = 0.32f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 1.0F;

    // 马匹状态
    private boolean horseSpawned = false;
    private AbstractHorse mountedHorse;
    private UUID horseUUID;
    /**
     * Horse data read from a save; spawnHorse applies it once and then clears it.
     */
    private CompoundTag savedHorseData;
    /**
     * Set only when savedHorseData is loaded, so the next server tick rebuilds the horse even if
     * the archer is already riding something.
     */
    private boolean needsHorseSpawn = false;
    /**
     * Server-side switch between mounted and foot modes; it defaults to true and is saved under
     * "HorseEnabled".
     */
    private boolean horseEnabled = true;
    /**
     * Set to 600 on each successful toggle and lowered by one each tick until it reaches 0.
     */
    private int horseToggleCooldownTicks = 0;
    
    // 马匹控制动作
    private HorseModeAction horseModeAction;
    
    public DualFormMountedArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createDualFormMountedArcherAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 22.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public void tick() {
        super.tick();

        if (horseToggleCooldownTicks > 0) {
            horseToggleCooldownTicks--;
        }

        if (!level().isClientSide()) {
            // Applied every server tick so the speed always follows the mode: 0.32 when mounted
            // and 0.28 on foot.
            setAttributeBaseValue(Attributes.MOVEMENT_SPEED, horseEnabled ? MOVEMENT_SPEED : 0.28);
        }

        // A pending restore from saved data takes priority and runs even while the archer is
        // riding.
        if (!level().isClientSide() && horseEnabled && needsHorseSpawn && isAlive()) {
            spawnHorse();
            needsHorseSpawn = false;
        } else if (!level().isClientSide() && horseEnabled && !horseSpawned && isAlive() && !this.isPassenger()) {
            spawnHorse();
        }

        // 按 UUID 重新找回附近的马匹并骑乘
        if (!level().isClientSide() && horseEnabled && horseSpawned && mountedHorse == null && horseUUID != null) {
            for (Entity entity : level().getEntitiesOfClass(AbstractHorse.class, getBoundingBox().inflate(10.0D))) {
                if (entity.getUUID().equals(horseUUID)) {
                    mountedHorse = (AbstractHorse) entity;
                    ensureHorseSaddled(mountedHorse);
                    if (!this.isPassenger()) {
                        startRiding(mountedHorse, true);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public float getAttackReach() {
        // Ranged mode keeps the long reach from the parent, while melee mode switches to the short
        // melee reach.
        if (isUsingRanged()) {
            return super.getAttackReach();
        }
        return getMeleeAttackReach();
    }

    @Override
    public boolean shouldFaceCombatTarget(@Nullable LivingEntity target) {
        // While shooting from horseback, neither the rider nor the horse is turned toward the
        // target.
        if (isUsingRanged() && this.getVehicle() instanceof AbstractHorse) {
            return false;
        }
        return super.shouldFaceCombatTarget(target);
    }

    @Override
    protected boolean shouldMountedHorseMatchRiderFacing(@Nullable LivingEntity target) {
        if (isUsingRanged() && this.getVehicle() instanceof AbstractHorse) {
            return false;
        }
        return super.shouldMountedHorseMatchRiderFacing(target);
    }

    // ========== 马匹系统 ==========

    private void spawnHorse() {
        mountedHorse = createHorseEntity();
        if (mountedHorse != null) {
            mountedHorse.setPos(this.getX(), this.getY(), this.getZ());

            // The horse takes on the archer's owner and equipment level before it joins the world.
            if (mountedHorse instanceof BaseCombatSupport equipmentSupport) {
                equipmentSupport.setOwnerUUID(this.getOwnerUUID());
                equipmentSupport.setEquipment(this.getEquipmentLevel());
            }

            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(this);
                hywHorse.setNpcHorse(true);
            }

            // Empty hook that subclasses override to adjust the mount before its saved data,
            // rotation and saddle are applied.
            configureSpawnedMount(mountedHorse);

            if (savedHorseData != null) {
                try {
                    // Saved data is applied after the setup above, so values from a recalled horse
                    // replace the fresh settings. The saddle is checked again afterwards.
                    mountedHorse.readAdditionalSaveData(savedHorseData);
                    savedHorseData = null;
                } catch (Exception e) {
                    System.err.println("Failed to restore horse data: " + e.getMessage());
                }
            }

            initializeSpawnedMountRotation(mountedHorse);
            ensureHorseSaddled(mountedHorse);

            // The horse must be in the level before startRiding can attach the archer to it.
            level().addFreshEntity(mountedHorse);
            startRiding(mountedHorse, true);

            horseSpawned = true;
            // The UUID is recorded so that tick() can find this horse again after a reload.
            horseUUID = mountedHorse.getUUID();
        }
    }

    /**
     * Subclasses can override this to ride a different kind of mount. It returns null if the
     * registry cannot create the entity, in which case spawnHorse does nothing.
     */
    protected AbstractHorse createHorseEntity() {
        return (AbstractHorse) HywEntityRegistry.HORSE.get().create(level());
    }

    protected void configureSpawnedMount(AbstractHorse mountedHorse) {
    }

    @Override
    public void restoreTemplateVehicle(Entity vehicle) {
        // Adopts a vehicle that already exists instead of spawning one, and sets the same fields
        // as spawnHorse so tick() treats it as this archer's horse.
        if (vehicle instanceof AbstractHorse horse) {
            mountedHorse = horse;
            horseUUID = horse.getUUID();
            horseSpawned = true;
            needsHorseSpawn = false;
            configureSpawnedMount(horse);
            ensureHorseSaddled(horse);
            if (horse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(this);
                hywHorse.setNpcHorse(true);
            }
        }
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
        if (savedHorseData != null) {
            compound.put("SavedHorseData", savedHorseData);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        horseSpawned = compound.getBoolean("HorseSpawned");
        // If the tag has no "HorseEnabled" key, the archer loads as mounted.
        horseEnabled = !compound.contains("HorseEnabled") || compound.getBoolean("HorseEnabled");
        horseToggleCooldownTicks = compound.getInt("HorseToggleCooldown");
        if (compound.hasUUID("HorseUUID")) {
            horseUUID = compound.getUUID("HorseUUID");
        }
        // Saved horse data means the old horse no longer exists, so horseSpawned is cleared and
        // needsHorseSpawn is set. The next server tick then rebuilds the horse from this data.
        if (compound.contains("SavedHorseData")) {
            savedHorseData = compound.getCompound("SavedHorseData");
            needsHorseSpawn = true;
            horseSpawned = false;
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();

        AttributeInstance rangedAttackDamage = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            // Adds 0.1 ranged damage on each level-up, so after five level-ups the base of 1.0
            // becomes 1.5.
            rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1D);
        }
    }

    @Override
    @NotNull
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // A shift-click with the main hand is used only for recalling to a scroll and never
        // reaches the parent's interaction, even when recalling is not allowed.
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
        // Recalling is allowed when the server config permits it, or for a creative player who can
        // control all units.
        return player != null
                && this.getScrollType() != null
                && (ServerModConfig.INSTANCE.isAllowSoldierRecall() || (player.isCreative() && CreativeModeSettings.canControlAllUnits(player)));
    }

    private InteractionResult handleScrollConversion(Player player) {
        ItemStack stack = new ItemStack(this.getScrollType());
        CompoundTag entityData = new CompoundTag();

        // The horse is dismounted and has its rider link cleared before it is saved, and it is
        // then removed. Its data goes into the same tag the archer is saved into next, which is
        // the key that readAdditionalSaveData looks for.
        if (mountedHorse != null && mountedHorse.isAlive()) {
            CompoundTag horseData = new CompoundTag();
            this.stopRiding();
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            mountedHorse.saveWithoutId(horseData);
            entityData.put("SavedHorseData", horseData);
            mountedHorse.discard();
            mountedHorse = null;
        }

        this.saveWithoutId(entityData);
        ((BaseScrollItem) stack.getItem()).saveEntityDataToItem(stack, entityData);

        // If the inventory is full, the scroll is dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        spawnDespawnParticles();
        this.discard();

        return InteractionResult.SUCCESS;
    }

    private void spawnDespawnParticles() {
        if (level() instanceof ServerLevel serverLevel) {
            // Sends 40 single cloud particles from half a block above the feet. With a count of 1,
            // each random offset acts as a spread: up to 0.5 blocks sideways and 0.5 to 1.0 blocks
            // upward.
            for (int i = 0; i < 40; i++) {
                double offsetX = (level().random.nextDouble() - 0.5) * 1.0;
                double offsetY = level().random.nextDouble() * 0.5 + 0.5;
                double offsetZ = (level().random.nextDouble() - 0.5) * 1.0;
                serverLevel.sendParticles(
                        ParticleTypes.CLOUD,
                        this.getX(),
                        this.getY() + 0.5,
                        this.getZ(),
                        1,
                        offsetX, offsetY, offsetZ,
                        0
                );
            }
        }
    }

    @Override
    protected void initCustomActions() {
        super.initCustomActions();
        // 添加马匹控制动作
        horseModeAction = new HorseModeAction(isHorseEnabled());
        getActions().add(horseModeAction);
    }
    
    /**
     * 获取动作列表，在返回前更新马匹开关动作的状态
     */
    @Override
    public List<Action> getActions() {
        // 更新马匹开关动作的状态，确保客户端显示正确
        if (horseModeAction != null) {
            // The state is refreshed on every call, so the action always shows the current mode,
            // including on the client.
            horseModeAction.setCurrentState(isHorseEnabled());
        }
        return super.getActions();
    }

    @Override
    public boolean isHorseEnabled() {
        // setHorseEnabled refuses to run on the client, so the client reports the mode from
        // whether the archer is riding.
        if (level().isClientSide()) {
            return this.isPassenger();
        }
        return horseEnabled;
    }

    @Override
    public int getHorseToggleCooldownTicks() {
        return horseToggleCooldownTicks;
    }

    @Override
    public void setClientHorseToggleCooldownTicks(int ticks) {
        if (level().isClientSide()) {
            // Lets the client mirror the server's cooldown, with negative values clamped to 0.
            horseToggleCooldownTicks = Math.max(0, ticks);
        }
    }

    @Override
    public boolean setHorseEnabled(boolean enabled) {
        // Returns false without a cooldown when called on the client, when the mode is already the
        // requested one, or when canToggleHorse refuses.
        if (level().isClientSide() || horseEnabled == enabled || !canToggleHorse()) {
            return false;
        }

        horseEnabled = enabled;
        resetArrivalDistance();
        // At 20 ticks per second, 600 ticks is a 30-second wait before the next toggle.
        horseToggleCooldownTicks = 600;
        setAttributeBaseValue(Attributes.MOVEMENT_SPEED, horseEnabled ? MOVEMENT_SPEED : 0.28);
        spawnDespawnParticles();

        if (enabled) {
            // The old UUID is cleared so that tick() spawns a new horse instead of searching for
            // the one that was removed. If the archer is riding something, the horse is spawned
            // later.
            horseSpawned = false;
            horseUUID = null;
            if (isAlive() && !this.isPassenger()) {
                spawnHorse();
            }
        } else {
            dismissMountedHorseForToggle();
        }

        return true;
    }

    private void dismissMountedHorseForToggle() {
        AbstractHorse horse = mountedHorse;
        // If the field was lost, for example before tick() found the horse again, the current
        // horse vehicle is removed instead.
        if (horse == null && getVehicle() instanceof AbstractHorse vehicle) {
            horse = vehicle;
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

        mountedHorse = null;
        horseUUID = null;
        horseSpawned = false;
    }

    @Override
    public void addTargetSelector() {
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;
        // Targets any living entity that isValidTarget accepts.
        this.targetSelector.addGoal(1, new HywNearestAttackableTargetGoal<>(this, LivingEntity.class,
                20, true, false, unifiedPredicate));
    }

    @Override
    public void die(DamageSource damageSource) {
        // The mount is handled before the parent's death logic runs, and the field is cleared so
        // later calls cannot reach the removed horse.
        killMountAfterDismount(mountedHorse);
        mountedHorse = null;
        super.die(damageSource);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Suffocation damage caused by riding is ignored completely, and the horse is not
        // affected.
        if (shouldIgnoreRidingSuffocationDamage(source)) {
            return false;
        }

        // Each hit is passed on to a living mount through its type's sync helper: the camel's
        // helper for camels and the horse's helper for every other mount.
        if (mountedHorse != null && mountedHorse.isAlive()) {
            if (mountedHorse instanceof HywCamelEntity) {
                HywCamelEntity.hurtForMountedDamageSync(mountedHorse, source);
            } else {
                HywHorseEntity.hurtForMountedDamageSync(mountedHorse, source);
            }
        }
        return super.hurt(source, amount);
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        return this.getHywTarget() != null;
    }
}
