/*
 * Holds a captured structure as sparse 16×16×16 block sections keyed by section coordinates,
 * together with entities, per-block counts, metadata, generation settings and custom JSON
 * attributes. A Builder gathers everything: blocks arrive either by template-relative position
 * through addBlock or by section and packed index through addSectionBlock. Both routes fill the
 * same section map and keep the running per-id and total counts. build() hands the builder's
 * collections to the template and deep-copies the custom attributes into a read-only map. Readers
 * then look up blocks through getBlockAt or by walking getChunks().
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;

/**
 * Hundred Years War structure template.
 *
 * Blocks are stored in chunks whose size is 16×16×16.
 */
public class HywStructureTemplate {

    /** Standard chunk size. */
    private static final int CHUNK_SIZE = 16;

    // ==================== Basic information ====================
    private final String name;
    private final String category;
    private final String description;
    private final BlockPos size;
    private final BlockPos entrance;
    private final long createdTime;
    private final String author;
    /** Player yaw. Defaults to 0. */
    private final float playerYaw;

    // ==================== Structure data ====================
    private final Map<ChunkPos, TemplateChunk> chunks;
    private final List<EntityData> entities;
    /**
     * Keyed by the block's description id; each added non-air block adds one to its id.
     */
    private final Map<String, Integer> blockCount;
    private final int totalBlocks;

    // ==================== Copy options ====================
    private final boolean includeEntities;
    private final boolean includeBlockData;
    private final boolean hasMirrorVersion;

    // ==================== Generation options ====================
    private final boolean enableGeneration;
    private final int generationWeight;
    private final int connectionLayerDepth;
    private final int minGenerationHeight;
    private final int maxGenerationHeight;
    /** Whether this template may be generated directly on the surface. */
    private final boolean generateOnSurface;
    private final Map<String, JsonElement> customAttributes;

    /**
     * Chunk position.
     */
    public static class ChunkPos {
        /**
         * Section coordinates, one unit per 16 blocks. Equality compares all three fields so
         * instances work as HashMap keys.
         */
        public final int x, y, z;

