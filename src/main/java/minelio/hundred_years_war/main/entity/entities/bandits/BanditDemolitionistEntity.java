/*
 * A bandit that walks up to a target and blows itself up. On each server tick, handleDetonation
 * checks whether the entity target or a stored position target is within 4.5 blocks. If one is, it
 * lights a 60-tick fuse, stops navigation and raises the synced PRIMING flag, which clients read
 * to draw smoke. When the fuse reaches zero, explode applies distance-scaled damage to valid
 * targets, triggers a world explosion and removes the entity. Siege position attacks only light
 * the fuse early. The fuse, priming state and position target are written to and read from NBT.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditDemolitionistEntity extends BaseCombatEntity implements LightUnit, PositionAttackable {

    /**
     * Fuse length in ticks, which is three seconds at 20 ticks per second.
     */
    private static final int DETONATION_DELAY = 60;
    /**
     * Synced so clients know when to render smoke; the fuse counter itself stays a plain field
     * that only the server counts down.
     */
    private static final EntityDataAccessor<Boolean> PRIMING = SynchedEntityData.defineId(
            BanditDemolitionistEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    /**
     * Only this flag is synced; the Vec3 stays in the positionTarget field on whichever side set
     * it.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData.defineId(
            BanditDemolitionistEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    /**
     * -1 means no fuse has been lit; startPriming sets it to DETONATION_DELAY.
     */
    private int detonationTimer = -1;
    private Vec3 positionTarget;

    public BanditDemolitionistEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PRIMING, false);
        builder.define(HAS_POSITION_TARGET, false);
    }

    /**
     * ATTACK_DAMAGE of 50 is also read by applyAreaDamage as the full blast damage at the centre.
     */
    public static AttributeSupplier.Builder createBanditDemolitionistAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 50.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 2.0);
    }

    @Override
    protected void setDefaultEquipment() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.85));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 5.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public void tick() {
        super.tick();
        // Detonation runs only on the server; the client side only draws smoke while the synced
        // flag is true.
        if (!level().isClientSide) {
            handleDetonation();
        } else if (isPriming()) {
            spawnSmoke();
        }
    }

    private void handleDetonation() {
        // Countdown trace: priming sets 60, each tick lowers it by one, and the tick after it
        // reaches 0 calls explode, so the blast comes 61 ticks after priming.
        if (isPriming()) {
            if (detonationTimer > 0) {
                detonationTimer--;
            } else if (detonationTimer == 0) {
                explode();
            }
        } else if (shouldPrime()) {
            startPriming();
        }
    }

    private boolean shouldPrime() {
        // 20.25 is 4.5 squared, so priming starts within 4.5 blocks; comparing squared distances
        // avoids a square root.
        boolean hasEntityTarget = getHywTarget() != null && distanceToSqr(getHywTarget()) < 20.25;
        // Needs both the synced flag and a non-null field, so a flag without coordinates cannot
        // prime it.
        boolean hasPositionTarget = hasPositionTarget() && positionTarget != null && position().distanceToSqr(positionTarget) < 20.25;
        return hasEntityTarget || hasPositionTarget;
    }

    private void startPriming() {
        detonationTimer = DETONATION_DELAY;
        setPriming(true);
        // Halts the current path so the bandit stands still while the fuse burns.
        getNavigation().stop();
    }

    private void spawnSmoke() {
        // A lerp factor of 1.0 yields the current body yaw. With yaw 0 facing +Z, the forward
        // vector is (-sin, cos); at yaw 90 it is (-1, 0), so the smoke appears 0.5 blocks toward
        // -X at height 1.5.
        float bodyYaw = Mth.rotLerp(1.0F, yBodyRotO, yBodyRot);
        double yawRad = Math.toRadians(bodyYaw);

        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);

        double offsetX = forwardX * 0.5;
        double offsetZ = forwardZ * 0.5;

        double y = getY() + 1.5;
        // tick calls this only on the client, where the level is not a ServerLevel, so the
        // addParticle branch is the one that runs there: one particle drifting up at 0.05.
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.SMOKE, getX() + offsetX, y, getZ() + offsetZ, 2, 0.05, 0.0, 0.05, 0.01);
        } else {
            level().addParticle(ParticleTypes.SMOKE, getX() + offsetX, y, getZ() + offsetZ, 0.0, 0.05, 0.0);
        }
    }

    private void explode() {
        // Damage is dealt only on the server; the explosion call and discard follow on the same
        // path.
        if (!level().isClientSide) {
            applyAreaDamage();
        }
        // Power 3.5 matches the damage radius. ExplosionInteraction.MOB makes block breaking
        // follow the mob-griefing game rule. discard removes the entity without a death.
        level().explode(this, getX(), getY(), getZ(), 3.5f, Level.ExplosionInteraction.MOB);
        discard();
    }

    private void applyAreaDamage() {
        double damageRadius = 3.5;
        float damageAmount = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The query box is a 7-block cube, but falloff uses straight-line distance, so entities in
        // its corners (up to about 6.06 away) get the 0.4 floor.
        AABB damageArea = new AABB(getX() - damageRadius, getY() - damageRadius, getZ() - damageRadius,
                getX() + damageRadius, getY() + damageRadius, getZ() + damageRadius);
        Holder<DamageType> explosionDamageType = level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.EXPLOSION);
        DamageSource damageSource = new DamageSource(explosionDamageType, this);

        for (Entity entity : level().getEntities(this, damageArea)) {
            if (entity instanceof LivingEntity livingEntity && entity != this && isValidTarget(livingEntity)) {
                double distance = livingEntity.position().distanceTo(position());
                // Falloff examples with 50 damage: at the centre the factor is 1.0 (50 damage); at
                // 1.75 blocks it is 0.5 (25); from 2.1 blocks outward it is clamped to 0.4 (20).
                float distanceFactor = Math.max(0.4f, 1.0f - (float)(distance / damageRadius));
                float finalDamage = damageAmount * distanceFactor;
                livingEntity.hurt(damageSource, finalDamage);
            }
        }
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        // pullProgress is ignored. Null positions are skipped, and an already lit fuse is not
        // reset.
        if (targetPosition != null && !isPriming()) {
            startPriming();
        }
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        // Any non-null position is accepted; distance is not checked here.
        return targetPosition != null;
    }

    @Override
    public boolean hasPositionTarget() {
        return entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        this.positionTarget = targetPosition;
        // The synced flag always mirrors whether the field is null.
        entityData.set(HAS_POSITION_TARGET, targetPosition != null);
    }

    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        // Falls back to the living target's current position. If both arguments are null,
        // performPositionAttack does nothing.
        if (targetPosition == null && target != null) {
            targetPosition = target.position();
        }
        performPositionAttack(targetPosition, 1.0f);
    }

    private void setPriming(boolean priming) {
        entityData.set(PRIMING, priming);
    }

    public boolean isPriming() {
        return entityData.get(PRIMING);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_DEMOLITIONIST_2.get();
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Declines ranged fire at living targets; those targets prime the fuse through shouldPrime
        // when close enough.
        return false;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 10;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 14;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compoundTag) {
        super.addAdditionalSaveData(compoundTag);
        // Saving the counter alongside the priming flag lets a reloaded bandit continue its
        // countdown.
        compoundTag.putInt("DetonationTimer", detonationTimer);
        compoundTag.putBoolean("Priming", isPriming());
        compoundTag.putBoolean("HasPositionTarget", hasPositionTarget());
        // Coordinates are written only when a target exists; the read side checks the same flag
        // before reading them.
        if (hasPositionTarget() && positionTarget != null) {
            compoundTag.putDouble("PositionTargetX", positionTarget.x);
            compoundTag.putDouble("PositionTargetY", positionTarget.y);
            compoundTag.putDouble("PositionTargetZ", positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compoundTag) {
        super.readAdditionalSaveData(compoundTag);
        // A missing key reads as 0. With Priming false that does no harm, because startPriming
        // overwrites the counter.
        detonationTimer = compoundTag.getInt("DetonationTimer");
        setPriming(compoundTag.getBoolean("Priming"));
        if (compoundTag.getBoolean("HasPositionTarget")) {
            double x = compoundTag.getDouble("PositionTargetX");
            double y = compoundTag.getDouble("PositionTargetY");
            double z = compoundTag.getDouble("PositionTargetZ");
            setPositionTarget(new Vec3(x, y, z));
        } else {
            // Clears both the field and the synced flag.
            setPositionTarget(null);
        }
    }

    @Override
    public int getSkinCounts() {
        return 1;
    }
}
