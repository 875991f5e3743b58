/*
 * A siege tower mob that carries up to fifteen passengers in fixed seats, places them around its
 * own rotation, and on the server lets them off one at a time near an unload target. Seat objects
 * live in a list built once, and a passenger-to-seat map is kept in step with them by assignSeat,
 * releaseSeat and optimizeSeatAssignments whenever riders join or leave. Each server tick runs the
 * unload state machine first and then syncOperationalState, which clears owner, targets and unload
 * target when nobody rides. A synced deploying flag carries the unload state to clients, where
 * updateAnimationState turns it into one of two animations with a cooldown.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class SiegeTowerEntity extends BaseCombatEntity implements SiegeUnit, MultiSeatVehicle, UnloadPassengerable, CrewOperatedSiegeWeapon {
    /**
     * Value given to the movement speed attribute in createSiegeTowerAttributes.
     */
    private static final float MOVEMENT_SPEED = 0.18f;

    /**
     * Written on the server by setIsDeploying from the unload logic and read on both sides;
     * clients pick the deploy or undeploy animation from it.
     */
    private static final EntityDataAccessor<Boolean> IS_DEPLOYING = SynchedEntityData.defineId(SiegeTowerEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Read by rendering; updateAnimationState keeps at most one of these two states started at a
     * time.
     */
    public final AnimationState deployAnimationState = new AnimationState();
    public final AnimationState undeployAnimationState = new AnimationState();

    /**
     * Built once by initializeSeats; seat searches walk this list in order and take the first
     * match, so the order sets which seat fills first.
     */
    private final List<Seat> seats = new ArrayList<>();
    /**
     * Maps each seated passenger to its seat; only seats that do not allow multiple riders also
     * store an occupant.
     */
    private final Map<Entity, Seat> entitySeatMap = new HashMap<>();
    /**
     * Checked against the vanilla passenger list in canEntityMount.
     */
    private static final int MAX_PASSENGERS = 15;

    /**
     * Null means no unload is wanted; syncOperationalState clears it when the tower has no
     * passengers.
     */
    private Vec3 unloadTarget;
    private static final double MAX_UNLOAD_DISTANCE = 6.0;
    /**
     * canUnloadAtPosition accepts targets from half this below the tower (-7.5) up to the full
     * value above it (+15).
     */
    private static final double UNLOAD_HEIGHT_RANGE = 15.0;

    /**
     * Tick countdowns, both re-armed when deploying starts.
     */
    private int unloadInitDelay = 0;
    private int unloadInterval = 0;
    /**
     * Trace: at tick T the flag is raised and the delay set to 30; ticks T+1 to T+30 count it
     * down; at T+31 the first passenger leaves and the interval is set to 20, so the next one
     * leaves at T+52, 21 ticks later.
     */
    private static final int UNLOAD_INIT_DELAY = 30;
    private static final int UNLOAD_INTERVAL = 20;

    /**
     * Tick of the last deploy-state change that the animations accepted.
     */
    private int lastAnimationTick = 0;
    private static final int ANIMATION_COOLDOWN = 30;
    /**
     * Deploy state the animations last reacted to; it can lag the synced flag during the cooldown.
     */
    private boolean isLastStateDeploying = false;

    public SiegeTowerEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        // Seats must exist before any passenger can be added, since mounting looks seats up.
        this.initializeSeats();
        this.isLastStateDeploying = false;
    }

    @Override
    public float getTeamIndicatorHeight() {
        // Puts the team indicator 2.25 blocks above the top of the bounding box.
        return getBbHeight() + 2.25f;
    }

    @Override
    public float getTeamIndicatorSize() {
        // Never below 1.3 before scaling, so the result is at least 1.95.
        return Math.max(super.getTeamIndicatorSize(), 1.3f) * 1.5f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(IS_DEPLOYING, false);
    }

    /**
     * Zero attack damage and full knockback resistance; the tower only carries units.
     */
    public static AttributeSupplier.Builder createSiegeTowerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0f)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0.0f)
                .add(Attributes.ARMOR, 10.0f)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0f)
                .add(Attributes.MAX_HEALTH, 75.0f)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0f)
                .add(HywAttributes.ATTACK_REACH, 5.0f);
    }

    @Override
    public int getMaxPassengers() {
        return MAX_PASSENGERS;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 25;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 12;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 120;
    }

    @Override
    public float getRotationLimit() {
        return 1.0f;
    }

    @Override
    public double getDesiredDistance() {
        return 4.0;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2.0;
    }

    @Override
    public double getMaxUnloadDistance() {
        return MAX_UNLOAD_DISTANCE;
    }

    @Override
    public double getUnloadHeightRange() {
        return UNLOAD_HEIGHT_RANGE;
    }

    private void initializeSeats() {
        this.seats.clear();
        // Offsets are tower-local: x sideways, y up, z forward, as used by positionRider. One
        // player seat sits top centre, four ranged seats at the ±0.8 corners at the same height,
        // and one interior seat near the ground, the only one built with true as the third
        // argument.
        this.seats.add(new Seat(SeatType.PLAYER, new Vec3(0, 11.8, 0), false, SeatPose.STANDING));
        this.seats.add(new Seat(SeatType.RANGED, new Vec3(0.8, 11.8, 0.8), false, SeatPose.STANDING));
        this.seats.add(new Seat(SeatType.RANGED, new Vec3(-0.8, 11.8, 0.8), false, SeatPose.STANDING));
        this.seats.add(new Seat(SeatType.RANGED, new Vec3(0.8, 11.8, -0.8), false, SeatPose.STANDING));
        this.seats.add(new Seat(SeatType.RANGED, new Vec3(-0.8, 11.8, -0.8), false, SeatPose.STANDING));
        this.seats.add(new Seat(SeatType.INTERNAL, new Vec3(0, 0.5, 0), true, SeatPose.SITTING));
    }

    @Override
    public List<Seat> getAllSeats() {
        // Returns a new list so callers cannot change the seat order; the Seat objects inside are
        // the same ones.
        return new ArrayList<>(this.seats);
    }

    /**
     * An already seated entity keeps its seat, except a ranged unit in the interior seat, which
     * moves to the first ranged seat that accepts it. A new entity tries its preferred seat types
     * in order and takes the first accepting seat of each type in list order. Returns empty when
     * nothing fits, which makes canEntityMount refuse.
     */
    @Override
    public Optional<Seat> assignSeat(Entity entity) {
        if (this.entitySeatMap.containsKey(entity)) {
            Seat currentSeat = this.entitySeatMap.get(entity);
            if (currentSeat.getType() == SeatType.INTERNAL && entity instanceof LivingEntity && this.isRangedUnit((LivingEntity) entity)) {
                for (Seat seat : this.seats) {
                    if (seat.getType() == SeatType.RANGED && seat.canAccept(entity)) {
                        // The old seat is freed before the new one is claimed so no seat is left
                        // holding an entity that moved.
                        if (!currentSeat.isAllowMultiple()) {
                            currentSeat.setOccupant(null);
                        }
                        if (!seat.isAllowMultiple()) {
                            seat.setOccupant(entity);
                        }
                        this.entitySeatMap.put(entity, seat);
                        return Optional.of(seat);
                    }
                }
            }
            return Optional.of(currentSeat);
        }

        // Example: a player tries the PLAYER seat first; if it is taken, the interior seat is
        // tried next.
        SeatType[] preferredTypes = getPreferredSeatTypes(entity);
        for (SeatType type : preferredTypes) {
            for (Seat seat : this.seats) {
                if (seat.getType() == type && seat.canAccept(entity)) {
                    if (!seat.isAllowMultiple()) {
                        seat.setOccupant(entity);
                    }
                    this.entitySeatMap.put(entity, seat);
                    return Optional.of(seat);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public void releaseSeat(Entity entity) {
        // The removed mapping gives back the seat, so its occupant is cleared only for
        // single-rider seats.
        Seat seat = this.entitySeatMap.remove(entity);
        if (seat != null && !seat.isAllowMultiple()) {
            seat.setOccupant(null);
        }
    }

    @Override
    public Optional<Seat> getSeatForEntity(Entity entity) {
        return Optional.ofNullable(this.entitySeatMap.get(entity));
    }

    @Override
    public int getPassengerCount() {
        // Counts the vanilla passenger list, not the seat map.
        return this.getPassengers().size();
    }

    @Override
    public boolean hasOperationalCrew() {
        // Any passenger counts as crew.
        return this.getPrimaryPassenger() != null;
    }

    /**
     * A passing check has already reserved a seat through assignSeat; the later assignSeat in
     * addPassenger finds the map entry and keeps that seat.
     */
    @Override
    public boolean canEntityMount(Entity entity) {
        if (this.getPassengerCount() >= this.getMaxPassengers()) {
            return false;
        }

        Entity primaryPassenger = this.getPrimaryPassenger();
        // Only the first passenger mounts without a relation check; later riders must relate to
        // it.
        if (primaryPassenger != null && !this.hasCompatiblePassengerRelation(entity, primaryPassenger)) {
            return false;
        }

        return this.assignSeat(entity).isPresent();
    }

    @Override
    public SeatType[] getPreferredSeatTypes(Entity entity) {
        // IPuppet entities get the same seat preferences as players.
        if (entity instanceof Player || entity instanceof IPuppet) {
            return new SeatType[]{SeatType.PLAYER, SeatType.INTERNAL};
        }
        if (entity instanceof LivingEntity && this.isRangedUnit((LivingEntity) entity)) {
            return new SeatType[]{SeatType.RANGED, SeatType.INTERNAL};
        }
        return new SeatType[]{SeatType.INTERNAL};
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take priority, so following and attacking come before patrolling and
        // returning home.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0, 25, 50));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0, Double.MAX_VALUE, 0));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0));
        // Target selection is set up by the base class after the goals.
        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        // The tower never accepts a target of its own.
        return false;
    }

    /**
     * Levelling up leaves the tower's stats unchanged.
     */
    @Override
    protected void increaseStatsOnLevelUp() {
    }

    /**
     * A flip of the deploying flag is accepted only after 30 ticks since the last accepted flip;
     * until then the method returns and the running animation goes on. Example: a flip accepted at
     * tick 100 and a flip back at tick 115 stay ignored until tick 130. Since lastAnimationTick
     * starts at 0, a flip before tick 30 also waits.
     */
    @Override
    protected void updateAnimationState() {
        boolean currentIsDeploying = this.getIsDeploying();

        boolean stateChanged = (currentIsDeploying != this.isLastStateDeploying);

        if (stateChanged) {
            int currentTick = this.tickCount;
            if (currentTick - this.lastAnimationTick < ANIMATION_COOLDOWN) {
                return;
            }
            this.lastAnimationTick = currentTick;
            this.isLastStateDeploying = currentIsDeploying;
        }

        // Starting only when not already started keeps the per-tick call from restarting the
        // animation; at spawn the flag is false, so undeploy starts on the first call.
        if (currentIsDeploying) {
            if (!this.deployAnimationState.isStarted()) {
                this.undeployAnimationState.stop();
                this.deployAnimationState.start(this.tickCount);
            }
        } else {
            if (!this.undeployAnimationState.isStarted()) {
                this.deployAnimationState.stop();
                this.undeployAnimationState.start(this.tickCount);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Unloading and ownership run only on the server and reach clients through the synced flag
        // and the riding state.
        if (!level().isClientSide) {
            handleUnloadLogic();
            this.syncOperationalState();
        }
    }

    /**
     * Each tick either cancels, arms the deploy delay, counts down a timer, or lets one passenger
     * off.
     */
    private void handleUnloadLogic() {
        if (!hasUnloadTarget()) {
            resetUnloadState();
            return;
        }

        Vec3 target = getUnloadTarget();
        // Once the tower moves too far from the target, deploying is cancelled.
        if (!canUnloadAtPosition(target)) {
            resetUnloadState();
            return;
        }

        // The first tick only raises the flag and arms the delay; nobody leaves yet.
        if (!getIsDeploying()) {
            setIsDeploying(true);
            unloadInitDelay = UNLOAD_INIT_DELAY;
            unloadInterval = 0;
            return;
        }

        if (unloadInitDelay > 0) {
            unloadInitDelay--;
            return;
        }

        if (unloadInterval > 0) {
            unloadInterval--;
            return;
        }

        // Success or failure alike waits the full interval before the next try.
        if (executeUnload(target)) {
            unloadInterval = UNLOAD_INTERVAL;
        } else {
            unloadInterval = UNLOAD_INTERVAL;
        }
    }

    /**
     * Counters are touched only while deploying; they are re-armed anyway when deploying starts
     * again.
     */
    private void resetUnloadState() {
        if (getIsDeploying()) {
            setIsDeploying(false);
            unloadInitDelay = 0;
            unloadInterval = 0;
        }
    }

    private boolean executeUnload(Vec3 target) {
        // Copied because dismounting changes the live passenger list.
        List<Entity> passengers = new ArrayList<>(this.getPassengers());
        if (passengers.isEmpty()) return true;

        // Lowest value first: interior riders leave before ranged units, then the player seat,
        // then unseated riders.
        passengers.sort((e1, e2) -> Integer.compare(getUnloadPriority(e1), getUnloadPriority(e2)));
        Entity passenger = passengers.get(0);

        // The spot is found before dismounting, so a passenger stays aboard when there is no room.
        Vec3 unloadPos = findAvailableUnloadPosition(target);
        if (unloadPos == null) {
            return false;
        }

        // Dismounting goes through removePassenger, which frees the seat; the teleport below sets
        // where the passenger ends up.
        passenger.stopRiding();

        // Jitter of up to ±0.4 blocks on x and z; for example nextDouble 0.9 gives +0.32.
        double offsetX = (getRandom().nextDouble() - 0.5) * 0.8;
        double offsetZ = (getRandom().nextDouble() - 0.5) * 0.8;

        double finalX = unloadPos.x + offsetX;
        double finalZ = unloadPos.z + offsetZ;

        passenger.teleportTo(finalX, unloadPos.y, finalZ);

        if (passenger instanceof BaseCombatEntity combatEntity) {
            // The landing spot becomes the home position and a very large arrival distance is set.
            combatEntity.setHomePosition(BlockPos.containing(finalX, unloadPos.y, finalZ));
            combatEntity.setArrivalDistance(999.0);
            if (this.shouldBrieflyHidePassengerOnUnload()) {
                // The passenger stops rendering at the landing spot.
                combatEntity.setShouldRender(false);
            }
        }

        return true;
    }

    /**
     * Unseated entities get 3 and so leave last.
     */
    private int getUnloadPriority(Entity entity) {
        Optional<Seat> seatOpt = this.getSeatForEntity(entity);
        if (seatOpt.isPresent()) {
            switch (seatOpt.get().getType()) {
                case INTERNAL: return 0;
                case RANGED: return 1;
                case PLAYER: return 2;
            }
        }
        return 3;
    }

    /**
     * Tries 1 to 4 blocks above the target, lowest first; a target at y 64.0 checks 65, 66, 67 and
     * 68.
     */
    private Vec3 findAvailableUnloadPosition(Vec3 targetPos) {
        for (int y = 0; y <= 3; y++) {
            Vec3 checkPos = new Vec3(targetPos.x, targetPos.y + y + 1.0, targetPos.z);
            if (isValidUnloadPosition(checkPos)) {
                return checkPos;
            }
        }
        return null;
    }

    /**
     * Needs two empty blocks stacked, room for a body two blocks tall.
     */
    private boolean isValidUnloadPosition(Vec3 pos) {
        BlockPos blockPos = BlockPos.containing(pos.x, pos.y, pos.z);
        return level().isEmptyBlock(blockPos) && level().isEmptyBlock(blockPos.above());
    }

    @Override
    protected boolean canAddPassenger(Entity entity) {
        // The vanilla hook applies the same checks as the mount API, including reserving a seat.
        return this.canEntityMount(entity);
    }

    @Override
    protected void addPassenger(Entity entity) {
        // Super runs first so the passenger list already holds the entity when seats are rebuilt.
        super.addPassenger(entity);
        this.assignSeat(entity);

        if (!level().isClientSide) {
            // Rebuilds every assignment so ranged units reach the top seats whatever order riders
            // arrived in.
            optimizeSeatAssignments();
        }

        if (!level().isClientSide && entity instanceof BaseCombatEntity combatEntity) {
            // The follow targets are cleared here and the clear is broadcast so other copies drop
            // them too.
            combatEntity.clearFollowTargets();
            ServerPacketHandler.sendClearFollowTargetToAll(entity.getUUID());
        }
    }

    @Override
    protected void removePassenger(Entity entity) {
        // Ground placement runs before the vanilla removal, and the seat is freed last.
        unloadPassengerToGround(entity);
        super.removePassenger(entity);
        this.releaseSeat(entity);
    }

    /**
     * The seat offset is turned by the body yaw plus 90 degrees. Example at yaw 0: forward is (0,
     * 1) and right is (-1, 0), so seat (0.8, 11.8, 0.8) lands at x-0.8, y+11.8, z+0.8 from the
     * tower.
     */
    @Override
    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        Optional<Seat> seatOpt = this.getSeatForEntity(passenger);
        if (seatOpt.isPresent()) {
            Seat seat = seatOpt.get();
            Vec3 seatPos = seat.getPosition();
            float yBodyRot = this.getTrueYBodyRot() + 90.0F;
            float yBodyRotRad = (float) Math.toRadians(yBodyRot);
            double forwardX = Math.cos(yBodyRotRad);
            double forwardZ = Math.sin(yBodyRotRad);
            double rightX = Math.cos(yBodyRotRad + Math.PI / 2.0);
            double rightZ = Math.sin(yBodyRotRad + Math.PI / 2.0);
            double offsetX = forwardX * seatPos.z + rightX * seatPos.x;
            double offsetZ = forwardZ * seatPos.z + rightZ * seatPos.x;

            moveFunction.accept(passenger, this.getX() + offsetX, this.getY() + seatPos.y, this.getZ() + offsetZ);

            // Ranged passengers with no live target face the tower heading; with a target they
            // turn freely.
            if (this.shouldAlignTopRangedPassengerToTower(passenger, seat)) {
                float towerYaw = this.getTrueYBodyRot();
                passenger.setYRot(towerYaw);
                passenger.setYBodyRot(towerYaw);
                passenger.setYHeadRot(towerYaw);
                ((BaseCombatEntity) passenger).syncPassengerVehicleVisualRotation(towerYaw, true, 0.0F);
            }
        } else {
            // Riders without a seat use vanilla placement.
            super.positionRider(passenger, moveFunction);
        }
    }

    private boolean shouldAlignTopRangedPassengerToTower(Entity passenger, Seat seat) {
        return seat.getType() == SeatType.RANGED
                && passenger instanceof BaseCombatEntity combatEntity
                && !hasActivePassengerTarget(combatEntity);
    }

    /**
     * Any one of the three target signals counts as busy.
     */
    private boolean hasActivePassengerTarget(BaseCombatEntity combatEntity) {
        return combatEntity.getHasTarget()
                || isActivePassengerTarget(combatEntity.getTarget())
                || isActivePassengerTarget(combatEntity.getHywTarget());
    }

    private boolean isActivePassengerTarget(LivingEntity target) {
        // Null, dead or removed targets do not count.
        return target != null && target.isAlive() && !target.isRemoved();
    }

    @Override
    public @NotNull InteractionResult mobInteract(Player player, InteractionHand hand) {
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean hasEntityControlUiMountAction() {
        return true;
    }

    @Override
    public boolean handleEntityControlUiMount(Player player) {
        // Mounting goes through vanilla riding, so canAddPassenger's checks apply.
        return player.startRiding(this);
    }

    /**
     * Falls back to SITTING for entities without a seat.
     */
    public SeatPose getEntitySeatPose(Entity entity) {
        return this.getSeatForEntity(entity)
                .map(Seat::getPose)
                .orElse(SeatPose.SITTING);
    }

    /**
     * Clears every assignment and rebuilds it: ranged units first, in passenger order, each taking
     * a ranged seat or else the interior seat, then everyone else through assignSeat, which sees
     * the cleared map and treats each as a newcomer.
     */
    private void optimizeSeatAssignments() {
        List<Entity> passengers = new ArrayList<>(this.getPassengers());
        List<Entity> rangedUnits = new ArrayList<>();
        List<Entity> otherUnits = new ArrayList<>();

        for (Entity passenger : passengers) {
            if (passenger instanceof LivingEntity && isRangedUnit((LivingEntity) passenger)) {
                rangedUnits.add(passenger);
            } else {
                otherUnits.add(passenger);
            }
        }

        this.entitySeatMap.clear();
        for (Seat seat : seats) {
            if (!seat.isAllowMultiple()) {
                seat.setOccupant(null);
            }
        }

        for (Entity rangedUnit : rangedUnits) {
            boolean assigned = false;

            for (Seat seat : seats) {
                if (seat.getType() == SeatType.RANGED && seat.canAccept(rangedUnit)) {
                    if (!seat.isAllowMultiple()) {
                        seat.setOccupant(rangedUnit);
                    }
                    this.entitySeatMap.put(rangedUnit, seat);
                    assigned = true;
                    break;
                }
            }

            if (!assigned) {
                for (Seat seat : seats) {
                    if (seat.getType() == SeatType.INTERNAL && seat.canAccept(rangedUnit)) {
                        // Only the map entry is written here; no occupant is set on the interior
                        // seat.
                        this.entitySeatMap.put(rangedUnit, seat);
                        break;
                    }
                }
            }
        }

        for (Entity otherUnit : otherUnits) {
            this.assignSeat(otherUnit);
        }
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // No passenger steers; movement comes from the goals.
        return null;
    }

    @Override
    public boolean canUnloadAtPosition(Vec3 targetPosition) {
        // A null target is never usable.
        if (targetPosition == null) return false;

        // Example: a target 3 blocks east and 4 north is 5.0 away and passes; 5 and 5 gives 7.07
        // and fails.
        double horizontalDistance = Math.sqrt(Math.pow(targetPosition.x - this.getX(), 2) +
                Math.pow(targetPosition.z - this.getZ(), 2));
        if (horizontalDistance > getMaxUnloadDistance()) {
            return false;
        }

        double heightDiff = targetPosition.y - this.getY();
        // Example: for a tower at y 64, targets from y 56.5 to 79 pass.
        return heightDiff >= -0.5 * getUnloadHeightRange() && heightDiff <= getUnloadHeightRange();
    }

    @Override
    public boolean hasUnloadTarget() {
        return this.unloadTarget != null;
    }

    @Override
    public Vec3 getUnloadTarget() {
        return this.unloadTarget;
    }

    @Override
    public void setUnloadTarget(Vec3 targetPosition) {
        // A new target restarts deploying so the delay runs again; null leaves the flag for
        // handleUnloadLogic to drop on the next tick.
        this.unloadTarget = targetPosition;
        if (targetPosition != null) {
            resetUnloadState();
        }
    }

    @Override
    public boolean shouldBrieflyHidePassengerOnUnload() {
        return true;
    }

    @Override
    public void unloadPassengerToGround(Entity passenger) {
        // Does nothing on the client or for a null passenger.
        if (level().isClientSide || passenger == null) return;

        // Random angle and a radius uniform up to 6 blocks, so landing points cluster toward the
        // tower.
        Random random = new Random();
        double maxDistance = getMaxUnloadDistance();

        double angle = random.nextDouble() * 2.0 * Math.PI;
        double distance = random.nextDouble() * maxDistance;

        double offsetX = Math.cos(angle) * distance;
        double offsetZ = Math.sin(angle) * distance;

        double targetX = this.getX() + offsetX;
        double targetZ = this.getZ() + offsetZ;

        // The ground search starts at the tower's foot height.
        BlockPos groundPos = BlockPos.containing(targetX, this.getY(), targetZ);

        double groundY = findGroundLevel(groundPos);

        passenger.stopRiding();
        passenger.teleportTo(targetX, groundY, targetZ);

        if (passenger instanceof BaseCombatEntity combatEntity) {
            combatEntity.setHomePosition(BlockPos.containing(targetX, groundY, targetZ));
            combatEntity.setArrivalDistance(999.0);
            if (this.shouldBrieflyHidePassengerOnUnload()) {
                combatEntity.setShouldRender(false);
            }
        }
    }

    /**
     * Scans down at most 10 blocks, then up at most 10 blocks, for a solid block with two empty
     * blocks above it and returns the first free block's y. If none is found it falls back to the
     * start height.
     */
    private double findGroundLevel(BlockPos startPos) {
        for (int y = startPos.getY(); y >= startPos.getY() - 10; y--) {
            BlockPos checkPos = new BlockPos(startPos.getX(), y, startPos.getZ());
            if (!level().isEmptyBlock(checkPos)) {
                BlockPos abovePos1 = checkPos.above();
                BlockPos abovePos2 = abovePos1.above();

                if (level().isEmptyBlock(abovePos1) && level().isEmptyBlock(abovePos2)) {
                    return abovePos1.getY();
                }
            }
        }
        // The upward scan starts one block above the start, which the downward scan already
        // checked.
        for (int y = startPos.getY() + 1; y <= startPos.getY() + 10; y++) {
            BlockPos checkPos = new BlockPos(startPos.getX(), y, startPos.getZ());
            if (!level().isEmptyBlock(checkPos)) {
                BlockPos abovePos1 = checkPos.above();
                BlockPos abovePos2 = abovePos1.above();

                if (level().isEmptyBlock(abovePos1) && level().isEmptyBlock(abovePos2)) {
                    return abovePos1.getY();
                }
            }
        }
        return startPos.getY();
    }

    public void setIsDeploying(boolean deploying) {
        // Synced to clients through entity data.
        this.getEntityData().set(IS_DEPLOYING, deploying);
    }

    public boolean getIsDeploying() {
        return this.getEntityData().get(IS_DEPLOYING);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SIEGE_TOWER.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.2f;
    }

    @Override
    public void die(DamageSource damageSource) {
        // Copied because unloading changes the list; passengers land on the ground before the base
        // death handling runs.
        List<Entity> passengers = new ArrayList<>(this.getPassengers());
        for (Entity passenger : passengers) {
            unloadPassengerToGround(passenger);
        }
        super.die(damageSource);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // The tower never fires.
        return false;
    }

    /**
     * With no passengers the tower drops its owner, unload target, targets and attack cycle and
     * stops moving. With passengers, the owner follows the first passenger: a player's own UUID, a
     * combat entity's owner, or null for anything else.
     */
    private void syncOperationalState() {
        Entity primaryPassenger = this.getPrimaryPassenger();
        if (primaryPassenger == null) {
            if (this.getOwnerUUID() != null) {
                this.setOwnerUUID(null);
            }
            if (this.hasUnloadTarget()) {
                this.setUnloadTarget(null);
            }
            // Attacks are cancelled only when something is set, so an idle empty tower skips this
            // each tick.
            if (this.getTarget() != null || this.getHywTarget() != null || this.isAttacking() || this.getAttackAnimationTime() > 0 || this.getAttackDamageTick() > 0) {
                this.setTarget(null);
                this.setHywTarget(null);
                this.cancelAttackCycle();
            }
            this.setForceMoveOnly(false);
            this.getNavigation().stop();
            return;
        }

        UUID ownerUUID = this.resolvePassengerOwner(primaryPassenger);
        // Written only on change.
        if (!Objects.equals(this.getOwnerUUID(), ownerUUID)) {
            this.setOwnerUUID(ownerUUID);
        }
    }

    private Entity getPrimaryPassenger() {
        // The first entry of the vanilla passenger list.
        return this.getPassengers().isEmpty() ? null : this.getPassengers().get(0);
    }

    private UUID resolvePassengerOwner(Entity passenger) {
        if (passenger instanceof Player player) {
            return player.getUUID();
        }
        if (passenger instanceof BaseCombatEntity combatEntity) {
            return combatEntity.getOwnerUUID();
        }
        return null;
    }

    /**
     * Riders are compatible if they are the same entity, share a non-null relation UUID, or are
     * friendly or in control either way; two null relation UUIDs do not count as a match.
     */
    private boolean hasCompatiblePassengerRelation(Entity entity, Entity reference) {
        if (entity == reference) {
            return true;
        }

        UUID entityRelationUUID = ServerRelationHelper.getRelationUUID(entity);
        UUID referenceRelationUUID = ServerRelationHelper.getRelationUUID(reference);
        if (entityRelationUUID != null && entityRelationUUID.equals(referenceRelationUUID)) {
            return true;
        }

        return ServerRelationHelper.isFriendlyRelation(entity, reference)
                || ServerRelationHelper.isFriendlyRelation(reference, entity)
                || ServerRelationHelper.isControlRelation(entity, reference)
                || ServerRelationHelper.isControlRelation(reference, entity);
    }

}
