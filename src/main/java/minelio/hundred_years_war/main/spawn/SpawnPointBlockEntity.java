/*
 * Runs a placeable mob spawner. serverTick decides each tick whether an eligible player or combat
 * unit is near, counts down a randomized interval, and calls performSpawn to place weighted
 * entries on ground near the block. Spawned entities are tracked by UUID for the live-count cap.
 * They are also tagged, together with their riding chain, so they cannot act as combat-unit
 * activators. Configuration can be snapshotted into SavedState and restored by the periodic-reset
 * cooldown. All state round-trips through NBT, and mutators call setChanged and then sync so
 * clients get a block update.
 */
package minelio.hundred_years_war.main.spawn;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;

/**
 * 刷怪点方块实体
 * - 检测玩家接近
 * - 激活后按间隔和权重生成生物
 */
public class SpawnPointBlockEntity extends BlockEntity {
    /**
     * Activation hold in ticks. Used for new instances and whenever loaded NBT lacks the
     * MinimumActivationDuration key.
     */
    public static final int DEFAULT_MINIMUM_ACTIVATION_DURATION = 200;

    /**
     * 激活距离
     * 注意：这是激活检测的“距离（半径）”，用于判断玩家/勇者等激活源是否在范围内。
     * 不要与刷怪范围混淆（刷怪范围由 horizontalRange / verticalRange 决定）。
     */
    public static final String TAG_ACTIVATION_DISTANCE = "ActivationDistance";
    /**
     * 单次激活后至少保持的 tick 时长。
     * 值大于 0 时，激活源离开范围后刷怪点仍会继续按既有刷怪流程运行。
     */
    public static final String TAG_MINIMUM_ACTIVATION_DURATION = "MinimumActivationDuration";
    /** 水平刷怪范围：以方块中心为原点的 X/Z 偏移范围（实体会落在此偏移后最近的地面位置） */
    public static final String TAG_HORIZONTAL_RANGE = "HorizontalRange";
    /** 垂直刷怪范围：当前作为刷怪落点的垂直偏移（亦用于寻找地面落点） */
    public static final String TAG_VERTICAL_RANGE = "VerticalRange";
    /**
     * NBT key names. SavedState reuses the same keys, so a snapshot and the live block share one
     * layout.
     */
    public static final String TAG_PER_SPAWN = "PerSpawn";
    public static final String TAG_REMAINING = "Remaining";
    public static final String TAG_MIN_INTERVAL = "MinInterval";
    public static final String TAG_MAX_INTERVAL = "MaxInterval";
    public static final String TAG_CURRENT_INTERVAL = "CurrentInterval";
    /** 最大同时存活生成物数量（按点位追踪的 UUID 列表去重计数） */
    public static final String TAG_MAX_ACTIVE = "MaxActive";
    /** 是否无限次生成（true 时忽略 remainingCount 的限制） */
    public static final String TAG_INFINITE = "Infinite";
    /** 周期重置间隔（tick）。0 表示不启用周期重置 */
    public static final String TAG_RESET_INTERVAL = "ResetInterval";
    public static final String TAG_LAST_ACTIVATION = "LastActivation";
    public static final String TAG_ACTIVATION_HOLD_UNTIL = "ActivationHoldUntil";
    public static final String TAG_LAST_TICK = "LastTick";
    public static final String TAG_LAST_RESET = "LastReset";
    /** 周期重置的当前冷却（激活时重置为 resetInterval，空闲时递减，到 0 执行重置） */
    public static final String TAG_CURRENT_RESET_COOLDOWN = "CurrentResetCooldown";
    public static final String TAG_SPAWN_ENTRIES = "SpawnEntries";
    public static final String TAG_ACTIVE_ENTITIES = "ActiveEntities";
    public static final String TAG_SAVED_STATE = "SavedState";
    public static final String TAG_ACTIVE_COUNT = "ActiveCount";
    public static final String TAG_SHOW_ACTIVATION_RANGE = "ShowActivationRange";
    public static final String TAG_PAUSED = "Paused";
    public static final String TAG_PERIODIC_RESET = "PeriodicReset";
    public static final String TAG_SURVIVAL_OR_ADVENTURE_ONLY = "SurvivalOrAdventureOnly";
    public static final String TAG_USE_FACING = "UseFacing";
    public static final String TAG_EXTRA_FACING_OFFSET = "ExtraFacingOffset";

    /**
     * Marker written into each serialized SpawnEntry. On load, its presence selects current-format
     * tier normalization instead of the legacy conversion.
     */
    private static final String TAG_ENTRY_EQUIPMENT_TIER_FORMAT = "equipment_tier_format";
    /**
     * Entity tag put on every spawned entity and on its riding chain. isHywActivator reads it to
     * exclude these units from activating any spawn point.
     */
    private static final String SPAWN_POINT_SPAWNED_ENTITY_TAG = "hundred_years_war.spawn_point_spawned";
    /**
     * Value written under the format marker. fromTag only tests whether the key exists and never
     * reads this number back.
     */
    private static final int EQUIPMENT_TIER_FORMAT_VERSION = 1;

    /**
     * Activation radius in blocks. Zero or less makes the point always active, unless
     * survivalOrAdventureOnlyActivation is set, in which case any qualifying player at any
     * distance activates it. Twice this value bounds the live-entity count box.
     */
    private double activationDistance = 32;
    /**
     * Ticks the point stays active after the last activator sighting, via activationHoldUntilTick.
     */
    private int minimumActivationDuration = DEFAULT_MINIMUM_ACTIVATION_DURATION;
    private double horizontalRange = 4.0;
    private double verticalRange = 2.0;
    private int perSpawnCount = 1;
    /**
     * Remaining spawn budget. Ignored while infiniteSummon is set, and applyConfiguration forces
     * it to 0 in that case.
     */
    private int remainingCount = 20;
    private int minInterval = 5;
    private int maxInterval = 20;
    /**
     * Ticks left before the next spawn attempt. serverTick lowers it by the elapsed tick count,
     * not by one.
     */
    private int currentInterval = 0;
    /**
     * Cap on tracked live spawned entities. Zero disables both the cap and the fresh recount in
     * performSpawn.
     */
    private int maxActiveEntities = 5;
    private boolean infiniteSummon = false;
    /**
     * Idle ticks before restoreSavedState runs. Zero disables periodic reset, even when
     * periodicReset is true.
     */
    private long resetInterval = 0L;
    private long currentResetCooldown = 0L;
    private boolean showActivationRange = false;
    /**
     * New blocks start paused. While paused no spawn happens, but activation is still evaluated
     * when periodic reset is armed, so activity keeps refilling the reset cooldown.
     */
    private boolean paused = true;
    private boolean periodicReset = false;
    private boolean survivalOrAdventureOnlyActivation = false;
    private boolean useFacing = true;
    private double extraFacingOffset = 0D;

    /**
     * Live count as last computed. It is persisted and sent to clients as ActiveCount, and clients
     * read it from getActiveEntityCount because they cannot resolve tracked UUIDs.
     */
    private int trackedActiveEntities = 0;
    /**
     * -1 means no sync has been recorded yet. updateTrackedActiveEntities seeds both markers on
     * first use.
     */
    private int lastSyncedActiveEntities = -1;
    private long lastActiveSyncTick = -1L;

    /**
     * Game-time stamps. -1 means the event has not happened yet.
     */
    private long lastActivationTick = -1L;
    private long lastTickTime = -1L;
    private long lastResetTick = -1L;
    /**
     * Game time until which isActivated keeps returning true after an activator was last seen. It
     * is persisted, so the hold survives a reload.
     */
    private long activationHoldUntilTick = -1L;

    /**
     * Activator scan results reused on ticks when the staggered scan does not run. Each keeps its
     * last value until the next scan.
     */
    private boolean cachedPlayerActivatorInRange = false;
    private boolean cachedHywActivatorInRange = false;

