/*
 * Runs a giant combat unit with two server-side attacks. The first is a leap: when the active
 * target is within reach, startSlam launches the giant toward it, and tick notes when it leaves
 * the ground. On the first grounded tick after that, performSlamImpact hits the area and
 * finishSlam starts a cooldown. The second is a siege attack: performPositionAttack and
 * PerformRangedAttackBoth break blocks around a target position under a hardness-weighted budget.
 * The position target is held in a field and two synced data entries that setPositionTarget keeps
 * in step, and it is saved and loaded together with the slam state.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RotationLimited;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * 巨人单位 - Giant
 * 独特机制：
 * - 跳跃攻击与震荡冲击
 * - 大范围破坏机制
 */
public class HywGiantEntity extends BaseCombatEntity implements HeavyUnit, PositionAttackable, RotationLimited {

    /**
     * Fed into the mod's HywAttributes.ATTACK_REACH attribute by createHywGiantAttributes.
     */
    private static final float ATTACK_REACH = 10.0F;

    /**
     * Synced block copy of positionTarget, or BlockPos.ZERO when there is none; written both in
     * setPositionTarget and on every server tick.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS =
            SynchedEntityData.defineId(HywGiantEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Synced flag that hasPositionTarget reads, so clients can query it without the server-only
     * positionTarget field.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET =
            SynchedEntityData.defineId(HywGiantEntity.class, EntityDataSerializers.BOOLEAN);

    // 跳跃多目标攻击机制
    private boolean slamming = false;
    /**
     * Set on the first airborne tick of a slam; without it the landing check would fire on the
     * start tick, because onGround is still true right after the jump impulse.
     */
    private boolean leftGround = false;
    /**
     * Counts down one per server tick; finishSlam sets it to 120, and canStartSlam requires it to
     * be at most zero.
     */
    private int slamCooldown = 0;
    /**
     * Used both as the trigger distance in canStartSlam and as the horizontal growth of the impact
     * box in performSlamImpact.
     */
    private static final double SLAM_RADIUS = 10.0;
    private static final double SLAM_HORIZONTAL_SPEED = 0.35;
    private static final double SLAM_VERTICAL_BOOST = 0.65;

    // 破坏机制追踪
    private Vec3 positionTarget;
    /**
     * Blocks harder than this, or with negative hardness (unbreakable blocks such as bedrock), are
     * never collected and are priced at Double.MAX_VALUE.
     */
    private static final float MAX_DESTROYABLE_HARDNESS = 50.0F;
    /**
     * Added to half the bounding box width on each side to size the core box that must be cleared.
     */
    private static final int MANDATORY_MARGIN = 1;
    /**
     * Widens the outer ring box horizontally and raises its top, but its bottom stays at the
     * core's minY.
     */
    private static final int INFLUENCE_MARGIN = 3;
    /**
     * Extra blocks above the giant's own height that are included in the core box.
     */
    private static final int EXTRA_HEIGHT_TOP = 2;

