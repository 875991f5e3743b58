/*
 * Defines a siege cannon mob that fires cannonballs at either a living target or a commanded world
 * position. Each server tick, tick writes the current aim point into the synced TARGET_POS,
 * preferring a position target over the entity target and falling back to BlockPos.ZERO.
 * performRangedAttack and performPositionAttack both lead into PerformRangedAttackBoth, which
 * checks the heading through canFireAtPosition, places the ball at the muzzle, solves a launch
 * angle, leads moving entity targets and fires. Siege mode is held in synced data and mirrored
 * into siegeModeAction, and it decides whether cannonballs may break blocks; siege mode and any
 * position target are written to and read from save data.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.PositionAttackAction;
import minelio.hundred_years_war.main.entity.action.SiegeModeAction;
import minelio.hundred_years_war.main.entity.entities.projectile.BlockBreakable;
import minelio.hundred_years_war.main.entity.entities.projectile.CannonballEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class CannonEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob , SiegeUnit, SiegeMode , PositionAttackable {

    /**
     * Fed into the ATTACK_REACH attribute; FOLLOW_RANGE is also set to 128, so target detection
     * and reach cover the same distance.
     */
    private static final float ATTACK_REACH = 128f;
    private static final float MOVEMENT_SPEED = 0.18f;
    /**
     * Fallback damage, used only if the entity lacks the RANGED_ATTACK_DAMAGE attribute; that
     * attribute also starts at this value of 30.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 30F;

    /**
     * Plain fields that are neither synced nor saved; in this class only the accessors below touch
     * them.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;

    /**
     * Synced aim block for clients; BlockPos.ZERO stands for no current target, as set by tick and
     * setPositionTarget.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData.defineId(CannonEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Boolean> SIEGE_MODE = SynchedEntityData.defineId(CannonEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Clients see only this flag and TARGET_POS, because the exact positionTarget vector is kept
     * in a plain field that is not synced.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData.defineId(CannonEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Both action objects are created once per entity and reused by getActions, so their state
     * carries over between calls.
     */
    private SiegeModeAction siegeModeAction = new SiegeModeAction(false);
    /**
     * Null when there is no position target; setPositionTarget keeps it in step with
     * HAS_POSITION_TARGET.
     */
    private Vec3 positionTarget;
    private PositionAttackAction positionAttackAction = new PositionAttackAction();

    public CannonEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        this.positionTarget = null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
    }

    /**
     * Knockback resistance 1.0 gives full knockback immunity; melee ATTACK_DAMAGE is zero, since
     * shots take their damage from the ranged attribute.
     */
    public static AttributeSupplier.Builder createCannonAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 128.0D)
                .add(Attributes.MOVEMENT_SPEED, (double)MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0D)
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(HywAttributes.ATTACK_REACH, (double)ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, (double)BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // Returns 70 to 119 inclusive, freshly randomised on each call, so the delay between shots
        // varies.
        Random random = new Random();
        return 70 + random.nextInt(50);
    }

    @Override
    public float getRotationLimit() {
        return 0.75f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5D;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-1, 0.15, -0.75);
    }


    @Override
    public List<Action> getActions() {
        // Copies the inherited list so the cannon's two actions can be appended without altering
        // it. siegeModeAction is first refreshed from the synced flag, so its state is current
        // even on a client, where setSiegeModeEnabled leaves the action untouched.
        List<Action> actions = new ArrayList<>(super.getActions());
        this.siegeModeAction.setCurrentState(this.isSiegeModeEnabled());
        actions.add(this.siegeModeAction);
        actions.add(this.positionAttackAction);
        return actions;
    }

    @Override
    public boolean isSiegeModeEnabled() {
        return this.entityData.get(SIEGE_MODE);
    }

    @Override
    public void setSiegeModeEnabled(boolean enabled) {
        this.entityData.set(SIEGE_MODE, enabled);
        // The flag reaches clients through entity data, while the action object is updated here
        // only on the server.
        if (!level().isClientSide()) {
            this.siegeModeAction.setCurrentState(enabled);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Target bookkeeping runs only on the server; clients receive the result through
        // TARGET_POS.
        if (!level().isClientSide()) {
            // 位置目标权重高于实体目标
            if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                // The stored position goes through projectCommandPositionToWorld before being
                // floored to a block, so TARGET_POS holds the projected world block rather than
                // the raw stored vector.
                BlockPos targetBlockPos = BlockPos.containing(
                        SableEntityRotationCompat.projectCommandPositionToWorld(this.level(), this.getPositionTarget())
                );
                setTargetPosition(targetBlockPos);
            } else if (this.getHywTarget() != null) {
                setTargetPosition(this.getHywTarget().blockPosition());
            } else {
                // With no target of either kind, ZERO marks the aim as empty for anything reading
                // TARGET_POS.
                setTargetPosition(BlockPos.ZERO);
            }
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {

    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Entity attacks pass a null position, and PerformRangedAttackBoth derives the aim point
        // from the target.
        PerformRangedAttackBoth(null, target);
    }
    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        // Position attacks pass a null entity, so the heading is checked with canFireAtPosition
        // and no lead is computed.
        PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Obstructed targets are rejected before the heading check, and the heading is then tested
        // against the target's feet position rather than the mid-body point used when firing.
        if (this.isObstructed(target)) {
            return false;
        }
        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        return canFireAtPosition(targetPosition);
    }

    /**
     * Casts a ray 5 blocks from the eye along the horizontal direction to the target, tilted
     * upward by tan(angle), and returns false on any block collider hit; fluids do not block the
     * ray.
     */
    private boolean isPathClear(AbstractArrow arrow, double angle, float speed, double dx, double dy, double dz, double distance, LivingEntity target) {
        Vec3 startPos = this.getEyePosition();
        // 计算方向向量
        Vec3 direction = new Vec3(dx / distance, Math.tan(angle), dz / distance).normalize();

        // 沿方向检测前方5格
        Vec3 endPos = startPos.add(direction.scale(5));

        BlockHitResult hitResult = this.level().clip(new ClipContext(startPos, endPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow));
        if (hitResult.getType() != HitResult.Type.MISS) {
            return false; // 找到障碍物，路径不清晰
        }

        return true; // 未发现障碍物
    }
    /**
     * Delegates to ProjectileMathUtils; the caller reads index 1 and treats NaN as an unreachable
     * target.
     */
    private double[] calculateLaunchAngles(double velocity, double gravity, double distance, double heightDifference) {
        // 使用统一的抛物线轨迹计算
        return ProjectileMathUtils.calculateLaunchAngles(velocity, gravity, distance, heightDifference);
    }

    public static double getRandomInRange(double min, double max) {
        // 使用统一的随机数生成方法
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    protected void registerGoals() {
        // A lower number means a higher priority in the goal selector, so the first follow goal
        // can preempt attacking, and patrol shares priority 3 with the second follow goal.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0, 5, 20, 25, 50.0F));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1D));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1D, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0, 5, 5, Double.MAX_VALUE, 0));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1D));

        // Target selection goals are registered by the inherited addTargetSelector.
        super.addTargetSelector();
    }


    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (this.isObstructed(potentialTarget)) {
            return false;
        }

        // For example, a target 4 blocks away gives a squared distance of 16, which is below 25,
        // so it is rejected; comparing squares avoids a square root.
        double minimumAttackDistance = 5.0;
        double allowedVerticalDistance = 30.0;

        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }

        // The height gap is checked apart from the distance, so a target 20 blocks away but 31
        // blocks higher is refused.
        double verticalDistance = Math.abs(potentialTarget.getY() - this.getY());
        if (verticalDistance > allowedVerticalDistance) {
            return false;
        }

        return super.isValidTarget(potentialTarget);
    }


    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
    }



    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Siege mode is always saved, but coordinates are written only while a target is active,
        // so a reader must check HasPositionTarget first.
        compound.putBoolean("SiegeMode", this.isSiegeModeEnabled());
        // 保存位置目标状态
        compound.putBoolean("HasPositionTarget", this.hasPositionTarget());
        if (this.hasPositionTarget() && this.positionTarget != null) {
            compound.putDouble("PositionTargetX", this.positionTarget.x);
            compound.putDouble("PositionTargetY", this.positionTarget.y);
            compound.putDouble("PositionTargetZ", this.positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.contains("SiegeMode")) {
            // Goes through the setter so the synced flag is updated, and on the server
            // siegeModeAction too.
            this.setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        // 读取位置目标状态
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            this.setPositionTarget(new Vec3(x, y, z));
        } else {
            this.setPositionTarget(null);
        }
    }
    /**
     * Builds the muzzle flash from four bursts at one point; does nothing on a client level.
     */
    private void spawnParticles(Level world, double x, double y, double z) {
        if (world instanceof ServerLevel serverLevel) {
            // 大爆炸
            sendParticlesToAllNearby(serverLevel, ParticleTypes.EXPLOSION, x, y, z, 1, 0, 0, 0, 0.1);

            // 大量烟雾
            sendParticlesToAllNearby(serverLevel, ParticleTypes.SMOKE, x, y, z, 100, 0, 0, 0, 0.25);

            // 火焰
            sendParticlesToAllNearby(serverLevel, ParticleTypes.FLAME, x, y, z, 50, 0, 0, 0, 0.25);

            // 大型烟雾粒子
            sendParticlesToAllNearby(serverLevel, ParticleTypes.LARGE_SMOKE, x, y, z, 25, 0, 0, 0, 0.1);
        }
    }

    // 粒子发送工具方法
    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        // One packet is built and reused for every recipient; the offsets and speed are narrowed
        // to float for it. Returns the number of players it was sent to.
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particleOptions, true, x, y, z, (float)xOffset, (float)yOffset, (float)zOffset, (float)speed, count);
        int sentCount = 0;
        // 遍历所有玩家
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer, double x, double y, double z, Packet<?> packet) {
        // Players in another level are skipped; the rest are compared by squared distance against
        // 512 squared, which is 262144.
        if (serverPlayer.level() != serverLevel) {
            return false;
        }
        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        if (distanceSquared < 512.0 * 512.0) { // 512格范围
            serverPlayer.connection.send(packet);
            return true;
        }
        return false;
    }

    public float getLeftWheelRotation() {
        return leftWheelRotation;
    }

    public void setLeftWheelRotation(float leftWheelRotation) {
        this.leftWheelRotation = leftWheelRotation;
    }

    public float getRightWheelRotation() {
        return rightWheelRotation;
    }

    public void setRightWheelRotation(float rightWheelRotation) {
        this.rightWheelRotation = rightWheelRotation;
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.CANNON.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.75f;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2D;
    }
    
    /**
     * 计算是否能够发射到指定位置
     * @param targetPosition 目标位置
     * @return 如果可以发射则返回true
     */
    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        // A null position can never be fired at.
        if (targetPosition == null) return false;
        
        float allowedRotationDifference = 15F;
        
        // 计算到目标位置的水平方向
        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        // Turns the horizontal bearing into Minecraft yaw: atan2 gives degrees measured from +X,
        // and subtracting 90 makes a target due +Z (dx 0, dz 10, atan2 90) come out as yaw 0.
        float actualTargetRot = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90F;
        
        // Both targetRot and the live bearing must lie within 15 degrees of currentRot after
        // wrapping into -180..180; for example, a bearing of 350 against a currentRot of 5 wraps
        // to -15 and still passes.
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - this.currentRot);
        float rotationDifference = Mth.wrapDegrees(this.targetRot - this.currentRot);
        
        return Math.abs(rotationDifference) <= allowedRotationDifference && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }
    
    @Override
 public boolean hasPositionTarget() {
     // Read from synced data, so clients get this flag even though the positionTarget field itself
     // is not synced.
     return this.entityData.get(HAS_POSITION_TARGET);
 }
 
 /**
  * 获取位置目标
  */
 @Override
 public Vec3 getPositionTarget() {
     return this.positionTarget;
 }
 
 /**
  * 设置位置目标
  */
 @Override
 public void setPositionTarget(Vec3 targetPosition) {
     // The field, the flag and TARGET_POS are updated together, and null puts all three in the
     // empty state.
     this.positionTarget = targetPosition;
     this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
     
     if (targetPosition != null) {
         // 同步目标方块位置，用于客户端渲染器瞄准
         this.setTargetPosition(BlockPos.containing(targetPosition));
     } else {
         this.setTargetPosition(BlockPos.ZERO);
     }
 }