    /**
     * Weighted spawn table. The constructor seeds it with one zombie entry.
     */
    private final List<SpawnEntry> spawnEntries = new ArrayList<>();
    /**
     * UUIDs of entities spawned here that may still be alive. cleanupDeadEntities prunes it, and
     * it is persisted as ActiveEntities.
     */
    private final Set<UUID> spawnedEntities = new HashSet<>();
    /**
     * Snapshot used by periodic reset. While it is null, periodicReset is forced off.
     */
    private SavedState savedState = null;

    /**
     * Server-side count cache, valid for COUNT_CACHE_INTERVAL ticks after lastCountTick. Setting
     * it to -1 forces the next read to recount.
     */
    private int cachedActiveCount = -1;
    private long lastCountTick = -1L;
    private static final int COUNT_CACHE_INTERVAL = 20;
    private static final int ACTIVE_COUNT_SYNC_INTERVAL = 5;
    /**
     * Scan periods in ticks. Each scan runs once per period, at a phase derived from the block
     * position plus its salt, so spawn points do not all scan on the same tick.
     */
    private static final int PLAYER_ACTIVATOR_CHECK_INTERVAL = 10;
    private static final int HYW_ACTIVATOR_CHECK_INTERVAL = 10;
    /**
     * Minimum wait after an attempt that spawned nothing, so a blocked spawn area is not retried
     * every few ticks.
     */
    private static final int FAILED_SPAWN_RETRY_INTERVAL = 20;
    /**
     * Salts shift the phase of each kind of scan independently within one block's schedule.
     */
    private static final int ACTIVE_COUNT_SCAN_SALT = 0x41C64E6D;
    private static final int PLAYER_ACTIVATOR_SCAN_SALT = 0x6C078965;
    private static final int HYW_ACTIVATOR_SCAN_SALT = 0x00003039;
    private static final int DEAD_ENTITY_CLEANUP_SALT = 0x9E3779B9;

