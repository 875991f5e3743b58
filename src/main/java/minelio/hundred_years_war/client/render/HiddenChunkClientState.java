/*
 * Keeps the client's view of which chunks are hidden in each dimension, from two sources:
 * per-dimension boundary limits taken from sync packets, and individual chunk keys in a
 * hidden-chunk index that remove packets prune. Chunk and culling queries first check generation
 * scope, then the boundary limits, then the index. The "marked" queries ignore the enabled flag,
 * while isChunkHidden, shouldCullSection, shouldCullBox and collectBarrierCollisionShapes return
 * nothing hidden when it is off. Collision queries turn indexed chunk columns and one-block wall
 * slabs along each boundary plane into voxel shapes.
 */
package minelio.hundred_years_war.client.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;
import minelio.hundred_years_war.main.chunk.HiddenChunkIndex;
import minelio.hundred_years_war.main.generation.GenerationScope;
import minelio.hundred_years_war.main.network.packets.HywHiddenChunkRemovePacket;
import minelio.hundred_years_war.main.network.packets.HywHiddenChunkSyncPacket;

public final class HiddenChunkClientState {
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    private static final HiddenChunkClientState INSTANCE = new HiddenChunkClientState();

    private final HiddenChunkIndex hiddenChunkIndex = new HiddenChunkIndex();
    /**
     * Holds only bounds that have at least one boundary, so a missing dimension reads as UNBOUNDED
     * through getBounds.
     */
    private final Map<ResourceKey<Level>, ChunkVisibilityBounds> boundsByDimension = new LinkedHashMap<>();
    /**
     * Starts on. Turning it off stops hiding and culling but leaves the synced data and the marked
     * queries untouched.
     */
    private boolean enabled = true;

    private HiddenChunkClientState() {
    }

    public static HiddenChunkClientState getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Replaces the stored bounds for the packet's dimension. The renderer is asked to update only
     * when the value really changed and a shader pack is in use.
     */
    public void applySync(HywHiddenChunkSyncPacket packet) {
        if (packet == null) {
            return;
        }

        ChunkVisibilityBounds bounds = packet.bounds();
        ChunkVisibilityBounds previous = this.boundsByDimension.get(packet.dimension());
        // Null bounds, or bounds with no boundary at all, count as "no limits" and drop the entry
        // instead of storing it.
        ChunkVisibilityBounds next = bounds != null && bounds.hasAnyBoundary() ? bounds : null;
        if (next == null) {
            this.boundsByDimension.remove(packet.dimension());
        } else {
            this.boundsByDimension.put(packet.dimension(), next);
        }

        if (!Objects.equals(previous, next) && ShaderPackCompat.isShaderPackInUse()) {
            refreshTerrainCulling();
        }
    }

    public void applyRemove(HywHiddenChunkRemovePacket packet) {
        if (packet == null) {
            return;
        }

        this.hiddenChunkIndex.remove(packet.dimension(), packet.chunkKeys());
    }

    /**
     * The enabled flag is kept as it is; only the synced data is cleared.
     */
    public void clearSyncedData() {
        this.hiddenChunkIndex.clear();
        this.boundsByDimension.clear();
    }

    public ChunkVisibilityBounds getBounds(ResourceKey<Level> dimension) {
        return dimension == null
                ? ChunkVisibilityBounds.UNBOUNDED
                : this.boundsByDimension.getOrDefault(dimension, ChunkVisibilityBounds.UNBOUNDED);
    }

    /**
     * Sums the indexed chunks and the boundary wall count, and gives 0 for any dimension outside
     * generation scope.
     */
    public int getHiddenChunkCount(ResourceKey<Level> dimension) {
        if (!GenerationScope.isGenerationDimension(dimension)) {
            return 0;
        }
        return this.hiddenChunkIndex.snapshot(dimension).size()
                + this.getBounds(dimension).wallCount();
    }

    public Set<Long> snapshotMarkedHiddenChunks(ResourceKey<Level> dimension) {
        if (!GenerationScope.isGenerationDimension(dimension)) {
            return Set.of();
        }
        return this.hiddenChunkIndex.snapshot(dimension);
    }

    public boolean isChunkMarkedHidden(Level level, ChunkPos chunkPos) {
        return GenerationScope.shouldAffectWorldChunk(level, chunkPos)
                && (this.getBounds(level.dimension()).isHidden(chunkPos.x, chunkPos.z)
                || this.hiddenChunkIndex.contains(level.dimension(), chunkPos.toLong()));
    }

    /**
     * Same rule as the ChunkPos overload; the packed key is decoded for the boundary check and
     * used as-is for the index lookup.
     */
    public boolean isChunkMarkedHidden(Level level, long chunkKey) {
        ChunkPos chunkPos = new ChunkPos(chunkKey);
        return GenerationScope.shouldAffectWorldChunk(level, chunkKey)
                && (this.getBounds(level.dimension()).isHidden(chunkPos.x, chunkPos.z)
                || this.hiddenChunkIndex.contains(level.dimension(), chunkKey));
    }

    public boolean isChunkHidden(Level level, ChunkPos chunkPos) {
        return this.enabled && this.isChunkMarkedHidden(level, chunkPos);
    }

    public boolean isChunkHidden(Level level, long chunkKey) {
        return this.enabled && this.isChunkMarkedHidden(level, chunkKey);
    }

