/*
 * Drives a rocket battery siege unit that fires 36 rockets one after another at a living target or
 * at a commanded position. Ranged or position attacks pass through PerformRangedAttackBoth. It
 * checks cooldown, heading and target rules, then fires the first rocket at once and starts a
 * sequence that tick advances, one rocket every 5 ticks. Each rocket leaves from its own tube in a
 * fixed 6x6 grid that turns with the body. It re-aims at the position target, a predicted entity
 * position or the last known point, using RocketTrajectoryCalculator and a randomized fallback.
 * Sequence state, cooldown and targets are saved to and restored from NBT, and a synced block
 * position and flag expose the current aim point.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.PositionAttackAction;
import minelio.hundred_years_war.main.entity.entities.projectile.RocketEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.RocketTrajectoryCalculator;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

/**
 * Combines the engineer-operated siege base with ranged and position attacks; the sequence
 * counters below are server-side only, while TARGET_POS and HAS_POSITION_TARGET are synced to
 * clients.
 */
public class NestOfBeesEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit, PositionAttackable {
    //战斗参数
    private static final float ATTACK_REACH = 128.0F;
    /**
     * Passed to the MOVEMENT_SPEED attribute in createNestOfBeesAttributes.
     */
    private static final float MOVEMENT_SPEED = 0.15F;
    /**
     * Default for the RANGED_ATTACK_DAMAGE attribute; fireSingleRocket reads the live attribute
     * value, so each rocket deals whatever the attribute currently holds.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 20.0F;
    //需要同步到客户端的字段
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData.defineId(NestOfBeesEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Set whenever setPositionTarget runs; hasPositionTarget reads this synced value rather than
     * testing positionTarget for null.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET =
            SynchedEntityData.defineId(NestOfBeesEntity.class, EntityDataSerializers.BOOLEAN);
    //发射系统设置
    private static final int ROCKET_COUNT = 36;           //填弹数量：36发(6x6矩阵)
    /**
     * Rocket k of a sequence leaves 5*k ticks after the first, so all 36 go out over 175 ticks.
     */
    private static final int FIRE_DELAY_TICKS = 5;        //发射间隔：0.25秒
    //发射管位置参数（6排6列）
    private static final float TUBE_LATERAL_SPACING = 0.18F;    //横向间距：0.2*0.9米（缩小10%）
    /**
     * Negative, so rows with a higher index sit further back: row 0 gets +0.125 forward and row 5
     * gets -0.125.
     */
    private static final float TUBE_VERTICAL_SPACING = -0.05F;    //纵向间距
    private static final float TUBE_HEIGHT_SPACING = 0.15F;     //高度间距
    /**
     * Added to each tube's longitudinal offset along the body's facing direction in
     * calculateLaunchPosition.
     */
    private static final float MATRIX_FORWARD_OFFSET = 1.2F;    //发射管前移距离（加大发射管离蜜蜂窝的距离）
    private static final float MATRIX_HEIGHT_OFFSET = 1.8F;     //发射管高度偏移
    /**
     * Multiplies the target's predicted travel in calculateTargetPrediction, so the lead is three
     * times the straight velocity-times-flight-time estimate.
     */
    private static final float PREDICTION_INTENSITY = 3.0F;    //预测攻击烈度调节
    //状态管理
    private int currentRocketIndex = 0;                        //当前发射的火箭索引
    /**
     * Counts down once per server tick while a sequence runs; the next rocket fires on the tick it
     * reaches zero.
     */
    private int fireDelay = 0;                                 //发射延迟计时器
    private boolean inFiringSequence = false;                  //是否在发射序列中
    /**
     * Set when a sequence starts on an entity and cleared by finishFiringSequence; it is saved by
     * UUID, while aiming itself reads getHywTarget in determineTargetPosition.
     */
    private LivingEntity currentTarget = null;                 //当前目标
    /**
     * Fallback aim point, updated each time determineTargetPosition resolves a position target, a
     * live entity or the default point ahead.
     */
    private Vec3 lastTargetPos = null;                         //上次已知目标位置，用于预测
    /**
     * Ticks left before a new sequence may start; it is set by finishFiringSequence and lowered by
     * one per server tick.
     */
    private int attackCooldown = 0;                          //攻击冷却时间
    /**
     * Stored only on the server side; clients see the flag and the block position, not this exact
     * vector.
     */
    private Vec3 positionTarget;         //追踪地点时的坐标点
    //位置攻击动作
    private PositionAttackAction positionAttackAction = new PositionAttackAction();
    //发射管位置数组（6x6二维矩阵，共36个位置）
    private static final RocketTubePosition[] ROCKET_POSITIONS = createRocketPositions();