/**
 * 执行远程攻击（实体或位置目标）
 * @param targetPosition   位置
 * @param target           目标实体
 */
@Override
public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
    // 确定目标位置
    if (targetPosition == null && target != null) {
        // 面向实体，将位置置于其中心
        targetPosition = new Vec3(target.getX(),target.getY(0.5D),target.getZ());
    }
    
    // If both arguments are null there is nothing to aim at, so nothing is fired.
    if (targetPosition == null) {
        return;
    }
    
    // An entity target is checked with canFireAtTarget, which adds the obstruction test, while a
    // bare position needs only the heading check. Either failure returns before any cannonball is
    // created.
    if (target != null && !canFireAtTarget(target) || (target == null && !canFireAtPosition(targetPosition))) {
        return;
    }

    CannonballEntity cannonball = new CannonballEntity(HywEntityRegistry.CANNONBALL.get(), this, level());

    double baseDamage = BASE_RANGED_ATTACK_DAMAGE;
    // The attribute value replaces the constant whenever the attribute is present, so changes to
    // RANGED_ATTACK_DAMAGE reach the ball.
    AttributeInstance rangedDamageAttr = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
    if (rangedDamageAttr != null) {
        baseDamage = rangedDamageAttr.getValue();
    }
    cannonball.setBaseDamage(baseDamage);
    

    // Block breaking follows the siege mode in effect at the moment of firing.
    if (cannonball instanceof BlockBreakable) {
        ((BlockBreakable) cannonball).setCanBreakBlocks(this.isSiegeModeEnabled());
    }

    // 炮口相对车身的偏移
    float yBodyRot = this.getTrueYBodyRot() + 90.0F;
    // The +90 turns body yaw into a forward direction in X and Z: body yaw 0 gives 90 degrees and
    // an offset of (0, 2.8), which is 2.8 blocks toward +Z and agrees with the yaw convention in
    // canFireAtPosition.
    double offsetX = Math.cos(Math.toRadians(yBodyRot)) * (2.0 * 1.4);
    double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * (2.0 * 1.4);
    
    cannonball.setPos(this.getX() + offsetX, this.getY(), this.getZ() + offsetZ);
    // Raised 1.4 blocks after the horizontal offset, and dx, dy and dz are then measured from this
    // muzzle point rather than from the entity origin.
    cannonball.setPos(cannonball.position().add(new Vec3(0, 1.4, 0)));

    double dx = targetPosition.x - cannonball.getX();
    double dz = targetPosition.z - cannonball.getZ();
    double dy = targetPosition.y - cannonball.getY();
    double distance = Math.sqrt(dx * dx + dz * dz);

    // Without this check the later divisions by distance would divide by zero when the target is
    // straight above or below the muzzle.
    if (distance == 0) {
        return; // 如果目标过于接近则中止操作
    }

    // A fixed speed of 4 and gravity of 0.05 feed the angle solver; miss is the spread passed to
    // shoot.
    float speed = (float) 4.0;
    double gravity = 0.05;
    double angle = Double.NaN;
    float miss = 2.5F;

    double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
    // Only the second solution is used; NaN means no angle reaches the target at this speed.
    angle = angles[1];

    if (Double.isNaN(angle)) {    //如果目标超出射程则中止
        return;
    }

    // 随机速度偏移
    double randomSpeedOffset = getRandomInRange(-0.25, 0.75);

    if (target != null) {         //精确瞄准
        // Flight time is horizontal distance over horizontal speed. For example, distance 40,
        // angle 0 and offset 0 give 40 / 4 = 10, so a horizontal velocity of 0.2 in X moves the
        // aim 2 blocks ahead.
        double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));

        // 获取实体水平速度
        Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
        double targetVelocityX = targetVelocity.x;
        double targetVelocityZ = targetVelocity.z;

        // 预测目标位置
        double predictedX = target.getX() + targetVelocityX * timeToTarget;
        double predictedZ = target.getZ() + targetVelocityZ * timeToTarget;

        // 重新计算飞行角度
        double predictedDistance = Math.sqrt(
                (predictedX - cannonball.getX()) * (predictedX - cannonball.getX()) +
                        (predictedZ - cannonball.getZ()) * (predictedZ - cannonball.getZ())
        );
        // The angle is solved again for the led distance, using the original height difference dy.
        angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
        if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) {
            return;
        }
        angle = angles[1];

        // 更新方向向量到预测位置
        dx = predictedX - cannonball.getX();
        dz = predictedZ - cannonball.getZ();
    }

    // 标准化水平方向向量
    double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
    // A led aim point can fall horizontally on the muzzle even after the first distance check
    // passed, so zero is tested again before dividing.
    if (horizontalDistance == 0) {
        return; // 没有可飞行的水平距离
    }

    // 分别计算垂直和水平速度
    double horizontalSpeed = speed * Math.cos(angle);
    double verticalSpeed = speed * Math.sin(angle);

    // 归一化基础方向向量并缩放为计算出的速度
    float velocityX = (float) ((dx / horizontalDistance) * horizontalSpeed);
    float velocityY = (float) verticalSpeed;
    float velocityZ = (float) ((dz / horizontalDistance) * horizontalSpeed);

    // 发射
    cannonball.shoot(velocityX, velocityY, velocityZ, speed, miss);

    // 播放音效
    this.playSound(SoundEvents.DRAGON_FIREBALL_EXPLODE, 15.0F, 1.0F / (this.getRandom().nextFloat() * 0.4F + 0.8F));
    // The ball joins the level only after its position, damage and velocity are set, and the
    // particles appear at its muzzle position.
    level().addFreshEntity(cannonball);
    spawnParticles(this.level(), cannonball.getX(), cannonball.getY(), cannonball.getZ());
    this.stopUsingItem();
}
}
