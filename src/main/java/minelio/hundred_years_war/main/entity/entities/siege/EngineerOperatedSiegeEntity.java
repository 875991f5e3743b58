/*
 * Runs a crew-operated siege weapon that carries one siege engineer in a single operator seat. It
 * ties the engineer's owner, combat state and animations to the weapon, and drops the engineer at
 * a requested unload point. On each server tick, after the base tick, it tries the pending unload,
 * then syncs the crew, then drives the engineer's crouch, spyglass and ignite swing from the ticks
 * left until the next shot. Seat bookkeeping is a map from rider to seat plus the seat's occupant.
 * Both are filled in addPassenger and cleared in removePassenger. positionRider places the rider
 * at the seat offset rotated by the vehicle yaw, and the unload target is saved and loaded with
 * the entity.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * 由工程兵操作的攻城器械基类。
 * 抽出与具体器械模型无关的通用行为，供不同装配攻城器械复用。
 */
public abstract class EngineerOperatedSiegeEntity extends BaseCombatEntity implements MultiSeatVehicle, CrewOperatedSiegeWeapon, UnloadPassengerable {
    /**
     * Horizontal radius, in blocks, inside which canUnloadAtPosition accepts an unload point.
     */
    private static final double DEFAULT_MAX_UNLOAD_DISTANCE = 4.0D;
    /**
     * Vertical window for unloading: the point may be up to this many blocks above the weapon and
     * up to half of it (3 blocks) below.
     */
    private static final double DEFAULT_UNLOAD_HEIGHT_RANGE = 6.0D;
    /**
     * Synced flag. While it is true, crew-dependent ranged logic, body alignment, spyglass pose
     * and regular target hand-off are all switched off for the operator.
     */
    private static final EntityDataAccessor<Boolean> ENGINEER_IN_MELEE_MODE = SynchedEntityData.defineId(EngineerOperatedSiegeEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The single seat. Its position is recomputed on every read from the overridable seat hooks.
     */
    private final Seat operatorSeat = new OperatorSeat();
    /**
     * Rider-to-seat map. assignSeat and releaseSeat keep it matched with the seat's occupant.
     */
    private final Map<Entity, Seat> entitySeatMap = new HashMap<>();
    /**
     * Whether the previous sync found a live engineer. This lets onCrewLost run on the tick the
     * crew disappears even if no operation is active.
     */
    private boolean lastOperationalState = false;
    /**
     * Marks that the ignite swing already played in the current attack cycle, so it is not
     * repeated each tick. It is reset when a cycle starts or stops.
     */
    private boolean igniteSwingTriggered = false;
    /**
     * Pending point to drop the engineer at; null means no unload is requested.
     */
    private Vec3 unloadTarget;

    protected EngineerOperatedSiegeEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public float getTeamIndicatorSize() {
        // Keeps the team indicator at least 1.3 even when the base size is smaller.
        return Math.max(super.getTeamIndicatorSize(), 1.3F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The melee flag must be registered here, with default false, before entityData can get or
        // set it.
        builder.define(ENGINEER_IN_MELEE_MODE, false);
    }

    /**
     * 在 BaseCombatEntity 基础上执行攻城器械自己的卸载与工程兵状态同步。
     */
    @Override
    public void tick() {
        // Unloading, crew sync and engineer visuals run only on the server. The unload goes first,
        // so an engineer dropped this tick is no longer treated as crew by the sync.
        super.tick();
        if (!this.level().isClientSide) {
            this.handleUnloadLogic();
            this.syncOperationalState();
            this.updateEngineerVisualActionState();
        }
    }

    @Override
    public List<Seat> getAllSeats() {
        // Builds a fresh list each call, so callers cannot alter the seat set.
        return new ArrayList<>(Collections.singletonList(this.operatorSeat));
    }

    /**
     * 返回当前攻城器械允许搭载的最大乘员数。
     */
    @Override
    public int getMaxPassengers() {
        return 1;
    }

    /**
     * 为支持的乘员分配座位。
     * 普通实体不允许乘坐攻城器械。
     */
    @Override
    public Optional<Seat> assignSeat(Entity entity) {
        // Any entity that is not a siege engineer never gets a seat.
        if (!(entity instanceof SiegeEngineer)) {
            return Optional.empty();
        }
        // A rider that already holds a seat gets the same seat back. This keeps repeated calls,
        // such as the one from addPassenger, harmless.
        Seat currentSeat = this.entitySeatMap.get(entity);
        if (currentSeat != null) {
            return Optional.of(currentSeat);
        }
        // With only one seat, a second engineer is refused while the first holds it.
        if (this.operatorSeat.isOccupied()) {
            return Optional.empty();
        }
        this.operatorSeat.setOccupant(entity);
        this.entitySeatMap.put(entity, this.operatorSeat);
        return Optional.of(this.operatorSeat);
    }

    @Override
    public void releaseSeat(Entity entity) {
        Seat seat = this.entitySeatMap.remove(entity);
        if (seat != null) {
            seat.setOccupant(null);
        }
    }

    @Override
    public Optional<Seat> getSeatForEntity(Entity entity) {
        return Optional.ofNullable(this.entitySeatMap.get(entity));
    }

    @Override
    public int getPassengerCount() {
        return this.getPassengers().size();
    }

    public boolean hasAvailableEngineerSeat() {
        // Checks both the seat occupant and the actual passenger count, so either one being full
        // blocks boarding.
        return !this.operatorSeat.isOccupied() && this.getPassengerCount() < this.getMaxPassengers();
    }

    /**
     * 只允许工程兵乘坐攻城器械。
     */
    @Override
    public boolean canEntityMount(Entity entity) {
        // Both tests must pass: the rider must be an engineer and the interface default must allow
        // it.
        return entity instanceof SiegeEngineer && MultiSeatVehicle.super.canEntityMount(entity);
    }

    @Override
    public boolean shouldDisablePassengerAi(Entity entity, Seat seat) {
        return false;
    }

    protected boolean canAddPassenger(Entity entity) {
        return this.canEntityMount(entity);
    }

    /**
     * 工程兵进入座位后，立即清除其自己的跟随目标。
     */
    @Override
    protected void addPassenger(Entity entity) {
        // The base call runs first so the rider is in the passenger list before the seat is taken.
        // Then, on the server, the engineer's own follow and combat targets are wiped, and the
        // follow-target clear is broadcast to every client by UUID.
        super.addPassenger(entity);
        this.assignSeat(entity);
        if (!this.level().isClientSide && entity instanceof BaseCombatEntity combatEntity) {
            combatEntity.clearFollowTargets();
            this.clearEngineerCombatState(combatEntity);
            ServerPacketHandler.sendClearFollowTargetToAll(entity.getUUID());
        }
    }

    /**
     * 工程兵下车时，只清理乘员绑定，不直接停止整车持续作战状态。
     */
    @Override
    protected void removePassenger(Entity entity) {
        // Before the base removal, the crouch and spyglass use are reset and all targets dropped,
        // so the engineer does not leave still aiming or forced to attack.
        if (entity instanceof BaseCombatEntity combatEntity) {
            this.resetEngineerActionState(combatEntity);
            combatEntity.setForceAttackTarget(false);
            combatEntity.setTarget(null);
            combatEntity.setHywTarget(null);
        }
        super.removePassenger(entity);
        // Frees the seat so the next engineer can board.
        this.releaseSeat(entity);
    }

    /**
     * 攻城器械乘员永远按载具世界坐标绑定，不跟随乘员自己的朝向和 body rot 旋转坐标。
     */
    @Override
    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        // Riders without a seat fall back to the base placement.
        Optional<Seat> seatOpt = this.getSeatForEntity(passenger);
        if (seatOpt.isEmpty()) {
            super.positionRider(passenger, moveFunction);
            return;
        }

        Vec3 seatPos = seatOpt.get().getPosition();
        // Seat offsets are vehicle-local: z is forward and x is right. Adding 90 degrees to the
        // yaw makes yaw 0 face +Z. For the default seat (-0.95, 0.0, -0.65) at yaw 0, forward is
        // (0, 1) and right is (-1, 0), giving offsetX 0.95 and offsetZ -0.65.
        float yBodyRot = this.getTrueYBodyRot() + 90.0F;
        float yBodyRotRad = (float) Math.toRadians(yBodyRot);
        double forwardX = Math.cos(yBodyRotRad);
        double forwardZ = Math.sin(yBodyRotRad);
        double rightX = Math.cos(yBodyRotRad + (Math.PI / 2.0D));
        double rightZ = Math.sin(yBodyRotRad + (Math.PI / 2.0D));
        double offsetX = forwardX * seatPos.z + rightX * seatPos.x;
        double offsetZ = forwardZ * seatPos.z + rightZ * seatPos.x;

        // The position depends only on the vehicle's coordinates and yaw, never on the rider's own
        // rotation.
        moveFunction.accept(passenger, this.getX() + offsetX, this.getY() + seatPos.y, this.getZ() + offsetZ);
        // The body snaps to the vehicle yaw whenever the operator is not in melee. The head is
        // locked too only while the weapon is moving.
        boolean alignBodyToVehicle = this.shouldAlignEngineerBodyToVehicle(passenger);
        boolean lockHeadToVehicle = alignBodyToVehicle && this.shouldLockEngineerFacing(passenger);
        if (alignBodyToVehicle) {
            float vehicleYaw = this.getTrueYBodyRot();
            passenger.setYRot(vehicleYaw);
            passenger.setYBodyRot(vehicleYaw);
            if (lockHeadToVehicle) {
                passenger.setYHeadRot(vehicleYaw);
            }
            if (passenger instanceof BaseCombatEntity combatPassenger) {
                // Hands the same yaw and head-lock choice to the passenger's own visual rotation
                // sync.
                combatPassenger.syncPassengerVehicleVisualRotation(vehicleYaw, lockHeadToVehicle, 0.0F);
            }
            this.logEngineerRiderRotationDebug(passenger, alignBodyToVehicle, lockHeadToVehicle, vehicleYaw);
        }
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // No passenger is reported as controlling, so no rider's input steers the weapon.
        return null;
    }

    /**
     * 工程兵切入近战后，需要停止车上的远程运行逻辑。
     */
    @Override
    public boolean canExecuteCrewDependentLogic() {
        // Melee mode vetoes crew-dependent logic even when the base check allows it.
        return super.canExecuteCrewDependentLogic() && !this.isEngineerInMeleeMode();
    }

    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        // Null, dead or removed targets are rejected before the validity check.
        return target != null && target.isAlive() && !target.isRemoved() && this.isValidTarget(target);
    }