    /**
     * Checks only the dimension, not shouldAffectWorldChunk, so it can answer for any section in a
     * generation dimension.
     */
    public boolean shouldCullSection(Level level, int centerBlockX, int centerBlockZ) {
        if (!this.enabled || level == null || !GenerationScope.isGenerationDimension(level.dimension())) {
            return false;
        }

        // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1 and block 15 to
        // chunk 0.
        int chunkX = Math.floorDiv(centerBlockX, 16);
        int chunkZ = Math.floorDiv(centerBlockZ, 16);
        return this.getBounds(level.dimension()).isHidden(chunkX, chunkZ)
                || this.hiddenChunkIndex.contains(level.dimension(), ChunkPos.asLong(chunkX, chunkZ));
    }

    /**
     * A box is culled when it lies wholly past a boundary plane. Each plane sits half a block
     * inside the chunk edge: westInclusive 2 gives a plane at 32.5, so a box with maxX 32.4 is
     * culled.
     */
    public boolean shouldCullBox(Level level, AABB box) {
        if (!this.enabled || level == null || box == null || !GenerationScope.shouldAffectWorldBounds(level, box)) {
            return false;
        }

        ChunkVisibilityBounds clip = this.getBounds(level.dimension());
        if (clip.westInclusive() != null && box.maxX <= ((clip.westInclusive() << 4) + 0.5D)) {
            return true;
        }
        // eastExclusive 5 gives a plane at 79.5; any box starting at or beyond it is culled.
        if (clip.eastExclusive() != null && box.minX >= ((clip.eastExclusive() << 4) - 0.5D)) {
            return true;
        }
        if (clip.northInclusive() != null && box.maxZ <= ((clip.northInclusive() << 4) + 0.5D)) {
            return true;
        }
        if (clip.southExclusive() != null && box.minZ >= ((clip.southExclusive() << 4) - 0.5D)) {
            return true;
        }

        // The index is only consulted when the box fits in one chunk. nextDown keeps a max edge
        // that lies exactly on a chunk line in the lower chunk, so a box from 16 to 32 gives chunk
        // 1 on both ends.
        int minChunkX = Mth.floor(box.minX) >> 4;
        int maxChunkX = Mth.floor(Math.nextDown(box.maxX)) >> 4;
        int minChunkZ = Mth.floor(box.minZ) >> 4;
        int maxChunkZ = Mth.floor(Math.nextDown(box.maxZ)) >> 4;
        return minChunkX == maxChunkX
                && minChunkZ == maxChunkZ
                && this.hiddenChunkIndex.contains(level.dimension(), ChunkPos.asLong(minChunkX, minChunkZ));
    }

    /**
     * Runs only from applySync, and skips the update if no level renderer exists yet.
     */
    private static void refreshTerrainCulling() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.levelRenderer != null) {
            minecraft.levelRenderer.needsUpdate();
        }
    }

    /**
     * Returns an immutable list, empty when hiding is off, the bounds are out of scope, or no
     * column or wall touches the query.
     */
    public List<VoxelShape> collectBarrierCollisionShapes(Level level, AABB bounds) {
        if (!this.enabled || !GenerationScope.shouldAffectWorldBounds(level, bounds)) {
            return List.of();
        }

        // Copied into a mutable list because the boundary walls are appended to it afterwards.
        List<AABB> columns = new ArrayList<>(this.hiddenChunkIndex.collectIntersectingChunkColumns(
                level.dimension(),
                bounds,
                level.getMinBuildHeight(),
                level.getMaxBuildHeight()
        ));
        this.appendBoundaryCollisionColumns(columns, level, bounds);
        if (columns.isEmpty()) {
            return List.of();
        }

        List<VoxelShape> shapes = new ArrayList<>(columns.size());
        for (AABB column : columns) {
            shapes.add(Shapes.create(column));
        }

        return List.copyOf(shapes);
    }

    /**
     * Each wall is one block thick along its axis and spans the full build height. On the other
     * horizontal axis it reaches one block past the query. A wall is added only when the query
     * overlaps its slab.
     */
    private void appendBoundaryCollisionColumns(List<AABB> columns, Level level, AABB query) {
        ChunkVisibilityBounds clip = this.getBounds(level.dimension());
        double minY = level.getMinBuildHeight();
        double maxY = level.getMaxBuildHeight();

        if (clip.westInclusive() != null) {
            double plane = (clip.westInclusive() << 4) + 0.5D;
            // With westInclusive 2 the plane is 32.5, so the wall covers x 31.5 to 32.5 and is
            // added once the query reaches x 31.5.
            if (query.maxX >= plane - 1.0D && query.minX <= plane) {
                columns.add(new AABB(plane - 1.0D, minY, query.minZ - 1.0D, plane, maxY, query.maxZ + 1.0D));
            }
        }

        if (clip.eastExclusive() != null) {
            double plane = (clip.eastExclusive() << 4) - 0.5D;
            // For east the slab lies on the far side of the plane: eastExclusive 5 gives x 79.5 to
            // 80.5.
            if (query.maxX >= plane && query.minX <= plane + 1.0D) {
                columns.add(new AABB(plane, minY, query.minZ - 1.0D, plane + 1.0D, maxY, query.maxZ + 1.0D));
            }
        }

        if (clip.northInclusive() != null) {
            double plane = (clip.northInclusive() << 4) + 0.5D;
            if (query.maxZ >= plane - 1.0D && query.minZ <= plane) {
                columns.add(new AABB(query.minX - 1.0D, minY, plane - 1.0D, query.maxX + 1.0D, maxY, plane));
            }
        }

        if (clip.southExclusive() != null) {
            double plane = (clip.southExclusive() << 4) - 0.5D;
            if (query.maxZ >= plane && query.minZ <= plane + 1.0D) {
                columns.add(new AABB(query.minX - 1.0D, minY, plane, query.maxX + 1.0D, maxY, plane + 1.0D));
            }
        }
    }
}
