/*
 * A tamed, persistent camel used as a mount for the mod's combat units and for players. Owner, NPC
 * status, supply need, rider mode and armor-hint flags are kept in synced entity data so
 * client-side checks can read them. The camel carries "owned" default gear, a saddle and
 * tier-based armor marked with a tag, apart from armor a player puts on, and the two decide what
 * is shown, swapped and dropped. A rider set through setRiderEntity drives the supply requirement
 * that tick checks, and the config supplies global health, speed and damage multipliers. Scrolls
 * store the whole save data so the camel can be recalled and respawned.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentDataCache;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.CamelArmorItem;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.FluidFlowHelper;
import minelio.hundred_years_war.main.utils.HywDamageModifierHelper;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class HywCamelEntity extends Camel implements BaseCombatSupport {
    /**
     * Chance (8.5%) that owned default gear drops on death, applied only when a player made the
     * kill; gear that is not owned always drops.
     */
    private static final float HYW_DEFAULT_EQUIPMENT_DROP_CHANCE = 0.085F;
    /**
     * Minimum number of game ticks between two armor clang sounds.
     */
    private static final int ARMOR_HIT_SOUND_COOLDOWN_TICKS = 10;

    /**
     * Fixed ids let the global modifiers be found and removed again before they are re-added, so
     * repeated calls replace instead of stack.
     */
    private static final UUID GLOBAL_HEALTH_MULTIPLIER_UUID = UUID.fromString("23118c5d-3dc9-4bf5-9f6c-0e9e92703201");
    private static final UUID GLOBAL_MOVEMENT_SPEED_MULTIPLIER_UUID = UUID.fromString("02b4753e-e534-4211-9f95-1d3f72e285db");
    private static final String OWNED_SADDLE_NBT = "HywOwnedSaddle";
    private static final String OWNED_CAMEL_ARMOR_NBT = "HywOwnedCamelArmor";
    private static final String OWNED_CAMEL_ARMOR_ENABLED_NBT = "HywOwnedCamelArmorEnabled";
    /**
     * Tag key put on saddle and armor stacks the camel created itself; isOwnedEquipment tests it
     * to tell default gear from gear a player added.
     */
    private static final String OWNED_EQUIPMENT_MARKER_NBT = "HywOwnedCamelEquipment";
    private static final String SINGLE_RIDER_MODE_NBT = "HywSingleRiderMode";
    private static final String EQUIPMENT_TIER_FORMAT_NBT = "HywEquipmentTierFormat";
    /**
     * Written on every save; its absence on load marks the equipment level as using the older
     * numbering, which is then normalized.
     */
    private static final int EQUIPMENT_TIER_FORMAT_VERSION = 1;

    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.defineId(HywCamelEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean> IS_NPC_CAMEL = SynchedEntityData.defineId(HywCamelEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> REQUIRES_SUPPLY = SynchedEntityData.defineId(HywCamelEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> SINGLE_RIDER_MODE = SynchedEntityData.defineId(HywCamelEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Server-side armor state mirrored to the client so getEquipmentInteractionHintAction can
     * answer there, since ownedCamelArmor itself is not synced.
     */
    private static final EntityDataAccessor<Boolean> CLIENT_HAS_OWNED_CAMEL_ARMOR = SynchedEntityData.defineId(HywCamelEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> CLIENT_HAS_EXTERNAL_CAMEL_ARMOR = SynchedEntityData.defineId(HywCamelEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Kept together with the OWNER_UUID synced value; getOwnerUUID only falls back to this field
     * when the synced value is empty.
     */
    private UUID ownerUUID;
    /**
     * Not written to save data, so it is null after a reload until setRiderEntity is called again.
     */
    private BaseCombatEntity riderEntity;
    private int equipmentLevel;
    private BlockPos homePosition;
    /**
     * Starts true so the owned saddle is put on during the first server tick; saved, so a camel
     * reloaded after that tick does not redo it.
     */
    private boolean deferredSaddleEquip = true;
    private ItemStack ownedSaddle = ItemStack.EMPTY;
    private ItemStack ownedCamelArmor = ItemStack.EMPTY;
    private boolean ownedCamelArmorEnabled = true;
    private boolean suppressHitSounds;
    /**
     * Starts one cooldown in the past so the first hit at game time 0 already plays: 0 - (-10) =
     * 10, which is not below the cooldown.
     */
    private long lastArmorHitSoundGameTime = -ARMOR_HIT_SOUND_COOLDOWN_TICKS;

    /**
     * Static, so every camel instance shares the equipment table last loaded by any of them;
     * loadEquipmentData replaces it on each setEquipment call.
     */
    private static EquipmentData equipmentData;
    private final Random random = new Random();

    public HywCamelEntity(EntityType<? extends Camel> entityType, Level level) {
        super(entityType, level);
        // Spawned camels are never despawned and start fully tamed with maximum temper.
        this.setPersistenceRequired();
        this.setTamed(true);
        this.setTemper(this.getMaxTemper());
        this.applyGlobalHealthMultiplier();
        this.applyGlobalMovementSpeedMultiplier();
        // Runs after the health multiplier so the camel starts at the raised or lowered maximum,
        // e.g. base 32 with multiplier 1.5 starts at 48.
        this.setHealth(this.getMaxHealth());
    }

    public static AttributeSupplier.Builder createCamelAttributes() {
        return Camel.createAttributes();
    }

    /**
     * Delivers the source to a mounted camel with zero damage and with hit sounds muted, returning
     * what hurt returns; anything other than a living camel of this class gives false.
     */
    public static boolean hurtForMountedDamageSync(Entity mount, DamageSource source) {
        if (mount instanceof HywCamelEntity camel && camel.isAlive()) {
            return camel.hurtWithSuppressedHitSounds(source, 0.0F);
        }
        return false;
    }

    private boolean hurtWithSuppressedHitSounds(DamageSource source, float amount) {
        // Saves and restores the previous flag in finally, so nested calls and thrown exceptions
        // leave the mute state as it was.
        boolean previousSuppressHitSounds = this.suppressHitSounds;
        this.suppressHitSounds = true;
        try {
            return this.hurt(source, amount);
        } finally {
            this.suppressHitSounds = previousSuppressHitSounds;
        }
    }

    public boolean isSuppressingHitSounds() {
        return suppressHitSounds;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(IS_NPC_CAMEL, false);
        builder.define(REQUIRES_SUPPLY, false);
        builder.define(SINGLE_RIDER_MODE, false);
        builder.define(CLIENT_HAS_OWNED_CAMEL_ARMOR, false);
        builder.define(CLIENT_HAS_EXTERNAL_CAMEL_ARMOR, false);
    }

    @Override
    protected float getWaterSlowDown() {
        // In flowing water, as judged by FluidFlowHelper, the inherited slowdown factor is
        // replaced by 0.93; still water keeps the inherited value.
        return FluidFlowHelper.hasFlowingWater(this) ? 0.93F : super.getWaterSlowDown();
    }

    @Override
    public void die(DamageSource damageSource) {
        // Supply bookkeeping lives on the server only, so the client copy never touches it.
        if (!this.level().isClientSide) {
            SupplyManager.removeSupplyRelation(this.getUUID());
        }
        super.die(damageSource);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only a kill or discard ends the supply relation; other removal reasons, such as a chunk
        // unloading, keep it for when the camel returns.
        if (!this.level().isClientSide && (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED)) {
            SupplyManager.removeSupplyRelation(this.getUUID());
        }
        super.remove(reason);
    }

    @Override
    public void tick() {
        super.tick();

        if (!this.level().isClientSide) {
            // Runs every server tick so a change in the rider's supply need is copied to the camel
            // without any extra call.
            this.syncSupplyRequirementWithRider();
            // Done in tick and not in the constructor; the flag makes it happen once and survives
            // saving.
            if (this.deferredSaddleEquip) {
                this.equipOwnedSaddle();
                this.deferredSaddleEquip = false;
            }

            // Tried again every tick while supply is required, leaving SupplyManager to decide
            // whether a link already exists.
            if (this.requiresSupply() && this.level() instanceof ServerLevel serverLevel) {
                SupplyManager.tryEstablishSupply(this, serverLevel);
            }
        }
    }

    private void equipOwnedSaddle() {
        // A camel without a saved saddle gets a fresh one marked as owned, so it later counts as
        // default gear on drop.
        if (this.ownedSaddle.isEmpty()) {
            this.ownedSaddle = markOwned(new ItemStack(Items.SADDLE));
        }
        this.inventory.setItem(0, this.ownedSaddle);
        // Notifies the inherited inventory logic so the saddled state is recomputed from slot 0.
        this.containerChanged(this.inventory);
    }

    public void setRiderEntity(BaseCombatEntity rider) {
        this.riderEntity = rider;
        if (!this.level().isClientSide) {
            this.syncSupplyRequirementWithRider();
        }
    }

    public BaseCombatEntity getRiderEntity() {
        return this.riderEntity;
    }

    private void syncSupplyRequirementWithRider() {
        // Without a recorded rider the current supply flag is left unchanged; the synced value is
        // only written when it actually differs.
        if (this.riderEntity == null || this.level().isClientSide) {
            return;
        }
        boolean riderRequiresSupply = this.riderEntity.requiresSupply();
        if (this.requiresSupply() != riderRequiresSupply) {
            this.setRequiresSupply(riderRequiresSupply);
        }
    }

    @Override
    public double getDesiredDistance() {
        BaseCombatEntity rider = this.riderEntity;
        // Falls back to a combat unit in the controlling seat when no rider was recorded; with
        // neither present the distance is 1.5.
        if (rider == null && this.getControllingPassenger() instanceof BaseCombatEntity controllingRider) {
            rider = controllingRider;
        }
        return rider != null ? rider.getMountedCollisionDesiredDistance() : 1.5;
    }

    @Override
    public void push(Entity entity) {
        // While a combat unit controls the camel it ignores pushes from other entities entirely.
        if (this.getControllingPassenger() instanceof BaseCombatEntity) {
            return;
        }
        super.push(entity);
    }

    @Override
    protected boolean canAddPassenger(Entity entity) {
        // NPC camels never accept players; single-rider mode allows one passenger and normal mode
        // two.
        if (this.isNpcCamel() && entity instanceof Player) {
            return false;
        }
        if (this.isSingleRiderMode()) {
            return this.getPassengers().isEmpty();
        }
        return this.getPassengers().size() < 2;
    }

    @Override
    protected boolean canRide(Entity entity) {
        if (this.isNpcCamel()) {
            // An NPC camel may only be ridden by combat units, never by players.
            return !(entity instanceof Player) && entity instanceof BaseCombatEntity;
        }
        return super.canRide(entity);
    }

    @Override
    protected void addPassenger(Entity passenger) {
        if (this.isNpcCamel() && passenger instanceof Player) {
            return;
        }
        super.addPassenger(passenger);
    }

    @Override
    public Vec3 getPassengerRidingPosition(Entity entity) {
        // Double mode keeps the inherited two-seat layout; single mode puts the one rider over the
        // centre.
        if (!this.isSingleRiderMode()) {
            return super.getPassengerRidingPosition(entity);
        }

        // Example: with height 2.0 at scale 1.0 the offset is 1.5 + 0.22 = 1.72, and 1.92 while
        // sitting; a removed camel starts from 0.01 instead.
        double legacySeatOffset = this.isRemoved() ? 0.01 : this.getBbHeight() * 0.75;
        legacySeatOffset += this.getScale() * 0.22;
        if (this.isCamelSitting()) {
            legacySeatOffset += this.getScale() * 0.2;
        }
        return new Vec3(this.getX(), this.getY() + legacySeatOffset, this.getZ());
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        // Control needs a saddle, and only the first passenger can steer, and only if it is a
        // living entity.
        if (!this.isSaddled() || this.getPassengers().isEmpty()) {
            return null;
        }

        Entity firstPassenger = this.getPassengers().get(0);
        return firstPassenger instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    @Override
    protected void playHurtSound(DamageSource damageSource) {
        if (!this.suppressHitSounds) {
            super.playHurtSound(damageSource);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The client takes the inherited path; equipment swaps and damage scaling run on the
        // server only.
        if (this.level().isClientSide) {
            return super.hurt(source, amount);
        }

        if (source.getEntity() instanceof Player player) {
            // A shift-hit from a player who controls the camel, with an empty hand or camel armor,
            // swaps or toggles armor instead of dealing damage, and always returns false.
            if (player.isShiftKeyDown() && ServerRelationHelper.hasControlOver(player, this) && ServerModConfig.INSTANCE.isAllowEquipmentChange()) {
                ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
                if (playerItem.isEmpty() || isCamelArmor(playerItem)) {
                    if (!this.tryReplaceCamelArmor(player)) {
                        player.displayClientMessage(Component.translatable("message.hundred_years_war.item_cannot_replace").withStyle(ChatFormatting.RED), true);
                    }
                    return false;
                }
            }
        }

        // Global multipliers apply only when no combat unit rides first; player attacks skip the
        // global multiplier but still pass through the outgoing modifiers.
        if (!(this.getFirstPassenger() instanceof BaseCombatEntity)) {
            LivingEntity globalDamageSource = HywDamageModifierHelper.getLivingAttackSource(source);
            if (globalDamageSource != null && !HywDamageModifierHelper.isPlayerAttackSource(source)) {
                amount = HywDamageModifierHelper.applyGlobalDamageMultiplier(amount);
            }
            amount = HywDamageModifierHelper.applyHywOutgoingDamageModifiers(amount, source, false);
        }

        // When a combat unit sits in front and the hit carries damage other than a generic kill,
        // the armor clang is skipped for this hit.
        boolean damageTransferredToRider = amount > 0.0F
                && !source.is(DamageTypes.GENERIC_KILL)
                && this.getFirstPassenger() instanceof BaseCombatEntity;
        boolean hurt = super.hurt(source, amount);
        if (hurt && !this.suppressHitSounds && !damageTransferredToRider) {
            this.playCamelArmorHitSoundIfEquipped();
        }
        return hurt;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!this.level().isClientSide) {
            // An NPC camel passes the click on to its combat rider and otherwise ignores it, so
            // players cannot open, mount or recall it directly.
            if (this.isNpcCamel() && this.getFirstPassenger() instanceof BaseCombatEntity rider) {
                return rider.mobInteract(player, hand);
            }

            if (this.isNpcCamel()) {
                return InteractionResult.PASS;
            }

            // Every shift-click ends here with SUCCESS, even when nothing happens, so it never
            // falls through to the inherited mount or inventory handling.
            if (player.isShiftKeyDown()) {
                if (player.getItemInHand(hand).is(Items.SADDLE) && ServerRelationHelper.hasControlOver(player, this)) {
                    this.toggleRiderMode();
                    player.displayClientMessage(Component.translatable(this.isSingleRiderMode()
                            ? "message.hundred_years_war.camel_mode_single"
                            : "message.hundred_years_war.camel_mode_double").withStyle(ChatFormatting.GREEN), true);
                    return InteractionResult.SUCCESS;
                }

                // The full save data goes into a scroll matching the equipment tier; the scroll
                // drops at the player's feet when the inventory is full, and the camel is then
                // discarded.
                if (this.canConvertToScroll(player)) {
                    ItemStack stack = new ItemStack(this.getScrollType());
                    CompoundTag entityData = new CompoundTag();
                    this.saveWithoutId(entityData);
                    ((BaseScrollItem) stack.getItem()).saveEntityDataToItem(stack, entityData);

                    if (!player.getInventory().add(stack)) {
                        player.drop(stack, false);
                    }

                    this.spawnParticles(this.level(), this.getX(), this.getY(), this.getZ());
                    this.discard();
                }
                return InteractionResult.SUCCESS;
            }
        }

        return super.mobInteract(player, hand);
    }

    @Override
    public void openCustomInventoryScreen(Player player) {
        // A player riding this camel cannot open its inventory screen.
        if (player != null && player.getVehicle() == this) {
            return;
        }
        super.openCustomInventoryScreen(player);
    }

    public boolean canConvertToScroll(Player player) {
        if (player == null) {
            return false;
        }
        // An NPC camel defers to its combat rider; otherwise a scroll type is needed, and creative
        // players depend on their creative setting rather than the recall config.
        if (this.isNpcCamel() && this.getFirstPassenger() instanceof BaseCombatEntity rider) {
            return rider.canConvertToScroll(player);
        }
        if (this.isNpcCamel() || this.getScrollType() == null) {
            return false;
        }
        if (player.isCreative()) {
            return CreativeModeSettings.canControlAllUnits(player);
        }
        return ServerModConfig.INSTANCE.isAllowSoldierRecall()
                && ServerRelationHelper.hasControlOver(player, this);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The owner is written only when set; on load its absence clears both the field and the
        // synced value.
        if (this.ownerUUID != null) {
            compound.putUUID("OwnerUUID", this.ownerUUID);
        }
        compound.putBoolean("DeferredSaddleEquip", this.deferredSaddleEquip);
        compound.putBoolean("IsNpcCamel", this.isNpcCamel());
        compound.putBoolean("RequiresSupply", this.requiresSupply());
        compound.putBoolean(SINGLE_RIDER_MODE_NBT, this.isSingleRiderMode());
        compound.putBoolean(OWNED_CAMEL_ARMOR_ENABLED_NBT, this.ownedCamelArmorEnabled);
        compound.putInt("EquipmentLevel", this.equipmentLevel);
        // Always writes the current format version so readAdditionalSaveData knows the level needs
        // no legacy conversion.
        compound.putInt(EQUIPMENT_TIER_FORMAT_NBT, EQUIPMENT_TIER_FORMAT_VERSION);
        if (!this.ownedSaddle.isEmpty()) {
            // Owned stacks keep their marker tag in the saved item, and markOwned puts it back on
            // load anyway.
            compound.put(OWNED_SADDLE_NBT, this.ownedSaddle.saveOptional(this.registryAccess()));
        }
        if (!this.ownedCamelArmor.isEmpty()) {
            compound.put(OWNED_CAMEL_ARMOR_NBT, this.ownedCamelArmor.saveOptional(this.registryAccess()));
        }
        if (this.homePosition != null) {
            compound.putLong("HomePosition", this.homePosition.asLong());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.hasUUID("OwnerUUID")) {
            this.ownerUUID = compound.getUUID("OwnerUUID");
            this.entityData.set(OWNER_UUID, Optional.of(this.ownerUUID));
        } else {
            this.ownerUUID = null;
            this.entityData.set(OWNER_UUID, Optional.empty());
        }
        if (compound.contains("DeferredSaddleEquip")) {
            this.deferredSaddleEquip = compound.getBoolean("DeferredSaddleEquip");
        }
        if (compound.contains("IsNpcCamel")) {
            this.setNpcCamel(compound.getBoolean("IsNpcCamel"));
        }
        if (compound.contains("RequiresSupply")) {
            this.setRequiresSupply(compound.getBoolean("RequiresSupply"));
        }
        if (compound.contains(SINGLE_RIDER_MODE_NBT)) {
            this.setSingleRiderMode(compound.getBoolean(SINGLE_RIDER_MODE_NBT));
        }
        // A level saved without the format marker uses the older numbering and is converted
        // through UnitTierRegistry for this entity type.
        if (compound.contains("EquipmentLevel")) {
            if (compound.contains(EQUIPMENT_TIER_FORMAT_NBT)) {
                this.setEquipmentLevel(compound.getInt("EquipmentLevel"));
            } else {
                this.setEquipmentLevel(UnitTierRegistry.normalizeLegacyEquipmentLevel(this.getType(), compound.getInt("EquipmentLevel")));
            }
        }
        if (compound.contains(OWNED_SADDLE_NBT)) {
            this.ownedSaddle = markOwned(ItemStack.parseOptional(this.registryAccess(), compound.getCompound(OWNED_SADDLE_NBT)));
        }
        // A missing key means enabled; it is read before the armor and before the sync so the sync
        // sees both.
        this.ownedCamelArmorEnabled = !compound.contains(OWNED_CAMEL_ARMOR_ENABLED_NBT)
                || compound.getBoolean(OWNED_CAMEL_ARMOR_ENABLED_NBT);
        if (compound.contains(OWNED_CAMEL_ARMOR_NBT)) {
            this.ownedCamelArmor = markOwned(ItemStack.parseOptional(this.registryAccess(), compound.getCompound(OWNED_CAMEL_ARMOR_NBT)));
        }
        // Brings the body armor slot in line with the loaded owned armor and its enabled flag, and
        // refreshes the client hint flags.
        this.syncOwnedCamelArmorVisibility();
        if (compound.contains("HomePosition")) {
            this.homePosition = BlockPos.of(compound.getLong("HomePosition"));
        }
    }

    public boolean isNpcCamel() {
        return this.entityData.get(IS_NPC_CAMEL);
    }

    public void setNpcCamel(boolean npcCamel) {
        this.entityData.set(IS_NPC_CAMEL, npcCamel);
    }

    public boolean isSingleRiderMode() {
        return this.entityData.get(SINGLE_RIDER_MODE);
    }

    public void setSingleRiderMode(boolean singleRiderMode) {
        this.entityData.set(SINGLE_RIDER_MODE, singleRiderMode);
        // Turning single mode on in the server dismounts the second passenger at once instead of
        // waiting for them to leave.
        if (!this.level().isClientSide && singleRiderMode && this.getPassengers().size() > 1) {
            this.getPassengers().get(1).stopRiding();
        }
    }

    public void toggleRiderMode() {
        this.setSingleRiderMode(!this.isSingleRiderMode());
    }

    @Override
    public void setEquipment(int level) {
        // The tier is normalized first, so the lookup key matches the stored level, e.g. tier 2
        // reads the "2" entry.
        int tier = normalizeTier(level);
        this.setEquipmentLevel(tier);
        loadEquipmentData();
        if (equipmentData != null) {
            EquipmentLevelData levelData = equipmentData.getLevels().get(String.valueOf(tier));
            if (levelData != null) {
                setEquipmentFromLevelData(levelData);
                syncOwnedCamelArmorVisibility();
                return;
            }
        }
        // With no table or no entry for this tier the owned armor is cleared, so the camel ends
        // with no default armor.
        setOwnedCamelArmor(ItemStack.EMPTY);
        syncOwnedCamelArmorVisibility();
    }

    @Override
    public int getEquipmentLevel() {
        return this.equipmentLevel;
    }

    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        this.equipmentLevel = normalizeTier(equipmentLevel);
    }

    @Override
    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
        this.entityData.set(OWNER_UUID, uuid == null ? Optional.empty() : Optional.of(uuid));
    }

    @Override
    public UUID getOwnerUUID() {
        // A controlling combat unit's owner takes precedence over the camel's own owner value.
        Entity controllingPassenger = this.getControllingPassenger();
        if (controllingPassenger instanceof BaseCombatEntity combatEntity) {
            return combatEntity.getOwnerUUID();
        }
        return this.entityData.get(OWNER_UUID).orElse(ownerUUID);
    }

    @Override
    public void setHomePosition(BlockPos homePosition) {
        this.homePosition = homePosition;
    }

    @Override
    public BlockPos getHomePosition() {
        return this.homePosition;
    }

    @Override
    public Item getScrollType() {
        // Tiers 0 to 3 map to scrolls; any other level gives null, which makes canConvertToScroll
        // refuse.
        return switch (this.getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_CAMEL.get();
            case 1 -> HywItemRegistry.SCROLL_CAMEL_1.get();
            case 2 -> HywItemRegistry.SCROLL_CAMEL_2.get();
            case 3 -> HywItemRegistry.SCROLL_CAMEL_3.get();
            default -> null;
        };
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean requiresSupply() {
        return this.entityData.get(REQUIRES_SUPPLY);
    }

    @Override
    public void setRequiresSupply(boolean requires) {
        this.entityData.set(REQUIRES_SUPPLY, requires);
    }

    @Override
    public double getDailySupplyConsumption() {
        return 2.0;
    }

    public void applyGlobalHealthMultiplier() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }

        maxHealth.removeModifier(AttributeModifierIdUtil.id(GLOBAL_HEALTH_MULTIPLIER_UUID));
        // The config value is turned into an ADD_MULTIPLIED_TOTAL amount: 1.5 becomes +0.5, i.e.
        // health ×1.5; 1.0 gives 0 and the epsilon check adds nothing.
        double modifierValue = HywGlobalModifierConfig.INSTANCE.getExtraHealthMultiplier() - 1.0;
        if (Math.abs(modifierValue) > 1.0E-6) {
            maxHealth.addTransientModifier(new AttributeModifier(
                    AttributeModifierIdUtil.id(GLOBAL_HEALTH_MULTIPLIER_UUID),
                    modifierValue,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    public void applyGlobalMovementSpeedMultiplier() {
        AttributeInstance movementSpeed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed == null) {
            return;
        }

        // Same scheme as the health multiplier: the old modifier is removed first, and a config
        // value of 1.0 leaves speed untouched.
        movementSpeed.removeModifier(AttributeModifierIdUtil.id(GLOBAL_MOVEMENT_SPEED_MULTIPLIER_UUID));
        double modifierValue = HywGlobalModifierConfig.INSTANCE.getGlobalMovementSpeedMultiplier() - 1.0;
        if (Math.abs(modifierValue) > 1.0E-6) {
            movementSpeed.addTransientModifier(new AttributeModifier(
                    AttributeModifierIdUtil.id(GLOBAL_MOVEMENT_SPEED_MULTIPLIER_UUID),
                    modifierValue,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    public void removeGlobalHealthMultiplier() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.removeModifier(AttributeModifierIdUtil.id(GLOBAL_HEALTH_MULTIPLIER_UUID));
        }
    }

    /**
     * Inherited equipment drops are replaced by dropCustomDeathLoot, which applies the owned-gear
     * rules.
     */
    @Override
    protected void dropEquipment() {
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource damageSource, boolean hitByPlayer) {
        // With equipment drops turned off in the config, neither the saddle nor any armor drops.
        if (!ServerModConfig.INSTANCE.isDropEquipment()) {
            return;
        }

        dropCamelEquipmentStack(this.inventory.getItem(0), 0, hitByPlayer);
        ItemStack visibleArmor = this.getBodyArmorItem();
        // The armor shown wins; the owned armor drops only when nothing is shown, e.g. while it is
        // toggled off, so at most one armor stack drops.
        ItemStack armorDrop = !visibleArmor.isEmpty() ? visibleArmor : this.ownedCamelArmor;
        dropCamelEquipmentStack(armorDrop, 0, hitByPlayer);
    }

    private void dropCamelEquipmentStack(ItemStack stack, int looting, boolean hitByPlayer) {
        if (stack.isEmpty()) {
            return;
        }
        // Example: owned gear with a roll of 0.05 drops when a player made the kill, a roll of 0.3
        // does not, and without a player kill it never drops; the callers here pass looting 0.
        boolean guaranteedDrop = !isOwnedEquipment(stack);
        if (!guaranteedDrop
                && (!hitByPlayer || Math.max(this.random.nextFloat() - looting * 0.01F, 0.0F) >= HYW_DEFAULT_EQUIPMENT_DROP_CHANCE)) {
            return;
        }
        // Drops a copy with the owned marker removed, so the dropped item looks like a plain one.
        this.spawnAtLocation(clearOwnedMarker(stack.copy()));
    }

    private void loadEquipmentData() {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(this.getType());
        if (entityId == null) {
            equipmentData = null;
            return;
        }
        // The path is built from the entity id's path segment and the equipment file name the
        // config currently selects, so a config change takes effect on the next call.
        String resourcePath = "hundred_years_war:hyw/npc/" + entityId.getPath() + "/" + ServerModConfig.getCurrentEquipmentFileName();
        equipmentData = EquipmentDataCache.load(this.getClass(), resourcePath);
    }

    private void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        ItemStack camelArmor = ItemStack.EMPTY;

        // Only the horse armor list of the level entry is read; an empty or missing list gives the
        // camel no default armor.
        if (levelData.getHorseArmor() != null && !levelData.getHorseArmor().isEmpty()) {
            camelArmor = this.createItemStack(this.selectRandomItem(levelData.getHorseArmor()));
        }

        this.setOwnedCamelArmor(camelArmor);
    }

    private EquipmentOption selectRandomItem(List<EquipmentOption> options) {
        if (options == null || options.isEmpty()) {
            return null;
        }

        // Weights need not sum to 1. Example: weights 1 and 3 give a total of 4; a roll of 0.2
        // maps to 0.8 and picks the first, 0.6 maps to 2.4 and picks the second.
        double totalProbability = 0.0;
        for (EquipmentOption option : options) {
            totalProbability += option.getProbability();
        }

        double randomValue = this.random.nextDouble() * totalProbability;
        double cumulativeProbability = 0.0;

        for (EquipmentOption option : options) {
            cumulativeProbability += option.getProbability();
            // With all weights zero the roll is 0, and 0 ≤ 0 returns the first option.
            if (randomValue <= cumulativeProbability) {
                return option;
            }
        }

        return null;
    }

    private ItemStack createItemStack(EquipmentOption option) {
        if (option == null || option.getItem() == null) {
            return ItemStack.EMPTY;
        }

        // An unknown id resolves to air in the item registry, which becomes an empty stack.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(option.getItem()));
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    private boolean tryReplaceCamelArmor(Player player) {
        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        ItemStack currentArmor = this.getBodyArmorItem();

        // An empty hand first removes and drops armor a player added; only when none is present
        // does it toggle the owned armor, and it fails without owned armor.
        if (playerItem.isEmpty()) {
            if (!currentArmor.isEmpty() && !isOwnedEquipment(currentArmor)) {
                this.spawnAtLocation(currentArmor.copy());
                this.setBodyArmorItem(ItemStack.EMPTY);
                this.syncOwnedCamelArmorVisibility();
                return true;
            }
            if (this.ownedCamelArmor.isEmpty()) {
                return false;
            }
            this.ownedCamelArmorEnabled = !this.ownedCamelArmorEnabled;
            this.syncOwnedCamelArmorVisibility();
            player.displayClientMessage(Component.translatable(this.ownedCamelArmorEnabled
                    ? "message.hundred_years_war.default_equipment_enabled"
                    : "message.hundred_years_war.default_equipment_disabled")
                    .withStyle(this.ownedCamelArmorEnabled ? ChatFormatting.GREEN : ChatFormatting.RED), true);
            return true;
        }

        if (!isCamelArmor(playerItem)) {
            return false;
        }

        // Armor a player added is dropped before replacement; owned armor is not dropped, because
        // its copy stays in ownedCamelArmor.
        if (!currentArmor.isEmpty() && !isOwnedEquipment(currentArmor)) {
            this.spawnAtLocation(currentArmor.copy());
        }
        // The placed copy carries no owned marker, so it counts as player armor and takes
        // precedence over the default armor.
        this.setBodyArmorItem(playerItem.copy());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        this.syncOwnedCamelArmorVisibility();
        return true;
    }

    /**
     * Mirrors the branches of tryReplaceCamelArmor but reads only synced flags, so it gives the
     * same answer on the client.
     */
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        if (player == null) {
            return EquipmentInteractionHintAction.NONE;
        }

        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (playerItem.isEmpty()) {
            if (this.entityData.get(CLIENT_HAS_EXTERNAL_CAMEL_ARMOR)) {
                return EquipmentInteractionHintAction.DROP_EXTERNAL;
            }
            return this.entityData.get(CLIENT_HAS_OWNED_CAMEL_ARMOR)
                    ? EquipmentInteractionHintAction.TOGGLE_DEFAULT
                    : EquipmentInteractionHintAction.NONE;
        }
        return isCamelArmor(playerItem) ? EquipmentInteractionHintAction.REPLACE : EquipmentInteractionHintAction.NONE;
    }

    public void setDefaultCamelArmor(ItemStack stack) {
        this.setOwnedCamelArmor(stack);
        this.syncOwnedCamelArmorVisibility();
    }

    private void setOwnedCamelArmor(ItemStack stack) {
        // Stores a marked copy; null and empty both clear the owned armor.
        this.ownedCamelArmor = stack == null || stack.isEmpty() ? ItemStack.EMPTY : markOwned(stack);
        this.refreshClientCamelArmorHintState();
    }

    private void syncOwnedCamelArmorVisibility() {
        ItemStack visibleArmor = this.getBodyArmorItem();
        // Armor a player added stays in place; the owned armor is shown only when no such armor is
        // present and the owned one is enabled.
        if (!visibleArmor.isEmpty() && !isOwnedEquipment(visibleArmor)) {
            this.updateContainerEquipment();
            this.refreshClientCamelArmorHintState();
            return;
        }
        if (this.ownedCamelArmorEnabled && !this.ownedCamelArmor.isEmpty()) {
            this.setBodyArmorItem(this.ownedCamelArmor);
        } else if (!visibleArmor.isEmpty()) {
            this.setBodyArmorItem(ItemStack.EMPTY);
        }
        this.updateContainerEquipment();
        this.refreshClientCamelArmorHintState();
    }

    private void updateContainerEquipment() {
        // Intentionally empty; the body armor slot is set directly.
    }

    private void refreshClientCamelArmorHintState() {
        ItemStack visibleArmor = this.getBodyArmorItem();
        // Both flags are recomputed from the current slot and field, so calling this after any
        // change keeps the client hints accurate.
        this.entityData.set(CLIENT_HAS_OWNED_CAMEL_ARMOR, !this.ownedCamelArmor.isEmpty());
        this.entityData.set(CLIENT_HAS_EXTERNAL_CAMEL_ARMOR, !visibleArmor.isEmpty() && !isOwnedEquipment(visibleArmor));
    }

    private boolean isCamelArmor(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof CamelArmorItem;
    }

    private ItemStack markOwned(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Marks a copy, leaving the caller's stack untouched.
        ItemStack marked = stack.copy();
        ItemStackNbtCompat.getOrCreateTag(marked).putBoolean(OWNED_EQUIPMENT_MARKER_NBT, true);
        return marked;
    }

    /**
     * A stack counts as owned only if it has a tag with the marker set to true.
     */
    private boolean isOwnedEquipment(ItemStack stack) {
        return !stack.isEmpty()
                && ItemStackNbtCompat.hasTag(stack)
                && ItemStackNbtCompat.getTag(stack).getBoolean(OWNED_EQUIPMENT_MARKER_NBT);
    }

    /**
     * Changes the given stack in place, so callers pass a copy; when the marker was the tag's only
     * entry, the tag is replaced with a new empty compound.
     */
    private ItemStack clearOwnedMarker(ItemStack stack) {
        if (stack.isEmpty() || !ItemStackNbtCompat.hasTag(stack)) {
            return stack;
        }
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        tag.remove(OWNED_EQUIPMENT_MARKER_NBT);
        if (tag.isEmpty()) {
            ItemStackNbtCompat.setTag(stack, new CompoundTag());
        }
        return stack;
    }

    private void playCamelArmorHitSoundIfEquipped() {
        if (this.getBodyArmorItem().isEmpty()) {
            return;
        }
        long gameTime = this.level().getGameTime();
        // Example: hits at ticks 100 and 105 play once, since 105 - 100 = 5 < 10; a hit at tick
        // 110 plays again.
        if (gameTime - this.lastArmorHitSoundGameTime < ARMOR_HIT_SOUND_COOLDOWN_TICKS) {
            return;
        }
        this.lastArmorHitSoundGameTime = gameTime;
        this.playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 0.5F, 1.0F);
    }

    private void spawnParticles(Level world, double x, double y, double z) {
        if (world instanceof ServerLevel serverLevel) {
            // Sends 40 separate cloud bursts from half a block above the position, each with its
            // own random spread: up to ±0.5 horizontally and 0.5 to 1.0 upward.
            for (int i = 0; i < 40; i++) {
                double offsetX = (world.random.nextDouble() - 0.5) * 1.0;
                double offsetY = world.random.nextDouble() * 0.5 + 0.5;
                double offsetZ = (world.random.nextDouble() - 0.5) * 1.0;
                serverLevel.sendParticles(ParticleTypes.CLOUD,
                        x, y + 0.5, z,
                        1,
                        offsetX, offsetY, offsetZ,
                        0.0);
            }
        }
    }
}