    /**
     * 判断当前载具是否存在可执行远程操作的工程兵。
     */
    @Override
    public boolean hasOperationalCrew() {
        // getEngineerOperator only returns living entities; the alive check repeats that.
        BaseCombatEntity engineer = this.getEngineerOperator();
        return engineer != null && engineer.isAlive();
    }

    public boolean isEngineerInMeleeMode() {
        return this.entityData.get(ENGINEER_IN_MELEE_MODE);
    }

    /**
     * 判断普通跟随链当前是否允许把给定目标直接交给工程兵处理。
     *
     * @param entity 需要判断的实体对象
     * @param target 需要处理的目标实体
     * @return 满足条件时返回 {@code true}
     */
    public boolean shouldAllowEngineerRegularTarget(Entity entity, LivingEntity target) {
        // The hand-off is allowed only for the ranged-mode operator with no position target. The
        // given target must be the weapon's current live entity target, matched by UUID.
        if (!(entity instanceof BaseCombatEntity) || target == null || this.isEngineerInMeleeMode()) {
            return false;
        }
        if (this.hasPositionAttackTarget()) {
            return false;
        }
        if (entity != this.getEngineerOperator()) {
            return false;
        }
        LivingEntity siegeTarget = this.getCurrentSiegeEntityTarget();
        return siegeTarget != null && siegeTarget.isAlive() && siegeTarget.getUUID().equals(target.getUUID());
    }

