/*
 * A rocket projectile whose flight is driven by hand instead of by the base arrow's gravity.
 * setRocketParams or setRocketParamsFromCalculator turns a launch vector into a fixed-length
 * thrust direction and a burn time. On each server tick the rocket then either adds that thrust
 * while fuel lasts or subtracts a fixed gravity once it runs out. Both constructors and every tick
 * switch vanilla gravity off, so gravityPhase is the only downward pull. The thrust state is saved
 * and restored through NBT, so a reloaded rocket continues its burn. On impact it deals
 * distance-scaled area damage, sends explosion particles and a loud sound, then removes itself; it
 * is also removed after 6000 ticks.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileHitUtils;

/**
 * 带推进器的导弹实体 (Rocket Entity with Propulsion)。
 *
 * 1. 推进阶段：每tick沿发射方向增加加速度，模拟引擎推动的效果
 * 2. 燃料耗尽后进入重力阶段，每tick手动施加重力
 */
public class RocketEntity extends AbstractArrow {

    // 推进器相关常量
    private static final float BURN_TIME_FACTOR = 3.0f; // 燃烧时间因子
    /**
     * Thrust is applied along the normalised direction, so each tick adds the same amount whatever
     * the launch speed; only the burn time grows with speed.
     */
    private static final float ACCELERATION_FACTOR = 0.01f; // 加速度因子
    /**
     * This is subtracted from vertical velocity each tick once fuel is gone, in place of vanilla
     * gravity, which stays disabled.
     */
    private static final float AW2_GRAVITY_FACTOR = 0.02452500164508819f; // 每tick施加的重力

    // 推进器状态
    private int rocketBurnTime = 0; // 推进器剩余燃烧时间
    /**
     * This flag is cleared when rocketBurnTime reaches zero, and tick checks both the flag and the
     * counter before applying thrust.
     */
    private boolean hasFuel = false; // 是否还有燃料
    /**
     * These are the per-tick thrust components: the launch direction scaled to length 0.01. They
     * are set only when the force is above zero, so a new rocket given a zero vector keeps 0.
     */
    private float accelerationX;
    private float accelerationY;
    private float accelerationZ;

    public RocketEntity(EntityType<? extends RocketEntity> type, LivingEntity owner, Level level) {
        super(type, owner, level, new ItemStack(HywItemRegistry.BULLET.get()), new ItemStack(HywItemRegistry.BULLET.get()));
        this.setNoGravity(true); // 禁用原版重力
    }

