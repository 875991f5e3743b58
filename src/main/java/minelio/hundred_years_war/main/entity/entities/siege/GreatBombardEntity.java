/*
 * A siege cannon mob that can move only while packed, sets itself up after standing still, and
 * fires high-arc cannonballs at either a living target or a commanded world position. Each server
 * tick picks an aim point into the synced TARGET_POS, preferring a position command, then the
 * entity target, else BlockPos.ZERO. It then steps the PACKED, ASSEMBLING, ASSEMBLED, PACKING
 * cycle stored in the synced STATE, which also limits movement speed and displacement.
 * performRangedAttack and performPositionAttack both funnel into PerformRangedAttackBoth, which
 * fires only when ASSEMBLED and aimed within 15 degrees, then solves a launch angle and spawns the
 * ball with sound and particles. The position target, rotation and siege mode are saved to NBT.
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.PositionAttackAction;
import minelio.hundred_years_war.main.entity.action.SiegeModeAction;
import minelio.hundred_years_war.main.entity.entities.projectile.BlockBreakable;
import minelio.hundred_years_war.main.entity.entities.projectile.GreatCannonBallEntity;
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

public class GreatBombardEntity extends EngineerOperatedSiegeEntity implements
        RangedAttackMob, SiegeUnit, SiegeMode, PositionAttackable {

    /**
     * Used both as the follow range and as the mod's own reach attribute, so target search and
     * attack reach share the same 128 blocks.
     */
    private static final float ATTACK_REACH = 128.0f;
    /**
     * Base speed that manageState restores whenever the bombard is packed and replaces with 0
     * while assembled.
     */
    private static final float MOVEMENT_SPEED = 0.2f;
    /**
     * Becomes the RANGED_ATTACK_DAMAGE attribute, which is copied onto every cannonball as its
     * base damage.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 100.0f;

    // ✅ 控制车轮旋转的变量
    private float leftWheelRotation;   // 左轮旋转（可控）
    /**
     * Nothing in this class changes the wheel values; they are only written and read through the
     * public accessors further down.
     */
    private float rightWheelRotation;  // 右轮旋转（可控）

    /**
     * Synced to clients, with BlockPos.ZERO meaning no aim point; tick and setPositionTarget are
     * what write it.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS =
            SynchedEntityData.defineId(GreatBombardEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Holds a BombardState ordinal that getCurrentState indexes into values(), so reordering the
     * enum constants changes which state each synced number means.
     */
    private static final EntityDataAccessor<Integer> STATE =  // 0=PACKED, 1=ASSEMBLED, 2=PACKING, 3=ASSEMBLING
            SynchedEntityData.defineId(GreatBombardEntity.class, EntityDataSerializers.INT);

    /**
     * Synced siege-mode flag that decides whether each fired cannonball may break blocks.
     */
    private static final EntityDataAccessor<Boolean> SIEGE_MODE =
            SynchedEntityData.defineId(GreatBombardEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Only this flag and TARGET_POS are synced; the exact Vec3 position target below is a plain
     * field.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET =
            SynchedEntityData.defineId(GreatBombardEntity.class, EntityDataSerializers.BOOLEAN);

    // 位置攻击目标（非实体）
    private Vec3 positionTarget;

    // Actions
    private SiegeModeAction siegeModeAction;
    /**
     * The same action instances are reused by every getActions call rather than rebuilt.
     */
    private PositionAttackAction positionAttackAction;

    /**
     * Passed to the angle solver as the downward acceleration per tick.
     */
    private static final double GRAVITY = 0.05; // 重力

    // Fields to control packing/assembling timing
    private int packingProgress = 0;
    /**
     * Tick countdowns decremented by manageState; startPacking sets packing to 10 and
     * startAssembling sets assembling to 200.
     */
    private int assemblingProgress = 0;
    /**
     * Counts stationary ticks while PACKED before assembly starts. It is only reset after assembly
     * begins, so a countdown interrupted by movement resumes from where it stopped.
     */
    private int assemblingWait = 10;

    public enum BombardState {
        PACKED,
        ASSEMBLED,
        PACKING,
        ASSEMBLING
    }

    /**
     * The siege mode action starts off, matching the false default of SIEGE_MODE.
     */
    public GreatBombardEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        this.siegeModeAction = new SiegeModeAction(false);
        this.positionAttackAction = new PositionAttackAction();
        this.positionTarget = null;
    }

    //团队模型大小
    @Override
    public float getTeamIndicatorHeight() {
        return this.getBbHeight() + 5.4f; // 放在 entity 顶端稍微上方
    }
    @Override
    public float getTeamIndicatorSize() {
        return super.getTeamIndicatorSize() * 1.5f; // 大一点
    }
        //初始化目标位置
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // New entities start packed, with siege mode off and no position target.
        super.defineSynchedData(builder);
        // 设置目标位置为默认值
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(STATE, BombardState.PACKED.ordinal());
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
    }
        //初始化属性