    public boolean shouldAlignEngineerBodyToVehicle(Entity entity) {
        // Only the current operator, and only outside melee mode, is turned with the vehicle.
        return entity == this.getEngineerOperator() && !this.isEngineerInMeleeMode();
    }

    public boolean shouldLockEngineerFacing(Entity entity) {
        return this.shouldEngineerFaceVehicleWhileMoving(entity);
    }

    public boolean shouldEngineerFaceVehicleWhileMoving(Entity entity) {
        // Facing is locked only while the weapon moves, as judged by
        // isMovingForEngineerVisualFacing.
        return entity == this.getEngineerOperator() && !this.isEngineerInMeleeMode() && this.isMovingForEngineerVisualFacing();
    }

    public SeatPose getEntitySeatPose(Entity entity) {
        // Entities without a seat default to the sitting pose.
        return this.getSeatForEntity(entity)
            .map(Seat::getPose)
            .orElse(SeatPose.SITTING);
    }

    protected BaseCombatEntity getEngineerOperator() {
        // Prefers the living seat occupant. Otherwise it takes the first living passenger that is
        // both a combat entity and an engineer, which covers riders missing from the seat map.
        Entity occupant = this.operatorSeat.getOccupant();
        if (occupant instanceof BaseCombatEntity combatEntity && combatEntity.isAlive()) {
            return combatEntity;
        }
        for (Entity passenger : this.getPassengers()) {
            if (passenger instanceof BaseCombatEntity combatPassenger && passenger instanceof SiegeEngineer && passenger.isAlive()) {
                return combatPassenger;
            }
        }
        return null;
    }

