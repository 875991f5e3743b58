/*
 * Runs a crewed siege vehicle that seats riders and breaks blocks instead of firing projectiles.
 * Each server tick turns the stored command position, or else the current target, into a synced
 * block position. The same tick then runs the passenger unload timer and ties owner and combat
 * state to the first passenger. An attack at a position breaks blocks in a box the width of the
 * ram plus a margin around that point, up to a hardness-based budget, and then spends half a
 * budget on nearby blocks joined to that box. A position target and an unload target exclude each
 * other: setting either one clears the other.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.action.PositionAttackAction;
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
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class BatteringRamEntity extends BaseCombatEntity implements SiegeUnit, RangedAttackMob, PositionAttackable, MultiSeatVehicle, UnloadPassengerable, CrewOperatedSiegeWeapon {

    private static final float MOVEMENT_SPEED = 0.18f;
    private static final float ATTACK_REACH = 6f;

    /**
     * Blocks whose destroy speed is above this are never broken, and getBlockDestructionCost gives
     * them Double.MAX_VALUE as their cost.
     */
    private static final float MAX_DESTROYABLE_HARDNESS = 50.0F;
    /**
     * Cost budget per hit for the blocks in the mandatory box; the connected blocks around it get
     * half of this, 15. Cost is hardness times a tool coefficient, so a pickaxe-tagged block of
     * hardness 1.5 costs 4.5, and up to six of them fit in one hit.
     */
    private static final double DESTRUCTION_VALUE_PER_ATTACK = 30.0D;
    /**
     * Margins shape the break boxes. With a ram 2 blocks wide, the mandatory box reaches 1 + 1 = 2
     * blocks from the target on X and Z, and the influence box reaches 3 blocks further. Both
     * boxes start at the ram's feet; the mandatory box ends EXTRA_HEIGHT_TOP blocks above its head
     * and the influence box 3 blocks higher.
     */
    private static final int MANDATORY_MARGIN = 1;
    private static final int INFLUENCE_MARGIN = 3;
    private static final int EXTRA_HEIGHT_TOP = 2;

    /**
     * Block position the ram aims at, synced to clients and rewritten every server tick;
     * BlockPos.ZERO is written when there is neither a position target nor an entity target.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS =
            SynchedEntityData.defineId(BatteringRamEntity.class, EntityDataSerializers.BLOCK_POS);

    /**
     * Synced flag that mirrors whether positionTarget is non-null. It is set together with
     * positionTarget in setPositionTarget, so clients can read the flag while the Vec3 itself
     * lives only in this field.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET =
            SynchedEntityData.defineId(BatteringRamEntity.class, EntityDataSerializers.BOOLEAN);

    private Vec3 positionTarget;

    private PositionAttackAction positionAttackAction;

    // 多乘客系统
    private final List<Seat> seats = new ArrayList<>();
    /**
     * Maps each rider to the seat it was given. Entries are removed in releaseSeat, and
     * optimizeSeatAssignments clears and refills the whole map.
     */
    private final Map<Entity, Seat> entitySeatMap = new HashMap<>();
    /**
     * canEntityMount refuses any rider once getPassengers holds this many.
     */
    private static final int MAX_PASSENGERS = 8;

    // 卸载系统实现
    private Vec3 unloadTarget;
    private static final double MAX_UNLOAD_DISTANCE = 4.0;
    private static final double UNLOAD_HEIGHT_RANGE = 10.0;
    /**
     * Tick countdowns for unloading. unloadInitDelay runs once after setUnloadTarget and
     * unloadInterval runs between single drops. handleUnloadLogic decrements one of them per
     * server tick, and resetUnloadState zeroes both.
     */
    private int unloadInitDelay = 0;
    private int unloadInterval = 0;
    private static final int UNLOAD_INIT_DELAY = 20; // 卸载初始延迟
    private static final int UNLOAD_INTERVAL = 15; // 每个乘客卸载间隔


    /**
     * Seats are built here, so they exist before any rider mounts or saved data is read.
     */
    public BatteringRamEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        this.positionAttackAction = new PositionAttackAction();
        this.positionTarget = null;
        initializeSeats();
    }

    @Override
    public float getTeamIndicatorHeight() {
        return getBbHeight() + 1.8F;
    }

    @Override
    public float getTeamIndicatorSize() {
        return Math.max(super.getTeamIndicatorSize(), 1.3F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // super must define its entries first; the two accessors here start as no target,
        // BlockPos.ZERO and false.
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(HAS_POSITION_TARGET, false);
    }

    /**
     * A knockback resistance of 1.0 is the attribute's full value, so hits do not push the ram
     * back.
     */
    public static AttributeSupplier.Builder createBatteringRamAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0f)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 20.0f)
                .add(Attributes.ARMOR, 10.0f)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0f)
                .add(Attributes.MAX_HEALTH, 50.0f)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0f)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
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
        return 22;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 50;
    }

    @Override
    public float getRotationLimit() {
        return 1.5f;
    }

    @Override
    public double getDesiredDistance() {
        return 3.0;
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

    // 初始化座位
    private void initializeSeats() {
        // Clearing first keeps the list at exactly two seats if this runs again. Both seats sit
        // 0.5 above the ram's origin with no side or forward offset, so positionRider places every
        // seated rider at the same spot.
        seats.clear();
        seats.add(new Seat(SeatType.PLAYER, new Vec3(0.0, 0.5, 0.0), false, SeatPose.SITTING));
        seats.add(new Seat(SeatType.INTERNAL, new Vec3(0.0, 0.5, 0.0), true, SeatPose.SITTING));
    }

    @Override
    public List<Seat> getAllSeats() {
        return new ArrayList<>(seats);
    }

    @Override
    public Optional<Seat> assignSeat(Entity entity) {
        // A rider already in the map keeps its seat. The one exception is a ranged unit on an
        // INTERNAL seat, which moves to the first RANGED seat that accepts it; the old seat's
        // occupant is cleared only when that seat does not allow several riders.
        if (entitySeatMap.containsKey(entity)) {
            Seat currentSeat = entitySeatMap.get(entity);
            if (currentSeat.getType() == SeatType.INTERNAL && entity instanceof LivingEntity && isRangedUnit((LivingEntity) entity)) {
                for (Seat seat : seats) {
                    if (seat.getType() == SeatType.RANGED && seat.canAccept(entity)) {
                        if (!currentSeat.isAllowMultiple()) {
                            currentSeat.setOccupant(null);
                        }
                        if (!seat.isAllowMultiple()) {
                            seat.setOccupant(entity);
                        }
                        entitySeatMap.put(entity, seat);
                        return Optional.of(seat);
                    }
                }
            }
            return Optional.of(currentSeat);
        }

        // New riders try seat types in the order from getPreferredSeatTypes and take the first
        // accepting seat of the first type that has one. Only seats that do not allow several
        // riders record the occupant, so shared seats rely on entitySeatMap alone.
        SeatType[] preferredTypes = getPreferredSeatTypes(entity);
        for (SeatType type : preferredTypes) {
            for (Seat seat : seats) {
                if (seat.getType() == type && seat.canAccept(entity)) {
                    if (!seat.isAllowMultiple()) {
                        seat.setOccupant(entity);
                    }
                    entitySeatMap.put(entity, seat);
                    return Optional.of(seat);
                }
            }
        }

        // Empty means no seat of any preferred type accepted the entity, and canEntityMount then
        // refuses the mount.
        return Optional.empty();
    }

    @Override
    public void releaseSeat(Entity entity) {
        // Removing from the map first means a second call for the same entity finds null and does
        // nothing.
        Seat seat = entitySeatMap.remove(entity);
        if (seat != null && !seat.isAllowMultiple()) {
            seat.setOccupant(null);
        }
    }

    @Override
    public Optional<Seat> getSeatForEntity(Entity entity) {
        return Optional.ofNullable(entitySeatMap.get(entity));
    }

    @Override
    public int getPassengerCount() {
        // Counts actual riders rather than seat entries, so it follows the vanilla passenger list.
        return getPassengers().size();
    }

    @Override
    public boolean hasOperationalCrew() {
        // Any rider at all counts as crew; the first passenger is the one that decides ownership
        // in syncOperationalState.
        return getPrimaryPassenger() != null;
    }

    @Override
    public boolean canEntityMount(Entity entity) {
        // Checks run in order: capacity, then the relation to the first rider, then assignSeat.
        // When assignSeat succeeds, it has already recorded the seat for this entity.
        if (getPassengerCount() >= getMaxPassengers()) {
            return false;
        }

        Entity primaryPassenger = getPrimaryPassenger();
        if (primaryPassenger != null && !hasCompatiblePassengerRelation(entity, primaryPassenger)) {
            return false;
        }

        return assignSeat(entity).isPresent();
    }

    @Override
    public SeatType[] getPreferredSeatTypes(Entity entity) {
        // Players and IPuppet entities try the PLAYER seat first and ranged units try RANGED
        // first; every type falls back to INTERNAL.
        if (entity instanceof Player || entity instanceof IPuppet) {
            return new SeatType[]{SeatType.PLAYER, SeatType.INTERNAL};
        }

        if (entity instanceof LivingEntity && isRangedUnit((LivingEntity) entity)) {
            return new SeatType[]{SeatType.RANGED, SeatType.INTERNAL};
        }

        return new SeatType[]{SeatType.INTERNAL};
    }


    @Override
    public void tick() {
        // Target bookkeeping runs on the server only; clients receive the result through
        // TARGET_POS and HAS_POSITION_TARGET.
        super.tick();

        if (!level().isClientSide) {
            // A position target wins over an entity target. The command position is projected to
            // world space before flooring. Once the box at that spot holds nothing breakable, the
            // target is dropped, and the next tick falls through to the entity target or to ZERO.
            if (hasPositionTarget() && getPositionTarget() != null) {
                BlockPos targetBlockPos = BlockPos.containing(
                        SableEntityRotationCompat.projectCommandPositionToWorld(level(), getPositionTarget()));
                this.setTargetPosition(targetBlockPos);

                if (shouldClearBombardTarget(targetBlockPos)) {
                    setPositionTarget(null);
                }
            } else if (getHywTarget() != null) {
                setTargetPosition(getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }

            // Unloading runs before syncOperationalState. So in the tick the last passenger is
            // dropped, the now riderless ram also clears its unload target.
            handleUnloadLogic();
            syncOperationalState();
        }
    }

    private boolean shouldClearBombardTarget(BlockPos targetPos) {
        // ZERO is the no-target value here, so it never triggers clearing.
        if (targetPos == null || targetPos.equals(BlockPos.ZERO)) {
            return false;
        }

        // The box is centred on the middle of the target block, with Y taken from the ram's feet
        // rather than from the target. Example: block (10, 64, 10), ram width 2 and height 2, feet
        // at 64. halfWidth 2 gives X and Z from 8 to 12 and Y from 64 to 68.
        double centerX = targetPos.getX() + 0.5D;
        double centerZ = targetPos.getZ() + 0.5D;
        double entityBottomY = getBoundingBox().minY;
        double halfWidth = getBbWidth() / 2.0D + MANDATORY_MARGIN;
        int minX = Mth.floor(centerX - halfWidth);
        int maxX = Mth.floor(centerX + halfWidth);
        int minZ = Mth.floor(centerZ - halfWidth);
        int maxZ = Mth.floor(centerZ + halfWidth);
        int minY = Mth.floor(entityBottomY);
        int maxY = Mth.floor(entityBottomY + getBbHeight() + EXTRA_HEIGHT_TOP);

        return !hasDestructibleInBounds(minX, maxX, minY, maxY, minZ, maxZ);
    }


    @Override
    protected void registerGoals() {
        // In the vanilla goal selector lower numbers win, so following at priority 1 can pre-empt
        // attacking at 2. Patrol and the second follow goal share priority 3.
        this.goalSelector.addGoal(1, new minelio.hundred_years_war.main.entity.goals.FollowEntityGoal(this, 1.0, 5.0f, 20.0f, 25.0f, 50.0f));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0D, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0D, 5.0D, 5.0D, Double.MAX_VALUE, 0.0));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0D));
        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        // Returns false for every entity, so this check never accepts a living target for the ram.
        return false;
    }

    @Override
    protected void increaseStatsOnLevelUp() {
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // pullProgress is ignored by both attack entry points. A living target is passed on and
        // turned into its feet position.
        PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        // Any non-null position is accepted; there is no range or line-of-sight check here.
        if (targetPosition == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasPositionTarget() {
        return this.entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return this.positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        // Setting a position cancels a pending unload and its timers, while clearing it writes
        // ZERO so clients stop showing a target. The block position here is floored from the raw
        // Vec3, and tick replaces it with the projected one on its next run.
        this.positionTarget = targetPosition;
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);

        if (targetPosition != null) {
            if (this.unloadTarget != null) {
                this.unloadTarget = null;
                resetUnloadState();
            }
            this.setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            this.setTargetPosition(BlockPos.ZERO);
        }
    }
    /**
     * 统一处理远程攻击，使用破坏功能而不是生成弹射物
     */
    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        // 确定目标位置
        if (targetPosition == null && target != null) {
            // A target given as an entity is reduced to its current feet position; when both
            // arguments are set, targetPosition wins.
            targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        }

        if (targetPosition == null) {
            return;
        }

        // 通用检查
        if (!canFireAtPosition(targetPosition)) {
            return;
        }

        // 执行攻击
        performBlockDestructionAttack(targetPosition);
    }
    /**
     * Writes only the synced block position; positionTarget and the flag are left as they are.
     */
    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
    }

    private void performBlockDestructionAttack(Vec3 targetPosition) {
        // Breaking blocks is server-only; on the client the call does nothing.
        if (level().isClientSide) {
            return;
        }

        // The boxes are centred on the raw target coordinates and start at the ram's own feet.
        // Example: target x 10.0 and width 2 give halfWidth 2, so X runs 8 to 12, and the
        // influence halfWidth 5 gives X 5 to 15. With feet at 64 and height 2, Y runs 64 to 68,
        // and 64 to 71 for the influence box.
        double centerX = targetPosition.x;
        double centerZ = targetPosition.z;
        double entityBottomY = getBoundingBox().minY;

        double halfWidth = getBbWidth() / 2.0D + MANDATORY_MARGIN;
        int minX = Mth.floor(centerX - halfWidth);
        int maxX = Mth.floor(centerX + halfWidth);
        int minZ = Mth.floor(centerZ - halfWidth);
        int maxZ = Mth.floor(centerZ + halfWidth);
        int minY = Mth.floor(entityBottomY);
        int maxY = Mth.floor(entityBottomY + getBbHeight() + EXTRA_HEIGHT_TOP);

        double influenceHalfWidth = halfWidth + INFLUENCE_MARGIN;
        int influenceMinX = Mth.floor(centerX - influenceHalfWidth);
        int influenceMaxX = Mth.floor(centerX + influenceHalfWidth);
        int influenceMinZ = Mth.floor(centerZ - influenceHalfWidth);
        int influenceMaxZ = Mth.floor(centerZ + influenceHalfWidth);
        int influenceMaxY = maxY + INFLUENCE_MARGIN;

        // Nothing breakable in the mandatory box means the job is done, so the position target is
        // dropped without breaking anything.
        List<BlockPos> mandatoryBlocks = collectDestructibleBlocks(minX, maxX, minY, maxY, minZ, maxZ);
        if (mandatoryBlocks.isEmpty()) {
            this.setPositionTarget(null);
            return;
        }

        Set<BlockPos> mandatorySet = new HashSet<>(mandatoryBlocks);
        Set<BlockPos> influenceBlocks = new HashSet<>(collectDestructibleBlocks(
                influenceMinX,
                influenceMaxX,
                minY,
                influenceMaxY,
                influenceMinZ,
                influenceMaxZ
        ));
        // Influence candidates are only those outside the mandatory box. The flood fill below then
        // keeps only those reachable from a mandatory block through face-adjacent influence
        // blocks, so separate structures nearby are left standing.
        influenceBlocks.removeIf(pos -> isWithinBounds(pos, minX, maxX, minY, maxY, minZ, maxZ));

        Set<BlockPos> connectedInfluence = getConnectedInfluenceBlocks(
                mandatorySet,
                influenceBlocks,
                influenceMinX,
                influenceMaxX,
                minY,
                influenceMaxY,
                influenceMinZ,
                influenceMaxZ
        );

        // Mandatory blocks get the full 30-point budget and connected blocks get 15. Both are
        // picked in random order drawn from the entity's RandomSource, so repeated hits chip away
        // at different blocks.
        RandomSource random = getRandom();
        List<BlockPos> toBreakMandatory = selectBlocksByBudget(mandatoryBlocks, DESTRUCTION_VALUE_PER_ATTACK, random);
        destroyBlocks(toBreakMandatory);

        if (!connectedInfluence.isEmpty()) {
            List<BlockPos> toBreakInfluence = selectBlocksByBudget(
                    new ArrayList<>(connectedInfluence),
                    DESTRUCTION_VALUE_PER_ATTACK * 0.5D,
                    random
            );
            destroyBlocks(toBreakInfluence);
        }

        // Rechecking after breaking clears the target on the hit that empties the box, instead of
        // on the next one.
        if (!hasDestructibleInBounds(minX, maxX, minY, maxY, minZ, maxZ)) {
            this.setPositionTarget(null);
        }
    }

    private List<BlockPos> collectDestructibleBlocks(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        // Scans the inclusive box in X, Y, Z order. The 5 by 5 by 5 example box costs 125 block
        // reads, and its 11 by 8 by 11 influence box costs 968. An inverted range gives an empty
        // list.
        List<BlockPos> result = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (isDestructible(pos)) {
                        result.add(pos);
                    }
                }
            }
        }
        return result;
    }

    private boolean isDestructible(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        float hardness = state.getDestroySpeed(level(), pos);
        // Negative hardness marks unbreakable blocks. Anything harder than 50 is also left alone,
        // and getBlockDestructionCost treats the same blocks as having infinite cost. A block
        // costing more than one hit's budget could never be selected, so it is left alone too.
        return hardness >= 0.0F && hardness <= MAX_DESTROYABLE_HARDNESS
                && getBlockDestructionCost(pos) <= DESTRUCTION_VALUE_PER_ATTACK;
    }

    private boolean isWithinBounds(BlockPos pos, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        // Bounds are inclusive at both ends, matching the loops in collectDestructibleBlocks and
        // hasDestructibleInBounds.
        return pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    private Set<BlockPos> getConnectedInfluenceBlocks(Set<BlockPos> mandatoryBlocks,
                                                      Set<BlockPos> influenceBlocks,
                                                      int minX,
                                                      int maxX,
                                                      int minY,
                                                      int maxY,
                                                      int minZ,
                                                      int maxZ) {
        // Breadth-first fill seeded with the mandatory blocks, stepping across the six faces.
        // Mandatory positions are in connected from the start, so they are never queued twice, and
        // they are removed before returning so that only influence blocks come back. Steps outside
        // the influence box are skipped.
        Set<BlockPos> connected = new HashSet<>(mandatoryBlocks);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(mandatoryBlocks);

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (!isWithinBounds(next, minX, maxX, minY, maxY, minZ, maxZ)) {
                    continue;
                }
                if (influenceBlocks.contains(next) && !connected.contains(next)) {
                    connected.add(next);
                    queue.add(next);
                }
            }
        }

        connected.removeAll(mandatoryBlocks);
        return connected;
    }

    private double getBlockDestructionCost(BlockPos pos) {
        // Cost is hardness times a tool coefficient: pickaxe 3, shovel 0.5, axe 1.5, otherwise 1.
        // Tags are tested in that order, so a block in several tags takes the first match.
        // Example: hardness 2 with the axe tag costs 3. With the pickaxe coefficient, any hardness
        // above 10 costs more than 30, and isDestructible refuses the block.
        BlockState state = level().getBlockState(pos);
        float hardness = state.getDestroySpeed(level(), pos);
        if (hardness < 0.0F || hardness > MAX_DESTROYABLE_HARDNESS) {
            return Double.MAX_VALUE;
        }

        double coefficient = 1.0D;
        if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
            coefficient = 3.0D;
        } else if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            coefficient = 0.5D;
        } else if (state.is(BlockTags.MINEABLE_WITH_AXE)) {
            coefficient = 1.5D;
        }

        return hardness * coefficient;
    }

    private List<BlockPos> selectBlocksByBudget(List<BlockPos> candidates, double budget, RandomSource random) {
        // Copies the list so the caller's order is untouched, then shuffles it with a
        // java.util.Random seeded from the entity's RandomSource.
        List<BlockPos> shuffled = new ArrayList<>(candidates);
        Collections.shuffle(shuffled, new Random(random.nextLong()));

        List<BlockPos> selected = new ArrayList<>();
        double remaining = budget;
        // Takes blocks in shuffled order until the next one costs more than what is left, and
        // stops there without looking further on. Example with budget 30 and costs 12, 20 and 4.5
        // in that order: 12 is taken and 18 remains. Then 20 does not fit, so only one block
        // breaks.
        for (BlockPos pos : shuffled) {
            double cost = getBlockDestructionCost(pos);
            if (cost > remaining) {
                break;
            }
            selected.add(pos);
            remaining -= cost;
            if (remaining <= 0.0D) {
                break;
            }
        }
        return selected;
    }

    private void destroyBlocks(Collection<BlockPos> positions) {
        for (BlockPos pos : positions) {
            // destroyBlock with true drops the block's items as if it had been mined.
            level().destroyBlock(pos, true);
        }
    }

    private boolean hasDestructibleInBounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        // Returns on the first breakable block, so a full box stops early while an empty one reads
        // every position.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (isDestructible(new BlockPos(x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void handleUnloadLogic() {
        // A missing or out-of-reach unload target resets both timers but keeps the unload target.
        // So moving back into range starts dropping riders without the initial delay.
        if (!hasUnloadTarget()) {
            resetUnloadState();
            return;
        }

        Vec3 target = getUnloadTarget();
        if (!canUnloadAtPosition(target)) {
            resetUnloadState();
            return;
        }

        // Timeline after setUnloadTarget: ticks 1 to 20 count the delay down and tick 21 drops the
        // first rider. Then 15 ticks of interval follow, so each later rider leaves 16 ticks after
        // the one before.
        if (unloadInitDelay > 0) {
            unloadInitDelay--;
            return;
        }

        if (unloadInterval > 0) {
            unloadInterval--;
            return;
        }

        if (!executeUnload(target)) {
            // 无法卸载时等待间隔后重试
            unloadInterval = UNLOAD_INTERVAL;
        } else {
            // 卸载成功重置间隔
            unloadInterval = UNLOAD_INTERVAL;
        }
    }

    private void resetUnloadState() {
        unloadInitDelay = 0;
        unloadInterval = 0;
    }

    private boolean executeUnload(Vec3 target) {
        // With no riders left this counts as success, and syncOperationalState clears the unload
        // target in the same tick.
        List<Entity> passengers = new ArrayList<>(getPassengers());
        if (passengers.isEmpty()) {
            return true;
        }

        // Lower priority numbers leave first: INTERNAL seats, then RANGED, then PLAYER, then
        // riders without a seat. List.sort is stable, so riders with equal priority keep their
        // order from getPassengers.
        passengers.sort((e1, e2) -> {
            return Integer.compare(getUnloadPriority(e1), getUnloadPriority(e2));
        });

        Entity passenger = passengers.get(0);
        // If no free spot is found above the target, the rider stays on board and
        // handleUnloadLogic retries after the interval.
        Vec3 unloadPos = findAvailableUnloadPosition(target);
        if (unloadPos == null) {
            return false;
        }

        // stopRiding reaches removePassenger, which already sets the rider down on random ground
        // near the ram. The teleport below comes afterwards, so it decides where the rider ends
        // up.
        passenger.stopRiding();

        // Spreads riders up to 0.4 blocks either way on X and Z so that successive drops do not
        // land on exactly the same point.
        double offsetX = (getRandom().nextDouble() - 0.5) * 0.8;
        double offsetZ = (getRandom().nextDouble() - 0.5) * 0.8;
        double finalX = unloadPos.x + offsetX;
        double finalZ = unloadPos.z + offsetZ;

        passenger.teleportTo(finalX, unloadPos.y, finalZ);

        if (passenger instanceof BaseCombatEntity combatEntity) {
            // Home becomes the drop point with an arrival distance of 999. setShouldRender(false)
            // is also called, because shouldBrieflyHidePassengerOnUnload returns true here.
            combatEntity.setHomePosition(BlockPos.containing(finalX, unloadPos.y, finalZ));
            combatEntity.setArrivalDistance(999.0D);
            if (shouldBrieflyHidePassengerOnUnload()) {
                combatEntity.setShouldRender(false);
            }
        }

        return true;
    }

    private int getUnloadPriority(Entity entity) {
        // Riders without a seat entry get 3 and so leave last.
        Optional<Seat> seatOpt = getSeatForEntity(entity);
        if (seatOpt.isPresent()) {
            switch (seatOpt.get().getType()) {
                case INTERNAL: return 0;
                case RANGED: return 1;
                case PLAYER: return 2;
            }
        }
        return 3;
    }

    private Vec3 findAvailableUnloadPosition(Vec3 targetPos) {
        // Tries the four heights 1 to 4 blocks above the target and returns the lowest one where
        // that block and the block above are empty. Example: target y 64.0 checks 65, 66, 67 and
        // 68, with x and z exactly as given.
        for (int y = 0; y <= 3; y++) {
            Vec3 checkPos = new Vec3(targetPos.x, targetPos.y + y + 1, targetPos.z);
            if (isValidUnloadPosition(checkPos)) {
                return checkPos;
            }
        }
        return null;
    }

    private boolean isValidUnloadPosition(Vec3 pos) {
        // BlockPos.containing floors each coordinate, so x = -0.5 maps to block -1.
        BlockPos blockPos = BlockPos.containing(pos);
        return level().isEmptyBlock(blockPos) && level().isEmptyBlock(blockPos.above());
    }

    /**
     * Vanilla startRiding asks the vehicle through this method, so every mount, including the
     * control-UI one, passes the capacity, relation and seat checks.
     */
    protected boolean canAddPassenger(Entity entity) {
        return canEntityMount(entity);
    }

    @Override
    protected void addPassenger(Entity entity) {
        // super runs first so the new rider is in getPassengers when seats are rebuilt. On the
        // server, optimizeSeatAssignments then replaces the assignSeat result and re-seats
        // everyone, with ranged units first.
        super.addPassenger(entity);
        assignSeat(entity);

        if (!level().isClientSide) {
            optimizeSeatAssignments();
        }

        // Riders drop any follow targets, and every client is told to clear the follow target for
        // this rider's UUID.
        if (!level().isClientSide && entity instanceof BaseCombatEntity combatEntity) {
            combatEntity.clearFollowTargets();
            ServerPacketHandler.sendClearFollowTargetToAll(entity.getUUID());
        }
    }

    @Override
    protected void removePassenger(Entity entity) {
        // The rider is set down on the ground before the vanilla removal, and its seat is released
        // only after it is gone from the passenger list.
        unloadPassengerToGround(entity);
        super.removePassenger(entity);
        releaseSeat(entity);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        // Riders without a seat fall back to the vanilla placement.
        Optional<Seat> seatOpt = getSeatForEntity(passenger);
        if (seatOpt.isPresent()) {
            Seat seat = seatOpt.get();
            Vec3 seatPos = seat.getPosition();

            // Seat offsets are rotated by the ram's body yaw plus 90 degrees: seat z runs along
            // (cos, sin) of that angle and seat x along the perpendicular. Example: yaw 0 gives
            // forward (0, 1) and right (-1, 0), so a seat at x 1 would sit one block toward -X.
            // Both current seats have zero x and z, so riders sit 0.5 above the ram's origin.
            float yBodyRot = getTrueYBodyRot() + 90;
            float yBodyRotRad = (float) Math.toRadians(yBodyRot);

            double forwardX = Math.cos(yBodyRotRad);
            double forwardZ = Math.sin(yBodyRotRad);
            double rightX = Math.cos(yBodyRotRad + Math.PI/2);
            double rightZ = Math.sin(yBodyRotRad + Math.PI/2);

            double offsetX = forwardX * seatPos.z + rightX * seatPos.x;
            double offsetZ = forwardZ * seatPos.z + rightZ * seatPos.x;

            moveFunction.accept(passenger,
                    getX() + offsetX,
                    getY() + seatPos.y,
                    getZ() + offsetZ);

            // Combat riders without a target turn their heads with the ram's body.
            if (passenger instanceof BaseCombatEntity combatEntity && !combatEntity.getHasTarget()) {
                passenger.setYHeadRot(getTrueYBodyRot());
            }
        } else {
            super.positionRider(passenger, moveFunction);
        }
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
        // Goes through canAddPassenger, so the result is false whenever canEntityMount refuses.
        return player.startRiding(this);
    }

    public SeatPose getEntitySeatPose(Entity entity) {
        // Riders without a seat entry are treated as sitting.
        return getSeatForEntity(entity)
                .map(Seat::getPose)
                .orElse(SeatPose.SITTING);
    }

    private void optimizeSeatAssignments() {
        // Takes a snapshot of the riders and splits it into ranged and other units before all seat
        // state is wiped.
        List<Entity> passengers = new ArrayList<>(getPassengers());

        List<Entity> rangedUnits = new ArrayList<>();
        List<Entity> otherUnits = new ArrayList<>();

        for (Entity passenger : passengers) {
            if (passenger instanceof LivingEntity && isRangedUnit((LivingEntity) passenger)) {
                rangedUnits.add(passenger);
            } else {
                otherUnits.add(passenger);
            }
        }

        // Every map entry and every single-occupant seat is cleared, so earlier assignments do not
        // affect the new ones.
        entitySeatMap.clear();
        for (Seat seat : seats) {
            if (!seat.isAllowMultiple()) {
                seat.setOccupant(null);
            }
        }

        // Ranged units are placed first, so they get RANGED seats before anyone else is
        // considered. A ranged unit that finds none goes to the first INTERNAL seat that accepts
        // it, and that choice is recorded in the map only.
        for (Entity rangedUnit : rangedUnits) {
            boolean assigned = false;
            for (Seat seat : seats) {
                if (seat.getType() == SeatType.RANGED && seat.canAccept(rangedUnit)) {
                    if (!seat.isAllowMultiple()) {
                        seat.setOccupant(rangedUnit);
                    }
                    entitySeatMap.put(rangedUnit, seat);
                    assigned = true;
                    break;
                }
            }

            if (!assigned) {
                for (Seat seat : seats) {
                    if (seat.getType() == SeatType.INTERNAL && seat.canAccept(rangedUnit)) {
                        entitySeatMap.put(rangedUnit, seat);
                        break;
                    }
                }
            }
        }

        // The remaining riders go through assignSeat. Since the map was cleared, each one is
        // handled as a new rider with its preferred seat order.
        for (Entity otherUnit : otherUnits) {
            assignSeat(otherUnit);
        }
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // No rider is ever the controlling passenger, so vanilla rider steering never takes over.
        // Movement stays with the ram's own goals and navigation.
        return null;
    }

    @Override
    public boolean canUnloadAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) {
            return false;
        }

        // Example: a target 3 blocks east and 4 north is 5 blocks away, beyond the 4-block limit.
        // Height is allowed from half the range below to the full range above, which is -5 to +10
        // with the current 10.
        double horizontalDistance = Math.sqrt(Math.pow(targetPosition.x - this.getX(), 2) + Math.pow(targetPosition.z - this.getZ(), 2));
        if (horizontalDistance > getMaxUnloadDistance()) {
            return false;
        }

        double heightDiff = targetPosition.y - this.getY();
        return heightDiff >= -0.5 * getUnloadHeightRange()
                && heightDiff <= getUnloadHeightRange();
    }

    @Override
    public boolean hasUnloadTarget() {
        return unloadTarget != null;
    }

    @Override
    public Vec3 getUnloadTarget() {
        return unloadTarget;
    }

    @Override
    public void setUnloadTarget(Vec3 targetPosition) {
        // A non-null target cancels any position target and starts the 20-tick initial delay. Null
        // only clears the target; handleUnloadLogic resets the timers on its next run.
        this.unloadTarget = targetPosition;

        if (targetPosition != null) {
            if (hasPositionTarget()) {
                setPositionTarget(null);
            }
            resetUnloadState();
            unloadInitDelay = UNLOAD_INIT_DELAY; // 设置初始延迟
        }
    }

    @Override
    public boolean shouldBrieflyHidePassengerOnUnload() {
        return true;
    }

    @Override
    public void unloadPassengerToGround(Entity passenger) {
        // Does nothing on the client or for null. On the server it picks a point at a random angle
        // and at a random distance below the 4-block limit.
        if (level().isClientSide || passenger == null) {
            return;
        }

        Random random = new Random();
        double maxDistance = getMaxUnloadDistance();
        double angle = random.nextDouble() * 2 * Math.PI;
        double distance = random.nextDouble() * maxDistance;

        double offsetX = Math.cos(angle) * distance;
        double offsetZ = Math.sin(angle) * distance;

        double targetX = getX() + offsetX;
        double targetZ = getZ() + offsetZ;

        // The ground search starts at the ram's own height in the chosen column.
        BlockPos groundPos = BlockPos.containing(targetX, getY(), targetZ);
        double groundY = findGroundLevel(groundPos);

        passenger.stopRiding();
        passenger.teleportTo(targetX, groundY, targetZ);

        if (passenger instanceof BaseCombatEntity combatEntity) {
            combatEntity.setHomePosition(BlockPos.containing(targetX, groundY, targetZ));
            combatEntity.setArrivalDistance(999.0D);
            if (shouldBrieflyHidePassengerOnUnload()) {
                combatEntity.setShouldRender(false);
            }
        }
    }

    private double findGroundLevel(BlockPos startPos) {
        // Scans at most 11 blocks downward, starting at the ram's own height, then at most 10
        // blocks upward, for a solid block with two empty blocks above it. If none is found the
        // start height is used, which may be inside a block or in the air.
        for (int y = startPos.getY(); y >= startPos.getY() - 10; y--) {
            BlockPos checkPos = new BlockPos(startPos.getX(), y, startPos.getZ());
            if (!level().isEmptyBlock(checkPos)) {
                BlockPos abovePos = checkPos.above();
                if (level().isEmptyBlock(abovePos) && level().isEmptyBlock(abovePos.above())) {
                    // The returned Y is that of the first empty block above the solid one, which
                    // is where the passenger's feet go.
                    return abovePos.getY();
                }
            }
        }
        for (int y = startPos.getY() + 1; y <= startPos.getY() + 10; y++) {
            BlockPos checkPos = new BlockPos(startPos.getX(), y, startPos.getZ());
            if (!level().isEmptyBlock(checkPos)) {
                BlockPos abovePos = checkPos.above();
                if (level().isEmptyBlock(abovePos) && level().isEmptyBlock(abovePos.above())) {
                    return abovePos.getY();
                }
            }
        }
        return startPos.getY();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        // Only the position and unload targets are saved; seat assignments and unload timers are
        // not stored.
        super.addAdditionalSaveData(compound);
        compound.putBoolean("HasPositionTarget", hasPositionTarget());

        if (hasPositionTarget() && positionTarget != null) {
            compound.putDouble("PositionTargetX", positionTarget.x);
            compound.putDouble("PositionTargetY", positionTarget.y);
            compound.putDouble("PositionTargetZ", positionTarget.z);
        }

        compound.putBoolean("HasUnloadTarget", hasUnloadTarget());
        if (hasUnloadTarget() && unloadTarget != null) {
            compound.putDouble("UnloadTargetX", unloadTarget.x);
            compound.putDouble("UnloadTargetY", unloadTarget.y);
            compound.putDouble("UnloadTargetZ", unloadTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        // Reading goes through the setters, which keeps the synced flag and the target block in
        // step. The unload target is applied last, and setUnloadTarget clears any position target.
        // So a tag holding both comes back with only the unload target, and a restored unload
        // target restarts the 20-tick delay.
        super.readAdditionalSaveData(compound);

        if (compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            setPositionTarget(new Vec3(x, y, z));
        } else {
            setPositionTarget(null);
        }

        if (compound.getBoolean("HasUnloadTarget")) {
            double x = compound.getDouble("UnloadTargetX");
            double y = compound.getDouble("UnloadTargetY");
            double z = compound.getDouble("UnloadTargetZ");
            setUnloadTarget(new Vec3(x, y, z));
        } else {
            setUnloadTarget(null);
        }
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.BATTERING_RAM.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.55f;
    }

    @Override
    public void die(DamageSource damageSource) {
        // Riders are copied first because setting each one down removes it from the passenger
        // list. All of them are on the ground before the base death handling runs.
        List<Entity> passengers = new ArrayList<>(getPassengers());
        for (Entity passenger : passengers) {
            unloadPassengerToGround(passenger);
        }

        super.die(damageSource);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Returns false for every entity.
        return false;
    }

    /**
     * 让攻城器默认由骑手驱动，防止实体控制期间自主接战。
     */
    private void syncOperationalState() {
        // Without a rider, the ram drops its owner and unload target and cancels any target or
        // running attack. It also turns off move-only mode and stops navigating, on every tick.
        // With a rider, the owner follows the first passenger: a player's own UUID, a
        // BaseCombatEntity's owner UUID, or null for anything else.
        Entity primaryPassenger = getPrimaryPassenger();
        if (primaryPassenger == null) {
            if (getOwnerUUID() != null) {
                setOwnerUUID(null);
            }
            if (hasUnloadTarget()) {
                setUnloadTarget(null);
            }
            if (getTarget() != null || getHywTarget() != null || isAttacking() || getAttackAnimationTime() > 0 || getAttackDamageTick() > 0) {
                setTarget(null);
                setHywTarget(null);
                cancelAttackCycle();
            }
            setForceMoveOnly(false);
            getNavigation().stop();
            return;
        }

        UUID ownerUUID = resolvePassengerOwner(primaryPassenger);
        // Compared first so the owner is only written when it changes.
        if (!Objects.equals(getOwnerUUID(), ownerUUID)) {
            setOwnerUUID(ownerUUID);
        }
    }

    private Entity getPrimaryPassenger() {
        return getPassengers().isEmpty() ? null : getPassengers().get(0);
    }

    private UUID resolvePassengerOwner(Entity passenger) {
        if (passenger instanceof net.minecraft.world.entity.player.Player player) {
            return player.getUUID();
        }
        if (passenger instanceof BaseCombatEntity combatEntity) {
            return combatEntity.getOwnerUUID();
        }
        return null;
    }

    private boolean hasCompatiblePassengerRelation(Entity entity, Entity reference) {
        // The same entity counts as compatible, as do two sides reporting the same non-null
        // relation UUID. Otherwise a friendly or control relation in either direction is enough.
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