public static AttributeSupplier.Builder createGreatBombardAttributes() {
    // Melee damage is 0; the cannonball's damage comes from RANGED_ATTACK_DAMAGE instead.
    return Mob.createMobAttributes()
            .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
            .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
            .add(Attributes.ATTACK_DAMAGE, 0)
            .add(Attributes.ARMOR, 15.0)
            .add(Attributes.ARMOR_TOUGHNESS, 15.0)
            .add(Attributes.MAX_HEALTH, 120)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1)
            .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
            .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
}


    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }
    @Override
    public int getAttackDamageTickDelay(){
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        // nextInt(75) gives 0 to 74, so each cooldown lasts 105 to 179 ticks, drawn from a fresh
        // Random on every call.
        return 105 + random.nextInt(75);
    }

    @Override
    public float getRotationLimit() {
        return 0.25f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5f;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-3.35, 0.2, -1);
    }

    // ✅ 覆写scroll_riding位置在打包状态下的坐标
    @Override
    protected Vec3 getPackedOperatorSeatPosition() {
        return new Vec3(-3.75, 0.2, -0.55);
    }

    @Override
    protected boolean usePackedOperatorSeatPosition() {
        // The packed seat offset applies in PACKED, PACKING and ASSEMBLING, meaning every state
        // except ASSEMBLED.
        return this.getCurrentState() != BombardState.ASSEMBLED;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 3;
    }


    @Override
    public List<Action> getActions() {
        // A new list is built on each call, and the siege toggle's state is refreshed from the
        // synced flag so it is correct on either side.
        List<Action> actions = new ArrayList<>(super.getActions());
        // Update the state of the siege mode action based on the actual siege mode status
        this.siegeModeAction.setCurrentState(isSiegeModeEnabled());
        actions.add(this.siegeModeAction);
        // 添加位置攻击操作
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
        // Only the server updates the action here; getActions refreshes it on clients.
        if (!this.level().isClientSide) {
            this.siegeModeAction.setCurrentState(enabled);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            // ✅ 优先响应位置攻击指令，其次才是实体目标
            if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                BlockPos targetBlockPos =
                        BlockPos.containing(SableEntityRotationCompat.projectCommandPositionToWorld(level(), this.getPositionTarget()));
                setTargetPosition(targetBlockPos);
            } else if (getHywTarget() != null) {
                setTargetPosition(getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }
        }

        // Calculate the horizontal movement velocity of the entity
        double velocityX = this.getDeltaMovement().x;
        double velocityZ = this.getDeltaMovement().z;
        // Only horizontal speed counts, so falling or bobbing vertically does not make the bombard
        // "moving".
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        // This is compared against the squared speed, so it amounts to about 0.01 blocks per tick.
        double speedThreshold = 1.0E-4; // Threshold to determine if the entity is stationary

        if (!level().isClientSide) {
            // manageState runs before the transitions below, so a state they set is first handled
            // on the next tick.
            manageState();

            // If stationary and state is PACKED, wait 10 ticks and then start assembling
            if (speedSq < speedThreshold && this.getCurrentState() == BombardState.PACKED) {
                if (assemblingWait > 0) {
                    assemblingWait--;
                } else {
                    startAssembling();
                    assemblingWait = 10; // Reset for the next cycle
                }
            }
            // If moving and state is ASSEMBLING, immediately revert back to PACKED
            if (speedSq > speedThreshold && this.getCurrentState() == BombardState.ASSEMBLING) {
                this.setCurrentState(BombardState.PACKED);
            }
            // If the player issues a new move command and navigation is not done, trigger packing.
            if (!this.getNavigation().isDone() && this.getCurrentState() == BombardState.ASSEMBLED) {
                startPacking();
            }
        }
    }

    // 主管理函数，根据当前状态管理移动能力
    private void manageState() {
        switch (this.getCurrentState()) {
            case PACKED:
                // When packed (fully stowed), restore normal movement
                setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                break;
            case ASSEMBLED:
                // When assembled, the bombard cannot move
                setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0.0);
                break;
            case PACKING:
                // With packingProgress at 10, ten ticks count it down and the eleventh switches to
                // PACKED.
                if (packingProgress > 0) {
                    packingProgress--;
                } else {
                    this.setCurrentState(BombardState.PACKED);
                    // Speed is restored on this same tick instead of waiting for the PACKED branch
                    // on the next one.
                    setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                }
                break;
            case ASSEMBLING:
                // Speed keeps its packed value during assembly; move() still blocks horizontal
                // displacement.
                if (assemblingProgress > 0) {
                    assemblingProgress--;
                } else {
                    this.setCurrentState(BombardState.ASSEMBLED);
                }
                break;
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {}

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        PerformRangedAttackBoth(null,target);
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress){
        PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        // 统一目标选择 / 位置选择逻辑
        if (targetPosition == null && target != null) {
            // Entity shots aim at the target's mid-height.
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }
        if (targetPosition == null) return;
        // Because && binds tighter than ||, entity shots are checked with canFireAtTarget
        // (obstruction and aim) and position shots with canFireAtPosition alone.
        if (target != null && !canFireAtTarget(target) || (target == null && !canFireAtPosition(targetPosition))) return;

        // 创建大炮炮弹
        GreatCannonBallEntity cannonball = new GreatCannonBallEntity(HywEntityRegistry.GREAT_CANNONBALL.get(), this, this.level());
        cannonball.setBaseDamage(getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        if (cannonball instanceof BlockBreakable) {
            ((BlockBreakable) cannonball).setCanBreakBlocks(isSiegeModeEnabled());
        }

        // 确定发射器正前方
        float yBodyRot = getTrueYBodyRot() + 90;
        double cballX = Math.cos(Math.toRadians(yBodyRot)) * 8.5;
        double cballZ = Math.sin(Math.toRadians(yBodyRot)) * 8.5;
        cannonball.setPos(this.getX() + cballX, this.getY(), this.getZ() + cballZ);
        // Lifts the spawn point 1.8 blocks above the base so the shot starts at muzzle height.
        cannonball.setPos(cannonball.position().add(new Vec3(0, 1.8, 0)));

        // 计算目标位置与水平距离
        double dx = targetPosition.x - cannonball.getX();
        double dz = targetPosition.z - cannonball.getZ();
        double dy = targetPosition.y - cannonball.getY();
        // The distance is horizontal only; the height difference is passed separately as dy.
        double distance = Math.sqrt(dx * dx + dz * dz);
        // A target directly above or below has no horizontal direction to aim along.
        if (distance == 0) return;

        // Launch speed is fixed at 3; miss is the spread passed to shoot.
        float speed = 3.0f;
        double angle = Double.NaN;
        float miss = 4.0f;

        double[] angles = calculateLaunchAngles(speed, GRAVITY, distance, dy);
        // Index 1 is taken as the high solution; NaN means the solver found the distance
        // unreachable at this speed.
        angle = angles[1]; // 使用高角度

        if (Double.isNaN(angle)) return;

        // The offset between -0.25 and 0.75 only affects the flight-time estimate for leading a
        // target, not the real launch speed.
        double randomSpeedOffset = getRandomInRange(-0.25, 0.75);
        // 仅在目标为生物时启用预判，位置攻击仅采用静态计算
        if (target != null) {
            // 计算到目标的飞行时间（基于当前仰角与调整后的速度）
            double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));
            // 获取目标的横向速度
            Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
            double targetVelocityX = targetVelocity.x;
            double targetVelocityZ = targetVelocity.z;
            // 修正目标预计位置
            double predictedX = target.getX() + targetVelocityX * timeToTarget;
            double predictedZ = target.getZ() + targetVelocityZ * timeToTarget;
            // 根据预测落点重新计算角度
            double predictedDistance = Math.sqrt((predictedX - cannonball.getX()) * (predictedX - cannonball.getX())
                    + (predictedZ - cannonball.getZ()) * (predictedZ - cannonball.getZ()));
            // The re-solve keeps the original height difference dy; only the horizontal distance
            // changes to the predicted spot.
            angles = calculateLaunchAngles(speed, GRAVITY, predictedDistance, dy);
            if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) return;
            angle = angles[1];
            // 改用目标预判坐标
            dx = predictedX - cannonball.getX();
            dz = predictedZ - cannonball.getZ();
        }

        // 计算水平方向与速度分解
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance == 0) return;
        // Example: at 60 degrees the speed of 3 splits into about 1.5 horizontal and 2.6 vertical.
        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);
        float velocityX = (float) (dx / horizontalDistance * horizontalSpeed);
        float velocityY = (float) (verticalSpeed);
        float velocityZ = (float) (dz / horizontalDistance * horizontalSpeed);
        // Projectile.shoot normalizes this vector and rescales it to speed, adding random spread
        // scaled by miss, so only the direction computed here matters.
        cannonball.shoot(velocityX, velocityY, velocityZ, speed, miss);

        playSound(SoundEvents.DRAGON_FIREBALL_EXPLODE, 25.0F, 1.0F / (getRandom().nextFloat() * 0.4F + 0.8F));
        // 正式生成炮弹
        this.level().addFreshEntity(cannonball);
        spawnParticles(this.level(), cannonball.getX(), cannonball.getY(), cannonball.getZ());
        this.stopUsingItem();
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Obstruction is tested before aim, and the aim check uses the target's feet position
        // rather than the mid-height used for firing.
        if(isObstructed(target)){
            return false;
        }
        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) return false;

        // 位置/目标必须已完成部署
        if (this.getCurrentState() != BombardState.ASSEMBLED) return false;

        // 允许的角度偏差
        float allowedRotationDifference = 15.0f;

        // 计算目标的实际方向
        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        // atan2 returns the math-convention angle; subtracting 90 converts it to yaw, undoing the
        // +90 used for the muzzle. Example: a target due +Z gives 90 - 90 = 0.
        float actualTargetRot = (float) (Mth.atan2(dz, dx) * (180F / Math.PI)) - 90;

        // 使用 Mth.wrapDegrees 确保角度范围在 [-180, 180] 度之间
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - this.currentRot);
        float rotationDifference = Mth.wrapDegrees(this.targetRot - this.currentRot);

        // 判断炮是否朝向目标或实际位置方向
        return Math.abs(rotationDifference) <= allowedRotationDifference && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    // 抛射运动计算
    private double[] calculateLaunchAngles(double launchVelocity, double gravity, double horizontalDistance, double verticalDistance) {
        return ProjectileMathUtils.calculateLaunchAngles(launchVelocity, gravity, horizontalDistance, verticalDistance);
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    protected void registerGoals() {
        // A lower number means a higher priority, so the first follow goal and then combat come
        // before patrol, the second follow goal and returning home.
        goalSelector.addGoal(1, new FollowEntityGoal(this, 1, 5, 20, 25, 50));
        goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1));
        goalSelector.addGoal(3, new PatrolGoal(this, 1, 40));//巡逻
        goalSelector.addGoal(3, new FollowEntityGoal(this, 1, 5, 5, Double.MAX_VALUE, 0));//跟随友军
        goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1)); // 回家
        // Target selectors come from the superclass.
        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if(isObstructed(potentialTarget)){
            return false;
        }
        double minimumAttackDistance = 5.0;
        double allowedVerticalDistance = 30.0;

        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        // Squared distances are compared, so 25 stands for a 5-block minimum range.
        if (distanceToTarget < (minimumAttackDistance * minimumAttackDistance)) {
            return false;
        }

        double verticalDistance = Math.abs(potentialTarget.getY() - this.getY());
        // Targets more than 30 blocks above or below are rejected regardless of horizontal
        // distance.
        if (verticalDistance > allowedVerticalDistance) {
            return false;
        }
        return super.isValidTarget(potentialTarget);
    }

    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
    }


    @Override
    public float getCurrentRot() {
        return currentRot;
    }

    @Override
    public float getTargetRot() {
        return targetRot;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putFloat("CurrentRot", currentRot);
        compound.putFloat("TargetRot", targetRot);
        compound.putBoolean("SiegeMode", isSiegeModeEnabled());
        // --- 位置攻击目标
        compound.putBoolean("HasPositionTarget", this.hasPositionTarget());
        // Coordinates are written only when both the flag and the field are set; on load a set
        // flag with missing coordinates reads them back as 0.
        if (this.hasPositionTarget() && this.positionTarget != null) {
            compound.putDouble("PositionTargetX", this.positionTarget.x);
            compound.putDouble("PositionTargetY", this.positionTarget.y);
            compound.putDouble("PositionTargetZ", this.positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        currentRot = compound.getFloat("CurrentRot");
        targetRot = compound.getFloat("TargetRot");
        // A missing key leaves siege mode at its current value.
        if (compound.contains("SiegeMode")) {
            setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        // --- 恢复位置攻击目标
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            // setPositionTarget also updates the synced flag and TARGET_POS, so loading restores
            // what clients see.
            this.setPositionTarget(new Vec3(x, y, z));
        } else {
            this.setPositionTarget(null);
        }
    }

    private void spawnParticles(Level world, double x, double y, double z) {
        // On a client level nothing is sent.
        if (world instanceof ServerLevel serverLevel) {
            sendParticlesToAllNearby(serverLevel, ParticleTypes.EXPLOSION_EMITTER, x, y, z, 1, 0.0, 0.0, 0.0, 0.1);
            sendParticlesToAllNearby(serverLevel, ParticleTypes.SMOKE, x, y, z, 400, 0.0, 0.0, 0.0, 0.5);
            sendParticlesToAllNearby(serverLevel, ParticleTypes.FLAME, x, y, z, 200, 0.0, 0.0, 0.0, 0.5);
            sendParticlesToAllNearby(serverLevel, ParticleTypes.LARGE_SMOKE, x, y, z, 100, 0.0, 0.0, 0.0, 0.3);
        }
    }

    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleOptions, double x, double y, double z, int count,
                                                                    double xOffset, double yOffset, double zOffset, double speed) {
        // One packet is built and reused for every player it goes to.
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particleOptions, true, x, y, z,
                (float) xOffset, (float) yOffset, (float) zOffset, (float) speed, count);
        int sentCount = 0;
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        // Returns how many players received the packet; spawnParticles ignores this count.
        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer,
                                          double x, double y, double z, Packet<?> packet) {
        // Players in other levels never receive the packet.
        if (serverPlayer.level() != serverLevel) return false;
        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // 512 × 512 = 262144, compared against the squared distance.
        if (distanceSquared < 512 * 512) { // Within 512 blocks
            serverPlayer.connection.send(packet);
            return true;
        }
        return false;
    }

    public BombardState getCurrentState() {
        // Converts the synced ordinal back to a state, so a value outside 0 to 3 would throw.
        return BombardState.values()[this.entityData.get(STATE)];
    }
    private void setCurrentState(BombardState state) {
        this.entityData.set(STATE, state.ordinal());
    }

    // Set state to PACKING and start packing timer.
    public void startPacking() {
        // The superclass can veto packing, which leaves the bombard assembled even while
        // navigation is active.
        if (this.shouldPauseCombatMovementAfterTargetLoss()) {
            return;
        }
        if (this.getCurrentState() == BombardState.ASSEMBLED) {
            setCurrentState(BombardState.PACKING);
            // Packing takes 10 ticks, against 200 for assembly.
            packingProgress = 10;
        }
    }
        //开始组装动画
    public void startAssembling() {
        if (this.getCurrentState() == BombardState.PACKED) {
            setCurrentState(BombardState.ASSEMBLING);
            assemblingProgress = 200;
        }
    }

    // ✅ 提供可控的左右轮旋转变量 setter / getter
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
    public int getPackingProgress() {
        return packingProgress;
    }

    public int getAssemblingProgress() {
        return assemblingProgress;
    }

    public void setPackingProgress(int progress) {
        this.packingProgress = progress;
    }

    public void setAssemblingProgress(int progress) {
        this.assemblingProgress = progress;
    }
    @Override
    public void move(MoverType type, Vec3 displacement) {
        // Outside PACKED, any upward step is dropped entirely and horizontal motion is removed,
        // keeping only falling. Example: (0.2, 0.1, 0) becomes zero, while (0.2, -0.08, 0) becomes
        // (0, -0.08, 0).
        if (this.getCurrentState() != BombardState.PACKED) {
            if (displacement.y > 0) {
                displacement = displacement.scale(0);
            } else {
                displacement = new Vec3(0, displacement.y, 0);
            }
        }
        super.move(type, displacement);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.GREAT_BOMBARD.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.25f;
    }

    // --- PositionAttackable 接口实现
    @Override
    public boolean hasPositionTarget() {
        return this.entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return this.positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 pos) {
        // A null argument clears the flag and resets TARGET_POS to BlockPos.ZERO.
        this.positionTarget = pos;
        this.entityData.set(HAS_POSITION_TARGET, pos != null);
        // 同步将方块坐标供渲染/其它逻辑读取
        if (pos != null) {
            // BlockPos.containing floors each coordinate; on the server, tick later replaces this
            // with the projected position.
            this.setTargetPosition(BlockPos.containing(pos));
        } else {
            this.setTargetPosition(BlockPos.ZERO);
        }
    }
}