    protected Vec3 getOperatorSeatPosition() {
        // Vehicle-local seat offset in blocks: x to the right, y up, z forward, as read by
        // positionRider.
        return new Vec3(-0.95D, 0.15D, -0.65D);
    }

    protected Vec3 getPackedOperatorSeatPosition() {
        // Alternative offset used only when usePackedOperatorSeatPosition returns true.
        return new Vec3(-1.25D, 0.15D, -0.45D);
    }

    /**
     * Added to the y of whichever seat offset is chosen; with the defaults, the seat height
     * becomes 0.0.
     */
    protected double getEngineerSeatYOffset() {
        return -0.15D;
    }

    protected boolean usePackedOperatorSeatPosition() {
        return false;
    }

    /**
     * Spyglass and ignite durations, in ticks, only add up to one lead window (60 by default)
     * before the shot. The swing lead time decides where the spyglass phase ends inside it.
     */
    protected int getEngineerAimDuration() {
        return 40;
    }

    protected int getEngineerIgniteDuration() {
        return 20;
    }

    protected int getEngineerIgniteSwingLeadTime() {
        return 2;
    }

    /**
     * 攻城器械的工程兵表现和冷却开始时需要同步一次视觉状态。
     */
    @Override
    protected void onAttackCycleStarted(LivingEntity target, Vec3 targetPosition) {
        // The flag is cleared before the first update so the new cycle can swing again.
        this.igniteSwingTriggered = false;
        // During a cycle, the attack damage tick serves as the ticks-until-fire count.
        this.updateEngineerActionState(this.getAttackDamageTick());
    }

    @Override
    protected void onAttackCycleTick(LivingEntity target, Vec3 targetPosition) {
        this.updateEngineerActionState(this.getAttackDamageTick());
    }

    @Override
    protected void onAttackCycleStopped() {
        // Stopping a cycle both re-arms the swing and drops the engineer's crouch and spyglass.
        this.igniteSwingTriggered = false;
        BaseCombatEntity engineer = this.getEngineerOperator();
        if (engineer != null) {
            this.resetEngineerActionState(engineer);
        }
    }

    /**
     * Called by the crew sync once no live engineer remains after a crew or while activity
     * lingers. It drops targets, cancels the attack, ends forced movement and stops navigation so
     * the weapon goes idle.
     */
    protected void onCrewLost() {
        BaseCombatEntity engineer = this.getEngineerOperator();
        if (engineer != null) {
            this.resetEngineerActionState(engineer);
        }
        this.setTarget(null);
        this.setHywTarget(null);
        this.cancelAttackCycle();
        this.setForceMoveOnly(false);
        this.getNavigation().stop();
    }

    public boolean shouldKeepEngineerSpyglassRaised(Entity entity) {
        // True only for the ranged-mode operator while the ticks until the next shot fall inside
        // the spyglass phase.
        return entity instanceof BaseCombatEntity engineer
            && engineer == this.getEngineerOperator()
            && !this.isEngineerInMeleeMode()
            && this.shouldEngineerKeepSpyglassRaised(getEngineerVisualTicksUntilFire());
    }