    public HywGiantEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults mean no position target until setPositionTarget is called.
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(HAS_POSITION_TARGET, false);
    }

    public static AttributeSupplier.Builder createHywGiantAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 28.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.21F)
                .add(Attributes.ATTACK_DAMAGE, 20.0D)
                .add(Attributes.ARMOR, 15.0D)
                .add(Attributes.MAX_HEALTH, 500.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    /**
     * 巨人转向幅度小
     */
    @Override
    public float getRotationLimit() {
        return 5.0F;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 18;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 8;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // A new java.util.Random is created on each call, so every cooldown draws independently
        // from 12 to 21.
        java.util.Random random = new java.util.Random();
        return 12 + random.nextInt(10); // 12-21 ticks (~0.6-1.05 seconds)
    }

    @Override
    public void tick() {
        super.tick();

        // Slam state and target syncing change only on the server; clients just receive the synced
        // data.
        if (!level().isClientSide) {
            // Rewrites TARGET_POS every tick from the flag and field, so the synced block always
            // matches them even after a load.
            if (this.hasPositionTarget() && this.positionTarget != null) {
                this.entityData.set(TARGET_POS, BlockPos.containing(this.positionTarget));
            } else {
                this.entityData.set(TARGET_POS, BlockPos.ZERO);
            }

            // 更新跳跃攻击冷却
            if (slamCooldown > 0) {
                slamCooldown--;
            }

            // 检测跳跃攻击触发
            if (slamming) {
                // The impact needs an airborne tick followed by a grounded tick, so a slam that
                // never leaves the ground stays pending until it does.
                if (!onGround()) {
                    leftGround = true;
                } else if (leftGround) {
                    // 落地 - 执行震荡冲击
                    performSlamImpact();
                    finishSlam();
                }
            } else if (canStartSlam()) {
                startSlam();
            }
        }
    }

    /**
     * 检查是否可以开始跳跃攻击
     */
    private boolean canStartSlam() {
        LivingEntity target = getActiveTarget();
        if (slamCooldown <= 0 && target != null && target.isAlive() && onGround()) {
            // distanceTo is a 3D distance, so a target up to 10 blocks above or below also
            // qualifies.
            double distance = distanceTo(target);
            return distance <= SLAM_RADIUS;
        }
        return false;
    }

    /**
     * 开始跳跃攻击
     */
    private void startSlam() {
        LivingEntity target = getActiveTarget();
        if (target == null) return;

        Vec3 direction = target.position().subtract(position());
        Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
        // Skips normalising a near-zero vector when the target is almost straight above or below,
        // which gives a nearly vertical jump; for a target 6 blocks east, (6,0,0) becomes
        // (0.35,0,0) and the launch is (0.35,0.65,0).
        if (horizontal.lengthSqr() > 0.0001) {
            horizontal = horizontal.normalize().scale(SLAM_HORIZONTAL_SPEED);
        }
        setDeltaMovement(horizontal.x, SLAM_VERTICAL_BOOST, horizontal.z);
        // Flags the changed velocity so the launch takes effect this tick.
        hasImpulse = true;
        slamming = true;
        leftGround = false;
    }

    /**
     * 完成跳跃攻击
     */
    private void finishSlam() {
        this.slamming = false;
        this.leftGround = false;
        // 120 ticks, about six seconds at 20 ticks per second, pass before the next leap can
        // start.
        this.slamCooldown = 120;
        // Clears the fall distance gathered during the leap.
        resetFallDistance();
    }

    /**
     * 执行震荡冲击
     */
    private void performSlamImpact() {
        // Particles are sent only from a ServerLevel, where sendParticles broadcasts them to
        // clients.
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(
                    ParticleTypes.CLOUD,
                    getX(), getY(), getZ(),
                    12, 1.0, 0.2, 1.0, 0.05
            );
        }

        playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 0.9F + getRandom().nextFloat() * 0.2F);

        // The box grows 10 blocks horizontally but only 0.8 vertically, so only entities at
        // roughly the giant's height are hit.
        AABB area = getBoundingBox().inflate(SLAM_RADIUS, 0.8, SLAM_RADIUS);
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, area,
                target -> target != this && isValidTarget(target))) {
            // Zeroing the invulnerability window lets the slam land even on entities that were
            // hurt a moment ago.
            living.invulnerableTime = 0;
            living.hurt(damageSources().mobAttack(this),
                    (float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.9F));
            double dx = living.getX() - getX();
            double dz = living.getZ() - getZ();
            living.knockback(0.7, dx, dz);
        }
    }

    /**
     * 大破坏机制 - 破坏目标位置周围的方块
     * 选择性破坏（不全部破坏）
     */
    private void performBlockDestructionAttack(Vec3 targetPosition) {
        // Block breaking happens only on the server; a null position does nothing and keeps the
        // current target.
        if (level().isClientSide || targetPosition == null) return;

        double centerX = targetPosition.x;
        double centerZ = targetPosition.z;
        // The vertical range starts at the giant's own feet, not at the target's y.
        double entityBottomY = getBoundingBox().minY;

        // Example: a bounding box 4 wide gives halfWidth 3, so a target at x = 10.5 covers columns
        // 7 to 13 inclusive.
        double halfWidth = getBbWidth() / 2.0 + MANDATORY_MARGIN;
        int minX = Mth.floor(centerX - halfWidth);
        int maxX = Mth.floor(centerX + halfWidth);
        int minZ = Mth.floor(centerZ - halfWidth);
        int maxZ = Mth.floor(centerZ + halfWidth);
        int minY = Mth.floor(entityBottomY);
        // The core spans the giant's height plus EXTRA_HEIGHT_TOP, with both ends inclusive.
        int maxY = Mth.floor(entityBottomY + getBbHeight() + EXTRA_HEIGHT_TOP);

        double influenceHalfWidth = halfWidth + INFLUENCE_MARGIN;
        int influenceMinX = Mth.floor(centerX - influenceHalfWidth);
        int influenceMaxX = Mth.floor(centerX + influenceHalfWidth);
        int influenceMinZ = Mth.floor(centerZ - influenceHalfWidth);
        int influenceMaxZ = Mth.floor(centerZ + influenceHalfWidth);
        int influenceMinY = minY;
        int influenceMaxY = maxY + INFLUENCE_MARGIN;

        // If the core has nothing breakable, the target is treated as cleared and dropped at once.
        List<BlockPos> mandatoryBlocks = collectDestructibleBlocks(minX, maxX, minY, maxY, minZ, maxZ);
        if (mandatoryBlocks.isEmpty()) {
            setPositionTarget(null);
            return;
        }

        Set<BlockPos> mandatorySet = new HashSet<>(mandatoryBlocks);
        Set<BlockPos> influenceBlocks = new HashSet<>(collectDestructibleBlocks(
                influenceMinX, influenceMaxX, influenceMinY, influenceMaxY, influenceMinZ, influenceMaxZ));
        // Leaves only the ring outside the core, so core blocks are priced against the core budget
        // alone.
        influenceBlocks.removeIf(pos -> isWithinBounds(pos, minX, maxX, minY, maxY, minZ, maxZ));
        // Keeps only ring blocks that reach a breakable core block through a face-connected chain
        // of breakable ring blocks.
        Set<BlockPos> connectedInfluence = getConnectedInfluenceBlocks(
                mandatorySet, influenceBlocks, influenceMinX, influenceMaxX, influenceMinY, influenceMaxY, influenceMinZ, influenceMaxZ);

        RandomSource random = getRandom();

        // 选择性破坏：按预算选择部分方块破坏，不全部破坏
        List<BlockPos> toBreakMandatory = selectBlocksByBudget(mandatoryBlocks, 30.0, random);
        destroyBlocks(toBreakMandatory);

        if (!connectedInfluence.isEmpty()) {
            List<BlockPos> toBreakInfluence = selectBlocksByBudget(new ArrayList<>(connectedInfluence), 15.0, random);
            destroyBlocks(toBreakInfluence);
        }

        // Rescans the core after breaking, so the target stays set and later calls keep chewing
        // until nothing breakable is left.
        if (!hasDestructibleInBounds(minX, maxX, minY, maxY, minZ, maxZ)) {
            setPositionTarget(null);
        }
    }

    /**
     * 收集范围内可破坏的方块
     */
    private List<BlockPos> collectDestructibleBlocks(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        List<BlockPos> result = new ArrayList<>();
        // All bounds are inclusive; a 7×7 footprint 5 high checks 245 positions.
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
        // Air never counts, whatever its hardness.
        if (state.isAir()) return false;
        float hardness = state.getDestroySpeed(level(), pos);
        return hardness >= 0.0F && hardness <= MAX_DESTROYABLE_HARDNESS;
    }

    private boolean isWithinBounds(BlockPos pos, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        return pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    private Set<BlockPos> getConnectedInfluenceBlocks(Set<BlockPos> mandatoryBlocks, Set<BlockPos> influenceBlocks,
                                                      int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        // Breadth-first flood fill seeded with every breakable core block.
        Set<BlockPos> connected = new HashSet<>(mandatoryBlocks);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(mandatoryBlocks);
        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                // The fill never leaves the outer box, and it steps only onto breakable ring
                // blocks it has not yet visited.
                if (isWithinBounds(next, minX, maxX, minY, maxY, minZ, maxZ))
                    if (influenceBlocks.contains(next) && !connected.contains(next)) {
                        connected.add(next);
                        queue.add(next);
                    }
            }
        }
        // Removes the seeds so that only ring blocks are returned.
        connected.removeAll(mandatoryBlocks);
        return connected;
    }

    /**
     * 获取方块破坏消耗
     */
    private double getBlockDestructionCost(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        float hardness = state.getDestroySpeed(level(), pos);
        if (hardness < 0.0F || hardness > MAX_DESTROYABLE_HARDNESS) {
            // Double.MAX_VALUE marks a block as unaffordable under any budget.
            return Double.MAX_VALUE;
        }

        double coefficient = 1.0;
        // Tags are tested in this order, so a block in several tags takes the first match; for
        // example stone 1.5×3 = 4.5, dirt 0.5×0.5 = 0.25, planks 2×1.5 = 3.
        if (state.is(BlockTags.MINEABLE_WITH_PICKAXE))
            coefficient = 3.0;
        else if (state.is(BlockTags.MINEABLE_WITH_SHOVEL))
            coefficient = 0.5;
        else if (state.is(BlockTags.MINEABLE_WITH_AXE))
            coefficient = 1.5;

        return hardness * coefficient;
    }

    /**
     * 按预算选择方块 - 大范围破坏也是受限的，不全部破坏
     */
    private List<BlockPos> selectBlocksByBudget(List<BlockPos> candidates, double budget, RandomSource random) {
        List<BlockPos> shuffled = new ArrayList<>(candidates);
        // Shuffling with a seed from the entity's random means each call picks a different subset
        // of equal candidates.
        Collections.shuffle(shuffled, new java.util.Random(random.nextLong()));
        List<BlockPos> selected = new ArrayList<>();
        double remaining = budget;

        BlockPos cheapestFallback = null;
        double cheapestCost = Double.MAX_VALUE;

        for (BlockPos pos : shuffled) {
            double cost = getBlockDestructionCost(pos);
            if (cost < cheapestCost) {
                cheapestCost = cost;
                cheapestFallback = pos;
            }
            // A block that costs too much is skipped rather than ending the loop, so cheaper
            // blocks later in the list can still fit.
            if (cost > remaining) continue;
            selected.add(pos);
            remaining -= cost;
            // Ends early only when the budget is used exactly or below zero; otherwise every
            // candidate is tried.
            if (remaining <= 0.0) {
                break;
            }
        }
        // If every block costs more than the budget, the cheapest finite one is still broken, so
        // obsidian (50×3 = 150 against 30) gets broken one block per attack.
        if (selected.isEmpty() && cheapestFallback != null && cheapestCost < Double.MAX_VALUE) {
            selected.add(cheapestFallback);
        }

        return selected;
    }

    /**
     * 执行方块破坏
     */
    private void destroyBlocks(Collection<BlockPos> positions) {
        for (BlockPos pos : positions) {
            // Broken blocks drop their items.
            level().destroyBlock(pos, true);
        }
    }

    /**
     * Returns at the first breakable block found, which is cheaper than collecting the whole list.
     */
    private boolean hasDestructibleInBounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (isDestructible(pos)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        // Swings the arm as a visible cue; pullProgress is not used.
        swing(InteractionHand.MAIN_HAND, true);
        performBlockDestructionAttack(targetPosition);
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 5.0;
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        // Any non-null position is accepted, with no range or line-of-sight check.
        return targetPosition != null;
    }

    @Override
    public boolean hasPositionTarget() {
        // Reads the synced flag, so the answer is the same on client and server.
        return entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        this.positionTarget = targetPosition;
        // Keeps the field and both synced entries consistent, including clearing them on null.
        entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        entityData.set(TARGET_POS, targetPosition != null
                ? BlockPos.containing(targetPosition)
                : BlockPos.ZERO);
    }

    /**
     * 未给出目标位置时使用目标实体的位置，然后破坏该位置处的方块
     */
    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        // If both the position and the target are null, the destruction attack gets null and
        // returns without doing anything.
        if (targetPosition == null && target != null) {
            targetPosition = target.position();
        }
        // 统一使用方块破坏攻击
        performBlockDestructionAttack(targetPosition);
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        boolean success = super.doHurtTarget(entity);
        if (success && entity instanceof LivingEntity living) {
            // 攻击范围伤害
            AABB splashArea = living.getBoundingBox().inflate(1.8);
            for (LivingEntity other : level().getEntitiesOfClass(LivingEntity.class, splashArea,
                    target -> target != this && target != living && isValidTarget(target))) {
                other.invulnerableTime = 0;
                other.hurt(damageSources().mobAttack(this),
                        (float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.65F));
            }
        }
        return success;
    }

    private LivingEntity getActiveTarget() {
        return this.getHywTarget();
    }

    @Override
    protected void setDefaultEquipment() {
        // Every armour and hand slot is left empty.
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("Slamming", slamming);
        compound.putBoolean("LeftGround", leftGround);
        compound.putInt("SlamCooldown", slamCooldown);
        // Coordinates are written only when both the flag and the field are set, matching the
        // check on load.
        compound.putBoolean("HasPositionTarget", hasPositionTarget());
        if (hasPositionTarget() && positionTarget != null) {
            compound.putDouble("PositionTargetX", positionTarget.x);
            compound.putDouble("PositionTargetY", positionTarget.y);
            compound.putDouble("PositionTargetZ", positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        slamming = compound.getBoolean("Slamming");
        leftGround = compound.getBoolean("LeftGround");
        slamCooldown = compound.getInt("SlamCooldown");
        // Restores the target through setPositionTarget so the synced flag and block are rebuilt
        // as well.
        if (compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            setPositionTarget(new Vec3(x, y, z));
        } else {
            setPositionTarget(null);
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // Each level adds 6 max health and heals 6, so the new health is filled rather than
            // left empty, and adds 0.6 attack damage.
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 6.0D);
            this.heal(6.0F);
        }

        AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.6D);
        }
    }

    @Override
    protected void registerGoals() {
        // These priorities are registered before the superclass adds its own goals.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.6D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        super.registerGoals();
    }

    @Override
    public Item getScrollType() {
        // The same scroll is returned regardless of level.
        return HywItemRegistry.SCROLL_GIANT_4.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.2F;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.ZOMBIE_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.ZOMBIE_DEATH;
    }

    protected SoundEvent getAmbientSound() {
        return SoundEvents.ZOMBIE_AMBIENT;
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Marks the giant as undead for potion effects, so healing harms it and harming heals it.
        return true;
    }
}
