/*
 * Works out which world chunks a structure template covers once it is rotated and placed so that
 * its entrance lands on a given anchor column, and the block box it fills. The placement methods
 * snap the template's saved player yaw to a quarter turn and add the requested rotation. They
 * rotate the entrance with that same transform and subtract it from the anchor to get the world
 * offset of the template's local origin. Coverage comes at three precisions: per block from a
 * loaded template, per section from metadata occupancy, or the rotated footprint rectangle. The
 * chunk lists are ordered by x, then z.
 */
package minelio.hundred_years_war.main.generation;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateHorizontalOccupancy;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class StructurePlacementHelper {

    /**
     * Inclusive block corners of a placed template: minPos is the rotated origin, and maxPos adds
     * the rotated width, the unrotated height and the rotated length, each minus one.
     */
    public record PlacementBounds(BlockPos minPos, BlockPos maxPos) {}

    private StructurePlacementHelper() {}

    /**
     * Uses exact per-block coverage when a loaded template is at hand; otherwise it uses the
     * metadata's rotated footprint rectangle, which can include chunks the structure never
     * touches.
     */
    public static List<ChunkPos> computeChunkCoverage(int anchorX, int anchorZ, int rotation, TemplateMetadata metadata, HywStructureTemplate structureTemplate) {
        if (structureTemplate != null) {
            return computeChunkCoverage(anchorX, anchorZ, rotation, structureTemplate);
        }
        return computeFallbackCoverage(anchorX, anchorZ, rotation, metadata);
    }

    /**
     * Makes the same choice as above, but the template branch also returns the full footprint
     * rectangle instead of scanning blocks.
     */
    public static List<ChunkPos> computeBoundingChunkCoverage(int anchorX, int anchorZ, int rotation, TemplateMetadata metadata, HywStructureTemplate structureTemplate) {
        if (structureTemplate != null) {
            return computeBoundingChunkCoverage(anchorX, anchorZ, rotation, structureTemplate);
        }
        return computeFallbackCoverage(anchorX, anchorZ, rotation, metadata);
    }

    /**
     * Finds the chunks that hold at least one occupied part of the template, using the metadata's
     * per-section occupancy instead of blocks. Each 16x16 section is rotated into world space and
     * split along world chunk borders. Each piece is then mapped back to template-local
     * coordinates so the occupancy can say whether anything sits inside it. Returns an empty list
     * when metadata or occupancy data is missing or empty, with no rectangle fallback.
     */
    public static List<ChunkPos> computeOccupiedChunkCoverage(int anchorX, int anchorZ, int rotation, TemplateMetadata metadata) {
        if (metadata == null) {
            return List.of();
        }

        TemplateHorizontalOccupancy occupancy = metadata.getHorizontalOccupancy();
        if (occupancy == null) {
            return List.of();
        }
        if (occupancy.isEmpty()) {
            return List.of();
        }

        BlockPos size = metadata.getSize();
        BlockPos originalEntrance = metadata.getEntrance() != null ? metadata.getEntrance() : BlockPos.ZERO;
        // Snaps the saved yaw to the nearest quarter turn, so 100 becomes 90 and -100 becomes -90
        // and then 270, and adds it to the requested rotation.
        int savedYaw = normalizeRotation(Math.round(normalizeAngle(metadata.getPlayerYaw()) / 90f) * 90);
        int totalRotation = normalizeRotation(rotation + savedYaw);

        BlockPos rotatedEntrance = rotatePosition(originalEntrance, size, totalRotation);
        // Offset from template-local to world coordinates. For example, with width 10, entrance
        // (3,_,5) and total rotation 90, the entrance rotates to (5,_,6), so anchor (100, 200)
        // gives offset (95, 194).
        int offsetX = anchorX - rotatedEntrance.getX();
        int offsetZ = anchorZ - rotatedEntrance.getZ();
        LongOpenHashSet occupied = new LongOpenHashSet();

        for (int sectionIndex = 0; sectionIndex < occupancy.sectionCount(); sectionIndex++) {
            int origMinX = occupancy.sectionX(sectionIndex) << 4;
            int origMinZ = occupancy.sectionZ(sectionIndex) << 4;

            int rotMinX = Integer.MAX_VALUE;
            int rotMaxX = Integer.MIN_VALUE;
            int rotMinZ = Integer.MAX_VALUE;
            int rotMaxZ = Integer.MIN_VALUE;

            // Rotating the corners at 0 and 15 on each axis and taking the min and max gives the
            // rotated section square, since quarter turns map an axis-aligned square onto another
            // one.
            for (int ox = 0; ox <= 1; ox++) {
                for (int oz = 0; oz <= 1; oz++) {
                    long rotated = rotateCoordinatesPacked(origMinX + ox * 15, 0, origMinZ + oz * 15, size, totalRotation);
                    int rotatedX = BlockPos.getX(rotated);
                    int rotatedZ = BlockPos.getZ(rotated);
                    rotMinX = Math.min(rotMinX, rotatedX);
                    rotMaxX = Math.max(rotMaxX, rotatedX);
                    rotMinZ = Math.min(rotMinZ, rotatedZ);
                    rotMaxZ = Math.max(rotMaxZ, rotatedZ);
                }
            }

            int worldMinX = offsetX + rotMinX;
            int worldMaxX = offsetX + rotMaxX;
            int worldMinZ = offsetZ + rotMinZ;
            int worldMaxZ = offsetZ + rotMaxZ;

            // A rotated section straddles up to four world chunks when the offset is not a
            // multiple of 16, so each overlapping chunk is tested on its own and only chunks with
            // real occupancy are kept.
            for (int chunkX = Math.floorDiv(worldMinX, 16); chunkX <= Math.floorDiv(worldMaxX, 16); chunkX++) {
                for (int chunkZ = Math.floorDiv(worldMinZ, 16); chunkZ <= Math.floorDiv(worldMaxZ, 16); chunkZ++) {
                    // Clips the section rectangle to this chunk, then removes the offset to return
                    // to rotated template space.
                    int targetMinX = Math.max(worldMinX, chunkX << 4) - offsetX;
                    int targetMaxX = Math.min(worldMaxX, (chunkX << 4) + 15) - offsetX;
                    int targetMinZ = Math.max(worldMinZ, chunkZ << 4) - offsetZ;
                    int targetMaxZ = Math.min(worldMaxZ, (chunkZ << 4) + 15) - offsetZ;

                    int localMinX = Integer.MAX_VALUE;
                    int localMaxX = Integer.MIN_VALUE;
                    int localMinZ = Integer.MAX_VALUE;
                    int localMaxZ = Integer.MIN_VALUE;

                    // Inverse-rotating the clipped corners yields the same piece in unrotated
                    // template coordinates.
                    for (int ox = 0; ox <= 1; ox++) {
                        for (int oz = 0; oz <= 1; oz++) {
                            long local = inverseRotateCoordinatesPacked(
                                    ox == 0 ? targetMinX : targetMaxX,
                                    0,
                                    oz == 0 ? targetMinZ : targetMaxZ,
                                    size,
                                    totalRotation
                            );
                            int localX = BlockPos.getX(local);
                            int localZ = BlockPos.getZ(local);
                            localMinX = Math.min(localMinX, localX);
                            localMaxX = Math.max(localMaxX, localX);
                            localMinZ = Math.min(localMinZ, localZ);
                            localMaxZ = Math.max(localMaxZ, localZ);
                        }
                    }

                    // Bounds are passed relative to the section's own corner, so they fall within
                    // 0 to 15.
                    if (occupancy.intersectsLocalRectangle(sectionIndex,
                            localMinX - origMinX, localMaxX - origMinX,
                            localMinZ - origMinZ, localMaxZ - origMinZ)) {
                        occupied.add(ChunkPos.asLong(chunkX, chunkZ));
                    }
                }
            }
        }

        List<ChunkPos> result = new ArrayList<>(occupied.size());
        LongIterator iterator = occupied.iterator();
        while (iterator.hasNext()) {
            result.add(new ChunkPos(iterator.nextLong()));
        }
        // Hash-set iteration order is arbitrary, so sorting keeps the result deterministic.
        result.sort(Comparator.comparingInt((ChunkPos chunk) -> chunk.x).thenComparingInt(chunk -> chunk.z));
        return result;
    }

    /**
     * Scans every non-air block of the loaded template and records the world chunk of its column,
     * so coverage follows the real shape rather than the bounding box.
     */
    public static List<ChunkPos> computeChunkCoverage(int anchorX, int anchorZ, int rotation, HywStructureTemplate tpl) {
        int totalRotation = computeTotalRotation(tpl, rotation);
        BlockPos size = tpl.getSize();
        BlockPos origEntrance = tpl.getEntrance() != null ? tpl.getEntrance() : BlockPos.ZERO;

        BlockPos statueWorld = new BlockPos(anchorX, 0, anchorZ);
        BlockPos rotatedEntrance = rotatePosition(origEntrance, size, totalRotation);
        BlockPos off = statueWorld.subtract(rotatedEntrance);

        LongOpenHashSet occupied = new LongOpenHashSet();
        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : tpl.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            if (chunk == null || chunk.isEmpty()) continue;

            // Each template chunk holds 4096 entries. The low four bits of the index give local x,
            // the next four give local z, and higher bits are not read, so all blocks of one
            // column map to the same chunk.
            for (int i = 0; i < 4096; i++) {
                if (chunk.getBlock(i) == null || chunk.getBlock(i).isAir()) continue;
                int x = (chunkPos.x << 4) + (i & 15);
                int z = (chunkPos.z << 4) + ((i >>> 4) & 15);
                long rotatedPacked = rotateCoordinatesPacked(x, 0, z, size, totalRotation);
                int worldX = off.getX() + BlockPos.getX(rotatedPacked);
                int worldZ = off.getZ() + BlockPos.getZ(rotatedPacked);
                // An arithmetic shift by 4 floors toward negative infinity, like floorDiv, so
                // worldX -1 lands in chunk -1.
                occupied.add(ChunkPos.asLong(worldX >> 4, worldZ >> 4));
            }
        }

        // A template with no solid blocks still reports its footprint rectangle rather than an
        // empty list.
        if (occupied.isEmpty()) {
            return computeChunkCoverageFromTemplateBounds(anchorX, anchorZ, totalRotation, size, origEntrance);
        }

        List<ChunkPos> result = new ArrayList<>(occupied.size());
        LongIterator iterator = occupied.iterator();
        while (iterator.hasNext()) {
            result.add(new ChunkPos(iterator.nextLong()));
        }
        result.sort(Comparator.comparingInt((ChunkPos chunk) -> chunk.x).thenComparingInt(chunk -> chunk.z));
        return result;
    }

    public static List<ChunkPos> computeBoundingChunkCoverage(int anchorX, int anchorZ, int rotation, HywStructureTemplate tpl) {
        int totalRotation = computeTotalRotation(tpl, rotation);
        BlockPos size = tpl.getSize();
        BlockPos origEntrance = tpl.getEntrance() != null ? tpl.getEntrance() : BlockPos.ZERO;
        return computeChunkCoverageFromTemplateBounds(anchorX, anchorZ, totalRotation, size, origEntrance);
    }

    /**
     * Rotates the four footprint corners, shifts them to world space and covers every chunk inside
     * their bounds. For example, size 20 by 10 with no rotation, the entrance at the origin and
     * anchor (8, 8) spans x 8..27 and z 8..17. That gives chunks x 0..1 by z 0..1, four chunks in
     * all.
     */
    private static List<ChunkPos> computeChunkCoverageFromTemplateBounds(int anchorX, int anchorZ, int totalRotation,
                                                                         BlockPos size, BlockPos origEntrance) {
        BlockPos statueWorld = new BlockPos(anchorX, 0, anchorZ);
        BlockPos rotatedEntrance = rotatePosition(origEntrance, size, totalRotation);
        BlockPos off = statueWorld.subtract(rotatedEntrance);

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (int cx = 0; cx <= 1; cx++) {
            for (int cz = 0; cz <= 1; cz++) {
                BlockPos corner = new BlockPos(cx == 0 ? 0 : size.getX() - 1, 0, cz == 0 ? 0 : size.getZ() - 1);
                BlockPos rotatedCorner = rotatePosition(corner, size, totalRotation);
                BlockPos world = off.offset(rotatedCorner);
                minX = Math.min(minX, world.getX());
                maxX = Math.max(maxX, world.getX());
                minZ = Math.min(minZ, world.getZ());
                maxZ = Math.max(maxZ, world.getZ());
            }
        }

        return toChunkCoverage(minX, maxX, minZ, maxZ);
    }

    /**
     * Lists every chunk of the inclusive rectangle with x outer and z inner, which is already the
     * x-then-z order. floorDiv keeps negative block coordinates in the right chunk, so -1 goes to
     * chunk -1.
     */
    private static List<ChunkPos> toChunkCoverage(int minX, int maxX, int minZ, int maxZ) {
        int minChunkX = Math.floorDiv(minX, 16);
        int maxChunkX = Math.floorDiv(maxX, 16);
        int minChunkZ = Math.floorDiv(minZ, 16);
        int maxChunkZ = Math.floorDiv(maxZ, 16);

        List<ChunkPos> result = new ArrayList<>();
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                result.add(new ChunkPos(cx, cz));
            }
        }
        return result;
    }

    /**
     * Grows the coverage by a margin of blocks rounded up to whole chunks and returns the union of
     * the squares of that radius around each input chunk, skipping null entries.
     */
    public static List<ChunkPos> expandChunkCoverage(Collection<ChunkPos> coverage, int extraBlocks) {
        if (coverage == null || coverage.isEmpty()) {
            return List.of();
        }

        // The shift binds after the addition, so this is a ceiling division by 16: 0 gives 0, 1
        // through 16 give 1, and 17 gives 2. Negative margins count as zero.
        int radiusChunks = Math.max(0, extraBlocks) + 15 >> 4;
        if (radiusChunks == 0) {
            // With no margin, the input is returned as an unmodifiable copy in its own order,
            // without sorting.
            return List.copyOf(coverage);
        }

        LongOpenHashSet expanded = new LongOpenHashSet();
        for (ChunkPos chunk : coverage) {
            if (chunk == null) continue;
            // Radius 1 adds a 3x3 square of chunks per input; overlaps between inputs collapse in
            // the set.
            for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
                for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                    expanded.add(ChunkPos.asLong(chunk.x + dx, chunk.z + dz));
                }
            }
        }

        List<ChunkPos> result = new ArrayList<>(expanded.size());
        LongIterator iterator = expanded.iterator();
        while (iterator.hasNext()) {
            result.add(new ChunkPos(iterator.nextLong()));
        }
        result.sort(Comparator.comparingInt((ChunkPos chunk) -> chunk.x).thenComparingInt(chunk -> chunk.z));
        return result;
    }

    /**
     * Uses the metadata footprint with no rotation beyond the saved yaw.
     */
    public static List<ChunkPos> computeFallbackCoverage(int anchorX, int anchorZ, TemplateMetadata metadata) {
        return computeFallbackCoverage(anchorX, anchorZ, 0, metadata);
    }

    /**
     * Returns an empty list when metadata is missing. Otherwise it snaps the yaw like
     * computeTotalRotation and covers the footprint rectangle.
     */
    public static List<ChunkPos> computeFallbackCoverage(int anchorX, int anchorZ, int rotation, TemplateMetadata metadata) {
        if (metadata == null) {
            return List.of();
        }
        BlockPos size = metadata.getSize();
        BlockPos originalEntrance = metadata.getEntrance() != null ? metadata.getEntrance() : BlockPos.ZERO;
        int savedYaw = normalizeRotation(Math.round(normalizeAngle(metadata.getPlayerYaw()) / 90f) * 90);
        return computeChunkCoverageFromTemplateBounds(anchorX, anchorZ, normalizeRotation(rotation + savedYaw), size, originalEntrance);
    }

    /**
     * Gives the world box of a template placed with its entrance at entrancePos, or null when the
     * position or template is missing.
     */
    public static PlacementBounds computePlacementBounds(BlockPos entrancePos, int rotation, HywStructureTemplate tpl) {
        if (entrancePos == null || tpl == null) return null;
        BlockPos size = tpl.getSize();
        BlockPos origEntrance = tpl.getEntrance() != null ? tpl.getEntrance() : BlockPos.ZERO;
        int totalRotation = computeTotalRotation(tpl, rotation);
        BlockPos rotatedEntrance = rotatePosition(origEntrance, size, totalRotation);
        // Subtracting the rotated entrance gives the world position of the local origin. That is
        // the minimum corner, because rotated coordinates stay within 0 and the rotated size minus
        // one.
        BlockPos origin = entrancePos.subtract(rotatedEntrance);
        // Quarter and three-quarter turns swap width and length, and height never rotates. For
        // example, a 10 by 4 footprint at 90 spans 4 along x and 10 along z.
        int rotSizeX = (totalRotation % 180 == 0) ? size.getX() : size.getZ();
        int rotSizeZ = (totalRotation % 180 == 0) ? size.getZ() : size.getX();
        BlockPos minCorner = origin;
        BlockPos maxCorner = origin.offset(rotSizeX - 1, size.getY() - 1, rotSizeZ - 1);
        return new PlacementBounds(minCorner, maxCorner);
    }

    /**
     * Metadata counterpart of the method above, which also returns null when the size is missing.
     */
    public static PlacementBounds computePlacementBounds(BlockPos entrancePos, int rotation, TemplateMetadata metadata) {
        if (entrancePos == null || metadata == null || metadata.getSize() == null) return null;
        BlockPos size = metadata.getSize();
        BlockPos originalEntrance = metadata.getEntrance() != null ? metadata.getEntrance() : BlockPos.ZERO;
        int savedYaw = normalizeRotation(Math.round(normalizeAngle(metadata.getPlayerYaw()) / 90f) * 90);
        int totalRotation = normalizeRotation(rotation + savedYaw);
        BlockPos origin = entrancePos.subtract(rotatePosition(originalEntrance, size, totalRotation));
        int rotSizeX = (totalRotation % 180 == 0) ? size.getX() : size.getZ();
        int rotSizeZ = (totalRotation % 180 == 0) ? size.getZ() : size.getX();
        return new PlacementBounds(origin, origin.offset(rotSizeX - 1, size.getY() - 1, rotSizeZ - 1));
    }

    /**
     * Adds the saved player yaw, rounded to a quarter turn, to the requested rotation and folds
     * the sum into 0 to 359. For example, yaw 170 rounds to 180, and with base rotation 270 the
     * result is 90.
     */
    public static int computeTotalRotation(HywStructureTemplate tpl, int baseRotation) {
        float savedYaw = tpl.getPlayerYaw();
        float relYaw = normalizeAngle(savedYaw);
        int rotationSteps = Math.round(relYaw / 90f) * 90;
        rotationSteps = normalizeRotation(rotationSteps);
        return normalizeRotation(baseRotation + rotationSteps);
    }

    /**
     * Rotates a local position one quarter turn at a time. Each step maps (x, z) to (z, width - 1
     * - x) and swaps width and length for the next step. With width 10, length 6 and point (3, 5),
     * a 90 turn gives (5, 6) and a 180 turn gives (6, 0). Y is kept.
     */
    public static BlockPos rotatePosition(BlockPos pos, BlockPos size, int rotation) {
        int normalized = normalizeRotation(rotation);
        int x = pos.getX();
        int z = pos.getZ();
        int currentWidth = size.getX();
        int currentLength = size.getZ();
        int steps = normalized / 90;

        for (int i = 0; i < steps; i++) {
            int newX = z;
            int newZ = currentWidth - 1 - x;
            x = newX;
            z = newZ;
            int temp = currentWidth;
            currentWidth = currentLength;
            currentLength = temp;
        }

        return new BlockPos(x, pos.getY(), z);
    }

    /**
     * Closed form of rotatePosition for each quarter turn, packed with BlockPos.asLong. It must
     * stay in step with rotatePosition, or per-block and rectangle coverage would disagree.
     */
    private static long rotateCoordinatesPacked(int x, int y, int z, BlockPos size, int rotation) {
        return switch (normalizeRotation(rotation)) {
            case 90 -> BlockPos.asLong(z, y, size.getX() - 1 - x);
            case 180 -> BlockPos.asLong(size.getX() - 1 - x, y, size.getZ() - 1 - z);
            case 270 -> BlockPos.asLong(size.getZ() - 1 - z, y, x);
            default -> BlockPos.asLong(x, y, z);
        };
    }

    /**
     * Undoes rotateCoordinatesPacked for the same size and rotation: at 90 with width 10, (5, 6)
     * maps back to (3, 5).
     */
    private static long inverseRotateCoordinatesPacked(int x, int y, int z, BlockPos size, int rotation) {
        return switch (normalizeRotation(rotation)) {
            case 90 -> BlockPos.asLong(size.getX() - 1 - z, y, x);
            case 180 -> BlockPos.asLong(size.getX() - 1 - x, y, size.getZ() - 1 - z);
            case 270 -> BlockPos.asLong(z, y, size.getZ() - 1 - x);
            default -> BlockPos.asLong(x, y, z);
        };
    }

    /**
     * Folds a yaw into -180 to 180 by whole turns, so 350 becomes -10 and -190 becomes 170. Both
     * ends of the range are kept as they are.
     */
    public static float normalizeAngle(float angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        return angle;
    }

    /**
     * Folds any int into 0 to 359. Java's % keeps the sign, so -90 stays -90 and then becomes 270.
     */
    public static int normalizeRotation(int rotation) {
        rotation %= 360;
        if (rotation < 0) rotation += 360;
        return rotation;
    }
}