        public ChunkPos(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ChunkPos chunkPos = (ChunkPos) o;
            return x == chunkPos.x && y == chunkPos.y && z == chunkPos.z;
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y, z);
        }
    }

    /**
     * Template chunk of 16×16×16 blocks.
     *
     * Uses local coordinates: local chunk coordinates are 0–15.
     */
    public static class TemplateChunk {
        /**
         * Flat array of 16 cubed entries laid out by localIndex. Null entries mean nothing was
         * ever written there.
         */
        private final BlockState[] blocks = new BlockState[4096];
        /**
         * Created lazily on the first non-null tile tag, so sections without block entities never
         * allocate a map.
         */
        private Int2ObjectOpenHashMap<CompoundTag> tileData;
        /**
         * Kept in step by setBlock so isEmpty needs no scan of the array.
         */
        private int nonAirCount = 0;

        public void setBlock(int x, int y, int z, BlockState state, CompoundTag tileEntity) {
            setBlock(localIndex(x, y, z), state, tileEntity);
        }

        /**
         * Callers must pass an index from 0 to 4095. A null tileEntity removes any tag already
         * stored at that index, so overwriting a block also replaces its tile data. The count only
         * moves when the slot changes between air or null and a real block. For example, replacing
         * stone with air lowers it by one, while stone replaced by dirt leaves it unchanged.
         */
        public void setBlock(int index, BlockState state, CompoundTag tileEntity) {
            BlockState old = blocks[index];
            blocks[index] = state;
            if (tileEntity != null) {
                if (tileData == null) {
                    tileData = new Int2ObjectOpenHashMap<>();
                }
                tileData.put(index, tileEntity);
            } else if (tileData != null) {
                tileData.remove(index);
            }
            if ((old == null || old.isAir()) && state != null && !state.isAir()) {
                nonAirCount++;
            } else if (old != null && !old.isAir() && (state == null || state.isAir())) {
                nonAirCount--;
            }
        }

        public BlockState getBlock(int x, int y, int z) {
            return blocks[localIndex(x, y, z)];
        }

        public BlockState getBlock(int index) {
            return blocks[index];
        }

        public CompoundTag getTileData(int x, int y, int z) {
            return getTileData(localIndex(x, y, z));
        }

        public CompoundTag getTileData(int index) {
            return tileData == null ? null : tileData.get(index);
        }

        public int getNonAirCount() {
            return nonAirCount;
        }

        public boolean isEmpty() {
            return nonAirCount == 0;
        }

        /**
         * Packs y into the top bits, then z, then x. Each must be 0–15 for the result to stay in
         * 0–4095. For example (3, 2, 1) gives 256 + 32 + 3 = 291.
         */
        public static int localIndex(int x, int y, int z) {
            return (y << 8) | (z << 4) | x;
        }
    }

    /**
     * Entity data stored with the template.
     */
    public static class EntityData {
        public final String entityType;
        public final BlockPos relativePos;
        public final CompoundTag nbt;

        public EntityData(String entityType, BlockPos relativePos, CompoundTag nbt) {
            this.entityType = entityType;
            this.relativePos = relativePos;
            this.nbt = nbt;
        }
    }

    /**
     * Private constructor. Use the builder.
     */
    private HywStructureTemplate(Builder builder) {
        this.name = builder.name;
        this.category = builder.category;
        this.description = builder.description;
        this.size = builder.size;
        this.entrance = builder.entrance;
        this.createdTime = builder.createdTime;
        this.author = builder.author;
        this.playerYaw = builder.playerYaw;
        this.chunks = builder.chunks;
        this.entities = builder.entities;
        this.blockCount = builder.blockCount;
        this.totalBlocks = builder.totalBlocks;
        this.includeEntities = builder.includeEntities;
        this.includeBlockData = builder.includeBlockData;
        this.hasMirrorVersion = builder.hasMirrorVersion;
        this.enableGeneration = builder.enableGeneration;
        this.generationWeight = builder.generationWeight;
        this.connectionLayerDepth = builder.connectionLayerDepth;
        this.minGenerationHeight = builder.minGenerationHeight;
        this.maxGenerationHeight = builder.maxGenerationHeight;
        this.generateOnSurface = builder.generateOnSurface;
        // Chunks, entities and counts are the builder's own collections, not copies, so builder
        // calls after build() show through in this template. Custom attributes alone are
        // deep-copied and wrapped read-only.
        this.customAttributes = Collections.unmodifiableMap(cloneAttributes(builder.customAttributes));
    }

    // ==================== Getter methods ====================

    public String getName() { return name; }
    public String getCategory() { return category; }
    public String getDescription() { return description; }
    public BlockPos getSize() { return size; }
    public BlockPos getEntrance() { return entrance; }
    public long getCreatedTime() { return createdTime; }
    public String getAuthor() { return author; }
    /** Gets the player yaw. */
    public float getPlayerYaw() { return playerYaw; }

    public Map<ChunkPos, TemplateChunk> getChunks() { return chunks; }
    public List<EntityData> getEntities() { return entities; }
    public Map<String, Integer> getBlockCount() { return blockCount; }
    public int getTotalBlocks() { return totalBlocks; }

    public boolean includesEntities() { return includeEntities; }
    public boolean includesBlockData() { return includeBlockData; }
    public boolean hasMirrorVersion() { return hasMirrorVersion; }

    public boolean isGenerationEnabled() { return enableGeneration; }
    public int getGenerationWeight() { return generationWeight; }
    public int getConnectionLayerDepth() { return connectionLayerDepth; }
    public int getMinGenerationHeight() { return minGenerationHeight; }
    public int getMaxGenerationHeight() { return maxGenerationHeight; }
    /** Returns whether the template may be generated directly on the surface. */
    public boolean isGenerateOnSurface() { return generateOnSurface; }
    /** Returns an immutable custom attribute mapping. */
    public Map<String, JsonElement> getCustomAttributes() { return customAttributes; }

    /**
     * Gets the block state at a local coordinate.
     */
    public BlockState getBlockAt(BlockPos pos) {
        // For non-negative coordinates this splits the position into section and offset. For
        // example (20, 5, 33) maps to section (1, 0, 2) and local (4, 5, 1). In the packed layout
        // that is index 5·256 + 1·16 + 4 = 1300.
        ChunkPos cp = new ChunkPos(
                pos.getX() / CHUNK_SIZE,
                pos.getY() / CHUNK_SIZE,
                pos.getZ() / CHUNK_SIZE
        );
        TemplateChunk chunk = chunks.get(cp);
        // No section means nothing was added in that 16-block cube, which callers see as null
        // rather than air.
        if (chunk == null) return null;
        return chunk.getBlock(pos.getX() % CHUNK_SIZE, pos.getY() % CHUNK_SIZE, pos.getZ() % CHUNK_SIZE);
    }

    // ==================== Builder ====================

    public static class Builder {
        private final String name;
        private final BlockPos size;

        /**
         * Defaults below apply unless a setter overrides them before build().
         */
        private String category = "未分类";
        private String description = "";
        private BlockPos entrance = BlockPos.ZERO;
        /**
         * Stamped when the builder is created, not when build() runs.
         */
        private long createdTime = System.currentTimeMillis();
        private String author = "Unknown";
        /** Player yaw. Defaults to 0. */
        private float playerYaw = 0f;

        private final Map<ChunkPos, TemplateChunk> chunks = new HashMap<>();
        private final List<EntityData> entities = new ArrayList<>();
        private final Map<String, Integer> blockCount = new HashMap<>();
        private int totalBlocks = 0;

        private boolean includeEntities = false;
        private boolean includeBlockData = false;
        private boolean hasMirrorVersion = false;

        private boolean enableGeneration = false;
        private int generationWeight = 1;
        private int connectionLayerDepth = 10;
        /**
         * The default window spans -64 up to 320.
         */
        private int minGenerationHeight = -64;
        private int maxGenerationHeight = 320;
        private boolean generateOnSurface = true;
        private final Map<String, JsonElement> customAttributes = new LinkedHashMap<>();

        public Builder(String name, BlockPos size) {
            this.name = name;
            this.size = size;
        }

        public Builder setCategory(String category) { this.category = category; return this; }
        public Builder setDescription(String description) { this.description = description; return this; }
        public Builder setEntrance(BlockPos entrance) { this.entrance = entrance; return this; }
        public Builder setAuthor(String author) { this.author = author; return this; }
        public Builder setCreatedTime(long time) { this.createdTime = time; return this; }
        public Builder setPlayerYaw(float yaw) { this.playerYaw = yaw; return this; }
        public Builder setIncludeEntities(boolean include) { this.includeEntities = include; return this; }
        public Builder setIncludeBlockData(boolean include) { this.includeBlockData = include; return this; }
        public Builder setHasMirrorVersion(boolean has) { this.hasMirrorVersion = has; return this; }

        public Builder setEnableGeneration(boolean enable) { this.enableGeneration = enable; return this; }
        public Builder setGenerationWeight(int weight) { this.generationWeight = weight; return this; }
        public Builder setConnectionLayerDepth(int depth) { this.connectionLayerDepth = depth; return this; }
        public Builder setMinGenerationHeight(int height) { this.minGenerationHeight = height; return this; }
        public Builder setMaxGenerationHeight(int height) { this.maxGenerationHeight = height; return this; }
        /** Sets whether the template may be generated directly on the surface. */
        public Builder setGenerateOnSurface(boolean generateOnSurface) {
            this.generateOnSurface = generateOnSurface;
            return this;
        }

        /** Writes a custom attribute while removing retired keys. */
        public Builder putAttribute(String key, JsonElement value) {
            // Keys that normalise to null and retired keys are dropped silently. A later write
            // whose key normalises the same way replaces the earlier value but keeps its first
            // insertion position.
            String normalised = TemplateAttributes.normaliseKey(key);
            if (normalised == null || TemplateAttributes.isRemovedAttribute(normalised)) {
                return this;
            }
            this.customAttributes.put(normalised, TemplateAttributes.normaliseValue(normalised, value));
            return this;
        }

        /** Batch writes custom attributes while removing retired or invalid keys. */
        public Builder putAllAttributes(Map<String, JsonElement> attributes) {
            if (attributes != null) {
                // Each entry goes through putAttribute, so the same key and value rules apply one
                // by one.
                attributes.forEach(this::putAttribute);
            }
            return this;
        }

        public Builder addBlock(BlockPos pos, BlockState state, CompoundTag tileEntity) {
            // Air is skipped entirely, so it never creates a section and is never counted.
            if (state.isAir()) return this;
            ChunkPos cp = new ChunkPos(
                    pos.getX() / CHUNK_SIZE,
                    pos.getY() / CHUNK_SIZE,
                    pos.getZ() / CHUNK_SIZE
            );
            TemplateChunk chunk = chunks.computeIfAbsent(cp, k -> new TemplateChunk());
            // Spawn points always keep their tile data; other blocks only when block data is included.
            boolean spawn = includeBlockData || state.is(ModBlocks.SPAWN_POINT.get());
            if (spawn && state.is(ModBlocks.SPAWN_POINT.get())) {}
            // The totals below grow once per call, not once per distinct position. Adding the same
            // position twice replaces the block but counts it twice.
            chunk.setBlock(pos.getX() % CHUNK_SIZE, pos.getY() % CHUNK_SIZE, pos.getZ() % CHUNK_SIZE, state,
                    spawn ? tileEntity : null);
            String id = state.getBlock().getDescriptionId();
            blockCount.merge(id, 1, Integer::sum);
            totalBlocks++;
            return this;
        }

        public Builder addSectionBlock(int chunkX, int chunkY, int chunkZ, int localIndex, BlockState state, CompoundTag tileEntity) {
            return addSectionBlock(getOrCreateSection(chunkX, chunkY, chunkZ), localIndex, state, tileEntity);
        }

        /**
         * Lets a caller fetch a section once and feed many packed indices into it, skipping a map
         * lookup per block.
         */
        public TemplateChunk getOrCreateSection(int chunkX, int chunkY, int chunkZ) {
            return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkY, chunkZ), ignored -> new TemplateChunk());
        }

        /**
         * Same rules as addBlock, but the position is a packed index into an existing section.
         * Null states are also skipped here.
         */
        public Builder addSectionBlock(TemplateChunk chunk, int localIndex, BlockState state, CompoundTag tileEntity) {
            if (state == null || state.isAir()) return this;
            boolean spawn = includeBlockData || state.is(ModBlocks.SPAWN_POINT.get());
            chunk.setBlock(localIndex, state, spawn ? tileEntity : null);
            String id = state.getBlock().getDescriptionId();
            blockCount.merge(id, 1, Integer::sum);
            totalBlocks++;
            return this;
        }

        public Builder addEntity(String entityType, BlockPos relativePos, CompoundTag nbt) {
            // Entities are dropped unless setIncludeEntities(true) was called earlier; later
            // toggling does not recover them.
            if (includeEntities) {
                entities.add(new EntityData(entityType, relativePos, nbt));
            }
            return this;
        }

        /**
         * The source's section objects and entity records are inserted as the same references.
         * Matching section positions and block ids are replaced, not merged. The total is
         * overwritten, so blocks added before this call stop being reflected in it, while ones
         * added after still add on top.
         */
        public Builder copyContentFrom(HywStructureTemplate template) {
            if (template == null) {
                return this;
            }
            this.chunks.putAll(template.chunks);
            this.entities.addAll(template.entities);
            this.blockCount.putAll(template.blockCount);
            this.totalBlocks = template.totalBlocks;
            return this;
        }

        public HywStructureTemplate build() {
            return new HywStructureTemplate(this);
        }
    }
    /**
     * Returns an insertion-ordered copy whose values are independent of the caller's JsonElement
     * objects.
     */
    private static Map<String, JsonElement> cloneAttributes(Map<String, JsonElement> source) {
        Map<String, JsonElement> copy = new LinkedHashMap<>();
        if (source != null) {
            source.forEach((key, value) -> copy.put(key, cloneJsonElement(value)));
        }
        return copy;
    }

    private static JsonElement cloneJsonElement(JsonElement element) {
        // A null value becomes JsonNull, so the stored map holds JSON null rather than a Java
        // null.
        if (element == null) {
            return JsonNull.INSTANCE;
        }
        return element.deepCopy();
    }

}
