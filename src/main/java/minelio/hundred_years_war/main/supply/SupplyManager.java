/*
 * Links combat units to supply sources, drains those sources as game time passes, and weakens and
 * then slowly damages units that have no supply. All state lives in static concurrent maps:
 * relations keyed by entity UUID, sources keyed by source UUID, and wall-clock timers for damage,
 * the start of no-supply and owner hints. Relations are also indexed into 20 buckets by UUID hash,
 * and tick processes only the bucket matching the current game time, so each relation is visited
 * once per 20 game ticks. A relation that fails a check in tick is removed and rebuilt through
 * tryEstablishSupply, which picks the nearest friendly, in-range, non-empty source. saveData and
 * loadData write and read this state as compressed NBT, and loadData first wipes everything in
 * memory.
 */
package minelio.hundred_years_war.main.supply;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * Has no instance state: every caller shares the same static maps, whichever level it passes in,
 * so sources are tied to a level only by the dimension they record.
 */
public class SupplyManager {
    
    // 补给类型枚举
    public enum SupplySourceType {
        /**
         * A supply point source is identified by its block entity's UUID and found again through
         * its stored block position and dimension.
         */
        SUPPLY_POINT,  // 补给点（兵营）
        /**
         * A player source uses the player's UUID as its source id, and tick follows that player's
         * current position.
         */
        PLAYER         // 玩家（后备）
    }
    
    // 补给关系类
    public static class SupplyRelation {
        /**
         * One unit's link to exactly one source. Positions are cached so distance can still be
         * checked; tick refreshes lastKnownEntityPos on each visit, but sourcePos is refreshed
         * only for player sources.
         */
        private final UUID entityId;
        private final UUID sourceId;
        private final SupplySourceType sourceType;
        private BlockPos lastKnownEntityPos;
        private BlockPos sourcePos;
        /**
         * Wall-clock milliseconds of the last successful consumption; isExpired measures against
         * it, and it is persisted, so time while the server is stopped also counts toward expiry.
         */
        private long lastSupplyTime;
        private long establishedTime;
        /**
         * Game tick up to which consumption has been charged; Long.MIN_VALUE means not started, so
         * the first consumeElapsedGameTicks call only records the tick.
         */
        private long lastProcessedGameTime = Long.MIN_VALUE;
        private double dailyConsumption;
        /**
         * Consecutive visits on which the entity was absent although its chunk was loaded;
         * markEntityPresent resets it.
         */
        private int missingLoadedChecks;
        
        public SupplyRelation(UUID entityId, UUID sourceId, SupplySourceType sourceType, 
                             BlockPos entityPos, BlockPos sourcePos) {
            this.entityId = entityId;
            this.sourceId = sourceId;
            this.sourceType = sourceType;
            this.lastKnownEntityPos = entityPos;
            this.sourcePos = sourcePos;
            // Both timestamps use the wall clock at construction; loadFromNbt overwrites them with
            // saved values.
            this.lastSupplyTime = System.currentTimeMillis();
            this.establishedTime = System.currentTimeMillis();
            this.dailyConsumption = 0.0D;
        }
        
        public void updateEntityPos(BlockPos pos) {
            this.lastKnownEntityPos = pos;
        }
        
        public void updateSupplyTime() {
            this.lastSupplyTime = System.currentTimeMillis();
        }
        
        public boolean isExpired() {
            // Example: last supplied at time T, so the relation counts as expired from T +
            // 1,200,001 ms onward; hasActiveSupply relies on this.
            return System.currentTimeMillis() - lastSupplyTime > SUPPLY_CHECK_INTERVAL;
        }
        
        public double getDistance() {
            // An unknown position yields Double.MAX_VALUE, so any range check treats the relation
            // as out of range.
            if (lastKnownEntityPos == null || sourcePos == null) return Double.MAX_VALUE;
            return Math.sqrt(lastKnownEntityPos.distSqr(sourcePos));
        }

        /**
         * Squared form lets tick compare against range * range without a square root.
         */
        public double getDistanceSqr() {
            if (lastKnownEntityPos == null || sourcePos == null) return Double.MAX_VALUE;
            return lastKnownEntityPos.distSqr(sourcePos);
        }
        
        /**
         * Null positions are left out of the tag so loadFromNbt can restore them as null.
         */
        public CompoundTag saveToNbt() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("EntityId", entityId);
            tag.putUUID("SourceId", sourceId);
            tag.putString("SourceType", sourceType.name());
            tag.putDouble("DailyConsumption", dailyConsumption);
            if (lastKnownEntityPos != null) {
                tag.putLong("EntityPos", lastKnownEntityPos.asLong());
            }
            if (sourcePos != null) {
                tag.putLong("SourcePos", sourcePos.asLong());
            }
            tag.putLong("LastSupplyTime", lastSupplyTime);
            tag.putLong("EstablishedTime", establishedTime);
            tag.putLong("LastProcessedGameTime", lastProcessedGameTime);
            return tag;
        }
        
        public static SupplyRelation loadFromNbt(CompoundTag tag) {
            UUID entityId = tag.getUUID("EntityId");
            UUID sourceId = tag.getUUID("SourceId");
            // valueOf throws IllegalArgumentException for an unrecognized name; loadData catches
            // only IOException, so that exception leaves loadData.
            SupplySourceType sourceType = SupplySourceType.valueOf(tag.getString("SourceType"));
            BlockPos entityPos = tag.contains("EntityPos") ? BlockPos.of(tag.getLong("EntityPos")) : null;
            BlockPos sourcePos = tag.contains("SourcePos") ? BlockPos.of(tag.getLong("SourcePos")) : null;
            
            SupplyRelation relation = new SupplyRelation(entityId, sourceId, sourceType, entityPos, sourcePos);
            // The constructor stamped the current time; the saved values replace it so expiry
            // continues from before the save.
            relation.lastSupplyTime = tag.getLong("LastSupplyTime");
            relation.establishedTime = tag.getLong("EstablishedTime");
            // Saves without this key keep the sentinel, so the first visit after loading charges
            // nothing.
            if (tag.contains("LastProcessedGameTime")) {
                relation.lastProcessedGameTime = tag.getLong("LastProcessedGameTime");
            }
            // Clamped so a negative stored value cannot reduce the totals in getDailyConsumption.
            relation.dailyConsumption = Math.max(0.0D, tag.getDouble("DailyConsumption"));
            return relation;
        }
        