    /**
     * The default entry is zombie, weight 1, level 1, equipment tier 0, not holding, free-fight
     * strategy.
     */
    public SpawnPointBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPAWN_POINT.get(), pos, state);
        spawnEntries.add(new SpawnEntry(ResourceLocation.fromNamespaceAndPath("minecraft", "zombie"), 1, 1, 0, false,
                AttackStrategy.FREE_FIGHT));
    }

    /**
     * Bookkeeping runs every server tick regardless of pause: count refresh, interval and cooldown
     * countdown, and cleanup. Only after that come the spawn guards, in order: paused, interval,
     * caps, activation. Client-side levels return immediately.
     */
    public void serverTick() {
        Level level = getLevel();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // 根据上次处理时间计算经过的 tick 数（至少为 1）
        long gameTime = serverLevel.getGameTime();
        // Elapsed ticks since the last call. If the last call was at tick 100 and now is 105,
        // delta is 5, so an interval of 12 becomes 7. The first call after construction
        // (lastTickTime -1) uses 1.
        long delta = 1;
        if (lastTickTime >= 0) {
            // Math.max(1, …) keeps delta positive even if game time did not advance or went
            // backwards.
            delta = Math.max(1, gameTime - lastTickTime);
        }
        lastTickTime = gameTime;

        boolean needsSync = false;

        // 错峰定期刷新存活数量缓存
        if (shouldRunStaggeredScan(gameTime, COUNT_CACHE_INTERVAL, ACTIVE_COUNT_SCAN_SALT)) {
            countActiveEntitiesInRange(serverLevel); // 强制刷新缓存，统一更新时间戳
        }

        // 校验 periodicReset 要求 savedState 存在
        if (periodicReset && savedState == null) {
            periodicReset = false;
            needsSync = true;
        }

        // Activator scans are skipped when their result cannot matter: paused with no armed
        // periodic reset gives activated = false at no cost.
        boolean activationRelevant = !paused || (periodicReset && savedState != null && resetInterval > 0L);
        boolean activated = activationRelevant && isActivated(serverLevel, gameTime);

        // 倒计时当前间隔
        int oldInterval = currentInterval;
        long oldResetCooldown = currentResetCooldown;

        // The cast back to int is safe because the result never exceeds the old int interval.
        if (currentInterval > 0) {
            currentInterval = (int) Math.max(0, currentInterval - delta);
            if (currentInterval != oldInterval) {
                needsSync = true;
            }
        }

        // 周期重置冷却更新
        if (periodicReset && savedState != null && resetInterval > 0L) {
            if (activated) {
                // 激活期间重置为满值
                if (currentResetCooldown != resetInterval) {
                    currentResetCooldown = resetInterval;
                    needsSync = true;
                }
            } else {
                // 非激活期间递减
                if (currentResetCooldown > 0) {
                    currentResetCooldown = Math.max(0L, currentResetCooldown - delta);
                    if (currentResetCooldown != oldResetCooldown) {
                        needsSync = true;
                    }

                    // 触发重置
                    if (currentResetCooldown == 0L && oldResetCooldown > 0L) {
                        restoreSavedState();
                        // The cooldown is refilled for the next idle cycle. restoreSavedState may
                        // also set it, which is harmless.
                        currentResetCooldown = resetInterval;
                        needsSync = true;
                    }
                }
            }
        }

        // 定期清理死亡实体
        if (shouldRunStaggeredScan(gameTime, 100, DEAD_ENTITY_CLEANUP_SALT)) {
            cleanupDeadEntities(serverLevel);
        }

        // 批量广播所有状态变化
        if (needsSync) {
            setChanged();
            sync();
        }

        if (paused) {
            return;
        }

        if (currentInterval > 0) {
            return;
        }

        // Cheap precheck using the cached count, which can be up to 20 ticks old. performSpawn
        // recounts freshly before using the cap.
        if (!canAttemptSpawn(serverLevel)) {
            return;
        }

        if (!activated) {
            return;
        }

        // On success the interval is re-rolled. On failure it is at least
        // FAILED_SPAWN_RETRY_INTERVAL: a roll of 8 from 5..20 becomes max(20, 8) = 20.
        int spawned = performSpawn(serverLevel, serverLevel.random);
        if (spawned > 0) {
            // lastResetTick is also stamped on each successful spawn, not only by reset and
            // snapshot calls.
            lastActivationTick = gameTime;
            lastResetTick = gameTime;
            currentInterval = computeNextInterval(serverLevel.random);
            setChanged();
            sync();
        } else {
            // 本次生成失败（不满足条件），下一轮间隔随机但不小于失败重试间隔。
            currentInterval = Math.max(FAILED_SPAWN_RETRY_INTERVAL, computeNextInterval(serverLevel.random));
            setChanged();
            sync();
        }
    }

    /**
     * Returns how many entities were actually added. The batch size is min(perSpawnCount, budget,
     * cap − live): perSpawn 3, remaining 2, cap 5 with 4 live gives 1. Each failed slot (unknown
     * type, null create, collision, rejected add) is skipped without retry, so fewer than the
     * batch may spawn.
     */
    private int performSpawn(ServerLevel level, RandomSource random) {
        if (spawnEntries.isEmpty()) {
            return 0;
        }

        // Integer.MAX_VALUE makes the min below pick perSpawnCount when the budget is infinite.
        int allowed = infiniteSummon ? Integer.MAX_VALUE : remainingCount;
        if (allowed <= 0) {
            return 0;
        }

        int toSpawn = Math.min(perSpawnCount, allowed);

        int currentActive = 0;
        if (maxActiveEntities > 0) {
            // A fresh recount, not the cache, so the cap uses current data. It also re-tags
            // tracked entities.
            currentActive = countActiveEntitiesInRange(level);
            toSpawn = Math.min(toSpawn, Math.max(0, maxActiveEntities - currentActive));
            if (toSpawn <= 0) {
                return 0;
            }
        }

        int spawned = 0;
        for (int i = 0; i < toSpawn; i++) {
            SpawnEntry entry = chooseEntry(random);
            if (entry == null) {
                break;
            }
            EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(entry.entityId()).orElse(null);
            if (entityType == null) {
                continue;
            }

            // Uniform X/Z offset in [-h, h) from the block centre. With h = 0, Mth.nextDouble
            // returns the minimum, so entities land on the exact centre column.
            double x = getBlockPos().getX() + 0.5 + Mth.nextDouble(random, -horizontalRange, horizontalRange);
            double z = getBlockPos().getZ() + 0.5 + Mth.nextDouble(random, -horizontalRange, horizontalRange);

            // 尝试找到地面位置
            Double groundY = findGroundPosition(level, x, z);
            double y;
            if (groundY != null) {
                // 找到地面，使用地面站立高度
                y = groundY;
            } else {
                // 未找到地面，使用原来的随机Y偏移
                y = getBlockPos().getY() + getRandomVerticalOffset(random);
            }

            Entity entity = entityType.create(level);
            if (entity == null) {
                continue;
            }

            // Fixed yaw from the block's facing plus the extra offset, or a random heading in [0,
            // 360) when facing is disabled. Pitch is always 0.
            float yaw = useFacing ? getSpawnYaw() : random.nextFloat() * 360.0F;
            entity.moveTo(x, y, z, yaw, 0.0F);

            // 生成碰撞检测：若生成位置与现有方块/实体碰撞则放弃生成
            if (!level.noCollision(entity)) {
                entity.discard();
                continue;
            }

            // Combat-support units get the entry's equipment tier, no supply requirement, and a
            // home at the block containing the spawn position.
            if (entity instanceof BaseCombatSupport support) {
                support.setEquipment(entry.equipmentLevel());
                // 刷怪点生成的单位不要求补给。
                support.setRequiresSupply(false);
                // 设置家位置为生成位置
                support.setHomePosition(BlockPos.containing(x, y, z));
            }
            if (entity instanceof BaseCombatEntity baseCombatEntity) {
                baseCombatEntity.applyLevelWithStats(entry.level());
                baseCombatEntity.setCommandHold(entry.hold());
                baseCombatEntity.setAttackStrategy(entry.attackStrategy());
            }

            // The entity is tagged before it joins the level, so an activator scan cannot see it
            // untagged.
            markAsSpawnPointSpawned(entity);

            // Only entities the level accepts are tracked and counted. A refused add leaves
            // nothing in spawnedEntities.
            if (level.tryAddFreshEntityWithPassengers(entity)) {
                spawnedEntities.add(entity.getUUID());
                spawned++;
            }
        }

        // The budget drops by the number actually spawned. With a cap, the cache is advanced
        // arithmetically (live + spawned) instead of rescanning. Without a cap it is invalidated.
        if (spawned > 0) {
            if (!infiniteSummon) {
                remainingCount = Math.max(0, remainingCount - spawned);
            }
            if (maxActiveEntities > 0) {
                updateActiveCountCache(level, currentActive + spawned);
            } else {
                cachedActiveCount = -1;
                lastCountTick = -1L;
            }
        }

        return spawned;
    }

    /**
     * Uses NORTH when the state lacks FACING. The result is wrapped to [-180, 180): EAST gives
     * 270, plus an offset of 30 is 300, which wraps to -60.
     */
    private float getSpawnYaw() {
        Direction facing = Direction.NORTH;
        BlockState state = getBlockState();
        if (state.hasProperty(SpawnPointBlock.FACING)) {
            facing = state.getValue(SpawnPointBlock.FACING);
        }
        return (float) Mth.wrapDegrees(facing.toYRot() + extraFacingOffset);
    }

    /**
     * 在指定 x, z 坐标上向下寻找地面位置
     *
     * @param level 世界
     * @param x     X坐标
     * @param z     Z坐标
     * @return 地面Y坐标，如果未找到返回null
     */
    private Double findGroundPosition(ServerLevel level, double x, double z) {
        BlockPos centerPos = getBlockPos();
        // 垂直范围：负数时仅在中心Y下方检查；非负数时在中心Y上下两侧检查。
        double minYOffset = verticalRange < 0 ? verticalRange : -verticalRange;
        double maxYOffset = verticalRange < 0 ? 0 : verticalRange;
        int minY = (int) Math.floor(centerPos.getY() + minYOffset);
        int maxY = (int) Math.ceil(centerPos.getY() + maxYOffset);

        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);

        for (int y = maxY; y >= minY; y--) {
            checkPos.set(blockX, y, blockZ);
            BlockState groundState = level.getBlockState(checkPos);

            // 条件1：当前位置必须是实心方块
            if (!isValidGround(level, checkPos, groundState)) {
                continue;
            }

            // 条件2：上方两格必须透明或非实心
            checkPos.set(blockX, y + 1, blockZ);
            BlockState aboveState1 = level.getBlockState(checkPos);

            checkPos.set(blockX, y + 2, blockZ);
            BlockState aboveState2 = level.getBlockState(checkPos);

            // The mutable position is reset to each height so each state is tested against its own
            // position. The states themselves were read before the position moved.
            if (aboveState1.isSolidRender(level, checkPos.setY(y + 1)) ||
                    aboveState2.isSolidRender(level, checkPos.setY(y + 2))) {
                continue;
            }

            // 找到地面！返回站立位置（地面上方1格）
            return (double) (y + 1);
        }

        return null;
    }

    /**
     * 获取随机垂直偏移（用于未找到地面时的后备方案）
     */
    private double getRandomVerticalOffset(RandomSource random) {
        // 注意：此处使用的是刷怪的垂直范围（用于生成落点）。
        if (verticalRange < 0) {
            return Mth.nextDouble(random, verticalRange, 0.0D);
        }
        return Mth.nextDouble(random, -verticalRange, verticalRange);
    }

    /**
     * 检查方块是否是可靠的地面（支持站立）
     */
    private boolean isValidGround(ServerLevel level, BlockPos pos, BlockState state) {
        // 必须是实心方块（不允许玻璃、树叶等半透明方块）
        if (!state.isSolidRender(level, pos)) {
            return false;
        }

        // 必须有坚固的上表面
        if (!state.isFaceSturdy(level, pos, Direction.UP)) {
            return false;
        }

        return true;
    }

    /**
     * Cumulative-weight pick. Weights 3 and 1 give total 4; a roll of 0–2 picks the first entry
     * and 3 picks the second, a 75/25 split. Each weight is at least 1, so a non-positive total
     * can only come from int overflow, and then the first entry is used.
     */
    private SpawnEntry chooseEntry(RandomSource random) {
        if (spawnEntries.isEmpty()) {
            return null;
        }
        int totalWeight = spawnEntries.stream().mapToInt(SpawnEntry::weight).sum();
        if (totalWeight <= 0) {
            return spawnEntries.get(0);
        }
        int value = random.nextInt(totalWeight);
        int cumulative = 0;
        for (SpawnEntry entry : spawnEntries) {
            cumulative += entry.weight();
            if (value < cumulative) {
                return entry;
            }
        }
        // Fallback if the cumulative loop ends without a match. It returns the last entry.
        return spawnEntries.get(spawnEntries.size() - 1);
    }

    /**
     * Inclusive range [min, max]. With 5 and 20, nextInt(16) + 5 gives 5..20. A max below min is
     * raised to min, and both ≤ 0 gives 0, which allows an attempt on the next eligible tick.
     */
    private int computeNextInterval(RandomSource random) {
        if (minInterval <= 0 && maxInterval <= 0) {
            return 0;
        }
        int min = Math.max(0, minInterval);
        int max = Math.max(min, maxInterval);
        if (min == max) {
            return min;
        }
        return random.nextInt(max - min + 1) + min;
    }

    private boolean canAttemptSpawn(ServerLevel serverLevel) {
        if (spawnEntries.isEmpty()) {
            return false;
        }
        if (!infiniteSummon && remainingCount <= 0) {
            return false;
        }
        if (maxActiveEntities > 0) {
            int currentActive = getActiveEntityCount(serverLevel);
            if (currentActive >= maxActiveEntities) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops UUIDs whose entity is not found or not alive. ServerLevel.getEntity only finds loaded
     * entities, so units in unloaded chunks also stop being tracked. Survivors are re-tagged,
     * which extends the tag to riders that mounted later.
     */
    private void cleanupDeadEntities(ServerLevel serverLevel) {
        if (spawnedEntities.isEmpty()) {
            return;
        }

        int sizeBefore = spawnedEntities.size();
        spawnedEntities.removeIf(uuid -> {
            Entity entity = serverLevel.getEntity(uuid);
            if (entity == null || !entity.isAlive()) {
                return true;
            }
            markAsSpawnPointSpawned(entity);
            return false;
        });
        // A change in tracked size invalidates the cache and recounts right away, so the next cap
        // check does not see stale numbers.
        if (spawnedEntities.size() != sizeBefore) {
            // 若清理导致容量变化，立刻刷新缓存以减少后续误判
            cachedActiveCount = -1;
            countActiveEntitiesInRange(serverLevel);
        }
    }

    /**
     * 计算刷怪点周围的存活生成物数量并刷新缓存
     * - 扫描范围为两倍激活距离的 AABB，按包围盒相交判定
     * - 服务端按追踪的 UUID 查找实体，客户端在扫描范围内查询实体
     */
    private int countActiveEntitiesInRange(Level level) {
        if (level == null) {
            return trackedActiveEntities;
        }
        if (spawnedEntities.isEmpty()) {
            updateActiveCountCache(level, 0);
            return 0;
        }

        double scanRadius = activationDistance * 2.0;
        AABB scanBox = new AABB(
                getBlockPos().getX() - scanRadius,
                getBlockPos().getY() - scanRadius,
                getBlockPos().getZ() - scanRadius,
                getBlockPos().getX() + scanRadius + 1,
                getBlockPos().getY() + scanRadius + 1,
                getBlockPos().getZ() + scanRadius + 1
        );

        int activeCount;
        if (level instanceof ServerLevel serverLevel) {
            activeCount = 0;
            for (UUID uuid : spawnedEntities) {
                Entity entity = serverLevel.getEntity(uuid);
                if (entity == null || !entity.isAlive()) {
                    continue;
                }
                if (activationDistance <= 0.0D || entity.getBoundingBox().intersects(scanBox)) {
                    markAsSpawnPointSpawned(entity);
                    activeCount++;
                }
            }
        } else {
            // Clients cannot look entities up by UUID through this level API, so they filter
            // entities inside the box by membership in spawnedEntities.
            activeCount = level.getEntities(
                    (Entity) null,
                    scanBox,
                    entity -> entity != null && spawnedEntities.contains(entity.getUUID()) && entity.isAlive()
            ).size();
        }
        updateActiveCountCache(level, activeCount);
        return activeCount;
    }

    /**
     * Stamps the cache with the current game time and forwards the count, which may trigger a
     * client sync.
     */
    private void updateActiveCountCache(Level level, int newCount) {
        cachedActiveCount = newCount;
        lastCountTick = level == null ? -1L : level.getGameTime();
        updateTrackedActiveEntities(level, newCount);
    }

    /**
     * Clients and a missing level get the synced count. The server reuses the cache for 20 ticks:
     * if it was computed at tick 100, reads through tick 119 hit the cache and tick 120 recounts.
     */
    public int getActiveEntityCount(Level level) {
        if (level == null) {
            return trackedActiveEntities;
        }
        if (level.isClientSide) {
            return trackedActiveEntities;
        }

        long gameTime = level.getGameTime();
        if (cachedActiveCount >= 0 && lastCountTick >= 0L
                && (gameTime - lastCountTick) < COUNT_CACHE_INTERVAL) {
            return cachedActiveCount;
        }

        return countActiveEntitiesInRange(level);
    }

    /**
     * Phase is floorMod(hash·31 + salt, interval), which is non-negative even for negative hashes.
     * It returns true once per interval: with interval 10 and phase 3, on ticks 3, 13, 23 and so
     * on. Intervals below 1 are treated as 1, which means every tick.
     */
    private boolean shouldRunStaggeredScan(long gameTime, int interval, int salt) {
        int safeInterval = Math.max(1, interval);
        int phase = Math.floorMod(getBlockPos().hashCode() * 31 + salt, safeInterval);
        return Math.floorMod(gameTime, safeInterval) == phase;
    }

    /**
     * When the count is unchanged, it only seeds the sync markers the first time. When it changes
     * on the server, it syncs if the count differs from the last synced one, if no sync was
     * recorded, or if 5 ticks have passed since the last sync. Clients only store the value.
     */
    private void updateTrackedActiveEntities(Level level, int newCount) {
        if (trackedActiveEntities == newCount) {
            if (level != null && !level.isClientSide) {
                long gameTime = level.getGameTime();
                if (lastSyncedActiveEntities < 0) {
                    lastSyncedActiveEntities = newCount;
                }
                if (lastActiveSyncTick < 0L) {
                    lastActiveSyncTick = gameTime;
                }
            }
            return;
        }
        trackedActiveEntities = newCount;
        if (level != null && !level.isClientSide) {
            long gameTime = level.getGameTime();
            if (newCount != lastSyncedActiveEntities
                    || lastSyncedActiveEntities < 0
                    || (gameTime - lastActiveSyncTick) >= ACTIVE_COUNT_SYNC_INTERVAL) {
                lastSyncedActiveEntities = newCount;
                lastActiveSyncTick = gameTime;
                setChanged();
                sync();
            }
        }
    }

    /**
     * 恢复保存的状态（重置时调用）
     */
    public void restoreSavedState() {
        if (savedState == null) {
            return;
        }
        activationDistance = savedState.activationDistance();
        minimumActivationDuration = savedState.minimumActivationDuration();
        horizontalRange = savedState.horizontalRange();
        verticalRange = savedState.verticalRange();
        perSpawnCount = savedState.perSpawnCount();
        remainingCount = savedState.remainingCount();
        minInterval = savedState.minInterval();
        maxInterval = savedState.maxInterval();
        currentInterval = savedState.currentInterval();
        maxActiveEntities = savedState.maxActiveEntities();
        infiniteSummon = savedState.infiniteSummon();
        survivalOrAdventureOnlyActivation = savedState.survivalOrAdventureOnlyActivation();
        useFacing = savedState.useFacing();
        extraFacingOffset = savedState.extraFacingOffset();
        resetInterval = savedState.resetInterval();
        spawnEntries.clear();
        spawnEntries.addAll(savedState.spawnEntries());

        // 标记复位时间
        lastResetTick = getLevel() != null ? getLevel().getGameTime() : -1L;

        // 周期复位开启时，设置冷却时间
        if (periodicReset && resetInterval > 0) {
            currentResetCooldown = resetInterval;
        }

        // Server-side recount so the cached and synced counts match the restored cap settings
        // immediately.
        Level currentLevel = getLevel();
        if (currentLevel != null && !currentLevel.isClientSide) {
            cachedActiveCount = -1;
            countActiveEntitiesInRange(currentLevel);
        }

        setChanged();
        sync();
    }

    /**
     * 保存当前状态作为初始状态
     */
    public void saveCurrentAsInitial() {
        savedState = new SavedState(
                activationDistance,
                minimumActivationDuration,
                horizontalRange,
                verticalRange,
                perSpawnCount,
                remainingCount,
                minInterval,
                maxInterval,
                currentInterval,
                maxActiveEntities,
                infiniteSummon,
                survivalOrAdventureOnlyActivation,
                useFacing,
                extraFacingOffset,
                resetInterval,
                new ArrayList<>(spawnEntries)
        );
        // 标记保存的时间
        lastResetTick = getLevel() != null ? getLevel().getGameTime() : lastResetTick;
        if (periodicReset && resetInterval > 0) {
            currentResetCooldown = resetInterval;
        }

        Level currentLevel = getLevel();
        if (currentLevel != null && !currentLevel.isClientSide) {
            cachedActiveCount = -1;
            countActiveEntitiesInRange(currentLevel);
        }

        setChanged();
        sync();
    }

    /**
     * Returns the live backing list. Changes made through it skip the weight filter and are not
     * synced until another mutator runs.
     */
    public List<SpawnEntry> getSpawnEntries() {
        return spawnEntries;
    }

    /**
     * 获取第一个生成条目的名称（用于悬浮提示）
     */
    public Component getPrimaryEntryName() {
        if (spawnEntries.isEmpty()) {
            return null;
        }
        ResourceLocation id = spawnEntries.get(0).entityId();
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                .map(EntityType::getDescription)
                .orElse(Component.literal(id.toString()));
    }

    /**
     * Replaces the table in the given order and then syncs.
     */
    public void setSpawnEntries(List<SpawnEntry> entries) {
        spawnEntries.clear();
        entries.stream().filter(entry -> entry.weight() > 0).forEach(spawnEntries::add);
        setChanged();
        sync();
    }

    /**
     * Negative values are clamped to 0, which means always active unless the player-mode filter is
     * on.
     */
    public void setActivationDistance(double activationDistance) {
        this.activationDistance = Math.max(0.0, activationDistance);
        setChanged();
        sync();
    }

    public double getActivationDistance() {
        return activationDistance;
    }

    public int getMinimumActivationDuration() {
        return minimumActivationDuration;
    }

    public void setMinimumActivationDuration(int minimumActivationDuration) {
        this.minimumActivationDuration = Math.max(0, minimumActivationDuration);
        setChanged();
        sync();
    }

    public double getHorizontalRange() {
        return horizontalRange;
    }

    public void setHorizontalRange(double horizontalRange) {
        this.horizontalRange = Math.max(0.0, horizontalRange);
        setChanged();
        sync();
    }

    public double getVerticalRange() {
        return verticalRange;
    }

    /**
     * Left unclamped because a negative value means spawning below the block only, in both the
     * ground search and the fallback offset.
     */
    public void setVerticalRange(double verticalRange) {
        this.verticalRange = verticalRange;
        setChanged();
        sync();
    }

    public int getPerSpawnCount() {
        return perSpawnCount;
    }

    /**
     * At least 1, so each successful attempt can spawn something.
     */
    public void setPerSpawnCount(int perSpawnCount) {
        this.perSpawnCount = Math.max(1, perSpawnCount);
        setChanged();
        sync();
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(int remainingCount) {
        this.remainingCount = Math.max(0, remainingCount);
        setChanged();
        sync();
    }

    public int getMinInterval() {
        return minInterval;
    }

    /**
     * Clamped on its own, without checking maxInterval. computeNextInterval later treats a max
     * below min as equal to min.
     */
    public void setMinInterval(int minInterval) {
        this.minInterval = Math.max(0, minInterval);
        setChanged();
        sync();
    }

    public int getMaxInterval() {
        return maxInterval;
    }

    public void setMaxInterval(int maxInterval) {
        this.maxInterval = Math.max(0, maxInterval);
        setChanged();
        sync();
    }

    public int getCurrentInterval() {
        return currentInterval;
    }

    public void setCurrentInterval(int currentInterval) {
        this.currentInterval = Math.max(0, currentInterval);
        setChanged();
        sync();
    }

    public int getMaxActiveEntities() {
        return maxActiveEntities;
    }

    public void setMaxActiveEntities(int maxActiveEntities) {
        this.maxActiveEntities = Math.max(0, maxActiveEntities);
        setChanged();
        sync();
    }

    public boolean isInfiniteSummon() {
        return infiniteSummon;
    }

    public void setInfiniteSummon(boolean infiniteSummon) {
        this.infiniteSummon = infiniteSummon;
        setChanged();
        sync();
    }

    public long getResetInterval() {
        return resetInterval;
    }

    public void setResetInterval(long resetInterval) {
        this.resetInterval = Math.max(0L, resetInterval);
        setChanged();
        sync();
    }

    public long getCurrentResetCooldown() {
        return currentResetCooldown;
    }

    public void setCurrentResetCooldown(long currentResetCooldown) {
        this.currentResetCooldown = Math.max(0L, currentResetCooldown);
        setChanged();
        sync();
    }

    public boolean isShowActivationRange() {
        return showActivationRange;
    }

    public void setShowActivationRange(boolean showActivationRange) {
        this.showActivationRange = showActivationRange;
        setChanged();
        sync();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        setChanged();
        sync();
    }

    public boolean isPeriodicResetEnabled() {
        return periodicReset;
    }

    /**
     * Enabling requires a snapshot. An empty cooldown is filled only when resetInterval is
     * positive, and an existing non-zero cooldown is kept.
     */
    public void setPeriodicReset(boolean periodicReset) {
        // 只有在有存档状态时才能启用周期复位
        boolean newValue = periodicReset && savedState != null;
        this.periodicReset = newValue;

        // 初始化冷却时间
        if (newValue && currentResetCooldown <= 0 && resetInterval > 0) {
            currentResetCooldown = resetInterval;
        }

        setChanged();
        sync();
    }

    public boolean isSurvivalOrAdventureOnlyActivation() {
        return survivalOrAdventureOnlyActivation;
    }

    public void setSurvivalOrAdventureOnlyActivation(boolean survivalOrAdventureOnlyActivation) {
        this.survivalOrAdventureOnlyActivation = survivalOrAdventureOnlyActivation;
        setChanged();
        sync();
    }

    public boolean isUseFacing() {
        return useFacing;
    }

    public void setUseFacing(boolean useFacing) {
        this.useFacing = useFacing;
        setChanged();
        sync();
    }

    public double getExtraFacingOffset() {
        return extraFacingOffset;
    }

    public void setExtraFacingOffset(double extraFacingOffset) {
        this.extraFacingOffset = extraFacingOffset;
        setChanged();
        sync();
    }

    /**
     * Bulk update with the same clamps as the setters. It differs in two places: maxInterval is
     * raised to at least minInterval, and remainingCount is zeroed when infinite. periodicReset is
     * gated on an existing snapshot, and the cooldown is seeded when that leaves it at 0.
     */
    public void applyConfiguration(
            double activationDistance,
            int minimumActivationDuration,
            double horizontalRange,
            double verticalRange,
            int perSpawnCount,
            int remainingCount,
            int minInterval,
            int maxInterval,
            int currentInterval,
            int maxActiveEntities,
            boolean infiniteSummon,
            boolean showActivationRange,
            boolean paused,
            boolean periodicReset,
            boolean survivalOrAdventureOnlyActivation,
            boolean useFacing,
            double extraFacingOffset,
            long resetInterval,
            long currentResetCooldown,
            List<SpawnEntry> entries) {

        this.activationDistance = Math.max(0.0, activationDistance);
        this.minimumActivationDuration = Math.max(0, minimumActivationDuration);
        this.horizontalRange = Math.max(0.0, horizontalRange);
        this.verticalRange = verticalRange;
        this.perSpawnCount = Math.max(1, perSpawnCount);
        this.remainingCount = Math.max(0, remainingCount);
        this.minInterval = Math.max(0, minInterval);
        this.maxInterval = Math.max(this.minInterval, maxInterval);
        this.currentInterval = Math.max(0, currentInterval);
        this.maxActiveEntities = Math.max(0, maxActiveEntities);
        this.infiniteSummon = infiniteSummon;
        this.showActivationRange = showActivationRange;
        this.paused = paused;
        this.survivalOrAdventureOnlyActivation = survivalOrAdventureOnlyActivation;
        this.useFacing = useFacing;
        this.extraFacingOffset = extraFacingOffset;

        // 只有在有存档状态时才能启用周期复位
        boolean periodicResetEnabled = periodicReset && savedState != null;
        this.periodicReset = periodicResetEnabled;
        this.resetInterval = Math.max(0L, resetInterval);
        this.currentResetCooldown = Math.max(0L, currentResetCooldown);

        // 初始化周期复位冷却
        if (periodicResetEnabled && this.currentResetCooldown <= 0 && this.resetInterval > 0) {
            this.currentResetCooldown = this.resetInterval;
        }

        this.spawnEntries.clear();
        entries.stream().filter(entry -> entry.weight() > 0).forEach(this.spawnEntries::add);

        if (this.infiniteSummon) {
            this.remainingCount = 0;
        }

        setChanged();
        sync();
    }

    public SavedState getSavedState() {
        return savedState;
    }

    public long getLastActivationTick() {
        return lastActivationTick;
    }

    public long getLastResetTick() {
        return lastResetTick;
    }

    public long getLastTickTime() {
        return lastTickTime;
    }

    /**
     * Keys that are absent read as 0 or false. The exceptions are the minimum duration (200),
     * useFacing (true), extraFacingOffset (0) and the hold end (-1). Because paused reads false
     * when absent, such a tag loads unpaused.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        activationDistance = tag.getDouble(TAG_ACTIVATION_DISTANCE);
        minimumActivationDuration = tag.contains(TAG_MINIMUM_ACTIVATION_DURATION, Tag.TAG_INT)
                ? Math.max(0, tag.getInt(TAG_MINIMUM_ACTIVATION_DURATION))
                : DEFAULT_MINIMUM_ACTIVATION_DURATION;
        horizontalRange = tag.getDouble(TAG_HORIZONTAL_RANGE);
        verticalRange = tag.getDouble(TAG_VERTICAL_RANGE);
        perSpawnCount = tag.getInt(TAG_PER_SPAWN);
        remainingCount = tag.getInt(TAG_REMAINING);
        minInterval = tag.getInt(TAG_MIN_INTERVAL);
        maxInterval = tag.getInt(TAG_MAX_INTERVAL);
        currentInterval = tag.getInt(TAG_CURRENT_INTERVAL);
        maxActiveEntities = tag.getInt(TAG_MAX_ACTIVE);
        infiniteSummon = tag.getBoolean(TAG_INFINITE);
        showActivationRange = tag.getBoolean(TAG_SHOW_ACTIVATION_RANGE);
        paused = tag.getBoolean(TAG_PAUSED);
        periodicReset = tag.getBoolean(TAG_PERIODIC_RESET);
        survivalOrAdventureOnlyActivation = tag.getBoolean(TAG_SURVIVAL_OR_ADVENTURE_ONLY);
        // Booleans are stored as bytes. An absent key keeps facing-based yaw on.
        useFacing = !tag.contains(TAG_USE_FACING, Tag.TAG_BYTE) || tag.getBoolean(TAG_USE_FACING);
        extraFacingOffset = tag.contains(TAG_EXTRA_FACING_OFFSET, Tag.TAG_DOUBLE)
                ? tag.getDouble(TAG_EXTRA_FACING_OFFSET)
                : 0D;
        resetInterval = tag.getLong(TAG_RESET_INTERVAL);
        currentResetCooldown = tag.getLong(TAG_CURRENT_RESET_COOLDOWN);
        lastActivationTick = tag.getLong(TAG_LAST_ACTIVATION);
        activationHoldUntilTick = tag.contains(TAG_ACTIVATION_HOLD_UNTIL, Tag.TAG_LONG)
                ? tag.getLong(TAG_ACTIVATION_HOLD_UNTIL)
                : -1L;
        lastTickTime = tag.getLong(TAG_LAST_TICK);
        lastResetTick = tag.getLong(TAG_LAST_RESET);
        if (tag.contains(TAG_ACTIVE_COUNT, Tag.TAG_INT)) {
            trackedActiveEntities = tag.getInt(TAG_ACTIVE_COUNT);
        } else {
            trackedActiveEntities = 0;
        }
        // Sync markers start equal to the loaded count, so loading alone does not cause a
        // redundant resend.
        lastSyncedActiveEntities = trackedActiveEntities;
        lastActiveSyncTick = level != null ? level.getGameTime() : -1L;

        spawnEntries.clear();
        // Entries without an id, or with a non-positive weight, are skipped.
        net.minecraft.nbt.ListTag listTag = tag.getList(TAG_SPAWN_ENTRIES, Tag.TAG_COMPOUND);
        for (Tag entryTag : listTag) {
            if (entryTag instanceof CompoundTag entryCompound) {
                SpawnEntry entry = SpawnEntry.fromTag(entryCompound);
                if (entry != null) {
                    spawnEntries.add(entry);
                }
            }
        }

        spawnedEntities.clear();
        net.minecraft.nbt.ListTag activeList = tag.getList(TAG_ACTIVE_ENTITIES, Tag.TAG_COMPOUND);
        for (Tag activeTag : activeList) {
            if (activeTag instanceof CompoundTag compoundTag) {
                spawnedEntities.add(NbtUtils.loadUUID(compoundTag));
            }
        }

        // The snapshot is read before periodicReset is validated below, so the check sees the
        // loaded snapshot.
        if (tag.contains(TAG_SAVED_STATE, Tag.TAG_COMPOUND)) {
            savedState = SavedState.fromTag(tag.getCompound(TAG_SAVED_STATE));
        } else {
            savedState = null;
        }

        // 装入 savedState 之后，校验 periodicReset 的有效性
        if (periodicReset && savedState == null) {
            periodicReset = false;
        }
        if (level != null && level.isClientSide) {
            // 客户端：等待服务端计算这些值，不覆盖
            // cachedActiveCount 和 lastCountTick 保持默认值即可
        }
    }

    /**
     * Writes all configuration and runtime stamps plus the tracked UUIDs. The snapshot is written
     * only when present. In-memory caches (cachedActiveCount, the activator flags, the sync
     * markers) are not saved.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putDouble(TAG_ACTIVATION_DISTANCE, activationDistance);
        tag.putInt(TAG_MINIMUM_ACTIVATION_DURATION, minimumActivationDuration);
        tag.putDouble(TAG_HORIZONTAL_RANGE, horizontalRange);
        tag.putDouble(TAG_VERTICAL_RANGE, verticalRange);
        tag.putInt(TAG_PER_SPAWN, perSpawnCount);
        tag.putInt(TAG_REMAINING, remainingCount);
        tag.putInt(TAG_MIN_INTERVAL, minInterval);
        tag.putInt(TAG_MAX_INTERVAL, maxInterval);
        tag.putInt(TAG_CURRENT_INTERVAL, currentInterval);
        tag.putInt(TAG_MAX_ACTIVE, maxActiveEntities);
        tag.putBoolean(TAG_INFINITE, infiniteSummon);
        tag.putBoolean(TAG_SHOW_ACTIVATION_RANGE, showActivationRange);
        tag.putBoolean(TAG_PAUSED, paused);
        tag.putBoolean(TAG_PERIODIC_RESET, periodicReset);
        tag.putBoolean(TAG_SURVIVAL_OR_ADVENTURE_ONLY, survivalOrAdventureOnlyActivation);
        tag.putBoolean(TAG_USE_FACING, useFacing);
        tag.putDouble(TAG_EXTRA_FACING_OFFSET, extraFacingOffset);
        tag.putLong(TAG_RESET_INTERVAL, resetInterval);
        tag.putLong(TAG_CURRENT_RESET_COOLDOWN, currentResetCooldown);
        tag.putLong(TAG_LAST_ACTIVATION, lastActivationTick);
        tag.putLong(TAG_ACTIVATION_HOLD_UNTIL, activationHoldUntilTick);
        tag.putLong(TAG_LAST_TICK, lastTickTime);
        tag.putLong(TAG_LAST_RESET, lastResetTick);
        tag.putInt(TAG_ACTIVE_COUNT, trackedActiveEntities);

        net.minecraft.nbt.ListTag listTag = new net.minecraft.nbt.ListTag();
        for (SpawnEntry entry : spawnEntries) {
            listTag.add(entry.toTag());
        }
        tag.put(TAG_SPAWN_ENTRIES, listTag);

        net.minecraft.nbt.ListTag activeList = new net.minecraft.nbt.ListTag();
        for (UUID uuid : spawnedEntities) {
            activeList.add(NbtUtils.createUUID(uuid));
        }
        tag.put(TAG_ACTIVE_ENTITIES, activeList);

        if (savedState != null) {
            tag.put(TAG_SAVED_STATE, savedState.toTag());
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, tracked count included, so clients can render configuration
        // and the live count.
        CompoundTag tag = saveWithoutMetadata(registries);
        if (level != null && !level.isClientSide) {
        }
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet built here is filled from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Sending the same block state as old and new only prompts clients to refresh this block
     * entity's data. Nothing happens without a level.
     */
    public void sync() {
        Level level = getLevel();
        if (level == null) {
            return;
        }
        level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Stores an export copy in the item's block-entity data. Placing that item gives a fresh point
     * with no tracked entities.
     */
    public void saveToItem(ItemStack stack, HolderLookup.Provider registries) {
        CompoundTag tag = createItemExportTag(registries);
        BlockItem.setBlockEntityData(stack, getType(), tag);
    }

    /**
     * Runtime data is cleared in the export: tracked UUIDs become empty, the count becomes 0, and
     * all time stamps become -1. Configuration and snapshot are kept, and the current interval and
     * reset cooldown are clamped to non-negative.
     */
    private CompoundTag createItemExportTag(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);

        tag.put(TAG_ACTIVE_ENTITIES, new net.minecraft.nbt.ListTag());
        tag.putInt(TAG_ACTIVE_COUNT, 0);
        tag.putLong(TAG_LAST_ACTIVATION, -1L);
        tag.putLong(TAG_ACTIVATION_HOLD_UNTIL, -1L);
        tag.putLong(TAG_LAST_TICK, -1L);
        tag.putLong(TAG_LAST_RESET, -1L);

        int clampedInterval = Math.max(0, tag.getInt(TAG_CURRENT_INTERVAL));
        tag.putInt(TAG_CURRENT_INTERVAL, clampedInterval);

        long clampedReset = Math.max(0L, tag.getLong(TAG_CURRENT_RESET_COOLDOWN));
        tag.putLong(TAG_CURRENT_RESET_COOLDOWN, clampedReset);

        return tag;
    }

    // SpawnEntry 数据模型
    public record SpawnEntry(ResourceLocation entityId, int weight, int level, int equipmentLevel, boolean hold,
                             AttackStrategy attackStrategy) {
        /**
         * Every construction path goes through this normalization: weight and level at least 1,
         * equipment tier normalized for the entity type, and a null strategy replaced by
         * FREE_FIGHT.
         */
        public SpawnEntry {
            weight = Math.max(1, weight);
            level = Math.max(1, level);
            equipmentLevel = normalizeEquipmentLevel(entityId, equipmentLevel);
            attackStrategy = attackStrategy == null ? AttackStrategy.FREE_FIGHT : attackStrategy;
        }

        /**
         * Returns null for a missing id or a weight ≤ 0 (a missing weight reads as 0), so callers
         * drop the entry. A stored tier is normalized as current or legacy according to the
         * marker. A missing tier takes the type's default. The compact constructor then normalizes
         * the tier once more.
         */
        public static SpawnEntry fromTag(CompoundTag tag) {
            if (!tag.contains("id")) {
                return null;
            }
            ResourceLocation id = ResourceLocation.parse(tag.getString("id"));
            int weight = tag.getInt("weight");
            if (weight <= 0) {
                return null;
            }
            int level = tag.contains("level") ? Math.max(1, tag.getInt("level")) : 1;
            int equipmentLevel = tag.contains("equipment_level")
                    ? normalizeEquipmentLevel(id, tag.getInt("equipment_level"),
                    tag.contains(TAG_ENTRY_EQUIPMENT_TIER_FORMAT))
                    : UnitTierRegistry.getDefaultTier(BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null));
            boolean hold = tag.getBoolean("hold");
            AttackStrategy strategy = AttackStrategy.fromId(tag.getString("attack_strategy"));
            return new SpawnEntry(id, weight, level, equipmentLevel, hold, strategy);
        }

        /**
         * Always writes the format marker, so a reload takes the current-format path in fromTag.
         */
        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", entityId.toString());
            tag.putInt("weight", Math.max(1, weight));
            tag.putInt("level", Math.max(1, level));
            tag.putInt("equipment_level", normalizeEquipmentLevel(entityId, equipmentLevel));
            tag.putInt(TAG_ENTRY_EQUIPMENT_TIER_FORMAT, EQUIPMENT_TIER_FORMAT_VERSION);
            tag.putBoolean("hold", hold);
            tag.putString("attack_strategy", attackStrategy.getId());
            return tag;
        }

        /**
         * An unregistered id passes a null type to UnitTierRegistry. Negative tiers are raised to
         * 0 before normalizing.
         */
        private static int normalizeEquipmentLevel(ResourceLocation entityId, int equipmentLevel) {
            EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).orElse(null);
            return UnitTierRegistry.normalizeTier(entityType, Math.max(0, equipmentLevel));
        }

        /**
         * Legacy values go to the legacy conversion unclamped. Only current-format values are
         * floored at 0 first.
         */
        private static int normalizeEquipmentLevel(ResourceLocation entityId, int equipmentLevel,
                                                   boolean currentFormat) {
            EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).orElse(null);
            if (currentFormat) {
                return UnitTierRegistry.normalizeTier(entityType, Math.max(0, equipmentLevel));
            }
            return UnitTierRegistry.normalizeLegacyEquipmentLevel(entityType, equipmentLevel);
        }
    }

    /**
     * Snapshot of the resettable configuration. It excludes paused, showActivationRange,
     * periodicReset and the reset cooldown, so restoring never changes those.
     */
    public record SavedState(
            double activationDistance,
            int minimumActivationDuration,
            double horizontalRange,
            double verticalRange,
            int perSpawnCount,
            int remainingCount,
            int minInterval,
            int maxInterval,
            int currentInterval,
            int maxActiveEntities,
            boolean infiniteSummon,
            boolean survivalOrAdventureOnlyActivation,
            boolean useFacing,
            double extraFacingOffset,
            long resetInterval,
            List<SpawnEntry> spawnEntries) {

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble(TAG_ACTIVATION_DISTANCE, activationDistance);
            tag.putInt(TAG_MINIMUM_ACTIVATION_DURATION, minimumActivationDuration);
            tag.putDouble(TAG_HORIZONTAL_RANGE, horizontalRange);
            tag.putDouble(TAG_VERTICAL_RANGE, verticalRange);
            tag.putInt(TAG_PER_SPAWN, perSpawnCount);
            tag.putInt(TAG_REMAINING, remainingCount);
            tag.putInt(TAG_MIN_INTERVAL, minInterval);
            tag.putInt(TAG_MAX_INTERVAL, maxInterval);
            tag.putInt(TAG_CURRENT_INTERVAL, currentInterval);
            tag.putInt(TAG_MAX_ACTIVE, maxActiveEntities);
            tag.putBoolean(TAG_INFINITE, infiniteSummon);
            tag.putBoolean(TAG_SURVIVAL_OR_ADVENTURE_ONLY, survivalOrAdventureOnlyActivation);
            tag.putBoolean(TAG_USE_FACING, useFacing);
            tag.putDouble(TAG_EXTRA_FACING_OFFSET, extraFacingOffset);
            tag.putLong(TAG_RESET_INTERVAL, resetInterval);

            net.minecraft.nbt.ListTag listTag = new net.minecraft.nbt.ListTag();
            for (SpawnEntry entry : spawnEntries) {
                listTag.add(entry.toTag());
            }
            tag.put(TAG_SPAWN_ENTRIES, listTag);
            return tag;
        }

        /**
         * Uses the same defaults as loadAdditional for the minimum duration, facing and offset.
         * Other numbers are read as stored, without the setters' clamps.
         */
        public static SavedState fromTag(CompoundTag tag) {
            double activationDistance = tag.getDouble(TAG_ACTIVATION_DISTANCE);
            int minimumActivationDuration = tag.contains(TAG_MINIMUM_ACTIVATION_DURATION, Tag.TAG_INT)
                    ? Math.max(0, tag.getInt(TAG_MINIMUM_ACTIVATION_DURATION))
                    : DEFAULT_MINIMUM_ACTIVATION_DURATION;
            double horizontalRange = tag.getDouble(TAG_HORIZONTAL_RANGE);
            double verticalRange = tag.getDouble(TAG_VERTICAL_RANGE);
            int perSpawnCount = tag.getInt(TAG_PER_SPAWN);
            int remainingCount = tag.getInt(TAG_REMAINING);
            int minInterval = tag.getInt(TAG_MIN_INTERVAL);
            int maxInterval = tag.getInt(TAG_MAX_INTERVAL);
            int currentInterval = tag.getInt(TAG_CURRENT_INTERVAL);
            int maxActiveEntities = tag.getInt(TAG_MAX_ACTIVE);
            boolean infiniteSummon = tag.getBoolean(TAG_INFINITE);
            boolean survivalOrAdventureOnlyActivation = tag.getBoolean(TAG_SURVIVAL_OR_ADVENTURE_ONLY);
            boolean useFacing = !tag.contains(TAG_USE_FACING, Tag.TAG_BYTE) || tag.getBoolean(TAG_USE_FACING);
            double extraFacingOffset = tag.contains(TAG_EXTRA_FACING_OFFSET, Tag.TAG_DOUBLE)
                    ? tag.getDouble(TAG_EXTRA_FACING_OFFSET)
                    : 0D;
            long resetInterval = tag.getLong(TAG_RESET_INTERVAL);
            List<SpawnEntry> entries = Lists.newArrayList();
            net.minecraft.nbt.ListTag listTag = tag.getList(TAG_SPAWN_ENTRIES, Tag.TAG_COMPOUND);
            for (Tag entryTag : listTag) {
                if (entryTag instanceof CompoundTag entryCompound) {
                    SpawnEntry entry = SpawnEntry.fromTag(entryCompound);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }
            return new SavedState(
                    activationDistance,
                    minimumActivationDuration,
                    horizontalRange,
                    verticalRange,
                    perSpawnCount,
                    remainingCount,
                    minInterval,
                    maxInterval,
                    currentInterval,
                    maxActiveEntities,
                    infiniteSummon,
                    survivalOrAdventureOnlyActivation,
                    useFacing,
                    extraFacingOffset,
                    resetInterval,
                    entries);
        }
    }

    /**
     * With distance ≤ 0 and the mode filter off, any state counts as present. With distance ≤ 0
     * and the filter on, a search distance of -1 makes getNearestPlayer ignore distance, so any
     * qualifying player in the level activates the point.
     */
    private boolean hasNearbyPlayer(ServerLevel level) {
        if (activationDistance <= 0 && !survivalOrAdventureOnlyActivation) {
            return true;
        }
        double searchDistance = activationDistance <= 0 ? -1.0 : activationDistance;
        return level.getNearestPlayer(
                getBlockPos().getX() + 0.5,
                getBlockPos().getY() + 0.5,
                getBlockPos().getZ() + 0.5,
                searchDistance,
                this::canActivateSpawnPoint) != null;
    }

    /**
     * Players are checked first. Combat units are scanned only while no player is cached, and
     * never when distance ≤ 0. Any sighting extends the hold to now plus
     * minimumActivationDuration: a sighting at tick 1000 with duration 200 keeps the point active
     * through tick 1199. With duration 0, activation lasts only while an activator flag is set.
     */
    private boolean isActivated(ServerLevel level, long gameTime) {
        boolean alwaysActivated = activationDistance <= 0.0D && !survivalOrAdventureOnlyActivation;
        if (alwaysActivated) {
            cachedPlayerActivatorInRange = true;
        } else if (shouldRunStaggeredScan(gameTime, PLAYER_ACTIVATOR_CHECK_INTERVAL, PLAYER_ACTIVATOR_SCAN_SALT)) {
            cachedPlayerActivatorInRange = hasNearbyPlayer(level);
        }

        boolean hasActivator = cachedPlayerActivatorInRange;
        // While a player is cached, the unit scan is skipped and cachedHywActivatorInRange keeps
        // its value from the last scan.
        if (!hasActivator) {
            if (activationDistance <= 0.0D) {
                cachedHywActivatorInRange = false;
            } else if (shouldRunStaggeredScan(gameTime, HYW_ACTIVATOR_CHECK_INTERVAL, HYW_ACTIVATOR_SCAN_SALT)) {
                cachedHywActivatorInRange = hasNearbyHywActivator(level);
            }
        }
        hasActivator |= cachedHywActivatorInRange;
        if (hasActivator) {
            long nextHoldUntilTick = gameTime + minimumActivationDuration;
            if (nextHoldUntilTick > activationHoldUntilTick) {
                boolean wasInactive = gameTime >= activationHoldUntilTick;
                activationHoldUntilTick = nextHoldUntilTick;
                // The block is marked dirty when activation starts and then only on ticks
                // divisible by 20, which limits save churn while the hold keeps moving. The hold
                // is not synced to clients.
                if (wasInactive || gameTime % 20L == 0L) {
                    setChanged();
                }
            }
            return true;
        }
        return gameTime < activationHoldUntilTick;
    }

    /**
     * 查找激活范围内是否有可激活刷怪点的战斗单位。
     * 激活范围使用 activationDistance 作为半径，中心为刷怪点位置。
     * 检查 BaseCombatSupport 实体以及以其为所有者的投射物。
     */
    private boolean hasNearbyHywActivator(ServerLevel level) {
        double centerX = getBlockPos().getX() + 0.5;
        double centerY = getBlockPos().getY() + 0.5;
        double centerZ = getBlockPos().getZ() + 0.5;
        // 使用三维距离平方来判断激活范围：Pythagorean 公式 dx² + dy² + dz²
        double distanceSqr = activationDistance * activationDistance;

        AABB searchBox = new AABB(getBlockPos()).inflate(activationDistance);

        return !level.getEntities((Entity) null, searchBox,
                entity -> isHywActivator(entity) && entity.distanceToSqr(centerX, centerY, centerZ) <= distanceSqr
        ).isEmpty();
    }

    /**
     * 判断实体是否为可激活刷怪点的战斗单位。
     * 支持直接激活单位和投射物来源；刷怪点自身生成的单位不计入。
     */
    private boolean isHywActivator(Entity entity) {
        if (entity == null || !entity.isAlive()) {
            return false;
        }

        Entity activator = entity;
        // 如果是投射物，检查所有者是否是 BaseCombatSupport
        if (entity instanceof Projectile projectile) {
            activator = projectile.getOwner();
        }

        return activator instanceof BaseCombatSupport && !isSpawnPointSpawned(activator);
    }

    /**
     * Tags the entity, every vehicle up the riding chain, and all indirect passengers, so the
     * whole stack is excluded from activation.
     */
    private static void markAsSpawnPointSpawned(Entity entity) {
        entity.addTag(SPAWN_POINT_SPAWNED_ENTITY_TAG);

        Entity vehicle = entity.getVehicle();
        while (vehicle != null) {
            vehicle.addTag(SPAWN_POINT_SPAWNED_ENTITY_TAG);
            vehicle = vehicle.getVehicle();
        }

        for (Entity passenger : entity.getIndirectPassengers()) {
            passenger.addTag(SPAWN_POINT_SPAWNED_ENTITY_TAG);
        }
    }

    /**
     * 刷怪点生成物会以实体乘骑链附着在一起。标签传播同时覆盖实际激活体和其它乘客。
     */
    private static boolean isSpawnPointSpawned(Entity entity) {
        if (entity.getTags().contains(SPAWN_POINT_SPAWNED_ENTITY_TAG)) {
            return true;
        }

        Entity vehicle = entity.getVehicle();
        while (vehicle != null) {
            if (vehicle.getTags().contains(SPAWN_POINT_SPAWNED_ENTITY_TAG)) {
                markAsSpawnPointSpawned(entity);
                return true;
            }
            vehicle = vehicle.getVehicle();
        }

        for (Entity passenger : entity.getIndirectPassengers()) {
            if (passenger.getTags().contains(SPAWN_POINT_SPAWNED_ENTITY_TAG)) {
                markAsSpawnPointSpawned(entity);
                return true;
            }
        }

        return false;
    }

    /**
     * Only players qualify, and spectators never do. Creative players are excluded only when the
     * survival/adventure filter is on.
     */
    private boolean canActivateSpawnPoint(Entity entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        if (survivalOrAdventureOnlyActivation) {
            return !player.isCreative() && !player.isSpectator();
        }
        return !player.isSpectator();
    }
}
