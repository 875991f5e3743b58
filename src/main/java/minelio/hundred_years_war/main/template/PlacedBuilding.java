/*
 * Records one building placed in the world: its id, template, inclusive block corners, entrance,
 * placer, time, rotation, placing yaw and a damaged flag, plus the blocks of the connection layer
 * beneath it and the blocks it covered. The CompoundTag constructor reads back what save() writes,
 * and it also accepts older tags without rotation, yaw or the palette-form covered block keys.
 * Overlap and containment checks treat minPos and maxPos as inclusive block corners, while the
 * cached AABB is padded by one block on the max side. Covered blocks live in CoveredBlockStorage,
 * which holds a palette of distinct states plus parallel position and palette-index arrays, and
 * they are handed out as CoveredBlock objects built on each read. The package-private take methods
 * let same-package code install lists or storage without the copy the public setters make.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class PlacedBuilding {
    private final UUID buildingId;          // 唯一标识
    private final String templateId;        // 关联的模板ID
    private final String templateName;      // 模板名称
    private final BlockPos minPos;          // 实体区域最小角
    private final BlockPos maxPos;          // 实体区域最大角
    private final BlockPos entrancePos;     // 实体入口
    private final String placedBy;          // 放置者
    private final long placedTime;          // 放置时间
    /**
     * Derived from minPos and maxPos in both constructors and never saved, so it always matches
     * the corners.
     */
    private final AABB boundingBox;         // 碰撞箱
    private final int rotation;             // 建筑旋转角度
    private final float currentPlayerYaw;   // 放置时玩家朝向
    /**
     * The only scalar field that changes after construction; it is written by save() and read back
     * on load.
     */
    private boolean damaged;                // 是否已被攻破
    /**
     * Replaced as a whole by setConnectionLayerBlocks and takeConnectionLayerBlocks, so views
     * handed out earlier keep showing the list that was current at the time.
     */
    private List<ConnectionBlock> connectionLayerBlocks; // 下方连接层方块
    /**
     * Starts as the shared empty storage, and every shown assignment replaces it with non-null
     * storage.
     */
    private CoveredBlockStorage coveredBlocks;     // 被建筑覆盖的方块

    /**
     * A null templateId or templateName becomes an empty string and a null placedBy becomes
     * "Unknown", so save() and the getters never see null for these. The corners are expected to
     * satisfy minPos <= maxPos on each axis, which contains() and intersectsChunk() rely on.
     */
    public PlacedBuilding(UUID buildingId, String templateId, String templateName,
                          BlockPos minPos, BlockPos maxPos, BlockPos entrancePos,
                          String placedBy, long placedTime, int rotation, float currentPlayerYaw) {
        this.buildingId = buildingId;
        this.templateId = templateId != null ? templateId : "";
        this.templateName = templateName != null ? templateName : "";
        this.minPos = minPos;
        this.maxPos = maxPos;
        this.entrancePos = entrancePos;
        this.placedBy = placedBy != null ? placedBy : "Unknown";
        this.placedTime = placedTime;
        this.boundingBox = createBoundingBox(minPos, maxPos);
        this.rotation = rotation;
        this.currentPlayerYaw = currentPlayerYaw;
        this.damaged = false;
        this.connectionLayerBlocks = new ArrayList<>();
        this.coveredBlocks = CoveredBlockStorage.empty();
    }

    /**
     * Rebuilds a building from a tag written by save(); the connection layer and covered blocks
     * stay empty when their keys are absent, because save() omits them when they are empty.
     */
    public PlacedBuilding(CompoundTag tag) {
        this.buildingId = tag.getUUID("buildingId");
        this.templateId = tag.getString("templateId");
        this.templateName = tag.getString("templateName");
        this.minPos = BlockPos.of(tag.getLong("minPos"));
        this.maxPos = BlockPos.of(tag.getLong("maxPos"));
        this.entrancePos = BlockPos.of(tag.getLong("entrancePos"));
        this.placedBy = tag.getString("placedBy");
        this.placedTime = tag.getLong("placedTime");
        this.boundingBox = createBoundingBox(minPos, maxPos);
        // 兼容旧数据，可能不存在
        this.rotation = tag.contains("rotation") ? tag.getInt("rotation") : 0;
        // Like rotation, yaw falls back to 0 for tags saved before the key existed.
        this.currentPlayerYaw = tag.contains("currentPlayerYaw") ? tag.getFloat("currentPlayerYaw") : 0.0f;
        this.damaged = tag.getBoolean("damaged");
        this.connectionLayerBlocks = new ArrayList<>();
        this.coveredBlocks = CoveredBlockStorage.empty();

        if (tag.contains("connectionLayerBlocks")) {
            // Type 10 is the NBT compound tag type, so only compound entries are read; each entry
            // uses the {"pos","state"} layout that ConnectionBlock.save writes.
            ListTag blockList = tag.getList("connectionLayerBlocks", 10);
            for (int i = 0; i < blockList.size(); i++) {
                CompoundTag graveTag = blockList.getCompound(i);
                ConnectionBlock block = ConnectionBlock.load(graveTag);
                this.connectionLayerBlocks.add(block);
            }
        }

        // The palette form is used only when all three keys are present, and it takes priority
        // over the legacy per-block "coveredBlocks" list. If only some of the three keys exist and
        // there is no legacy list, the covered blocks stay empty.
        if (tag.contains("coveredBlockPalette") && tag.contains("coveredBlockPositions")
                && tag.contains("coveredBlockStateIds")) {
            this.coveredBlocks = CoveredBlockStorage.fromSerialized(
                    tag.getList("coveredBlockPalette", 10),
                    tag.getLongArray("coveredBlockPositions"),
                    tag.getIntArray("coveredBlockStateIds")
            );
        } else if (tag.contains("coveredBlocks")) {
            this.coveredBlocks = CoveredBlockStorage.fromLegacy(tag.getList("coveredBlocks", 10));
        }
    }

    /**
     * Rotation and yaw are always written, so a tag saved here never takes the defaults in the
     * loading constructor.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("buildingId", buildingId);
        tag.putString("templateId", templateId != null ? templateId : "");
        tag.putString("templateName", templateName != null ? templateName : "");
        tag.putLong("minPos", minPos.asLong());
        tag.putLong("maxPos", maxPos.asLong());
        tag.putLong("entrancePos", entrancePos.asLong());
        tag.putString("placedBy", placedBy != null ? placedBy : "Unknown");
        tag.putLong("placedTime", placedTime);
        tag.putInt("rotation", rotation);
        tag.putFloat("currentPlayerYaw", currentPlayerYaw);
        tag.putBoolean("damaged", damaged);

        // 保存下方连接层方块
        if (connectionLayerBlocks != null && !connectionLayerBlocks.isEmpty()) {
            ListTag blockList = new ListTag();
            for (ConnectionBlock block : connectionLayerBlocks) {
                blockList.add(block.save());
            }
            tag.put("connectionLayerBlocks", blockList);
        }

        // 保存被建筑遮挡的方块
        if (coveredBlocks != null && !coveredBlocks.isEmpty()) {
            // Writes the three palette-form keys that the loading constructor checks before it
            // falls back to the legacy list.
            coveredBlocks.save(tag);
        }

        return tag;
    }

    /**
     * 检查与另一个建筑是否重叠
     */
    public boolean intersects(PlacedBuilding other) {
        // AABB.intersects uses strict comparisons, so buildings that only touch do not count. One
        // building with maxX 5 gets a box ending at 6.0, and a neighbour with minX 6 starts at
        // 6.0; 6 < 6 is false, so they do not overlap.
        return this.boundingBox.intersects(other.boundingBox);
    }

    /**
     * 检查是否与给定区域重叠
     */
    public boolean intersects(BlockPos minPos, BlockPos maxPos) {
        // The region is padded in the same way as this building's own box, so both sides of the
        // test use the same inclusive-corner meaning.
        AABB otherBox = createBoundingBox(minPos, maxPos);
        return this.boundingBox.intersects(otherBox);
    }

    /**
     * The max side is extended by one so the box covers the whole block at maxPos. For example,
     * min (0,64,0) and max (2,66,2) give a box from 0 to 3 on each axis, which spans the three
     * blocks 0, 1 and 2.
     */
    private static AABB createBoundingBox(BlockPos minPos, BlockPos maxPos) {
        // 碰撞箱补齐到下一格边界，以包含最大角所在的方块
        return new AABB(
                minPos.getX(),
                minPos.getY(),
                minPos.getZ(),
                maxPos.getX() + 1.0,
                maxPos.getY() + 1.0,
                maxPos.getZ() + 1.0
        );
    }

    /**
     * 快速Chunk检查：使用BlockPos比较代替AABB创建，减少对象分配
     */
    public boolean intersectsChunk(int chunkX, int chunkZ) {
        // Shifting left by 4 multiplies by 16 and also works for negative chunks: chunkX -1 gives
        // block X from -16 to -1. Y is not checked, so any height counts.
        int chunkMinX = chunkX << 4;
        int chunkMaxX = chunkMinX + 15;
        int chunkMinZ = chunkZ << 4;
        int chunkMaxZ = chunkMinZ + 15;

        // All comparisons are inclusive on both sides, matching the inclusive corners; a building
        // with maxX 15 touches chunk 0 but not chunk 1.
        return this.maxPos.getX() >= chunkMinX && this.minPos.getX() <= chunkMaxX
                && this.maxPos.getZ() >= chunkMinZ && this.minPos.getZ() <= chunkMaxZ;
    }

    /**
     * 检查给定位置是否在此建筑区域内
     */
    public boolean contains(BlockPos pos) {
        // All six bounds are inclusive, unlike the AABB, which is padded by one on the max side.
        if (pos == null) return false;
        return pos.getX() >= minPos.getX() && pos.getX() <= maxPos.getX()
                && pos.getY() >= minPos.getY() && pos.getY() <= maxPos.getY()
                && pos.getZ() >= minPos.getZ() && pos.getZ() <= maxPos.getZ();
    }

    // Getters
    public UUID getBuildingId() { return buildingId; }
    public String getTemplateId() { return templateId; }
    public String getTemplateName() { return templateName; }
    public BlockPos getMinPos() { return minPos; }
    public BlockPos getMaxPos() { return maxPos; }
    public BlockPos getEntrancePos() { return entrancePos; }
    public String getPlacedBy() { return placedBy; }
    public long getPlacedTime() { return placedTime; }
    public AABB getBoundingBox() { return boundingBox; }
    public int getRotation() { return rotation; }
    public float getCurrentPlayerYaw() { return currentPlayerYaw; }
    public boolean isDamaged() { return damaged; }
    public void setDamaged(boolean damaged) { this.damaged = damaged; }

    /**
     * 下方连接层方块，返回不可变视图避免调用方绕过 setter 修改存储层。
     */
    public List<ConnectionBlock> getConnectionLayerBlocks() {
        if (connectionLayerBlocks == null) {
            return Collections.emptyList();
        }
        // A read-only view of the current list, not a copy, so later changes made through
        // takeConnectionLayerBlocks by the list's owner show up in it.
        return Collections.unmodifiableList(connectionLayerBlocks);
    }

    /**
     * 设置下方连接层方块
     */
    public void setConnectionLayerBlocks(List<ConnectionBlock> blocks) {
        // Copies the given list, so later changes to the caller's list have no effect here; a null
        // argument fails in the ArrayList copy constructor.
        this.connectionLayerBlocks = new ArrayList<>(blocks);
    }

    /**
     * 直接接管已经建好的连接层方块列表，不复制。
     */
    void takeConnectionLayerBlocks(List<ConnectionBlock> blocks) {
        // The caller's list becomes the live storage, so the caller's later edits to it reach this
        // building and the next save(). Null is replaced by a fresh empty list.
        this.connectionLayerBlocks = blocks == null ? new ArrayList<>() : blocks;
    }

    /**
     * 获取被建筑遮挡的方块列表
     */
    public List<CoveredBlock> getCoveredBlocks() {
        if (coveredBlocks == null || coveredBlocks.isEmpty()) {
            return Collections.emptyList();
        }
        // Each get() on the returned list builds a new CoveredBlock from the palette arrays
        // instead of returning a stored object.
        return coveredBlocks.asList();
    }

    public void setCoveredBlocks(List<CoveredBlock> blocks) {
        // Converts the list into palette form; positions keep their order, and duplicate positions
        // are kept as given.
        coveredBlocks = CoveredBlockStorage.fromBlocks(blocks);
    }

    void takeCoveredBlocks(List<CoveredBlock> blocks) {
        // Goes through the same fromBlocks conversion as setCoveredBlocks, so the given list
        // itself is not retained.
        coveredBlocks = CoveredBlockStorage.fromBlocks(blocks);
    }

    void takeCoveredBlockStorage(CoveredBlockStorage storage) {
        // Installs the storage as given; null is mapped to the shared empty storage so other
        // methods need no null check.
        coveredBlocks = storage == null ? CoveredBlockStorage.empty() : storage;
    }

    public int getCoveredBlockCount() {
        return coveredBlocks == null ? 0 : coveredBlocks.size();
    }

    public BlockPos getCoveredBlockPos(int index) {
        // The index ranges from 0 to getCoveredBlockCount() - 1; an index outside that range
        // throws from the array access.
        return coveredBlocks.getPos(index);
    }

    public BlockState getCoveredBlockState(int index, HolderGetter<Block> holderGetter) {
        // When the palette slot has no runtime state, the stored tag is decoded again on every
        // call, because the result is not cached.
        return coveredBlocks.getState(index, holderGetter);
    }

    /**
     * 被建筑遮挡的方块，避免为每格方块保存一份重复的 CompoundTag。
     */
    static final class CoveredBlockStorage {
        /**
         * Shared by every empty result; isEmpty() and size() look only at the positions length.
         */
        private static final CoveredBlockStorage EMPTY =
                new CoveredBlockStorage(new long[0], new int[0], new BlockState[0], new CompoundTag[0]);

        /**
         * positions[i] and stateIds[i] describe the same block, and each id indexes both palettes,
         * which are kept the same length. Readers check the runtime slot first and fall back to
         * the serialized slot.
         */
        private final long[] positions;
        private final int[] stateIds;
        private final BlockState[] runtimePalette;
        private final CompoundTag[] serializedPalette;

        private CoveredBlockStorage(
                long[] positions,
                int[] stateIds,
                BlockState[] runtimePalette,
                CompoundTag[] serializedPalette
        ) {
            this.positions = positions;
            this.stateIds = stateIds;
            this.runtimePalette = runtimePalette;
            this.serializedPalette = serializedPalette;
        }

        static CoveredBlockStorage empty() {
            return EMPTY;
        }

        /**
         * 创建运行时状态对象的去重存储。
         */
        static CoveredBlockStorage fromStates(Long2ObjectOpenHashMap<BlockState> statesByPosition) {
            // Uses an identity map because block states are canonical instances in Minecraft, so
            // equal states are the same object. For example, positions holding stone, stone and
            // dirt give the palette [stone, dirt] and the ids [0, 0, 1], in the map's iteration
            // order.
            if (statesByPosition == null || statesByPosition.isEmpty()) {
                return EMPTY;
            }

            long[] positions = new long[statesByPosition.size()];
            int[] stateIds = new int[statesByPosition.size()];
            IdentityHashMap<BlockState, Integer> paletteIds = new IdentityHashMap<>();
            List<BlockState> palette = new ArrayList<>();
            int index = 0;

            for (Long2ObjectMap.Entry<BlockState> entry : statesByPosition.long2ObjectEntrySet()) {
                BlockState state = entry.getValue();
                Integer stateId = paletteIds.get(state);
                if (stateId == null) {
                    stateId = palette.size();
                    paletteIds.put(state, stateId);
                    palette.add(state);
                }

                positions[index] = entry.getLongKey();
                stateIds[index] = stateId;
                index++;
            }

            // The serialized palette is all nulls, so getState, asList and save all read from the
            // runtime palette.
            return new CoveredBlockStorage(
                    positions,
                    stateIds,
                    palette.toArray(new BlockState[0]),
                    new CompoundTag[palette.size()]
            );
        }

        /**
         * Pairs the two arrays only up to the shorter length and drops any entry whose id falls
         * outside the palette. For example, palette size 2, ids [0, 5, 1] and positions [a, b, c]
         * keep a and c with ids [0, 1].
         */
        static CoveredBlockStorage fromSerialized(ListTag paletteTag, long[] sourcePositions, int[] sourceStateIds) {
            if (paletteTag == null || paletteTag.isEmpty() || sourcePositions == null || sourceStateIds == null) {
                return EMPTY;
            }

            CompoundTag[] serializedPalette = new CompoundTag[paletteTag.size()];
            for (int i = 0; i < paletteTag.size(); i++) {
                serializedPalette[i] = paletteTag.getCompound(i);
            }

            int sourceCount = Math.min(sourcePositions.length, sourceStateIds.length);
            int validCount = 0;
            // The first pass only counts valid entries, so the arrays can be sized exactly before
            // the second pass copies them.
            for (int i = 0; i < sourceCount; i++) {
                if (sourceStateIds[i] >= 0 && sourceStateIds[i] < serializedPalette.length) {
                    validCount++;
                }
            }
            if (validCount == 0) {
                return EMPTY;
            }

            long[] positions = new long[validCount];
            int[] stateIds = new int[validCount];
            int targetIndex = 0;
            for (int i = 0; i < sourceCount; i++) {
                int stateId = sourceStateIds[i];
                if (stateId < 0 || stateId >= serializedPalette.length) {
                    continue;
                }
                positions[targetIndex] = sourcePositions[i];
                stateIds[targetIndex] = stateId;
                targetIndex++;
            }

            // The runtime palette is all nulls, so states are decoded from the tags on each read;
            // palette entries that no id refers to are kept and saved again.
            return new CoveredBlockStorage(
                    positions,
                    stateIds,
                    new BlockState[serializedPalette.length],
                    serializedPalette
            );
        }

        /**
         * Reads the older layout, in which each entry stored its own "pos" and "state". Equal
         * state tags are merged through HashMap equality on the tag contents, so three entries
         * holding stone, dirt and stone give a palette of two tags and the ids [0, 1, 0].
         */
        static CoveredBlockStorage fromLegacy(ListTag list) {
            if (list == null || list.isEmpty()) {
                return EMPTY;
            }

            long[] positions = new long[list.size()];
            int[] stateIds = new int[list.size()];
            Map<CompoundTag, Integer> paletteIds = new HashMap<>();
            List<CompoundTag> palette = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag coveredTag = list.getCompound(i);
                CompoundTag stateTag = coveredTag.getCompound("state");
                Integer stateId = paletteIds.get(stateTag);
                if (stateId == null) {
                    stateId = palette.size();
                    paletteIds.put(stateTag, stateId);
                    palette.add(stateTag);
                }
                positions[i] = coveredTag.getLong("pos");
                stateIds[i] = stateId;
            }

            CompoundTag[] serializedPalette = palette.toArray(new CompoundTag[0]);
            return new CoveredBlockStorage(positions, stateIds, new BlockState[serializedPalette.length], serializedPalette);
        }

        /**
         * Both maps share one id space: every new slot adds an entry to both lists, with null on
         * the side it does not use, so the lists stay the same length. A state held as a
         * BlockState and the same state held as a tag get separate slots.
         */
        static CoveredBlockStorage fromBlocks(List<CoveredBlock> blocks) {
            if (blocks == null || blocks.isEmpty()) {
                return EMPTY;
            }

            long[] positions = new long[blocks.size()];
            int[] stateIds = new int[blocks.size()];
            IdentityHashMap<BlockState, Integer> runtimeIds = new IdentityHashMap<>();
            Map<CompoundTag, Integer> serializedIds = new HashMap<>();
            List<BlockState> runtimePalette = new ArrayList<>();
            List<CompoundTag> serializedPalette = new ArrayList<>();

            for (int i = 0; i < blocks.size(); i++) {
                CoveredBlock block = blocks.get(i);
                positions[i] = block.packedPos;
                Integer stateId;
                if (block.state != null) {
                    stateId = runtimeIds.get(block.state);
                    if (stateId == null) {
                        stateId = runtimePalette.size();
                        runtimeIds.put(block.state, stateId);
                        runtimePalette.add(block.state);
                        serializedPalette.add(null);
                    }
                } else {
                    stateId = serializedIds.get(block.stateTag);
                    if (stateId == null) {
                        stateId = serializedPalette.size();
                        serializedIds.put(block.stateTag, stateId);
                        runtimePalette.add(null);
                        serializedPalette.add(block.stateTag);
                    }
                }
                stateIds[i] = stateId;
            }

            return new CoveredBlockStorage(
                    positions,
                    stateIds,
                    runtimePalette.toArray(new BlockState[0]),
                    serializedPalette.toArray(new CompoundTag[0])
            );
        }

        int size() {
            return positions.length;
        }

        boolean isEmpty() {
            return positions.length == 0;
        }

        BlockPos getPos(int index) {
            return BlockPos.of(positions[index]);
        }

        BlockState getState(int index, HolderGetter<Block> holderGetter) {
            // The runtime state is returned when present; otherwise the palette tag is decoded
            // with the given HolderGetter.
            int stateId = stateIds[index];
            BlockState runtimeState = runtimePalette[stateId];
            return runtimeState != null
                    ? runtimeState
                    : NbtUtils.readBlockState(holderGetter, serializedPalette[stateId]);
        }

        List<CoveredBlock> asList() {
            // The anonymous list reads the storage arrays directly, which are never reassigned.
            // Blocks built from a tag slot share the palette's own tag without copying, so edits
            // to that tag reach every position using the id and the next save.
            return Collections.unmodifiableList(new AbstractList<CoveredBlock>() {
                @Override
                public CoveredBlock get(int index) {
                    int stateId = stateIds[index];
                    BlockState runtimeState = runtimePalette[stateId];
                    return runtimeState != null
                            ? CoveredBlock.takeState(positions[index], runtimeState)
                            : CoveredBlock.take(positions[index], serializedPalette[stateId]);
                }

                @Override
                public int size() {
                    return positions.length;
                }
            });
        }

        /**
         * Emits one palette entry per slot: a runtime state is encoded, and a serialized tag is
         * copied so the output does not share the stored instance. The ids written still index
         * this palette.
         */
        void save(CompoundTag tag) {
            ListTag palette = new ListTag();
            for (int i = 0; i < runtimePalette.length; i++) {
                palette.add(runtimePalette[i] != null
                        ? NbtUtils.writeBlockState(runtimePalette[i])
                        : serializedPalette[i].copy());
            }
            tag.put("coveredBlockPalette", palette);
            tag.putLongArray("coveredBlockPositions", positions);
            tag.putIntArray("coveredBlockStateIds", stateIds);
        }
    }

    /**
     * 连接层方块数据类
     */
    public static class ConnectionBlock {
        private final BlockPos pos;
        private final CompoundTag stateTag;

        public ConnectionBlock(BlockPos pos, CompoundTag stateTag) {
            this.pos = pos;
            this.stateTag = stateTag.copy();
        }

        public BlockPos getPos() { return pos; }
        public CompoundTag getStateTag() { return stateTag; }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", pos.asLong());
            tag.put("state", stateTag.copy());
            return tag;
        }

        /**
         * Reads the {"pos","state"} layout written by save(); the constructor then copies the
         * state tag.
         */
        public static ConnectionBlock load(CompoundTag tag) {
            BlockPos pos = BlockPos.of(tag.getLong("pos"));
            CompoundTag stateTag = tag.getCompound("state");
            return new ConnectionBlock(pos, stateTag);
        }
    }

    /**
     * 被建筑覆盖的方块，存储位置和原方块状态。
     */
    public static class CoveredBlock {
        private final long packedPos;
        private final CompoundTag stateTag;
        private final BlockState state;

        public CoveredBlock(BlockPos pos, CompoundTag stateTag) {
            // The public constructor copies the tag, so the caller's tag stays separate from the
            // stored one.
            this(pos.asLong(), stateTag, true);
        }

        private CoveredBlock(long packedPos, CompoundTag stateTag, boolean copyStateTag) {
            this.packedPos = packedPos;
            this.stateTag = copyStateTag ? stateTag.copy() : stateTag;
            this.state = null;
        }

        private CoveredBlock(long packedPos, BlockState state) {
            this.packedPos = packedPos;
            this.stateTag = null;
            this.state = state;
        }

        /**
         * Stores the tag without copying; asList and load use it so that building a block does not
         * duplicate the tag.
         */
        static CoveredBlock take(long packedPos, CompoundTag stateTag) {
            return new CoveredBlock(packedPos, stateTag, false);
        }

        static CoveredBlock takeState(long packedPos, BlockState state) {
            return new CoveredBlock(packedPos, state);
        }

        public BlockPos getPos() { return BlockPos.of(packedPos); }

        public CompoundTag getStateTag() {
            // For a block that holds a BlockState, every call encodes a fresh tag.
            return stateTag != null ? stateTag : NbtUtils.writeBlockState(state);
        }

        public BlockState getState(HolderGetter<Block> holderGetter) {
            return state != null ? state : NbtUtils.readBlockState(holderGetter, stateTag);
        }

        /**
         * Writes the same {"pos","state"} layout that CoveredBlockStorage.fromLegacy reads.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", packedPos);
            tag.put("state", stateTag != null ? stateTag.copy() : NbtUtils.writeBlockState(state));
            return tag;
        }

        /**
         * Uses take, so the block keeps the "state" tag found inside the given tag instead of a
         * copy.
         */
        public static CoveredBlock load(CompoundTag tag) {
            CompoundTag stateTag = tag.getCompound("state");
            return take(tag.getLong("pos"), stateTag);
        }
    }
}