        // Getter方法
        public UUID getEntityId() { return entityId; }
        public UUID getSourceId() { return sourceId; }
        public SupplySourceType getSourceType() { return sourceType; }
        public BlockPos getLastKnownEntityPos() { return lastKnownEntityPos; }
        public BlockPos getSourcePos() { return sourcePos; }
        public long getLastSupplyTime() { return lastSupplyTime; }

        /**
         * Returns the ticks since the previous call and moves the marker forward. Example: marker
         * 1000, current 1020 gives 20 and the marker becomes 1020. If the marker is unset or game
         * time has gone backwards, it resyncs and returns 0, so consumption is never negative.
         */
        public long consumeElapsedGameTicks(long currentGameTime) {
            if (lastProcessedGameTime == Long.MIN_VALUE || currentGameTime < lastProcessedGameTime) {
                lastProcessedGameTime = currentGameTime;
                return 0L;
            }
            long elapsedTicks = currentGameTime - lastProcessedGameTime;
            lastProcessedGameTime = currentGameTime;
            return elapsedTicks;
        }

        /**
         * Called when a relation is created, so the first charge covers only the ticks after
         * establishment.
         */
        public void initializeProcessingTime(long currentGameTime) {
            this.lastProcessedGameTime = currentGameTime;
        }
        
        public double getDailyConsumption() { return dailyConsumption; }

        public void setDailyConsumption(double dailyConsumption) {
            this.dailyConsumption = Math.max(0.0D, dailyConsumption);
        }

        public void markEntityPresent() {
            this.missingLoadedChecks = 0;
        }

