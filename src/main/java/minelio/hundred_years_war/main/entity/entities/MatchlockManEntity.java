/*
 * Defines a ranged soldier mob that fires one bullet per ranged attack, along with its base
 * attributes, equipment, AI goals and level-up growth. performRangedAttack reads damage from the
 * RANGED_ATTACK_DAMAGE attribute and solves a launch angle for the target's horizontal distance.
 * It then re-solves that angle for where the target is predicted to be and spawns the bullet, with
 * sound and smoke and flame particles sent from the server. Target selection and firing both
 * reject any target that isObstructed reports before deferring to BaseCombatEntity.
 * increaseStatsOnLevelUp raises the same attribute that performRangedAttack reads, so bullet
 * damage grows with level.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterCavalry;
import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class MatchlockManEntity extends BaseCombatEntity implements RangedAttackMob, UseCrossbow, LightUnit, RangedUnit, CounterHeavy, CounterCavalry, Mountable {
    /**
     * Serves as both the follow range and the custom attack-reach attribute, so the mob tracks
     * targets out to the same 100 it may shoot at.
     */
    private static final float ATTACK_REACH = 100;
    private static final float MOVEMENT_SPEED = 0.28f;
    /**
     * Starting value of the RANGED_ATTACK_DAMAGE attribute, and also the damage used if the entity
     * has no instance of that attribute.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.0f;
    private static final EntityDataAccessor<Integer> USE_ANGLE =
            SynchedEntityData.defineId(MatchlockManEntity.class, EntityDataSerializers.INT);
    public MatchlockManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Gives USE_ANGLE its initial value of 1; a key made with defineId has to be defined in
        // the builder before it can be read or set.
        builder.define(USE_ANGLE, 1);
    }


    /**
     * Creates the attributes for the matchlock man entity.
     */
    public static AttributeSupplier.Builder createMatchlockManAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public double getLightDamageModifier() {
        return 1.0;
    }

    /**
     * Returns 1.2 for heavy targets against 1.0 for light ones, a 20% higher modifier that matches
     * the CounterHeavy role; the cavalry modifier below is also 1.2.
     */
    @Override
    public double getHeavyDamageModifier() {
        return 1.2;
    }

    @Override
    public double getCavalryDamageModifier() { return 1.2; }

    @Override
    public int getBaseAttackAnimationTime() {
        return 20;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // 随机延迟：基础动画时间减去 0 到 14，最少 5 tick
        Random random = new Random();
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(15), 5);
    }

    /**
     * Adds 0 to 39 ticks to a 100-tick base, so shots are spaced 100 to 139 ticks apart, rolled
     * fresh on each call.
     */
    @Override
    public int getEntityAttackCoolDownDuration(){
        Random random = new Random();
        return 100 + random.nextInt(40);
    }

    @Override
    public void tick() {
        super.tick();
    }

    /**
     * Puts the matchlock in the main hand, keeps the offhand empty and gives a full set of
     * chainmail.
     */
    @Override
    protected void setDefaultEquipment() {
        // 设置火绳枪为主手物品
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.MATCHLOCK.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);

        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Speed 12 is passed both to the angle solver and to shoot, so the solved pitch matches
        // the real launch speed; inaccuracy 1 adds a small random spread.
        float speed = 12.0F;
        float inaccuracy = 1.0f;
        BulletEntity bulletEntity = new BulletEntity(HywEntityRegistry.BULLET.get(), this, this.level());
        double baseDamage = BASE_RANGED_ATTACK_DAMAGE;
        AttributeInstance rangedDamageAttr = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedDamageAttr != null) {
            baseDamage = rangedDamageAttr.getValue();
        }
        bulletEntity.setBaseDamage(baseDamage);

        // 计算目标与发射者的水平距离和高度差
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Height is measured from the new bullet's spawn height to the target's mid-body
        // (getY(0.5)), and this same dy is reused unchanged in the second angle solve.
        double dy = target.getY(0.5) - bulletEntity.getY(); // 目标高度
        // Only horizontal distance goes into the solver, and the height is handled separately
        // through dy; a zero value leaves no horizontal direction to aim along.
        double distance = Math.sqrt(dx * dx + dz * dz); // 水平距离

        // 确保距离不为零
        if (distance == 0) {
            return; // 目标和发射者在同一点，不发射
        }

        // 定义重力加速度
        double gravity = 0.05;

        // 使用独立的方法计算发射角度
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);


        // 检查是否有可达的解
        if (!Double.isNaN(angles[1]) && isPathClear(bulletEntity, angles[1], speed, dx, dy, dz, distance, target) || distance < 5.0f) {

            // This branch runs when the second solved angle exists and the path check passes, or
            // whenever the target is closer than 5 horizontally, whatever the angle result.
            double angle = angles[1];
            // The offset is drawn from [-0.25, 0.75), so the speed used for the flight-time
            // estimate lies between 11.25 and 12.25; this only jitters how far ahead the shot
            // leads, since the bullet is still shot at speed 12.
            double randomSpeedOffset = getRandomInRange(-0.25, 0.75);
            // Example: a distance of 24, an angle of 0 and an offset of 0 give a timeToTarget of
            // 24 / 12 = 2.
            double timeToTarget = distance / ((speed-randomSpeedOffset) * Math.cos(angle));
            Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
            double targetVelocityX = targetVelocity.x;
            double targetVelocityZ = targetVelocity.z;
            // Lead: with a time of 2 and a target horizontal velocity of (0.5, 0), predictedX
            // lands 1 past the current X; the predicted distance then feeds a second angle solve.
            double predictedX = target.getX() + targetVelocityX * timeToTarget;
            double predictedZ = target.getZ() + targetVelocityZ * timeToTarget;
            double predictedDistance = Math.sqrt((predictedX - this.getX()) * (predictedX - this.getX()) + (predictedZ - this.getZ()) * (predictedZ - this.getZ()));
            angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
            angle = angles[1];
            // Yaw toward the predicted point, measured from +X toward +Z, which matches the
            // cos/sin split of the horizontal speed below.
            double yaw = Math.atan2(predictedZ - this.getZ(), predictedX - this.getX());

            double horizontalSpeed = Math.cos(angle) * speed;

            float velocityX = (float) (horizontalSpeed * Math.cos(yaw));
            float velocityY = (float) (Math.sin(angle) * speed);
            float velocityZ = (float) (horizontalSpeed * Math.sin(yaw));
            // shoot normalizes this vector and rescales it by speed with the inaccuracy spread, so
            // the three components only fix the direction: yaw horizontally and the solved pitch
            // vertically.
            bulletEntity.shoot(velocityX, velocityY, velocityZ, speed, inaccuracy);
            // 发射子弹
            this.level().addFreshEntity(bulletEntity);
            float randomPitch = 1.4F + (float) getRandomInRange(0.0, 0.4);
            this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 4.0F, randomPitch);
            this.stopUsingItem();
            if (this.level() instanceof ServerLevel) {
                // 计算瞄准线方向
                double dirX = Math.cos(yaw);
                double dirZ = Math.sin(yaw);
                double eyeX = this.getX();;
                // The muzzle point sits at the mob's X/Z, 0.15 below its eye height.
                double eyeY = this.getY() + this.getEyeHeight() - 0.15;
                double eyeZ = this.getZ();
                // 计算子弹进入视野的起始位置
                double smokeOffset = 1.5;
                // Particles appear 1.5 ahead along the firing yaw and 1.5·sin(pitch) higher, so
                // the smoke forms in front of the barrel rather than inside the mob.
                this.spawnParticles(this.level(), eyeX + smokeOffset * dirX, eyeY + smokeOffset * Math.sin(angle), eyeZ + smokeOffset * dirZ);
            }

        }

    }
    // 封装生成粒子的方法
    private void spawnParticles(Level world, double x, double y, double z) {
        // Twenty slow smoke particles and five faster flame particles at one point, emitted only
        // on the server.
        if (world instanceof ServerLevel SeverWorld) {
            sendParticlesToAllNearby(SeverWorld, ParticleTypes.SMOKE, x, y, z, 20, 0.1, 0.1, 0.1, 0.02);
            sendParticlesToAllNearby(SeverWorld, ParticleTypes.FLAME, x, y, z, 5, 0.1, 0.1, 0.1, 0.2);
        }
    }
    /**
     * Builds one particle packet with its override flag set, offers it to each player in the level
     * and returns how many players were sent it.
     */
    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particleOptions, true, x, y, z, (float) xOffset, (float) yOffset, (float) zOffset, (float) speed, count);
        int sentCount = 0;
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                ++sentCount;
            }
        }
        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer, double x, double y, double z, Packet<?> packet) {


        // Only players in this same level receive the packet.
        if (serverPlayer.level() != serverLevel) {
            return false;
        }

        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // 262144 is 512 squared, so the packet reaches only players within 512 blocks of the
        // particle point.
        if (distanceSquared < 262144.0) {
            serverPlayer.connection.send(packet);
            return true;
        }
        return false;
    }

    private boolean isPathClear(Entity entity, double angle, float speed, double dx, double dy, double dz, double distance, LivingEntity target) {
        return true;
    }

    /**
     * Calculate launch angles for projectile motion.
     *
     * @param v  Velocity (m/s)
     * @param g  Gravity (m/s^2)
     * @param d  Horizontal distance to target (m)
     * @param h  Height difference to target (m)
     * @return double array {angle1, angle2}, NaN if outside range
     */
    private double[] calculateLaunchAngles(double v, double g, double d, double h) {
        return ProjectileMathUtils.calculateLaunchAngles(v, g, d, h);
    }


    /**
     * Generates a random double within a specified range.
     *
     * @param min The minimum bound (inclusive).
     * @param max The maximum bound (exclusive).
     * @return A random double between min (inclusive) and max (exclusive).
     */
    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    /**
     * Equipment levels 2 and 3 map to their matchlock-man scrolls; level 4 and every other value
     * return null.
     */
    @Override
    public Item getScrollType() {
        Item scrollItem;
        switch (this.getEquipmentLevel()) {
            case 2:
                scrollItem = HywItemRegistry.SCROLL_MATCHLOCK_MAN_2.get();
                break;
            case 3:
                scrollItem = HywItemRegistry.SCROLL_MATCHLOCK_MAN_3.get();
                break;
            case 4:
                scrollItem = null;
                break;
            default:
                scrollItem = null;
        }
        return scrollItem;
    }
    /**
     * Idle stroll at 0.75 speed, looking at players within 4, and random looking, at priorities 5
     * to 7, so any goal with a lower priority number takes precedence.
     */
    @Override
    protected void registerGoals() {
        super.registerGoals();
        // 添加原版 AI 行为
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /**
     * Each level-up adds 0.1 to the base ranged damage, for example from 2.0 to 2.1, and
     * performRangedAttack picks this up on its next shot.
     */
    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();
        AttributeInstance rangedAttackDamage = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1);
        }
    }

    /**
     * The line-of-sight check runs before the parent's rules, so a blocked entity is never chosen
     * as a target.
     */
    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        // 首先检查视线遮挡
        if (isObstructed(potentialTarget)) {
            return false;
        }

        // 如果没有被遮挡，再执行父类的目标检查
        return super.isValidTarget(potentialTarget);
    }

    /**
     * The same obstruction check also gates each shot, so a target that becomes blocked after
     * selection is not fired at.
     */
    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // 首先检查视线遮挡
        if (isObstructed(target)) {
            return false;
        }

        return super.canFireAtTarget(target);
    }

}