    public Vec3 getEngineerVisualAimPosition(Entity entity) {
        // Non-operators and melee mode get null, as does having no target.
        if (entity != this.getEngineerOperator() || this.isEngineerInMeleeMode()) {
            return null;
        }

        // A position target takes priority over an entity target and is mapped into world
        // coordinates by the compat helper.
        if (this.hasPositionAttackTarget()) {
            return SableEntityRotationCompat.projectCommandPositionToWorld(this.level(), ((PositionAttackable) this).getPositionTarget());
        }

        LivingEntity target = this.getCurrentSiegeEntityTarget();
        if (target == null) {
            return null;
        }
        // Entity targets are aimed at eye height.
        return new Vec3(target.getX(), target.getEyeY(), target.getZ());
    }

    /**
     * 序列化攻城器械类内部挂载状态。
     */
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The flag is written first so loading can tell "no target" apart from stored coordinates.
        compound.putBoolean("HasUnloadTarget", this.hasUnloadTarget());
        if (this.unloadTarget != null) {
            compound.putDouble("UnloadTargetX", this.unloadTarget.x);
            compound.putDouble("UnloadTargetY", this.unloadTarget.y);
            compound.putDouble("UnloadTargetZ", this.unloadTarget.z);
        }
    }

    /**
     * 读取攻城器械类内部挂载状态。
     */
    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Without the flag, any old target is cleared instead of being kept.
        if (compound.getBoolean("HasUnloadTarget")) {
            this.unloadTarget = new Vec3(
                compound.getDouble("UnloadTargetX"),
                compound.getDouble("UnloadTargetY"),
                compound.getDouble("UnloadTargetZ"));
        } else {
            this.unloadTarget = null;
        }
    }

    /**
     * 将乘员卸到指定位置。
     */
    private void handleUnloadLogic() {
        if (!this.hasUnloadTarget()) {
            return;
        }

        BaseCombatEntity engineer = this.getEngineerOperator();
        // With no live engineer, the unload is cancelled rather than left waiting.
        if (engineer == null || !engineer.isAlive()) {
            this.setUnloadTarget(null);
            return;
        }

        Vec3 target = this.getUnloadTarget();
        // If the point is out of range, the target stays set and is retried on later ticks.
        if (!this.canUnloadAtPosition(target)) {
            return;
        }

        // The drop must happen before clearing, because unloadPassengerToGround reads
        // unloadTarget.
        this.unloadPassengerToGround(engineer);
        this.setUnloadTarget(null);
    }

    /**
     * 判断目标位置是否可以卸载。
     */
    @Override
    public boolean canUnloadAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) {
            return false;
        }

        // Example: a point 3 blocks east and 3 south is sqrt(18), about 4.24 blocks away, which is
        // beyond the default 4 and so rejected.
        double horizontalDistance = Math.sqrt(Math.pow(targetPosition.x - this.getX(), 2) + Math.pow(targetPosition.z - this.getZ(), 2));
        if (horizontalDistance > this.getMaxUnloadDistance()) {
            return false;
        }

        double heightDiff = targetPosition.y - this.getY();
        // With the default range of 6, height differences from -3 to +6 inclusive are accepted.
        return heightDiff >= (-0.5 * this.getUnloadHeightRange()) && heightDiff <= this.getUnloadHeightRange();
    }

    @Override
    public boolean hasUnloadTarget() {
        return this.unloadTarget != null;
    }

    @Override
    public Vec3 getUnloadTarget() {
        return this.unloadTarget;
    }

    /**
     * 设置卸载目标。
     * 设置后会清除位置攻击目标与实体目标，取消攻击循环并停止导航。
     */
    @Override
    public void setUnloadTarget(Vec3 targetPosition) {
        // Setting null only clears the field and leaves the combat state alone.
        this.unloadTarget = targetPosition;
        if (targetPosition != null) {
            // A non-null target overrides all attack work: position and entity targets are
            // cleared, the attack cycle is cancelled and the path stops.
            if (this instanceof PositionAttackable positionAttackable && positionAttackable.hasPositionTarget()) {
                positionAttackable.setPositionTarget(null);
            }
            this.setTarget(null);
            this.setHywTarget(null);
            this.cancelAttackCycle();
            this.getNavigation().stop();
        }
    }

    @Override
    public double getMaxUnloadDistance() {
        return DEFAULT_MAX_UNLOAD_DISTANCE;
    }

    @Override
    public double getUnloadHeightRange() {
        return DEFAULT_UNLOAD_HEIGHT_RANGE;
    }

    /**
     * 执行卸载。骑手会被放到目标附近，并可按需隐藏渲染。
     */
    @Override
    public void unloadPassengerToGround(Entity passenger) {
        if (this.level().isClientSide || passenger == null) {
            return;
        }

        // Without a target, the drop point is the weapon's own position.
        Vec3 target = this.unloadTarget != null ? this.unloadTarget : new Vec3(this.getX(), this.getY(), this.getZ());
        // Each axis gets a random shift of up to 0.3 blocks either way around the target.
        double targetX = target.x + (this.getRandom().nextDouble() - 0.5D) * 0.6D;
        double targetZ = target.z + (this.getRandom().nextDouble() - 0.5D) * 0.6D;

        // The ground search starts from the block at the target's height in the jittered column.
        BlockPos groundPos = BlockPos.containing(targetX, target.y, targetZ);
        double groundY = findGroundLevel(groundPos);

        // Riding stops before the teleport so positionRider no longer pins the engineer to the
        // seat.
        passenger.stopRiding();
        passenger.teleportTo(targetX, groundY, targetZ);

        if (passenger instanceof BaseCombatEntity combatEntity) {
            // The landing block becomes the engineer's home position.
            combatEntity.setHomePosition(BlockPos.containing(targetX, groundY, targetZ));
            combatEntity.setArrivalDistance(999.0D);
            // Rendering is switched off only when the subclass hook asks for it.
            if (this.shouldBrieflyHidePassengerOnUnload()) {
                combatEntity.setShouldRender(false);
            }
        }
    }

    private double findGroundLevel(BlockPos startPos) {
        // The scan goes down at most 10 blocks below the start, then up at most 10 blocks above
        // it. It returns the first solid block that has two empty blocks above it, a standing spot
        // 2 tall. If none is found, the start height is used.
        for (int y = startPos.getY(); y >= startPos.getY() - 10; y--) {
            BlockPos checkPos = new BlockPos(startPos.getX(), y, startPos.getZ());
            if (!this.level().isEmptyBlock(checkPos)) {
                BlockPos abovePos = checkPos.above();
                if (this.level().isEmptyBlock(abovePos) && this.level().isEmptyBlock(abovePos.above())) {
                    // Returns the height of the free block above the solid one. For example, solid
                    // at y 63 with 64 and 65 empty gives 64. The upward loop starts one above the
                    // start, so the start height is checked only once.
                    return abovePos.getY();
                }
            }
        }
        for (int y = startPos.getY() + 1; y <= startPos.getY() + 10; y++) {
            BlockPos checkPos = new BlockPos(startPos.getX(), y, startPos.getZ());
            if (!this.level().isEmptyBlock(checkPos)) {
                BlockPos abovePos = checkPos.above();
                if (this.level().isEmptyBlock(abovePos) && this.level().isEmptyBlock(abovePos.above())) {
                    return abovePos.getY();
                }
            }
        }
        return startPos.getY();
    }

    /**
     * 每 tick 同步攻城器械与工程兵状态。
     */
    private void syncOperationalState() {
        BaseCombatEntity engineer = this.getEngineerOperator();
        // An engineer from getEngineerOperator is already alive; the check repeats that.
        boolean crewPresent = engineer != null && engineer.isAlive();

        if (!crewPresent) {
            // Without crew, the melee flag and the weapon's owner are cleared.
            this.entityData.set(ENGINEER_IN_MELEE_MODE, false);
            if (this.getOwnerUUID() != null) {
                this.setOwnerUUID(null);
            }
            // onCrewLost runs on the tick the crew vanishes. It also runs on every crewless tick
            // while any target, attack or path remains.
            if (this.lastOperationalState || this.hasActiveSiegeOperation()) {
                this.onCrewLost();
            }
            this.lastOperationalState = false;
            return;
        }

        // The weapon adopts the engineer's owner, including null, and writes it only when it
        // changes.
        UUID engineerOwner = engineer.getOwnerUUID();
        if (!Objects.equals(this.getOwnerUUID(), engineerOwner)) {
            this.setOwnerUUID(engineerOwner);
        }

        this.entityData.set(ENGINEER_IN_MELEE_MODE, false);
        // The engineer's own targets are wiped every tick while aboard, so all targeting stays
        // with the weapon.
        this.clearEngineerCombatState(engineer);
        this.lastOperationalState = true;
    }

    /**
     * 根据剩余攻击时机同步工程兵的举镜和点火表现。
     */
    private void updateEngineerActionState(int ticksUntilFire) {
        BaseCombatEntity engineer = this.getEngineerOperator();
        if (engineer == null) {
            return;
        }
        if (this.isEngineerInMeleeMode()) {
            resetEngineerActionState(engineer);
            return;
        }

        // Negative durations are clamped to zero before summing.
        int aimDuration = Math.max(0, this.getEngineerAimDuration());
        int igniteDuration = Math.max(0, this.getEngineerIgniteDuration());
        int totalLeadTime = aimDuration + igniteDuration;

        // With the defaults (aim 40, ignite 20, swing lead 2), the window is 1 to 60 ticks. From
        // 60 down to 3 the engineer crouches with the spyglass up; at 2 and 1 the spyglass drops
        // and one swing plays. Anything outside the window resets the pose.
        if (ticksUntilFire > 0 && ticksUntilFire <= totalLeadTime) {
            if (this.shouldEngineerKeepSpyglassRaised(ticksUntilFire)) {
                engineer.setShiftKeyDown(true);
                // The spyglass is used only if it is in the off hand. Use restarts when nothing is
                // in use or the main hand is busy.
                if (engineer.getOffhandItem().is(Items.SPYGLASS)
                    && (!engineer.isUsingItem() || engineer.getUsedItemHand() != InteractionHand.OFF_HAND)) {
                    engineer.startUsingItem(InteractionHand.OFF_HAND);
                }
                return;
            }

            // In the ignite phase, the engineer stays crouched but lowers the spyglass.
            engineer.setShiftKeyDown(true);
            if (engineer.isUsingItem() && engineer.getUsedItemHand() == InteractionHand.OFF_HAND) {
                engineer.stopUsingItem();
            }

            // No swing until the count reaches the swing lead time.
            if (ticksUntilFire > Math.max(0, this.getEngineerIgniteSwingLeadTime())) {
                return;
            }

            if (!this.igniteSwingTriggered) {
                engineer.swing(InteractionHand.MAIN_HAND, true);
                this.igniteSwingTriggered = true;
            }
            return;
        }

        // Zero, negative or over-long counts mean no shot is near, so the pose resets.
        resetEngineerActionState(engineer);
    }

    private void updateEngineerVisualActionState() {
        BaseCombatEntity engineer = this.getEngineerOperator();
        if (engineer == null) {
            return;
        }
        if (this.isEngineerInMeleeMode()) {
            resetEngineerActionState(engineer);
            return;
        }
        // While a cycle has a pending damage tick, the attack-cycle callbacks already drive the
        // pose, so this update is skipped.
        if (this.isAttacking() && this.getAttackDamageTick() > 0) {
            return;
        }
        this.updateEngineerActionState(this.getEngineerVisualTicksUntilFire());
    }

    private int getEngineerVisualTicksUntilFire() {
        // -1 means no shot expected; it falls outside the action window and resets the pose.
        if (!this.canExecuteCrewDependentLogic()) {
            return -1;
        }
        if (this.isAttacking()) {
            return this.getAttackDamageTick() > 0 ? this.getAttackDamageTick() : -1;
        }
        if (!this.hasEngineerVisualAttackIntent()) {
            return -1;
        }
        // When idle but able to fire, the estimate is half the cooldown rounded up plus the damage
        // delay. For example, a cooldown of 50 gives 25 and a cooldown of 51 gives 26, before the
        // delay is added.
        return ((Math.max(0, this.getAttackCoolDown()) + 1) / 2) + this.resolveAttackDamageTickDelay();
    }

    private boolean hasEngineerVisualAttackIntent() {
        // A position target needs its world point within attack reach horizontally (squared
        // distances are compared) and must pass the position fire check.
        if (this.hasPositionAttackTarget()) {
            Vec3 targetPosition = ((PositionAttackable) this).getPositionTarget();
            Vec3 worldTargetPosition = SableEntityRotationCompat.projectCommandPositionToWorld(this.level(), targetPosition);
            double attackReach = this.getAttackReach();
            double dx = worldTargetPosition.x - this.getX();
            double dz = worldTargetPosition.z - this.getZ();
            return (dx * dx + dz * dz) <= (attackReach * attackReach)
                && ((PositionAttackable) this).canFireAtPosition(worldTargetPosition);
        }

        LivingEntity target = this.getCurrentSiegeEntityTarget();
        // Otherwise, the current live entity target must be in range and fireable.
        return target != null && this.isTargetWithinAttackRange(target) && this.canFireAtTarget(target);
    }

    private boolean isMovingForEngineerVisualFacing() {
        // Counts as moving if horizontal velocity or the change since last tick exceeds 1.0E-5
        // squared, or a path is in progress.
        if (this.getDeltaMovement().horizontalDistanceSqr() > 1.0E-5D) {
            return true;
        }
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        if (dx * dx + dz * dz > 1.0E-5D) {
            return true;
        }
        return this.getNavigation().isInProgress();
    }

    private void logEngineerRiderRotationDebug(Entity passenger, boolean alignBodyToVehicle, boolean lockHeadToVehicle, float vehicleYaw) {
    }

    private String formatEngineerRotationDebugValue(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Use is stopped only when it is in the off hand, so main-hand use is left alone.
     */
    private void resetEngineerActionState(BaseCombatEntity engineer) {
        engineer.setShiftKeyDown(false);
        if (engineer.isUsingItem() && engineer.getUsedItemHand() == InteractionHand.OFF_HAND) {
            engineer.stopUsingItem();
        }
    }

    private boolean hasActiveSiegeOperation() {
        // Any target, attack, animation, pending damage tick or active path counts as an ongoing
        // operation.
        return this.getTarget() != null
            || this.getHywTarget() != null
            || this.isAttacking()
            || this.getAttackAnimationTime() > 0
            || this.getAttackDamageTick() > 0
            || this.getNavigation().isInProgress();
    }

    private LivingEntity getCurrentSiegeEntityTarget() {
        // The hyw target wins over the base target; dead targets are skipped.
        LivingEntity hywTarget = this.getHywTarget();
        if (hywTarget != null && hywTarget.isAlive()) {
            return hywTarget;
        }

        LivingEntity target = this.getTarget();
        return target != null && target.isAlive() ? target : null;
    }

    private boolean hasPositionAttackTarget() {
        // Requires both the target flag and a non-null position.
        return this instanceof PositionAttackable positionAttackable
            && positionAttackable.hasPositionTarget()
            && positionAttackable.getPositionTarget() != null;
    }

    private void clearEngineerCombatState(BaseCombatEntity engineer) {
        engineer.setForceAttackTarget(false);
        // Each target is cleared only when set, which avoids calling setters needlessly.
        if (engineer.getHywTarget() != null) {
            engineer.setHywTarget(null);
        }
        if (engineer.getTarget() != null) {
            engineer.setTarget(null);
        }
    }

    private Vec3 getCurrentOperatorSeatPosition() {
        Vec3 seatPosition = this.usePackedOperatorSeatPosition()
            ? this.getPackedOperatorSeatPosition()
            : this.getOperatorSeatPosition();
        double seatYOffset = this.getEngineerSeatYOffset();
        // A zero y offset returns the chosen vector unchanged.
        return seatYOffset == 0.0D ? seatPosition : seatPosition.add(0.0D, seatYOffset, 0.0D);
    }

    private boolean shouldEngineerKeepSpyglassRaised(int ticksUntilFire) {
        int aimDuration = Math.max(0, this.getEngineerAimDuration());
        int igniteDuration = Math.max(0, this.getEngineerIgniteDuration());
        int totalLeadTime = aimDuration + igniteDuration;
        int igniteSwingLeadTime = Math.max(0, this.getEngineerIgniteSwingLeadTime());
        return ticksUntilFire > igniteSwingLeadTime && ticksUntilFire <= totalLeadTime;
    }

    private class OperatorSeat extends Seat {
        private OperatorSeat() {
            // The position given to the base constructor is never used, since getPosition is
            // overridden. That lets subclasses switch between the normal and packed seat at
            // runtime.
            super(SeatType.ENGINEER, Vec3.ZERO, false, SeatPose.STANDING);
        }

        @Override
        public Vec3 getPosition() {
            return EngineerOperatedSiegeEntity.this.getCurrentOperatorSeatPosition();
        }
    }
}