        /**
         * Returns true on the third consecutive miss. tick calls it only after its other
         * conditions pass, so this takes at least three bucket visits, each 20 game ticks apart.
         */
        public boolean confirmMissingFromLoadedChunk() {
            missingLoadedChecks++;
            return missingLoadedChecks >= 3;
        }
    }
    
    // 补给源类
    public static class SupplySource {
        /**
         * A supply pool with a cap. supplyValue starts at 0 and is raised through addSupply or
         * setSupplyValue, both capped at maxSupplyValue. suppliedEntities records which units draw
         * from it and is pruned in tick.
         */
        private final UUID id;
        private final SupplySourceType type;
        private double supplyValue;
        private double maxSupplyValue;
        private final Set<UUID> suppliedEntities;
        private BlockPos blockPos; // For supply point blocks
        private ResourceKey<Level> dimension;
        /**
         * isSourceFriendlyWithEntity compares this with the unit's owner; when it is null, any
         * owned unit is accepted.
         */
        private UUID ownerId; // For player-owned supply sources
        
        public SupplySource(UUID id, SupplySourceType type, double maxSupplyValue) {
            this.id = id;
            this.type = type;
            this.supplyValue = 0.0;
            this.maxSupplyValue = maxSupplyValue;
            this.suppliedEntities = new HashSet<>();
        }
        
        public SupplySource(UUID id, SupplySourceType type, double maxSupplyValue, BlockPos blockPos) {
            this(id, type, maxSupplyValue);
            this.blockPos = blockPos;
        }

        public SupplySource(UUID id, SupplySourceType type, double maxSupplyValue, BlockPos blockPos, ResourceKey<Level> dimension) {
            this(id, type, maxSupplyValue, blockPos);
            this.dimension = dimension;
        }
        
        /**
         * Inclusive comparison: a balance of 5.0 can cover a request of 5.0 and ends at 0.
         */
        public boolean canSupply(double amount) {
            return supplyValue >= amount;
        }
        
        /**
         * All or nothing: a request larger than the balance takes nothing and returns false.
         */
        public boolean consumeSupply(double amount) {
            if (canSupply(amount)) {
                supplyValue -= amount;
                return true;
            }
            return false;
        }
        
        public void addSupply(double amount) {
            // Excess above the cap is discarded. Example: 9990 plus 50 with a cap of 10000 gives
            // 10000.
            supplyValue = Math.min(supplyValue + amount, maxSupplyValue);
        }
        
        public CompoundTag saveToNbt() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putString("Type", type.name());
            tag.putDouble("SupplyValue", supplyValue);
            tag.putDouble("MaxSupplyValue", maxSupplyValue);
            if (blockPos != null) {
                tag.putLong("BlockPos", blockPos.asLong());
            }
            if (dimension != null) {
                tag.putString("Dimension", dimension.location().toString());
            }
            if (ownerId != null) {
                tag.putUUID("OwnerId", ownerId);
            }
            
            ListTag entitiesList = new ListTag();
            for (UUID entityId : suppliedEntities) {
                CompoundTag entityTag = new CompoundTag();
                entityTag.putUUID("EntityId", entityId);
                entitiesList.add(entityTag);
            }
            tag.put("SuppliedEntities", entitiesList);
            
            return tag;
        }
        
        public static SupplySource loadFromNbt(CompoundTag tag) {
            UUID id = tag.getUUID("Id");
            SupplySourceType type = SupplySourceType.valueOf(tag.getString("Type"));
            // The cap comes from the type constant, and the saved MaxSupplyValue is not read; a
            // later registerSupplySource replaces it through setMaxSupplyValue.
            double maxSupplyValue = type == SupplySourceType.PLAYER ? PLAYER_MAX_SUPPLY : SUPPLY_POINT_MAX_SUPPLY;
            BlockPos blockPos = tag.contains("BlockPos") ? BlockPos.of(tag.getLong("BlockPos")) : null;
            
            SupplySource source = blockPos != null ? 
                new SupplySource(id, type, maxSupplyValue, blockPos) :
                new SupplySource(id, type, maxSupplyValue);
            if (tag.contains("Dimension")) {
                source.dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dimension")));
            }
            // Assigned directly rather than through setSupplyValue, so this value is not clamped
            // to the cap chosen above.
            source.supplyValue = tag.getDouble("SupplyValue");
            
            if (tag.contains("OwnerId")) {
                source.ownerId = tag.getUUID("OwnerId");
            }
            
            ListTag entitiesList = tag.getList("SuppliedEntities", 10); // 10 is CompoundTag type
            for (int i = 0; i < entitiesList.size(); i++) {
                CompoundTag entityTag = entitiesList.getCompound(i);
                source.suppliedEntities.add(entityTag.getUUID("EntityId"));
            }
            
            return source;
        }
        
        // Getter方法
        public UUID getId() { return id; }
        public SupplySourceType getType() { return type; }
        public double getSupplyValue() { return supplyValue; }
        public double getMaxSupplyValue() { return maxSupplyValue; }
        /**
         * Returns the live set; this class adds to it in tryEstablishSupply, removes from it in
         * removeSupplyRelation and prunes it in tick.
         */
        public Set<UUID> getSuppliedEntities() { return suppliedEntities; }
        public void setSupplyValue(double value) { 
            // Only the upper bound is enforced; tick uses this to zero a source that cannot cover
            // a charge.
            this.supplyValue = Math.min(value, maxSupplyValue);
        }
        public BlockPos getBlockPos() { return blockPos; }
        public void setBlockPos(BlockPos pos) { this.blockPos = pos; }
        public ResourceKey<Level> getDimension() { return dimension; }
        public void setDimension(ResourceKey<Level> dimension) { this.dimension = dimension; }
        public UUID getOwnerId() { return ownerId; }
        public void setOwnerId(UUID ownerId) { this.ownerId = ownerId; }
        /**
         * Changing the cap does not lower a current value that is already above it.
         */
        public void setMaxSupplyValue(double maxSupplyValue) { this.maxSupplyValue = maxSupplyValue; }
    }
    
    // 数据存储
    private static final Map<UUID, SupplyRelation> entityRelations = new ConcurrentHashMap<>(); // 实体ID -> 补给关系
    private static final Map<UUID, SupplySource> supplySources = new ConcurrentHashMap<>(); // 补给源ID -> 补给源
    /**
     * Wall-clock milliseconds of the last starvation hit, used to space hits at least
     * DAMAGE_INTERVAL apart.
     */
    private static final Map<UUID, Long> lastDamageTime = new ConcurrentHashMap<>(); // 实体ID -> 最后伤害时间
    private static final Map<UUID, Long> noSupplyStartTime = new ConcurrentHashMap<>(); // 实体ID -> 无补给开始时间
    /**
     * Keyed by owner rather than unit, so one owner gets at most one hint per interval across all
     * units; saveData does not persist it.
     */
    private static final Map<UUID, Long> lastNoSupplyDamageHintTime = new ConcurrentHashMap<>(); // 所有者UUID -> 上次无补给受伤提示时间
    /**
     * Together with the game-time modulo in tick, each relation is processed once every 20 game
     * ticks.
     */
    private static final int SUPPLY_RELATION_BUCKET_COUNT = 20;
    /**
     * Each entity UUID sits in exactly one bucket, chosen by getSupplyRelationBucket;
     * putSupplyRelation and removeSupplyRelationEntry keep the buckets in step with
     * entityRelations.
     */
    private static final List<Set<UUID>> supplyRelationBuckets = createSupplyRelationBuckets();
    
    // 常量
    public static final double PLAYER_MAX_SUPPLY = 2000.0; // 玩家最大补给值（后备）
    public static final double SUPPLY_POINT_MAX_SUPPLY = 10000.0; // 补给点最大补给值
    private static final double SUPPLY_RANGE = 100.0; // 补给建立范围
    private static final long SUPPLY_CHECK_INTERVAL = 1200000L; // 20分钟未补给视为过期（毫秒）
    private static final long DAMAGE_INTERVAL = 10000L; // 10秒伤害间隔（毫秒）
    private static final long DAMAGE_START_DELAY = 60000L; // 60秒无补给后开始伤害（毫秒）
    private static final long NO_SUPPLY_DAMAGE_HINT_INTERVAL = 5000L; // 同一玩家无补给受伤发包最小间隔（毫秒）
    private static final double NO_SUPPLY_DAMAGE_HINT_RANGE = 100.0D; // 受伤者与所属玩家最大可提示距离（格）
    private static final int NO_SUPPLY_EFFECT_DURATION = 24000; // 无补给状态效果持续时间（tick），恢复补给时移除
    private static final int NO_SUPPLY_WEAKNESS_LEVEL = 3; // 无补给：虚弱III
    private static final int NO_SUPPLY_SLOWNESS_LEVEL = 1; // 无补给：缓慢I
    private static final float MIN_SUPPLY_DAMAGE_HEALTH = 2.0F; // 无补给时至少保留1颗心
    // 日消耗按游戏内一天（24000 tick）计算
    private static final double TICKS_PER_MINECRAFT_DAY = 24000.0;

    /**
     * Concurrent key sets, so buckets can change while tick iterates a snapshot of one.
     */
    private static List<Set<UUID>> createSupplyRelationBuckets() {
        List<Set<UUID>> buckets = new ArrayList<>(SUPPLY_RELATION_BUCKET_COUNT);
        for (int i = 0; i < SUPPLY_RELATION_BUCKET_COUNT; i++) {
            buckets.add(ConcurrentHashMap.newKeySet());
        }
        return buckets;
    }

    private static int getSupplyRelationBucket(UUID entityId) {
        // floorMod keeps the index in 0..19 even for negative hash codes. Example: a hash of -7
        // maps to 13.
        return Math.floorMod(entityId.hashCode(), SUPPLY_RELATION_BUCKET_COUNT);
    }

    private static void putSupplyRelation(SupplyRelation relation) {
        // A replaced relation has the same UUID and so the same bucket; removing it and then
        // adding the new one leaves a single entry.
        SupplyRelation previous = entityRelations.put(relation.getEntityId(), relation);
        if (previous != null) {
            supplyRelationBuckets.get(getSupplyRelationBucket(previous.getEntityId())).remove(previous.getEntityId());
        }
        supplyRelationBuckets.get(getSupplyRelationBucket(relation.getEntityId())).add(relation.getEntityId());
    }

    /**
     * Removes the map entry and the bucket entry together; returns null when there was no
     * relation.
     */
    private static SupplyRelation removeSupplyRelationEntry(UUID entityId) {
        SupplyRelation removed = entityRelations.remove(entityId);
        supplyRelationBuckets.get(getSupplyRelationBucket(entityId)).remove(entityId);
        return removed;
    }

    private static void clearSupplyRelations() {
        entityRelations.clear();
        supplyRelationBuckets.forEach(Set::clear);
    }

    /**
     * Base rate times the global multiplier, both floored at zero. Example: 48 per day with a
     * multiplier of 1.5 gives 72 per day.
     */
    private static double getEffectiveDailySupplyConsumption(BaseCombatSupport entity) {
        double baseConsumption = Math.max(0.0D, entity.getDailySupplyConsumption());
        double multiplier = Math.max(0.0D, HywGlobalModifierConfig.INSTANCE.getGlobalSupplyConsumptionMultiplier());
        return baseConsumption * multiplier;
    }
    
    /**
     * 主要tick方法，每次只处理当前分桶内的补给关系
     */
    public static void tick(net.minecraft.server.level.ServerLevel level) {
        // 检查补给系统是否启用
        if (!ServerModConfig.INSTANCE.isEnableSupplySystem()) {
            return; // 系统禁用时不执行任何逻辑
        }

        // Two clocks: wall-clock milliseconds drive expiry and damage timing, and game ticks drive
        // consumption.
        long currentTime = System.currentTimeMillis();
        long currentGameTime = level.getGameTime();
        // Removals and re-establishments are collected during the loop and run afterward. The map
        // is keyed by UUID, so a unit is rebuilt at most once per call.
        Set<UUID> relationsToRemove = new HashSet<>();
        Map<UUID, BaseCombatSupport> relationsToReestablish = new HashMap<>();

        // Example: game time 1234 selects bucket 14, so only relations whose UUID hash falls in
        // bucket 14 are examined on this call.
        int bucketIndex = Math.floorMod(currentGameTime, SUPPLY_RELATION_BUCKET_COUNT);
        // Iterates a snapshot, so removals from the bucket during the pass do not disturb the
        // loop.
        for (UUID entityId : List.copyOf(supplyRelationBuckets.get(bucketIndex))) {
            SupplyRelation relation = entityRelations.get(entityId);
            if (relation == null) {
                // A bucket entry with no relation is left over from a removal, so it is dropped
                // here.
                supplyRelationBuckets.get(bucketIndex).remove(entityId);
                continue;
            }

            Entity entity = level.getEntity(entityId);
            if (entity instanceof BaseCombatSupport combatEntity) {
                // Finding the entity in this level resets the missing-from-chunk counter.
                relation.markEntityPresent();

                // Exempt units lose their link and penalties, and clearNoSupplyState also clears
                // their requiresSupply flag.
                if (isSupplyExempt(combatEntity)) {
                    clearNoSupplyState(combatEntity);
                    relationsToRemove.add(entityId);
                    continue;
                }

                // Units that no longer need supply or are dead are dropped without being rebuilt.
                if (!combatEntity.requiresSupply() || !entity.isAlive()) {
                    relationsToRemove.add(entityId);
                    continue;
                }

                relation.updateEntityPos(entity.blockPosition());

                SupplySource source = supplySources.get(relation.getSourceId());
                // This check and the following ones drop the relation and queue a forced rebuild,
                // so the unit can move to another source within the same call.
                if (source == null) {
                    relationsToRemove.add(entityId);
                    relationsToReestablish.put(entityId, combatEntity);
                    continue;
                }

                if (!sourceCanSupplyInLevel(source, level)) {
                    relationsToRemove.add(entityId);
                    relationsToReestablish.put(entityId, combatEntity);
                    continue;
                }

                // The player must be in this level; their current position becomes the source
                // position for the range check below.
                if (source.getType() == SupplySourceType.PLAYER) {
                    Player sourcePlayer = level.getPlayerByUUID(source.getId());
                    if (sourcePlayer == null) {
                        relationsToRemove.add(entityId);
                        relationsToReestablish.put(entityId, combatEntity);
                        continue;
                    }
                    relation.sourcePos = sourcePlayer.blockPosition();
                }

                // Uses the block entity's own range when it is present, otherwise the default 100
                // blocks.
                double sourceRange = getSourceRange(level, source);
                if (relation.getDistanceSqr() > sourceRange * sourceRange) {
                    relationsToRemove.add(entityId);
                    relationsToReestablish.put(entityId, combatEntity);
                    continue;
                }

                if (!isSourceFriendlyWithEntity(source, combatEntity)) {
                    relationsToRemove.add(entityId);
                    relationsToReestablish.put(entityId, combatEntity);
                    continue;
                }

                // Recomputed on each visit, so changes to the unit or to the global multiplier
                // take effect on the next visit.
                double dailyConsumption = getEffectiveDailySupplyConsumption(combatEntity);
                relation.setDailyConsumption(dailyConsumption);
                // Example: 48 per day is 0.002 per tick, and 20 elapsed ticks cost 0.04.
                double consumptionPerTick = dailyConsumption / TICKS_PER_MINECRAFT_DAY;
                long elapsedTicks = relation.consumeElapsedGameTicks(currentGameTime);
                double elapsedConsumption = consumptionPerTick * elapsedTicks;

                // No partial charge: a source that cannot cover the whole elapsed amount is
                // emptied and the unit is rerouted. Example: 0.03 left against a cost of 0.04 sets
                // the source to 0 and drops the relation.
                if (source.getSupplyValue() <= 0 || (elapsedConsumption > 0 && source.getSupplyValue() < elapsedConsumption)) {
                    if (source.getSupplyValue() > 0 && elapsedConsumption > 0) {
                        source.setSupplyValue(0.0);
                    }
                    relationsToRemove.add(entityId);
                    relationsToReestablish.put(entityId, combatEntity);
                    continue;
                }

                // A successful charge refreshes the wall-clock supply time and removes the three
                // penalty effects and the no-supply timer.
                if (source.consumeSupply(elapsedConsumption)) {
                    relation.updateSupplyTime();
                    combatEntity.asLivingEntity().removeEffect(MobEffects.HUNGER);
                    combatEntity.asLivingEntity().removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                    combatEntity.asLivingEntity().removeEffect(MobEffects.WEAKNESS);
                    noSupplyStartTime.remove(entityId);
                } else {
                    applyNoSupplyEffects(combatEntity, entityId, currentTime, level);
                    if (relation.isExpired()) {
                        Long lastDamage = lastDamageTime.get(entityId);
                        if (lastDamage == null || currentTime - lastDamage > DAMAGE_INTERVAL) {
                            applyNoSupplyDamage(combatEntity, entityId, currentTime, level);
                        }
                    }
                }
            } else if (entity != null && !entity.isAlive()) {
                // An entity found here that is not a combat unit and is dead is dropped without a
                // rebuild.
                relationsToRemove.add(entityId);
            } else if (entity == null && relation.getLastKnownEntityPos() != null
                    && relationBelongsToLevel(relation, level)
                    && level.hasChunkAt(relation.getLastKnownEntityPos())
                    && relation.confirmMissingFromLoadedChunk()) {
                // The relation is dropped only when the entity is missing from a loaded chunk of
                // this level for three visits. Relations whose chunk is unloaded are kept. The &&
                // order means the counter only advances when the earlier conditions hold.
                relationsToRemove.add(entityId);
            }
        }

        if (!relationsToRemove.isEmpty()) {
            for (UUID entityId : relationsToRemove) {
                // removeSupplyRelation also unlinks the unit from its source and clears its damage
                // and no-supply timers.
                removeSupplyRelation(entityId);
            }
        }

        if (!relationsToReestablish.isEmpty()) {
            for (BaseCombatSupport combatEntity : relationsToReestablish.values()) {
                // force skips the bucket check, so the rebuild happens now rather than on a later
                // matching tick.
                tryEstablishSupply(combatEntity, level, true);
            }
        }

        // Source upkeep runs once every 20 game ticks, not on every call.
        if (currentGameTime % 20L == 0L) {
            Iterator<Map.Entry<UUID, SupplySource>> sourceIterator = supplySources.entrySet().iterator();
            while (sourceIterator.hasNext()) {
                Map.Entry<UUID, SupplySource> sourceEntry = sourceIterator.next();
                SupplySource source = sourceEntry.getValue();
                // Player sources pass for every level; supply points pass only for their recorded
                // dimension, or for any level if none is recorded.
                if (!sourceBelongsToLevel(source, level)) {
                    continue;
                }

                // Prunes ids that no longer have a relation with any source.
                source.getSuppliedEntities().removeIf(suppliedEntityId -> !entityRelations.containsKey(suppliedEntityId));

                if (source.getSupplyValue() <= 0 && !source.getSuppliedEntities().isEmpty()) {
                    // Copied because removeSupplyRelation removes ids from this set while the loop
                    // runs.
                    for (UUID entityId : new ArrayList<>(source.getSuppliedEntities())) {
                        removeSupplyRelation(entityId);
                        Entity entity = level.getEntity(entityId);
                        if (entity instanceof BaseCombatSupport combatEntity) {
                            tryEstablishSupply(combatEntity, level, true);
                        }
                    }
                }

                if (source.getType() == SupplySourceType.SUPPLY_POINT) {
                    // A supply point with no block entity at its stored position is deleted only
                    // if its dimension is recorded; one with no recorded dimension is kept.
                    BlockEntity blockEntity = findSupplyPointBlockEntity(level, source.getId());
                    if (blockEntity == null && source.getDimension() != null) {
                        for (UUID entityId : new ArrayList<>(source.getSuppliedEntities())) {
                            removeSupplyRelation(entityId);
                        }
                        sourceIterator.remove();
                    }
                }
            }
        }
    }
    
    /**
     * 尝试为实体建立补给关系
     */
    public static void tryEstablishSupply(BaseCombatSupport entity, Level level) {
        // The public entry point obeys the bucket schedule, so repeated calls for the same unit
        // only act on its matching tick.
        tryEstablishSupply(entity, level, false);
    }

    /**
     * Checks run in order: a dead or removed unit is cleared, an exempt unit is cleared, a unit
     * that needs no supply or a disabled system is a no-op, and an existing relation is kept.
     */
    private static void tryEstablishSupply(BaseCombatSupport entity, Level level, boolean force) {
        LivingEntity livingEntity = entity.asLivingEntity();
        if (!livingEntity.isAlive() || livingEntity.isRemoved()) {
            removeSupplyRelation(entity.getUUID());
            return;
        }

        if (isSupplyExempt(entity)) {
            clearNoSupplyState(entity);
            removeSupplyRelation(entity.getUUID());
            return;
        }

        if (!entity.requiresSupply()) {
            return;
        }

        // 检查补给系统是否启用
        if (!ServerModConfig.INSTANCE.isEnableSupplySystem()) {
            return; // 系统禁用时不执行任何逻辑
        }

        UUID entityId = livingEntity.getUUID();
        if (entityRelations.containsKey(entityId)) {
            return;
        }

        long currentGameTime = level.getGameTime();
        // Example: a unit in bucket 7 continues only when gameTime mod 20 is 7, unless force is
        // set.
        if (!force && getSupplyRelationBucket(entityId) != Math.floorMod(currentGameTime, SUPPLY_RELATION_BUCKET_COUNT)) {
            return;
        }

        BlockPos entityPos = livingEntity.blockPosition();

        SupplySource nearestSource = null;
        double nearestDistanceSqr = Double.MAX_VALUE;
        BlockPos nearestSourcePos = null;

        // Scans every registered source and keeps the closest one that passes all the checks.
        for (Map.Entry<UUID, SupplySource> entry : supplySources.entrySet()) {
            SupplySource source = entry.getValue();
            if (!sourceBelongsToLevel(source, level)) {
                continue;
            }

            BlockPos sourcePos = null;
            // Default used for player sources; supply points replace it with their block entity's
            // range.
            double sourceRange = SUPPLY_RANGE;

            if (source.getType() == SupplySourceType.SUPPLY_POINT) {
                sourcePos = source.getBlockPos();
                if (sourcePos == null) {
                    continue;
                }
                BlockEntity blockEntity = level.getBlockEntity(sourcePos);
                if (!(blockEntity instanceof SupplyPointBlockEntity supplyPoint)) {
                    continue;
                }
                // Records the dimension once the block entity is found, so later level checks for
                // this source are exact.
                source.setDimension(level.dimension());
                sourceRange = supplyPoint.getSupplyRange();
            } else if (source.getType() == SupplySourceType.PLAYER) {
                // An offline player, or one in another level, returns null and the source is
                // skipped.
                Player player = level.getPlayerByUUID(source.getId());
                if (player != null) {
                    sourcePos = player.blockPosition();
                }
            }

            if (sourcePos == null) {
                continue;
            }

            double distanceSqr = entityPos.distSqr(sourcePos);
            // A strict >= keeps the first source found on a tie. The range bound is inclusive: a
            // squared distance of 10000 with a range of 100 is accepted.
            if (distanceSqr >= nearestDistanceSqr
                    || distanceSqr > sourceRange * sourceRange
                    || source.getSupplyValue() <= 0
                    || !isSourceFriendlyWithEntity(source, entity)) {
                continue;
            }

            nearestSource = source;
            nearestDistanceSqr = distanceSqr;
            nearestSourcePos = sourcePos;
        }

        if (nearestSource != null) {
            SupplyRelation relation = new SupplyRelation(entityId, nearestSource.getId(), nearestSource.getType(),
                    entityPos, nearestSourcePos);
            relation.setDailyConsumption(getEffectiveDailySupplyConsumption(entity));
            // Sets the baseline so nothing is charged for ticks before the link existed.
            relation.initializeProcessingTime(currentGameTime);
            putSupplyRelation(relation);
            nearestSource.getSuppliedEntities().add(entityId);
        } else if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            // With no usable source, penalties start at once and the no-supply timer begins.
            applyNoSupplyEffects(entity, entityId, System.currentTimeMillis(), serverLevel);
        }
    }

    /**
     * Falls back to SUPPLY_RANGE for player sources and for points whose block entity is absent.
     */
    private static double getSourceRange(Level level, SupplySource source) {
        if (source.getType() == SupplySourceType.SUPPLY_POINT && source.getBlockPos() != null) {
            BlockEntity blockEntity = level.getBlockEntity(source.getBlockPos());
            if (blockEntity instanceof SupplyPointBlockEntity supplyPoint) {
                return supplyPoint.getSupplyRange();
            }
            return SUPPLY_RANGE;
        }
        return SUPPLY_RANGE;
    }
    
    /**
     * 移除实体的补给关系
     */
    public static void removeSupplyRelation(UUID entityId) {
        // Does nothing harmful when the unit has no relation; the timers are cleared either way.
        SupplyRelation relation = removeSupplyRelationEntry(entityId);
        if (relation != null) {
            SupplySource source = supplySources.get(relation.getSourceId());
            if (source != null) {
                source.getSuppliedEntities().remove(entityId);
            }
        }
        lastDamageTime.remove(entityId);
        noSupplyStartTime.remove(entityId);
    }
    
    /**
     * 注册补给源
     */
    public static void registerSupplySource(UUID sourceId, SupplySourceType type, double maxSupply) {
        // The first registration creates an empty source at zero supply; later ones only update
        // the cap.
        SupplySource source = supplySources.get(sourceId);
        if (source == null) {
            source = new SupplySource(sourceId, type, maxSupply);
            supplySources.put(sourceId, source);
        } else {
            // 更新最大补给值
            source.setMaxSupplyValue(maxSupply);
        }
        
        // 对于玩家补给源，设置OwnerId
        if (type == SupplySourceType.PLAYER && source.getOwnerId() == null) {
            source.setOwnerId(sourceId); // 对于玩家，SourceID = OwnerID
        }
    }
    
    /**
     * 注册补给点（重载方法，带位置信息）
     */
    public static void registerSupplySource(UUID sourceId, SupplySourceType type, double maxSupply, BlockPos blockPos) {
        // With a null dimension, an existing source loses its recorded dimension until a level
        // check finds its block entity again.
        registerSupplySource(sourceId, type, maxSupply, blockPos, null);
    }

    public static void registerSupplySource(UUID sourceId, SupplySourceType type, double maxSupply, BlockPos blockPos,
                                            ResourceKey<Level> dimension) {
        SupplySource source = supplySources.get(sourceId);
        if (source == null) {
            source = new SupplySource(sourceId, type, maxSupply, blockPos, dimension);
            supplySources.put(sourceId, source);
        } else {
            source.setMaxSupplyValue(maxSupply);
            source.setBlockPos(blockPos);
            source.setDimension(dimension);
        }

        if (type == SupplySourceType.PLAYER && source.getOwnerId() == null) {
            source.setOwnerId(sourceId);
        }
    }
    
    /**
     * 注销补给源
     */
    public static void unregisterSupplySource(UUID sourceId) {
        // The source is already out of the map, so relations are removed directly instead of
        // through removeSupplyRelation, which would look the source up.
        SupplySource source = supplySources.remove(sourceId);
        if (source != null) {
            // 移除所有相关补给关系
            for (UUID entityId : new ArrayList<>(source.getSuppliedEntities())) {
                removeSupplyRelationEntry(entityId);
                lastDamageTime.remove(entityId);
                noSupplyStartTime.remove(entityId);
            }
        }
    }
    
    /**
     * 获取补给源
     */
    public static SupplySource getSupplySource(UUID sourceId) {
        // Returns the live object, so callers' changes affect the running state.
        return supplySources.get(sourceId);
    }
    
    /**
     * 将食物转换为补给点（玩家部署补给点时调用）
     * @param foodValue 食物值
     * @return 转换后的补给值
     */
    public static double convertFoodToSupply(int foodValue) {
        // 将食物转换为补给点（玩家补给）
        return foodValue * 0.5; // 简化转换比例
    }

    /**
     * Sums the daily rates of relations that still point at this source, which skips stale ids.
     * Example: units at 48 and 24 give 72.
     */
    public static double getDailyConsumption(UUID sourceId) {
        SupplySource source = supplySources.get(sourceId);
        if (source == null) {
            return 0.0D;
        }

        double totalConsumption = 0.0D;
        for (UUID entityId : source.getSuppliedEntities()) {
            SupplyRelation relation = entityRelations.get(entityId);
            if (relation != null && relation.getSourceId().equals(sourceId)) {
                totalConsumption += Math.max(0.0D, relation.getDailyConsumption());
            }
        }
        return totalConsumption;
    }
    
    /**
     * 查找补给点方块实体
     */
    private static BlockEntity findSupplyPointBlockEntity(Level level, UUID blockEntityId) {
        // Looks the source up by id and returns whatever block entity is at its stored position,
        // or null if the source is in another dimension.
        SupplySource source = supplySources.get(blockEntityId);
        if (source != null && source.getBlockPos() != null) {
            if (!sourceBelongsToLevel(source, level)) {
                return null;
            }
            return level.getBlockEntity(source.getBlockPos());
        }
        return null;
    }

    /**
     * Loose check: player sources and supply points with no recorded dimension belong to every
     * level.
     */
    private static boolean sourceBelongsToLevel(SupplySource source, Level level) {
        if (source == null || level == null) {
            return false;
        }
        if (source.getType() != SupplySourceType.SUPPLY_POINT) {
            return true;
        }
        ResourceKey<Level> dimension = source.getDimension();
        return dimension == null || dimension.equals(level.dimension());
    }

    /**
     * Stricter than sourceBelongsToLevel. A player source needs the player in this level. A supply
     * point with no recorded dimension needs a loaded chunk and a block entity whose id matches;
     * on a match the dimension is recorded.
     */
    private static boolean relationBelongsToLevel(SupplyRelation relation, Level level) {
        SupplySource source = supplySources.get(relation.getSourceId());
        if (source == null) {
            return false;
        }
        if (source.getType() != SupplySourceType.SUPPLY_POINT) {
            return level.getPlayerByUUID(source.getId()) != null;
        }
        if (source.getDimension() != null) {
            return source.getDimension().equals(level.dimension());
        }
        BlockPos sourcePos = source.getBlockPos();
        if (sourcePos == null || !level.hasChunkAt(sourcePos)) {
            return false;
        }
        if (level.getBlockEntity(sourcePos) instanceof SupplyPointBlockEntity supplyPoint
                && source.getId().equals(supplyPoint.getBlockEntityId())) {
            source.setDimension(level.dimension());
            return true;
        }
        return false;
    }

    /**
     * A supply point with no recorded dimension counts only if its block entity is found here, and
     * that fixes its dimension to this level.
     */
    private static boolean sourceCanSupplyInLevel(SupplySource source, Level level) {
        if (!sourceBelongsToLevel(source, level)) {
            return false;
        }
        if (source.getType() == SupplySourceType.SUPPLY_POINT && source.getDimension() == null) {
            BlockPos sourcePos = source.getBlockPos();
            if (sourcePos == null) {
                return false;
            }
            BlockEntity blockEntity = level.getBlockEntity(sourcePos);
            if (blockEntity instanceof SupplyPointBlockEntity) {
                source.setDimension(level.dimension());
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * 保存数据
     */
    public static void saveData(Path savePath) throws IOException {
        // Writes four lists: relations, sources, damage times and no-supply start times; owner
        // hint times are not saved.
        CompoundTag rootTag = new CompoundTag();
        
        // 保存补给关系
        ListTag relationsList = new ListTag();
        for (SupplyRelation relation : entityRelations.values()) {
            relationsList.add(relation.saveToNbt());
        }
        rootTag.put("Relations", relationsList);
        
        // 保存补给源
        ListTag sourcesList = new ListTag();
        for (SupplySource source : supplySources.values()) {
            sourcesList.add(source.saveToNbt());
        }
        rootTag.put("Sources", sourcesList);
        
        // 保存伤害时间
        ListTag damageList = new ListTag();
        for (Map.Entry<UUID, Long> entry : lastDamageTime.entrySet()) {
            CompoundTag damageTag = new CompoundTag();
            damageTag.putUUID("EntityId", entry.getKey());
            damageTag.putLong("LastDamage", entry.getValue());
            damageList.add(damageTag);
        }
        rootTag.put("DamageTimes", damageList);
        
        // 保存无补给开始时间
        ListTag noSupplyList = new ListTag();
        for (Map.Entry<UUID, Long> entry : noSupplyStartTime.entrySet()) {
            CompoundTag noSupplyTag = new CompoundTag();
            noSupplyTag.putUUID("EntityId", entry.getKey());
            noSupplyTag.putLong("StartTime", entry.getValue());
            noSupplyList.add(noSupplyTag);
        }
        rootTag.put("NoSupplyTimes", noSupplyList);
        
        // Written as GZIP-compressed NBT, which readCompressed in loadData expects.
        NbtIo.writeCompressed(rootTag, savePath);
    }
    
    /**
     * 加载数据
     */
    public static void loadData(Path savePath) {
        // 清空现有数据
        clearSupplyRelations();
        // Cleared before the file check, so a missing file leaves the manager empty.
        supplySources.clear();
        lastDamageTime.clear();
        noSupplyStartTime.clear();
        lastNoSupplyDamageHintTime.clear();
        
        if (!Files.exists(savePath)) {
            return;
        }
        
        try {
            // unlimitedHeap sets no size limit on the data read.
            CompoundTag rootTag = NbtIo.readCompressed(savePath, NbtAccounter.unlimitedHeap());
            
            // 加载补给关系
            ListTag relationsList = rootTag.getList("Relations", 10); // 10 is CompoundTag type
            for (int i = 0; i < relationsList.size(); i++) {
                SupplyRelation relation = SupplyRelation.loadFromNbt(relationsList.getCompound(i));
                // Sources' supplied-entity sets come from their own saved lists, not from these
                // relations.
                putSupplyRelation(relation);
            }
            
            // 加载补给源
            ListTag sourcesList = rootTag.getList("Sources", 10); // 10 is CompoundTag type
            for (int i = 0; i < sourcesList.size(); i++) {
                SupplySource source = SupplySource.loadFromNbt(sourcesList.getCompound(i));
                // 为玩家补给源设置OwnerId（如果还未设置）
                if (source.getType() == SupplySourceType.PLAYER && source.getOwnerId() == null) {
                    source.setOwnerId(source.getId()); // 对于玩家，SourceID = OwnerID
                }
                supplySources.put(source.getId(), source);
            }
            
            // 加载伤害时间
            ListTag damageList = rootTag.getList("DamageTimes", 10); // 10 is CompoundTag type
            for (int i = 0; i < damageList.size(); i++) {
                CompoundTag damageTag = damageList.getCompound(i);
                lastDamageTime.put(damageTag.getUUID("EntityId"), damageTag.getLong("LastDamage"));
            }
            
            // 加载无补给开始时间
            if (rootTag.contains("NoSupplyTimes")) {
                ListTag noSupplyList = rootTag.getList("NoSupplyTimes", 10); // 10 is CompoundTag type
                for (int i = 0; i < noSupplyList.size(); i++) {
                    CompoundTag noSupplyTag = noSupplyList.getCompound(i);
                    noSupplyStartTime.put(noSupplyTag.getUUID("EntityId"), noSupplyTag.getLong("StartTime"));
                }
            }
            
        } catch (IOException e) {
            // On an I/O error the trace is printed and whatever loaded before the failure is kept.
            e.printStackTrace();
        }
    }
    
    // Getter方法
    public static Map<UUID, SupplyRelation> getEntityRelations() { return new HashMap<>(entityRelations); }
    /**
     * Both getters return new maps, but the relation and source objects inside are the live ones.
     */
    public static Map<UUID, SupplySource> getSupplySources() { return new HashMap<>(supplySources); }
    
    /**
     * 设置补给源的拥有者
     */
    public static void setSupplySourceOwner(UUID sourceId, UUID ownerId) {
        // Does nothing if the source is not registered.
        SupplySource source = supplySources.get(sourceId);
        if (source != null) {
            source.setOwnerId(ownerId);
        }
    }
    
    /**
     * 检查实体是否有有效补给
     */
    public static boolean hasActiveSupply(BaseCombatSupport entity) {
        // Exempt units, a disabled system and units that need no supply count as supplied;
        // otherwise the unit needs a relation that has not expired by wall clock.
        if (entity == null) return false;
        
        // 免补给单位始终视为有补给
        if (isSupplyExempt(entity)) {
            return true;
        }

        if (!ServerModConfig.INSTANCE.isEnableSupplySystem()) {
            return true; // 系统禁用时返回true
        }
        if (!entity.requiresSupply()) {
            return true; // 不需要补给的实体始终返回true
        }
        
        SupplyRelation relation = entityRelations.get(entity.getUUID());
        return relation != null && !relation.isExpired();
    }

    private static boolean isSupplyExempt(BaseCombatSupport entity) {
        return entity instanceof SiegeUnit;
    }

    private static void clearNoSupplyState(BaseCombatSupport entity) {
        // Clearing the flag makes later tryEstablishSupply calls stop at the requiresSupply check.
        entity.setRequiresSupply(false);
        LivingEntity livingEntity = entity.asLivingEntity();
        livingEntity.removeEffect(MobEffects.HUNGER);
        livingEntity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        livingEntity.removeEffect(MobEffects.WEAKNESS);
    }

    private static boolean isSourceFriendlyWithEntity(SupplySource source, BaseCombatSupport entity) {
        if (source == null || entity == null) {
            return false;
        }

        // Units without an owner can never be supplied.
        UUID entityOwner = entity.getOwnerUUID();
        if (entityOwner == null) {
            // 无主单位不能被补给。
            return false;
        }

        // Fills in a missing player-source owner on demand, as registration and loading do.
        if (source.getType() == SupplySourceType.PLAYER && source.getOwnerId() == null) {
            source.setOwnerId(source.getId());
        }
        UUID sourceOwner = source.getOwnerId();
        // A source with no owner supplies any owned unit.
        if (sourceOwner == null) {
            return true;
        }
        if (sourceOwner.equals(entityOwner)) {
            return true;
        }

        // Checks both directions: HOSTILE either way blocks supply, FRIENDLY or CONTROL either way
        // allows it, and any other result is refused.
        RelationSystem.RelationType forward = RelationSystem.getRelation(sourceOwner, entityOwner);
        RelationSystem.RelationType backward = RelationSystem.getRelation(entityOwner, sourceOwner);
        if (forward == RelationSystem.RelationType.HOSTILE || backward == RelationSystem.RelationType.HOSTILE) {
            return false;
        }
        return forward == RelationSystem.RelationType.FRIENDLY
                || forward == RelationSystem.RelationType.CONTROL
                || backward == RelationSystem.RelationType.FRIENDLY
                || backward == RelationSystem.RelationType.CONTROL;
    }

    /**
     * Deals 1 starvation damage. The damage time is recorded even when hurt returns false, so
     * attempts stay spaced DAMAGE_INTERVAL apart.
     */
    private static void applyNoSupplyDamage(BaseCombatSupport entity, UUID entityId, long currentTime, net.minecraft.server.level.ServerLevel level) {
        LivingEntity livingEntity = entity.asLivingEntity();
        boolean damaged = livingEntity.hurt(livingEntity.damageSources().starve(), 1.0F);
        lastDamageTime.put(entityId, currentTime);
        if (!damaged) {
            return;
        }

        UUID ownerId = entity.getOwnerUUID();
        if (ownerId == null) {
            return;
        }

        // At most one hint per owner every 5000 ms, whichever unit was hurt.
        Long lastHintTime = lastNoSupplyDamageHintTime.get(ownerId);
        if (lastHintTime != null && currentTime - lastHintTime < NO_SUPPLY_DAMAGE_HINT_INTERVAL) {
            return;
        }

        ServerPlayer ownerPlayer = level.getServer().getPlayerList().getPlayer(ownerId);
        // A hint goes out only if the owner is online, in the same level and within 100 blocks of
        // the hurt unit.
        if (ownerPlayer == null
                || ownerPlayer.level() != level
                || ownerPlayer.distanceToSqr(livingEntity) > NO_SUPPLY_DAMAGE_HINT_RANGE * NO_SUPPLY_DAMAGE_HINT_RANGE) {
            return;
        }

        ServerPacketHandler.sendNoSupplyDamageHint(ownerPlayer);
        lastNoSupplyDamageHintTime.put(ownerId, currentTime);
    }

    private static void applyNoSupplyEffects(BaseCombatSupport entity, UUID entityId, long currentTime, net.minecraft.server.level.ServerLevel level) {
        // putIfAbsent keeps the first start time, so the duration grows across calls until supply
        // returns.
        noSupplyStartTime.putIfAbsent(entityId, currentTime);
        long noSupplyDuration = currentTime - noSupplyStartTime.get(entityId);
        LivingEntity livingEntity = entity.asLivingEntity();

        livingEntity.addEffect(new MobEffectInstance(MobEffects.HUNGER, 60, 0, false, false));
        livingEntity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, NO_SUPPLY_EFFECT_DURATION,
                Math.max(0, NO_SUPPLY_SLOWNESS_LEVEL - 1), false, false));
        livingEntity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, NO_SUPPLY_EFFECT_DURATION,
                Math.max(0, NO_SUPPLY_WEAKNESS_LEVEL - 1), false, false));

        // The particle shows only when the call lands on a tickCount that is a multiple of 40.
        if (livingEntity.tickCount % 40 == 0) {
            level.sendParticles(ParticleTypes.ANGRY_VILLAGER,
                    livingEntity.getX(),
                    livingEntity.getY() + livingEntity.getBbHeight() + 0.3,
                    livingEntity.getZ(),
                    1, 0.3, 0.3, 0.3, 0.0);
        }

        // Example: without supply since T, at T + 61,000 ms with health 10 (above 2.0) and no hit
        // in the last 10,000 ms, 1 damage is dealt. A unit at exactly 2.0 health is spared.
        if (noSupplyDuration > DAMAGE_START_DELAY) {
            Long lastDamage = lastDamageTime.get(entityId);
            if (livingEntity.getHealth() > MIN_SUPPLY_DAMAGE_HEALTH
                    && (lastDamage == null || currentTime - lastDamage > DAMAGE_INTERVAL)) {
                applyNoSupplyDamage(entity, entityId, currentTime, level);
            }
        }
    }
}