    /**
     * A rocket created from its type alone has no owner, so its area damage falls into the
     * unfiltered branch of applyRocketAreaDamage.
     */
    public RocketEntity(EntityType<RocketEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true); // 禁用原版重力
    }

    /**
     * 设置推进器参数。
     *
     * @param velocityX X方向的力
     * @param velocityY Y方向的力
     * @param velocityZ Z方向的力
     */
    public void setRocketParams(float velocityX, float velocityY, float velocityZ) {
        // 缩放后的运动分量
        float motionX = velocityX * 0.05F;
        float motionY = velocityY * 0.05F;
        float motionZ = velocityZ * 0.05F;
        // The launch strength is the length of the scaled vector. For example, an input of (20, 0,
        // 0) scales to (1, 0, 0) and gives a force of 1.0.
        float force = Mth.sqrt(motionX * motionX + motionY * motionY + motionZ * motionZ);

        // 燃烧时间随机浮动 ±5%
        float rocketBurnTimeFactor = 0.95f + random.nextFloat() * 0.1f;

        // 计算燃烧时间
        this.rocketBurnTime = (int) ((force * 20) * BURN_TIME_FACTOR * rocketBurnTimeFactor);
        // Worked example: a force of 1.0 gives 20 × 3 × a factor in [0.95, 1.05), which is a value
        // in [57, 63). Truncated to an int, that is 57 to 62 burn ticks. A very small force
        // truncates to 0, so the rocket starts with no fuel and only falls.
        this.hasFuel = this.rocketBurnTime > 0;

        // 计算加速度分量
        if (force > 0) {
            // Dividing by force normalises the direction, so (1, 0, 0) becomes a thrust of (0.01,
            // 0, 0) whatever the force. The force > 0 guard avoids dividing by zero.
            this.accelerationX = motionX / force * ACCELERATION_FACTOR;
            this.accelerationY = motionY / force * ACCELERATION_FACTOR;
            // Next, the velocity is replaced with a single tick's worth of thrust, so any earlier
            // launch speed is discarded and the rocket builds speed only during the burn.
            this.accelerationZ = motionZ / force * ACCELERATION_FACTOR;

            // 设置初始速度
            this.setDeltaMovement(this.accelerationX, this.accelerationY, this.accelerationZ);
        }
    }

    /**
     * 设置推进器参数。
     *
     * @param velocityX X方向的力
     * @param velocityY Y方向的力
     * @param velocityZ Z方向的力
     * @param calculatedVelocity 未使用
     */
    public void setRocketParamsFromCalculator(float velocityX, float velocityY, float velocityZ, float calculatedVelocity) {
        // 缩放后的运动分量
        float motionX = velocityX * 0.05F;
        float motionY = velocityY * 0.05F;
        float motionZ = velocityZ * 0.05F;
        // The scaling, force and thrust are computed exactly as in setRocketParams, so the result
        // depends only on the three vector components.
        float force = Mth.sqrt(motionX * motionX + motionY * motionY + motionZ * motionZ);

        // 计算燃烧时间（随机浮动 ±5%）
        this.rocketBurnTime = (int) ((force * 20) * BURN_TIME_FACTOR * (0.95f + random.nextFloat() * 0.1f));
        // Each call draws a fresh random factor, so two rockets given the same input can burn a
        // few ticks longer or shorter.
        this.hasFuel = this.rocketBurnTime > 0;

        // 计算加速度分量
        if (force > 0) {
            this.accelerationX = motionX / force * ACCELERATION_FACTOR;
            this.accelerationY = motionY / force * ACCELERATION_FACTOR;
            this.accelerationZ = motionZ / force * ACCELERATION_FACTOR;

            // 设置初始速度
            this.setDeltaMovement(this.accelerationX, this.accelerationY, this.accelerationZ);
        }
    }

    @Override
    public void tick() {
        // Thrust and gravity change the velocity only on the server.
        if (!level().isClientSide) {
            // 推进阶段逻辑
            if (hasFuel && rocketBurnTime > 0) {
                // While fuel burns, no gravity is applied at all; the two phases never mix within
                // one tick.
                rocketBurnPhase();
            } else {
                // 推进器燃尽后，手动施加重力
                gravityPhase();
            }
        }

        // 始终禁用原版重力，重力由 gravityPhase 手动施加
        this.setNoGravity(true);

        // The velocity is adjusted before the base tick, so the new value is the one used for this
        // tick's movement and collision checks.
        super.tick();

        // 安全检查
        if (!level().isClientSide && this.tickCount > 6000) { // 5分钟生命周期
            // The limit counts every tick since the rocket spawned, not only the ticks in flight.
            this.discard();
        }
    }

    /**
     * 推进器燃烧阶段逻辑。
     */
    private void rocketBurnPhase() {
        // Thrust adds on top of the current velocity. For example, 60 burn ticks along +X add 0.6
        // to the X speed in total.
        Vec3 motion = this.getDeltaMovement();
        // 每tick添加推进加速度
        this.setDeltaMovement(
                motion.x + this.accelerationX,
                motion.y + this.accelerationY,
                motion.z + this.accelerationZ
        );

        // 减少推进器燃烧时间
        --rocketBurnTime;

        // 检查燃料耗尽
        if (rocketBurnTime <= 0) {
            // Once this flag flips, the next tick goes to gravityPhase instead.
            hasFuel = false;
        }

        // 每3tick产生粒子效果
        if (level() instanceof ServerLevel serverLevel && this.tickCount % 3 == 0) {
            // 发送火焰粒子
            this.sendParticlesToAllNearby(serverLevel, ParticleTypes.FLAME, this.getX(), this.getY(), this.getZ(), 1, 0.0, 0.0, 0.0, 0.2);
            // 发送烟雾粒子
            this.sendParticlesToAllNearby(serverLevel, ParticleTypes.SMOKE, this.getX(), this.getY(), this.getZ(), 1, 0.0, 0.0, 0.0, 0.02);
        }
    }

    /**
     * 重力阶段逻辑。
     */
    private void gravityPhase() {
        // Only the vertical component is changed here; the horizontal components are written back
        // as they were.
        Vec3 motion = this.getDeltaMovement();

        // 添加重力效果
        this.setDeltaMovement(
                motion.x,
                motion.y - AW2_GRAVITY_FACTOR,
                motion.z
        );

        // 产生较少的粒子效果
        if (level() instanceof ServerLevel serverLevel && this.tickCount % 3 == 0) {
            // 发送烟雾粒子
            this.sendParticlesToAllNearby(serverLevel, ParticleTypes.SMOKE, this.getX(), this.getY(), this.getZ(), 1, 0.0, 0.0, 0.0, 0.02);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        // The base arrow hit handling runs first, so a direct hit deals the arrow's own damage
        // before the area damage below.
        super.onHit(result);

        // Client-side calls and MISS results are skipped; the rocket is discarded only after a
        // real hit on the server.
        if (!level().isClientSide && result.getType() != HitResult.Type.MISS) {
            // 导弹到达目标时造成范围伤害并播放爆炸效果
            if (level() instanceof ServerLevel serverLevel) {
                // The damage, particles and sound all centre on the refined impact point.
                Vec3 hit = ProjectileHitUtils.getPreciseHitLocation(result, this);

                // 应用范围伤害
                this.applyRocketAreaDamage(hit);

                // 发送粒子效果
                this.sendParticlesToAllNearby(serverLevel, ParticleTypes.EXPLOSION, hit.x, hit.y, hit.z, 1, 0.5, 0.5, 0.5, 0.1);

                // 播放音效（更大的音效）
                level().playSound(null, hit.x, hit.y, hit.z, SoundEvents.GENERIC_EXPLODE.value(),
                        this.getSoundSource(), 3.5F, 1.0F + (random.nextFloat() - 0.5F) * 0.2F);
            }

            // The rocket is removed after one impact, so the blast is not repeated.
            this.discard();
        }
    }

    /**
     * 应用导弹的范围伤害。
     */
    private void applyRocketAreaDamage(Vec3 hitLocation) {
        double explosionRadius = 5.0;
        // Peak area damage is 60% of the base damage. For example, a base of 10.0 gives 6.0 at the
        // impact point.
        float explosionDamage = (float) this.getBaseDamage() * 0.6f; // 基于基础伤害计算爆炸伤害

        AABB explosionBox = new AABB(
                hitLocation.x - explosionRadius, hitLocation.y - explosionRadius, hitLocation.z - explosionRadius,
                hitLocation.x + explosionRadius, hitLocation.y + explosionRadius, hitLocation.z + explosionRadius
        );

        Holder<DamageType> explosionHolder = level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.EXPLOSION);
        // The owner may be null; a null owner is not a BaseCombatEntity, so it sends every living
        // entity into the unfiltered branch.
        DamageSource explosionSource = new DamageSource(explosionHolder, this, this.getOwner());

        // The scan leaves out the rocket itself.
        for (net.minecraft.world.entity.Entity entity : level().getEntities(this, explosionBox)) {
            if (entity instanceof LivingEntity living && entity != this.getOwner()) {
                // With a BaseCombatEntity owner, only targets it accepts are hurt. With any other
                // owner, every living entity in the box except the owner is hurt.
                if (this.getOwner() instanceof BaseCombatEntity combatEntity) {
                    if (combatEntity.isValidTarget(living)) {
                        // 基于距离计算伤害衰减
                        double distance = living.position().distanceTo(hitLocation);
                        // Linear falloff with a floor of 0.3, measured from each target's
                        // position. With a base of 10.0, a target 2 blocks away takes 6.0 × 0.6 =
                        // 3.6. At 4 blocks the multiplier would be 0.2, but it is raised to 0.3,
                        // giving 1.8; cube corners up to about 8.7 blocks away also get 0.3.
                        float damageMultiplier = Math.max(0.3f, 1.0f - (float) (distance / explosionRadius));
                        float finalDamage = explosionDamage * damageMultiplier;

                        entity.hurt(explosionSource, finalDamage);
                    }
                } else {
                    // 如果拥有者不是战斗实体，也造成基础范围伤害
                    double distance = living.position().distanceTo(hitLocation);
                    // This branch uses the same falloff but has no target filter.
                    float damageMultiplier = Math.max(0.3f, 1.0f - (float) (distance / explosionRadius));
                    float finalDamage = explosionDamage * damageMultiplier;

                    entity.hurt(explosionSource, finalDamage);
                }
            }
        }
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        // The default pickup item is an empty stack.
        return ItemStack.EMPTY;
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        // The explosion sound is also used as the block-hit sound.
        return SoundEvents.GENERIC_EXPLODE.value();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The burn counter, fuel flag and thrust vector are saved so a reloaded rocket can resume
        // its burn. These key names must match the ones in readAdditionalSaveData.
        compound.putInt("RocketBurnTime", this.rocketBurnTime);
        compound.putBoolean("HasFuel", this.hasFuel);
        compound.putFloat("AccelerationX", this.accelerationX);
        compound.putFloat("AccelerationY", this.accelerationY);
        compound.putFloat("AccelerationZ", this.accelerationZ);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // A missing key reads back as 0 or false, so save data without these keys gives a rocket
        // with no fuel that only falls.
        this.rocketBurnTime = compound.getInt("RocketBurnTime");
        this.hasFuel = compound.getBoolean("HasFuel");
        this.accelerationX = compound.getFloat("AccelerationX");
        this.accelerationY = compound.getFloat("AccelerationY");
        this.accelerationZ = compound.getFloat("AccelerationZ");
    }

    /**
     * 检查推进器是否正在燃烧。
     */
    public boolean isInPropulsionPhase() {
        // This is the same test tick uses to choose the thrust phase.
        return hasFuel && rocketBurnTime > 0;
    }

    /**
     * 获取推进器剩余燃烧时间。
     */
    public int getRemainingBurnTime() {
        // The counter goes down by one per burning server tick and stops at 0 once the fuel is
        // spent.
        return rocketBurnTime;
    }

    /**
     * 发送粒子效果给范围内的玩家。
     *
     * @param serverLevel  服务器世界对象
     * @param particleType 粒子类型
     * @param x            X坐标
     * @param y            Y坐标
     * @param z            Z坐标
     * @param particleCount 粒子数量
     * @param spreadX      X方向扩散范围
     * @param spreadY      Y方向扩散范围
     * @param spreadZ      Z方向扩散范围
     * @param speed        粒子速度
     * @return 实际发送的玩家数量
     */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticlesToAllNearby(
            ServerLevel serverLevel, T particleType,
            double x, double y, double z,
            int particleCount,
            double spreadX, double spreadY, double spreadZ,
            double speed) {

        // 创建粒子数据包并立即发送
        net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket particlePacket =
                new net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket(
                        particleType,
                        true, // longDistance
                        x, y, z,
                        (float) spreadX,
                        (float) spreadY,
                        (float) spreadZ,
                        (float) speed,
                        particleCount
                );

        // This counts the players who were sent the packet; the callers in this class ignore the
        // returned value.
        int playerCount = 0;

        // 遍历所有玩家并发送数据包
        for (net.minecraft.server.level.ServerPlayer serverPlayer : serverLevel.players()) {
            // One packet is built and reused for every player that passes the range test.
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, particlePacket)) {
                playerCount++;
            }
        }

        return playerCount;
    }

    /**
     * 向玩家发送粒子数据包。
     *
     * @param serverLevel   服务器世界对象
     * @param serverPlayer  玩家对象
     * @param x             X坐标
     * @param y             Y坐标
     * @param z             Z坐标
     * @param particlePacket 粒子数据包
     * @return 是否成功发送
     */
    private boolean sendParticlesToPlayer(ServerLevel serverLevel,
                                          net.minecraft.server.level.ServerPlayer serverPlayer,
                                          double x, double y, double z,
                                          net.minecraft.network.protocol.Packet<?> particlePacket) {
        // 检查玩家是否在同一世界
        if (serverPlayer.level() != serverLevel) {
            // Players in other dimensions are skipped.
            return false;
        }

        // 检查玩家距离 (使用平方距离优化)
        double distanceSq = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // 256米的平方
        double maxViewDistanceSq = 256.0 * 256.0;

        // The range here is 256 blocks, compared as squares. The test is strict, so a player
        // exactly 256 blocks away gets nothing.
        if (distanceSq < maxViewDistanceSq) {
            serverPlayer.connection.send(particlePacket);
            return true;
        }

        return false;
    }
}
