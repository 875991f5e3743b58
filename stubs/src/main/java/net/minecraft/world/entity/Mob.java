// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.Mob: only what this mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

public abstract class Mob extends LivingEntity {
    public int ambientSoundTime;
    protected int xpReward;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    private final BodyRotationControl bodyRotationControl;
    protected PathNavigation navigation;
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    @Nullable private LivingEntity target;
    private final Sensing sensing;
    protected final float[] handDropChances = new float[2];
    protected final float[] armorDropChances = new float[4];
    protected float bodyArmorDropChance;
    private boolean canPickUpLoot;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean leftHanded;
    private boolean aggressive;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.bodyRotationControl = this.createBodyControl();
        this.navigation = this.createNavigation(level);
        this.sensing = new Sensing(this);
        java.util.Arrays.fill(this.armorDropChances, 0.085F);
        java.util.Arrays.fill(this.handDropChances, 0.085F);
        this.bodyArmorDropChance = 0.085F;
        if (level != null && !level.isClientSide()) {
            this.registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0D).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this);
    }

    /** A mob that controls its vehicle steers it: it answers the vehicle's navigation and move control. */
    public PathNavigation getNavigation() {
        return this.getControlledVehicle() instanceof Mob vehicle ? vehicle.getNavigation() : this.navigation;
    }

    public LookControl getLookControl() { return this.lookControl; }

    public MoveControl getMoveControl() {
        return this.getControlledVehicle() instanceof Mob vehicle ? vehicle.getMoveControl() : this.moveControl;
    }

    public JumpControl getJumpControl() { return this.jumpControl; }

    public Sensing getSensing() { return this.sensing; }

    @Nullable
    public LivingEntity getTarget() { return this.target; }

    public void setTarget(@Nullable LivingEntity target) { this.target = target; }

    public boolean canAttackType(EntityType<?> type) { return true; }

    /** A mob's speed is also its forward input: it walks ahead at that speed. */
    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        this.setZza(speed);
    }

    public boolean isNoAi() { return this.noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean isLeftHanded() { return this.leftHanded; }

    public void setLeftHanded(boolean leftHanded) { this.leftHanded = leftHanded; }

    @Override
    public HumanoidArm getMainArm() { return this.leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    public boolean isAggressive() { return this.aggressive; }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public boolean canPickUpLoot() { return this.canPickUpLoot; }

    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean isPersistenceRequired() { return this.persistenceRequired; }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }

    public boolean requiresCustomPersistence() { return this.isPassenger(); }

    public void setDropChance(EquipmentSlot slot, float chance) {
        switch (slot.getType()) {
            case HAND -> this.handDropChances[slot.getIndex()] = chance;
            case HUMANOID_ARMOR -> this.armorDropChances[slot.getIndex()] = chance;
            case ANIMAL_ARMOR -> this.bodyArmorDropChance = chance;
        }
    }

    public void setGuaranteedDropChance(EquipmentSlot slot) { this.setDropChance(slot, 2.0F); }

    public ItemStack getBodyArmorItem() { return this.getItemBySlot(EquipmentSlot.BODY); }

    public void setBodyArmorItem(ItemStack stack) { this.setItemSlot(EquipmentSlot.BODY, stack); }

    public boolean isWearingBodyArmor() { return !this.getBodyArmorItem().isEmpty(); }

    public float getPathfindingMalus(PathType type) {
        Float malus = this.pathfindingMalus.get(type);
        return malus == null ? type.getMalus() : malus;
    }

    public void setPathfindingMalus(PathType type, float malus) { this.pathfindingMalus.put(type, malus); }

    public boolean isWithinRestriction() { return this.isWithinRestriction(this.blockPosition()); }

    public boolean isWithinRestriction(BlockPos pos) {
        return this.restrictRadius == -1.0F || this.restrictCenter.distSqr(pos) < (double) (this.restrictRadius * this.restrictRadius);
    }

    public void restrictTo(BlockPos pos, int radius) {
        this.restrictCenter = pos;
        this.restrictRadius = (float) radius;
    }

    public BlockPos getRestrictCenter() { return this.restrictCenter; }

    public float getRestrictRadius() { return this.restrictRadius; }

    public void clearRestriction() { this.restrictRadius = -1.0F; }

    public boolean hasRestriction() { return this.restrictRadius != -1.0F; }

    public int getMaxHeadXRot() { return 40; }

    public int getMaxHeadYRot() { return 75; }

    public int getHeadRotSpeed() { return 10; }

    public int getAmbientSoundInterval() { return 80; }

    @Nullable
    protected SoundEvent getAmbientSound() { return null; }

    public void playAmbientSound() {
        SoundEvent sound = this.getAmbientSound();
        if (sound != null) {
            this.playSound(sound, this.getSoundVolume(), this.getVoicePitch());
        }
    }

    /**
     * Always false in this stub; Minecraft's Mob checks daytime, brightness and open sky.
     */
    protected boolean isSunBurnTick() { return false; }

    @Override
    public int getMaxFallDistance() {
        if (this.getTarget() == null) {
            return 3;
        }
        int i = (int) (this.getHealth() - this.getMaxHealth() * 0.33F);
        return Math.max(0, i) + 3;
    }

    public double getFluidJumpThreshold() { return this.getEyeHeight() < 0.4D ? 0.0D : 0.4D; }

    /**
     * Empty in this stub; Minecraft's Mob shows spawn poof particles.
     */
    public void spawnAnim() {
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        return !this.isNoAi() && this.getFirstPassenger() instanceof Mob mob ? mob : null;
    }

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        if (!this.isAlive()) {
            return InteractionResult.PASS;
        }
        // Only the alive check comes before mobInteract in this stub; Minecraft's Mob first
        // handles leashing and similar item interactions.
        return this.mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean doHurtTarget(Entity target) {
        // No enchantment damage bonus or post-attack enchantment effects apply in this stub,
        // unlike Minecraft's Mob.
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurt(this.damageSources().mobAttack(this), damage);
        if (hurt) {
            float knockback = (float) this.getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                double yaw = this.getYRot() * (Math.PI / 180.0D);
                living.knockback(knockback * 0.5F, Math.sin(yaw), -Math.cos(yaw));
                this.setDeltaMovement(this.getDeltaMovement().multiply(0.6D, 1.0D, 0.6D));
            }
            this.setLastHurtMob(target);
        }
        return hurt;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return this.getAttackBoundingBox().intersects(target.getBoundingBox());
    }

    protected net.minecraft.world.phys.AABB getAttackBoundingBox() {
        net.minecraft.world.phys.AABB box = this.getBoundingBox();
        return box.inflate(Math.sqrt(2.04F) - 0.6F, 0.0D, Math.sqrt(2.04F) - 0.6F);
    }

    @Override
    public void aiStep() {
        // Only defers to LivingEntity in this stub; Minecraft's Mob also picks up nearby dropped
        // items here when loot pickup is allowed.
        super.aiStep();
    }

    @Override
    public void tick() {
        super.tick();
        // Here the server AI step runs straight from tick whenever NoAI is off; in Minecraft,
        // serverAiStep is called from LivingEntity.aiStep instead.
        if (!this.level().isClientSide() && !this.isNoAi()) {
            this.serverAiStep();
        }
    }

    protected void serverAiStep() {
        this.noActionTime++;
        this.sensing.tick();
        this.updateControlFlags();
        this.targetSelector.tick();
        this.goalSelector.tick();
        this.navigation.tick();
        this.customServerAiStep();
        this.moveControl.tick();
        this.lookControl.tick();
        this.jumpControl.tick();
    }

    /** While a mob controls this one, its own moving, jumping and looking goals stand aside. */
    protected void updateControlFlags() {
        boolean notControlled = !(this.getControllingPassenger() instanceof Mob);
        this.goalSelector.setControlFlag(Goal.Flag.MOVE, notControlled);
        this.goalSelector.setControlFlag(Goal.Flag.JUMP, notControlled);
        this.goalSelector.setControlFlag(Goal.Flag.LOOK, notControlled);
    }

    protected void customServerAiStep() {
    }

    /**
     * Empty in this stub, so nothing ever despawns; Minecraft's Mob discards mobs here by their
     * distance from players.
     */
    @Override
    public void checkDespawn() {
    }

    /**
     * Only these flags are saved in this stub; Minecraft's Mob also writes equipment, drop chances
     * and leash data.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("CanPickUpLoot", this.canPickUpLoot);
        compound.putBoolean("PersistenceRequired", this.persistenceRequired);
        compound.putBoolean("LeftHanded", this.leftHanded);
        if (this.noAi) {
            compound.putBoolean("NoAI", true);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.canPickUpLoot = compound.getBoolean("CanPickUpLoot");
        this.persistenceRequired = compound.getBoolean("PersistenceRequired");
        this.leftHanded = compound.getBoolean("LeftHanded");
        this.noAi = compound.getBoolean("NoAI");
    }
}