    public NestOfBeesEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        this.positionTarget = null;
    }

    /**
     * Raises the team indicator 2.25 blocks above the bounding box top.
     */
    @Override
    public float getTeamIndicatorHeight() {
        return this.getBbHeight() + 2.25F;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // BlockPos.ZERO and false are the "no target" defaults that tick and setPositionTarget
        // also write back when nothing is aimed at.
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(HAS_POSITION_TARGET, false);
    }

    public static AttributeSupplier.Builder createNestOfBeesAttributes() {
        // FOLLOW_RANGE and the custom ATTACK_REACH share the 128-block value, and melee
        // ATTACK_DAMAGE is zero, so damage comes only from rockets.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.ARMOR, 10.0F)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0F)
                .add(Attributes.MAX_HEALTH, 30.0F)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0F)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 30;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 10;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // nextInt(20) yields 0 to 19, so the result lies in 20 to 39 ticks.
        Random random = new Random();
        return 20 + random.nextInt(20);
    }

    @Override
    public float getRotationLimit() {
        // Returns 2, a low rotation limit, which makes the unit turn slowly.
        return 2;
    }    //非常低的旋转角

    @Override
    public List<Action> getActions() {
        // Builds a new list each call from the inherited actions plus positionAttackAction, so
        // callers may change it without touching the parent's list.
        List<Action> actions = new ArrayList<>(super.getActions());
        actions.add(positionAttackAction);
        return actions;
    }

    /**
     * 创建6x6发射管位置矩阵
     */
    private static RocketTubePosition[] createRocketPositions() {
        // Fills tubes row by row, so index = row * 6 + col and the firing order goes across each
        // row, then down the rows. Row 0, col 0 gives lateral (0 - 2.5) * 0.18 * 1.8 = -0.81,
        // longitudinal 0.125 and height -2.5 * 0.15 * 0.8 = -0.3. Row 5, col 5 gives 0.45, -0.125
        // and 2.5 * 0.15 * 1.5 = 0.5625.
        RocketTubePosition[] positions = new RocketTubePosition[ROCKET_COUNT];
        int index = 0;
        //6排6列的矩阵布局
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                //横向间距
                float lateralOffset;
                // Rows 0 to 3 spread 1.8 times wider, so their outer tubes sit at plus or minus
                // 0.81 against plus or minus 0.45 in rows 4 and 5.
                if (row <= 3) {
                    //前4排：加大横向间距
                    lateralOffset = (col - 2.5F) * TUBE_LATERAL_SPACING * 1.8F;
                } else {
                    //后2排：保持原始间距
                    lateralOffset = (col - 2.5F) * TUBE_LATERAL_SPACING;
                }
                //纵向间距（深度方向）
                float longitudinalOffset = (row - 2.5F) * TUBE_VERTICAL_SPACING;
                //高度间距
                float verticalOffset;
                // The height factor also jumps between rows 3 and 4: row 3 sits at 0.06 and row 4
                // at 1.5 * 0.15 * 1.5 = 0.3375, which leaves a visible gap above the first four
                // rows.
                if (row <= 3) {
                    //前4排：缩小高度间距
                    verticalOffset = (row - 2.5F) * TUBE_HEIGHT_SPACING * 0.8F;
                } else {
                    //后2排：放大高度间距
                    verticalOffset = (row - 2.5F) * TUBE_HEIGHT_SPACING * 1.5F;
                }

                positions[index] = new RocketTubePosition(lateralOffset, longitudinalOffset, verticalOffset);
                index++;
            }
        }
        return positions;
    }

    @Override
    public void tick() {
        super.tick();
        // All targeting and firing logic runs on the server only; clients get TARGET_POS through
        // synced data.
        if (!this.level().isClientSide) {
            if (this.attackCooldown > 0) {
                this.attackCooldown--;
            }

            // A position target takes priority over an entity target. The stored command position
            // is mapped to world coordinates by projectCommandPositionToWorld before it is floored
            // to a block position.
            if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                BlockPos targetBlockPos =
                        BlockPos.containing(
                                minelio.hundred_years_war.main.utils.SableEntityRotationCompat
                                        .projectCommandPositionToWorld(
                                                this.level(), this.getPositionTarget()));
                this.setTargetPosition(targetBlockPos);
            } else if (this.getHywTarget() != null) {
                //动态跟踪模式时同步目标实体位置到TARGET_POS
                this.setTargetPosition(this.getHywTarget().blockPosition());
            } else {
                //没有位置追踪点也没有动态实体追踪时，设置 TARGET_POS 为零
                this.setTargetPosition(BlockPos.ZERO);
            }

            //处理发射序列
            if (this.inFiringSequence && this.fireDelay > 0) {
                // fireDelay stays positive between shots, so a sequence restored with fireDelay 0
                // would not advance here.
                this.fireDelay--;

                // The index guard keeps the ROCKET_POSITIONS lookup in fireSingleRocket within the
                // 36 entries.
                if (this.fireDelay == 0 && this.currentRocketIndex < ROCKET_COUNT) {
                    //发射下一发火箭
                    this.fireSingleRocket(this.currentRocketIndex);
                    this.currentRocketIndex++;

                    //设置下次发射延迟
                    if (this.currentRocketIndex < ROCKET_COUNT) {
                        this.fireDelay = FIRE_DELAY_TICKS;
                    } else {
                        //发射序列完成
                        this.finishFiringSequence();
                    }
                }
            }
        }
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Entity attacks pass a null position, so only the entity branch of
        // PerformRangedAttackBoth applies.
        this.PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        this.PerformRangedAttackBoth(targetPosition, null);
    }

    /**
     * Does nothing while cooling down or mid-sequence. Every non-null argument must pass its own
     * fire check, and if both are given the entity target is the one used. If both are null,
     * nothing happens.
     */
    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        //检查是否可以发射且没有在发射序列中
        if (this.attackCooldown > 0 || this.inFiringSequence) {
            return;
        }

        //检查发射条件
        if (target != null && !this.canFireAtTarget(target)) {
            return;
        }
        if (targetPosition != null && !this.canFireAtPosition(targetPosition)) {
            return;
        }

        //开始发射序列
        if (target != null) {
            this.startFiringSequence(target);
        } else if (targetPosition != null) {
            this.startFiringSequenceAtPosition(targetPosition);
        }
    }

    /**
     * 开始发射序列（针对实体目标）
     *
     * @param target 目标实体
     */
    private void startFiringSequence(LivingEntity target) {
        // Sequence start only records the state. Each rocket re-resolves its aim point in
        // determineTargetPosition, so a target switch or a new position target mid-sequence
        // redirects the remaining rockets.
        this.currentTarget = target;
        // Seeds the fallback aim with the target's feet position, used if the target dies and no
        // other aim source exists.
        this.lastTargetPos = target.position();
        this.currentRocketIndex = 0;
        this.inFiringSequence = true;

        //立即发射第一发火箭
        this.fireSingleRocket(this.currentRocketIndex);
        this.currentRocketIndex++;
        this.fireDelay = FIRE_DELAY_TICKS;

        //播放发射音效
        this.playSound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 3.5F, 0.8F);
    }

    /**
     * 开始发射序列（针对位置目标）
     *
     * @param targetPosition 目标位置
     */
    private void startFiringSequenceAtPosition(Vec3 targetPosition) {
        this.currentTarget = null;
        // The commanded position becomes the fallback, while determineTargetPosition still prefers
        // the projected position target while it is set.
        this.lastTargetPos = targetPosition;
        this.currentRocketIndex = 0;
        this.inFiringSequence = true;

        //立即发射第一发火箭
        this.fireSingleRocket(this.currentRocketIndex);
        this.currentRocketIndex++;
        this.fireDelay = FIRE_DELAY_TICKS;

        //播放发射音效
        this.playSound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 3.5F, 0.8F);
    }

    /**
     * 发射单发火箭
     *
     * @param rocketIndex 火箭索引（0-35）
     */
    private void fireSingleRocket(int rocketIndex) {
        // rocketIndex must be within 0 to 35, matching the size of ROCKET_POSITIONS.
        RocketTubePosition tubePos = ROCKET_POSITIONS[rocketIndex];

        //计算发射位置
        Vec3 launchPosition = this.calculateLaunchPosition(tubePos);

        //创建火箭实体
        RocketEntity rocket = new RocketEntity(HywEntityRegistry.ROCKET.get(), this, this.level());

        //设置火箭位置
        rocket.setPos(launchPosition.x, launchPosition.y, launchPosition.z);

        //计算目标位置和发射参数
        Vec3 targetPosition = this.determineTargetPosition();
        // The final argument here is true, while calculateRocketFlightTime calls the same
        // calculator with false for its estimate.
        RocketTrajectoryCalculator.TrajectoryResult trajectoryResult =
                RocketTrajectoryCalculator.calculateForRocketLauncher(
                        launchPosition, targetPosition, true);

        // On success the calculator's vector and velocity are used directly. Otherwise
        // calculateFallbackLaunchVector builds a randomized vector, which setRocketParams takes
        // without a separate velocity.
        if (trajectoryResult.success) {
            //使用精确的发射参数
            Vec3 launchVector = trajectoryResult.launchVector;
            rocket.setRocketParamsFromCalculator(
                    (float) launchVector.x, (float) launchVector.y, (float) launchVector.z,
                    trajectoryResult.velocity);
        } else {
            //回退到原有的发射方式
            Vec3 launchVector = this.calculateFallbackLaunchVector(launchPosition, targetPosition);
            rocket.setRocketParams((float) launchVector.x, (float) launchVector.y, (float) launchVector.z);
        }

        //设置火箭伤害
        rocket.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));

        //添加到世界
        this.level().addFreshEntity(rocket);

        //播放单发音效（随机音调变化）
        float randomPitch = 1.0F + (float) getRandomInRange(-0.2, 0.2);
        // Every rocket plays its own launch sound at volume 2.5 with pitch drawn from 0.8 to 1.2,
        // on top of the louder 3.5 sound played once at sequence start.
        this.playSound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 2.5F, randomPitch);
    }

    /**
     * 计算发射管的世界发射位置
     */
    private Vec3 calculateLaunchPosition(RocketTubePosition tubePos) {
        // The +90 turns the body yaw into a math angle where cos gives X and sin gives Z. At body
        // rotation 0 the angle is 90 degrees, so forward is (0, 1) toward +Z and right is (cos
        // 180, sin 180) = (-1, 0).
        float yBodyRot = this.getTrueYBodyRot() + 90;
        float yBodyRotRad = (float) Math.toRadians(yBodyRot);

        //基础方向向量
        double forwardX = Math.cos(yBodyRotRad);
        double forwardZ = Math.sin(yBodyRotRad);
        double rightX = Math.cos(yBodyRotRad + Math.PI / 2);
        double rightZ = Math.sin(yBodyRotRad + Math.PI / 2);

        //加上前移偏移
        double totalForwardOffset = MATRIX_FORWARD_OFFSET + tubePos.longitudinalOffset;

        //计算偏移量
        double offsetX = forwardX * totalForwardOffset + rightX * tubePos.lateralOffset;
        // Tube 0 at body rotation 0: forward total 1.2 + 0.125 = 1.325, so offsetX = -1 * -0.81 =
        // 0.81, offsetZ = 1.325, and offsetY = 1.8 - 0.3 = 1.5.
        double offsetZ = forwardZ * totalForwardOffset + rightZ * tubePos.lateralOffset;
        double offsetY = MATRIX_HEIGHT_OFFSET + tubePos.verticalOffset;

        return new Vec3(this.getX() + offsetX, this.getY() + offsetY, this.getZ() + offsetZ);
    }

    /**
     * 确定目标位置（支持移动目标预测）
     */
    private Vec3 determineTargetPosition() {
        // 优先级：位置目标 > 实体目标 > 上次已知位置

        if (this.hasPositionTarget() && this.getPositionTarget() != null) {
            //固定位置目标
            Vec3 posTarget =
                    minelio.hundred_years_war.main.utils.SableEntityRotationCompat
                            .projectCommandPositionToWorld(this.level(), this.getPositionTarget());
            // Each resolved aim point is written to lastTargetPos, so a later rocket can reuse it
            // if the current source disappears.
            this.lastTargetPos = posTarget;
            return posTarget;
        }

        LivingEntity dynamicTarget = this.getHywTarget();
        // A dead or missing entity drops through to the last known point rather than the corpse's
        // position.
        if (dynamicTarget != null && dynamicTarget.isAlive()) {
            //动态实体目标，进行预测
            Vec3 predictedPos = this.calculateTargetPrediction(dynamicTarget);
            this.lastTargetPos = predictedPos;
            return predictedPos;
        }

        if (this.lastTargetPos != null) {
            //使用上次已知位置
            return this.lastTargetPos;
        }

        //默认方向（前方50格）
        float yaw = this.getTrueYBodyRot() + 90;
        // The last resort is 50 blocks straight ahead along the body facing, 2 blocks up, using
        // the same +90 yaw convention as calculateLaunchPosition.
        float yawRad = (float) Math.toRadians(yaw);
        Vec3 defaultPos = new Vec3(
                this.getX() + Math.cos(yawRad) * 50.0,
                this.getY() + 2.0,
                this.getZ() + Math.sin(yawRad) * 50.0
        );
        this.lastTargetPos = defaultPos;
        return defaultPos;
    }

    /**
     * 计算目标预测位置
     */
    private Vec3 calculateTargetPrediction(LivingEntity target) {
        //目标当前位置（中心点加上高度一半）
        Vec3 baseTargetPos = target.position().add(0, target.getBbHeight() * 0.5, 0);
        //计算发射位置（使用第一个发射管作为基准）
        Vec3 sampleLaunchPos = this.calculateLaunchPosition(ROCKET_POSITIONS[0]);
        //计算距离
        double dx = baseTargetPos.x - sampleLaunchPos.x;
        // Distances are measured from tube 0 as one shared reference, not from each rocket's own
        // tube.
        double dy = baseTargetPos.y - sampleLaunchPos.y;
        double dz = baseTargetPos.z - sampleLaunchPos.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        // A target directly above or below the reference tube returns its unmodified center, which
        // skips prediction and spread.
        if (horizontalDistance == 0) {
            //距离为零，直接返回当前位置
            return baseTargetPos;
        }

        //计算火箭飞行时间（基于距离和速度）
        double timeToTarget = calculateRocketFlightTime(sampleLaunchPos, baseTargetPos);
        //获取目标的水平移动速度（使用公用工具类）
        Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
        double targetVelocityX = targetVelocity.x;
        double targetVelocityZ = targetVelocity.z;
        // The horizontal velocity per tick is multiplied by 20 to give blocks per second, which
        // feeds only the spread term below.
        double targetSpeedPerSecond = Math.sqrt(targetVelocityX * targetVelocityX + targetVelocityZ * targetVelocityZ) * 20;

        //根据飞行时间预测目标移动距离（考虑预测烈度）
        double predictedX = target.getX() + targetVelocityX * 20 * timeToTarget * PREDICTION_INTENSITY;
        // Example: velocity 0.1 blocks per tick along X and a 2 s flight gives a lead of 0.1 * 20
        // * 2 * 3 = 12 blocks. The lead starts from the target's feet X and Z, while Y later uses
        // the body center.
        double predictedZ = target.getZ() + targetVelocityZ * 20 * timeToTarget * PREDICTION_INTENSITY;

        //基于目标速度和距离计算随机攻击范围
        //基础范围：2.0格，加上目标速度影响
        double baseSpread = 2.0;
        //距离越远，随机范围略微增大
        double distanceSpread = horizontalDistance * 0.02;
        //目标速度越快，预测难度越大，随机范围越大
        double speedSpread = targetSpeedPerSecond * 0.5;
        // Example: 50 blocks away at 2 blocks per second gives 2.0 + 1.0 + 1.0 = 4.0, so X and Z
        // each shift by up to 4 blocks either way.
        double totalSpread = baseSpread + distanceSpread + speedSpread;

        //生成随机攻击点
        double randomTargetOffsetX = getRandomInRange(-totalSpread, totalSpread);
        double randomTargetOffsetZ = getRandomInRange(-totalSpread, totalSpread);
        // The vertical scatter is fixed at plus or minus 1 block regardless of distance or speed.
        double randomTargetOffsetY = getRandomInRange(-1.0, 1.0); //垂直方向随机偏移±1格

        Vec3 finalPredictedPos = new Vec3(
                predictedX + randomTargetOffsetX,
                baseTargetPos.y + randomTargetOffsetY,
                predictedZ + randomTargetOffsetZ
        );

        return finalPredictedPos;
    }

    /**
     * 计算火箭飞行时间（基于RocketTrajectoryCalculator的精确计算）
     */
    private double calculateRocketFlightTime(Vec3 launchPos, Vec3 targetPos) {
        //使用RocketTrajectoryCalculator获取精确的弹道参数
        RocketTrajectoryCalculator.TrajectoryResult result =
                RocketTrajectoryCalculator.calculateForRocketLauncher(launchPos, targetPos, false);

        // Without a trajectory the flight time is 0.15 s per block, at least 1 s. For example, 40
        // blocks gives 6 s.
        if (!result.success) {
            //降级到简单计算
            double distance = launchPos.distanceTo(targetPos);
            return Math.max(1.0, distance * 0.15); //大约每6.67格距离需要1秒
        }

        //从弹道计算结果中提取加速阶段参数
        Vec3 launchVector = result.launchVector;
        float velocity = result.velocity;

        //计算初速度（每秒速度 * 0.05 = 每tick速度）
        float motionX = (float) launchVector.x * 0.05F;
        float motionY = (float) launchVector.y * 0.05F;
        float motionZ = (float) launchVector.z * 0.05F;
        float motionMagnitude = net.minecraft.util.Mth.sqrt(motionX * motionX + motionY * motionY + motionZ * motionZ);

        //火箭燃烧时间：与初速成正比
        float BURN_TIME_FACTOR = 3.0F;   //燃烧时间系数
        // Burn ticks are three times the initial speed in blocks per second, truncated. For
        // example, a per-tick speed of 1.0 gives (int)(1.0 * 20 * 3) = 60 ticks, or 3 s.
        int rocketBurnTime = (int) (motionMagnitude * 20 * BURN_TIME_FACTOR);

        double burnTimeSeconds = rocketBurnTime / 20.0;

        //计算水平距离
        double dx = targetPos.x - launchPos.x;
        double dy = targetPos.y - launchPos.y;
        double dz = targetPos.z - launchPos.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        //加速阶段：每tick速度增加0.01格/tick
        float ACCELERATION_FACTOR = 0.01F;
        // The burn phase adds 0.01 blocks per tick each tick. With 1.0 initial speed and 60 ticks,
        // the final speed is 1.6 and the burn distance is 60 + 0.5 * 0.01 * 3600 = 78 blocks.
        double finalBurnVelocity = motionMagnitude + ACCELERATION_FACTOR * rocketBurnTime;

        //加速阶段的距离：初速度*t + 0.5*a*t²
        double burnPhaseDistance = motionMagnitude * rocketBurnTime + 0.5 * ACCELERATION_FACTOR * rocketBurnTime * rocketBurnTime;
        //剩余距离需要掉落阶段完成
        double remainingDistance = Math.max(0, horizontalDistance - burnPhaseDistance);
        //掉落阶段的时间（简化计算，假设平均速度为最终速度）
        double gravityPhaseTime = remainingDistance / Math.max(0.1, finalBurnVelocity * 20);
        //总时间
        double totalFlightTime = burnTimeSeconds + gravityPhaseTime;
        //添加少量随机波动（±20%）模拟实际系统扰动
        double randomVariation = getRandomInRange(0.8, 1.2);
        // Continuing the example at 100 blocks: the remaining 22 blocks at 1.6 * 20 = 32 blocks
        // per second take 0.6875 s, for a total of about 3.69 s. A random factor from 0.8 to 1.2
        // is then applied, with a floor of 0.5 s.
        return Math.max(0.5, totalFlightTime * randomVariation);
    }

    /**
     * 回退发射向量计算（当高精度弹道计算失败时）
     * 包含诱导数偏移系统，添加随机性使攻击更有威胁
     */
    private Vec3 calculateFallbackLaunchVector(Vec3 launchPos, Vec3 targetPos) {
        // dy is computed but not used by the vector below, since pitch comes from
        // calculateOptimalLaunchAngle.
        double dx = targetPos.x - launchPos.x;
        double dy = targetPos.y - launchPos.y;
        double dz = targetPos.z - launchPos.z;
        //使用RocketTrajectoryCalculator的智能角度计算
        float baseAngle = RocketTrajectoryCalculator.calculateOptimalLaunchAngle(launchPos, targetPos);
        //基础发射速度
        float baseVelocity = 35.0F;
        //计算诱导数偏移
        float _inductionFactor = 0.25F;
        //诱导数偏移计算（0-1范围，1代表最准确）
        float spreadFactor = (1.0F - _inductionFactor) * 25.0F;
        //生成随机偏移
        float yawSpread = (float) getRandomInRange(-spreadFactor, spreadFactor);
        // With the 0.25 factor, spreadFactor is 0.75 * 25 = 18.75, so yaw varies by up to 18.75
        // degrees and pitch by up to 5.625 degrees.
        float pitchSpread = (float) getRandomInRange(-spreadFactor * 0.3F, spreadFactor * 0.3F);
        float velocitySpread = (float) getRandomInRange(-3.0, 3.0);
        //应用偏移
        float adjustedAngle = Math.max(20.0F, Math.min(70.0F, baseAngle + pitchSpread));
        // Speed lies from 32 to 38, so the 5.0 floor only matters if the base or spread values
        // change. Pitch is clamped to 20 to 70 degrees after the spread is added.
        float adjustedVelocity = Math.max(5.0F, baseVelocity + velocitySpread);
        // atan2(-dx, dz) uses the game's yaw convention, where 0 points to +Z. A target straight
        // along +X gives -90 degrees, and the vector below then points to +X, since -h * sin(-90)
        // = +h.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz)) + yawSpread;
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(adjustedAngle);
        //根据最终角度和速度计算发射向量
        double horizontalComponent = adjustedVelocity * Math.cos(pitchRad);
        double verticalComponent = adjustedVelocity * Math.sin(pitchRad);
        return new Vec3(
                -horizontalComponent * Math.sin(yawRad),
                verticalComponent,
                horizontalComponent * Math.cos(yawRad)
        );
    }

    /**
     * 完成发射序列
     */
    private void finishFiringSequence() {
        // Resets every sequence counter so that the next PerformRangedAttackBoth call can start
        // again at tube 0.
        this.inFiringSequence = false;
        this.currentRocketIndex = 0;
        this.fireDelay = 0;
        this.currentTarget = null;

        //设置攻击冷却
        this.attackCooldown = this.getAttackCoolDownDuration();

        //重置使用状态
        this.stopUsingItem();
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        //不需要升级系统
    }

    /**
     * 在控制台输出针对目标的发射角度选择信息
     */
    public void debugShowAngleSelection(LivingEntity target) {
        // Prints only on the server, measuring from tube 0 to the target's body center in the same
        // way as calculateTargetPrediction.
        if (target != null && !this.level().isClientSide) {
            Vec3 launchPos = this.calculateLaunchPosition(ROCKET_POSITIONS[0]);
            Vec3 targetPos = target.position().add(0, target.getBbHeight() * 0.5, 0);
            float optimalAngle = RocketTrajectoryCalculator.calculateOptimalLaunchAngle(launchPos, targetPos);
            double heightDiff = targetPos.y - launchPos.y;
            double horizontalDistance = Math.sqrt(Math.pow(targetPos.x - launchPos.x, 2.0)
                    + Math.pow(targetPos.z - launchPos.z, 2.0));
            // The horizontal distance is floored at 1 block so a target almost straight overhead
            // does not divide by zero.
            float heightRatio = (float) (heightDiff / Math.max(horizontalDistance, 1.0));
            System.out.printf("=== \u667a\u80fd\u89d2\u5ea6\u9009\u62e9\u8c03\u8bd5\u4fe1\u606f ===%n");
            System.out.printf("\u76ee\u6807: %s%n", target.getName().getString());
            System.out.printf("\u9ad8\u5ea6\u5dee: %.1f \u65b9\u5757%n", heightDiff);
            System.out.printf("\u6c34\u5e73\u8ddd\u79bb: %.1f \u65b9\u5757%n", horizontalDistance);
            System.out.printf("\u9ad8\u5ea6\u6bd4\u7387: %.3f%n", heightRatio);
            System.out.printf("\u9009\u62e9\u89d2\u5ea6: %.1f\u00b0%n", optimalAngle);
            String strategy = "";
            // The ratio thresholds 0.5, 0.2, -0.2 and -0.5 choose one of five printed labels for
            // the angle strategy.
            if (heightRatio > 0.5F) {
                strategy = "\u9ad8\u89d2\u5ea6\u5c04\u51fb\uff08\u653b\u51fb\u9ad8\u76ee\u6807\uff09";
            } else if (heightRatio > 0.2F) {
                strategy = "\u4e2d\u7b49\u504f\u9ad8\u89d2\u5ea6";
            } else if (heightRatio > -0.2F) {
                strategy = "AW2\u6807\u51c6\u89d2\u5ea6";
            } else if (heightRatio > -0.5F) {
                strategy = "\u4e2d\u7b49\u504f\u4f4e\u89d2\u5ea6";
            } else {
                strategy = "\u4f4e\u89d2\u5ea6\u5c04\u51fb\uff08\u653b\u51fb\u4f4e\u76ee\u6807\uff09";
            }
            System.out.printf("\u7b56\u7565: %s%n", strategy);
            System.out.printf("============================%n");
        }
    }

    @Override
    public double getDesiredDistance() {
        return 2.5D;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        // Offset of the operator's seat, given relative to the entity; the base class uses it
        // through this override.
        return new Vec3(-1.2, 0.15, -1.5);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // The rotation check runs only after the full target rules, including the 20-block minimum
        // and the sky-exposure test.
        if (target == null || !target.isAlive() || !this.isValidTarget(target)) {
            return false;
        }

        // The heading test uses the target's feet position; only X and Z matter to
        // canFireAtPosition.
        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        return this.canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) {
            return false;
        }
        // Two headings must both be within 20 degrees of currentRot: the targetRot set elsewhere
        // and the true bearing to this position.
        float allowedRotationDifference = 20.0f;

        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        // Subtracting 90 aligns atan2 with the game's yaw. A point straight along +Z gives atan2 =
        // 90 degrees, so the bearing is 0.
        float actualTargetRot = (float) (net.minecraft.util.Mth.atan2(dz, dx) * (180F / Math.PI)) - 90f;

        // wrapDegrees maps the difference into -180 to 180, so 350 against 10 counts as 20 degrees
        // apart and not 340.
        float actualRotDifference = net.minecraft.util.Mth.wrapDegrees(actualTargetRot - currentRot);
        float rotationDifference = net.minecraft.util.Mth.wrapDegrees(this.targetRot - this.currentRot);
        return Math.abs(rotationDifference) <= allowedRotationDifference &&
                Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (potentialTarget == null) {
            return false;
        }

        // Targets closer than 20 blocks are rejected; the check compares squared distances, so 400
        // is the cutoff.
        double minimumAttackDistance = 20.0;
        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }

        // The cheap distance test runs first, so the inherited rules and the visibility test are
        // skipped for close targets.
        if (!super.isValidTarget(potentialTarget)) {
            return false;
        }

        return this.isSkyExposedCombatTarget(potentialTarget);
    }

    private boolean isSkyExposedCombatTarget(LivingEntity target) {
        // Accepts a target only if ProjectileVisibilityUtils allows a lob trajectory from this
        // entity to it.
        return target != null
                && minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils.canUseLobTrajectory(
                this,
                target
        );
    }

    public void setTargetPosition(BlockPos pos) {
        // Writes the synced block position that clients read; tick overwrites it every server
        // tick.
        this.entityData.set(TARGET_POS, pos);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The sequence is saved mid-flight, so a reload continues from the saved rocket index and
        // delay.
        compound.putInt("AttackCooldown", this.attackCooldown);
        compound.putBoolean("InFiringSequence", this.inFiringSequence);
        compound.putInt("CurrentRocketIndex", this.currentRocketIndex);
        compound.putInt("FireDelay", this.fireDelay);
        //保存目标位置预测数据
        if (this.lastTargetPos != null) {
            compound.putDouble("LastTargetPosX", this.lastTargetPos.x);
            compound.putDouble("LastTargetPosY", this.lastTargetPos.y);
            compound.putDouble("LastTargetPosZ", this.lastTargetPos.z);
        }
        //保存当前目标UUID
        if (this.currentTarget != null) {
            // Only the UUID is stored, since the entity reference cannot be serialized.
            compound.putUUID("CurrentTargetUUID", this.currentTarget.getUUID());
        }
        //保存位置目标数据
        compound.putBoolean("HasPositionTarget", this.hasPositionTarget());
        //如果有位置目标，保存具体坐标
        if (this.hasPositionTarget() && this.positionTarget != null) {
            // The exact vector is saved, so reloading restores sub-block precision that the synced
            // BlockPos lacks.
            compound.putDouble("PositionTargetX", this.positionTarget.x);
            compound.putDouble("PositionTargetY", this.positionTarget.y);
            compound.putDouble("PositionTargetZ", this.positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Missing keys read as 0 or false, so older or empty tags load as idle with no cooldown.
        this.attackCooldown = compound.getInt("AttackCooldown");
        this.inFiringSequence = compound.getBoolean("InFiringSequence");
        this.currentRocketIndex = compound.getInt("CurrentRocketIndex");
        this.fireDelay = compound.getInt("FireDelay");
        //恢复目标位置预测和目标数据
        if (compound.contains("LastTargetPosX")) {
            double x = compound.getDouble("LastTargetPosX");
            double y = compound.getDouble("LastTargetPosY");
            double z = compound.getDouble("LastTargetPosZ");
            this.lastTargetPos = new Vec3(x, y, z);
        }
        //恢复当前目标
        if (compound.contains("CurrentTargetUUID")) {
            UUID targetUUID = compound.getUUID("CurrentTargetUUID");
            //在服务端根据UUID查找目标实体
            if (!this.level().isClientSide) {
                // The lookup is deferred to the server's task queue, since the target may not be
                // loaded at the moment this entity reads its data. If no living entity matches,
                // currentTarget stays as it was.
                this.level().getServer().execute(() -> {
                    net.minecraft.world.entity.Entity entity =
                            ((net.minecraft.server.level.ServerLevel) this.level()).getEntity(targetUUID);
                    if (entity instanceof LivingEntity) {
                        this.currentTarget = (LivingEntity) entity;
                    }
                });
            }
        }
        //恢复位置目标数据
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            //如果保存的数据标记有位置目标，恢复具体坐标
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            // setPositionTarget also updates the synced flag and TARGET_POS, so client state
            // matches the loaded target.
            this.setPositionTarget(new Vec3(x, y, z));
        } else {
            //否则确保位置目标为空
            this.setPositionTarget(null);
        }
        //如果正在发射序列，但数据异常，重置状态
        if (this.inFiringSequence && (this.currentRocketIndex >= ROCKET_COUNT || this.fireDelay < 0)) {
            // A sequence whose index is already past the last tube, or whose delay is negative, is
            // ended and the cooldown started, not resumed.
            this.finishFiringSequence();
        }
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: following at priority 1 can preempt the attack goal at 2, while
        // patrol and a second follow setup share priority 3.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1D, 5D, 30D, 40.0D, 80.0D));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1D, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1D, 5D, 5D, Double.MAX_VALUE, 0.0D));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1D));
        this.addTargetSelector();
    }

    @Override
    public void addTargetSelector() {
        // The same isValidTarget rules decide both which targets the AI selects and whether
        // canFireAtTarget lets it shoot.
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;
        this.targetSelector.addGoal(1, new SkyExposedTargetGoal(
                this,
                LivingEntity.class,
                10,
                true,
                false,
                unifiedPredicate
        ));
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.NEST_OF_BEES.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.6f;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 3.0D;
    }

    /**
     * 生成指定范围内的随机浮点数
     * 便于后续统一控制随机性
     *
     * @param min 最小值（包含）
     * @param max 最大值（包含）
     * @return 在 [min, max] 范围内的随机值
     */
    public static double getRandomInRange(double min, double max) {
        // Delegates to ProjectileMathUtils, so every random spread, pitch and timing factor in
        // this class shares one source.
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    /**
     * 向服务器上所有在范围内的玩家发送粒子效果
     * 使用原版粒子数据包，支持所有原版粒子类型
     *
     * @param serverLevel    服务器世界
     * @param particleOptions 粒子选项
     * @param x               X坐标
     * @param y               Y坐标
     * @param z               Z坐标
     * @param count           粒子数量
     * @param xOffset         X方向偏移
     * @param yOffset         Y方向偏移
     * @param zOffset         Z方向偏移
     * @param speed           粒子速度
     * @return 成功发送的玩家数量
     */
    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel,
                                                                     T particleOptions,
                                                                     double x, double y, double z,
                                                                     int count,
                                                                     double xOffset, double yOffset, double zOffset,
                                                                     double speed) {
        // 构建原版粒子数据包
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                particleOptions,
                true,      // longDistance - 允许长距离传输
                x, y, z,
                (float) xOffset, (float) yOffset, (float) zOffset,
                (float) speed,
                count
        );

        // Counts only players that passed the dimension and range checks in sendParticlesToPlayer.
        int sentCount = 0;

        // 遍历世界中的玩家，筛选在粒子同步范围内的玩家
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }

        return sentCount;
    }

    /**
     * 向指定玩家发送粒子数据包（如果在同步范围内）
     *
     * @return true 如果数据包已发送，否则 false
     */
    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer,
                                          double x, double y, double z, Packet<?> packet) {
        // 检查玩家是否在同一维度
        if (serverPlayer.level() != serverLevel) {
            return false;
        }

        // 检查玩家是否在同步半径内（使用同步半径的平方）
        double distanceSquared = serverPlayer.position().distanceToSqr(new net.minecraft.world.phys.Vec3(x, y, z));
        // Sends only within 512 blocks, compared as a squared distance of 262144 to avoid a square
        // root.
        if (distanceSquared < 512.0 * 512.0) {
            serverPlayer.connection.send(packet);
            return true;
        }

        return false;
    }

    @Override
    public boolean hasPositionTarget() {
        // Reads the synced flag, so it works on both client and server.
        return entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return this.positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        this.positionTarget = targetPosition;
        // The flag and the block position are updated in the same call, so a null vector always
        // clears both together.
        entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        //将Vec3坐标转换为BlockPos存储
        if (targetPosition != null) {
            this.setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            this.setTargetPosition(BlockPos.ZERO);
        }
    }

    /**
     * 发射管位置信息类
     */
    private static class RocketTubePosition {
        /**
         * Offsets are in blocks relative to the facing direction; calculateLaunchPosition turns
         * them into world coordinates from the body rotation.
         */
        public final float lateralOffset;     //横向偏移（左右）
        public final float longitudinalOffset; //纵向偏移（前后）
        public final float verticalOffset;    //高度偏移（上下）

        public RocketTubePosition(float lateralOffset, float longitudinalOffset, float verticalOffset) {
            this.lateralOffset = lateralOffset;
            this.longitudinalOffset = longitudinalOffset;
            this.verticalOffset = verticalOffset;
        }
    }
}
