/*
 * Works out the quarter-turn rotation for placing a template and whether the rotated template,
 * anchored by its entrance at a world position, has any non-air block inside a world bounding box.
 * intersectsNonAir aligns the rotated entrance with the target position, maps the world box back
 * into unrotated template coordinates, clamps it to the template bounds, and scans only the
 * 16-block sections that overlap, stopping at the first non-air block. transformPacked and
 * inverseTransformPacked undo each other for every quarter turn, and the box mapping depends on
 * that.
 */
package minelio.hundred_years_war.main.template;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class TemplateOccupancy {
    private TemplateOccupancy() {
    }

    /**
     * Snaps the yaw difference to the nearest quarter turn and adds it to the base. Example:
     * template yaw 100, player yaw 0 gives 100 / 90 = 1.11, rounded to 1, so 90 is added; a null
     * template leaves only the normalised base.
     */
    public static int resolveTotalRotation(HywStructureTemplate template, int baseRotation, float currentPlayerYaw) {
        if (template == null) {
            return normalizeRotation(baseRotation);
        }
        float relativeYaw = normalizeAngle(template.getPlayerYaw() - currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0F) * 90;
        return normalizeRotation(baseRotation + relativeRotation);
    }

    public static boolean intersectsNonAir(HywStructureTemplate template, BlockPos entrancePos, int totalRotation,
                                           BoundingBox worldBox) {
        if (template == null || entrancePos == null || worldBox == null || template.getSize() == null) {
            return false;
        }

        BlockPos size = template.getSize();
        BlockPos entrance = template.getEntrance() == null ? BlockPos.ZERO : template.getEntrance();
        // The rotated entrance plus the offset lands on entrancePos, so world = rotated template
        // position + offset.
        long transformedEntrance = transformPacked(entrance.getX(), entrance.getY(), entrance.getZ(), size, totalRotation);
        int offsetX = entrancePos.getX() - BlockPos.getX(transformedEntrance);
        int offsetY = entrancePos.getY() - BlockPos.getY(transformedEntrance);
        int offsetZ = entrancePos.getZ() - BlockPos.getZ(transformedEntrance);

        // Moves the world box into the rotated template frame, where coordinates match
        // transformPacked output.
        int transformedMinX = worldBox.minX() - offsetX;
        int transformedMaxX = worldBox.maxX() - offsetX;
        int transformedMinY = worldBox.minY() - offsetY;
        int transformedMaxY = worldBox.maxY() - offsetY;
        int transformedMinZ = worldBox.minZ() - offsetZ;
        int transformedMaxZ = worldBox.maxZ() - offsetZ;

        // Rotation only turns X and Z around the Y axis, so mapping the four corners at one height
        // back gives the full source X/Z range while Y carries over unchanged.
        int sourceMinX = Integer.MAX_VALUE;
        int sourceMaxX = Integer.MIN_VALUE;
        int sourceMinZ = Integer.MAX_VALUE;
        int sourceMaxZ = Integer.MIN_VALUE;
        for (int xEdge = 0; xEdge < 2; xEdge++) {
            for (int zEdge = 0; zEdge < 2; zEdge++) {
                int transformedX = xEdge == 0 ? transformedMinX : transformedMaxX;
                int transformedZ = zEdge == 0 ? transformedMinZ : transformedMaxZ;
                long source = inverseTransformPacked(transformedX, transformedMinY, transformedZ, size, totalRotation);
                sourceMinX = Math.min(sourceMinX, BlockPos.getX(source));
                sourceMaxX = Math.max(sourceMaxX, BlockPos.getX(source));
                sourceMinZ = Math.min(sourceMinZ, BlockPos.getZ(source));
                sourceMaxZ = Math.max(sourceMaxZ, BlockPos.getZ(source));
            }
        }

        // Clamps to the template's own bounds; an empty overlap means the box misses the template,
        // so the result is false.
        sourceMinX = Math.max(0, sourceMinX);
        int sourceMinY = Math.max(0, transformedMinY);
        sourceMinZ = Math.max(0, sourceMinZ);
        sourceMaxX = Math.min(size.getX() - 1, sourceMaxX);
        int sourceMaxY = Math.min(size.getY() - 1, transformedMaxY);
        sourceMaxZ = Math.min(size.getZ() - 1, sourceMaxZ);
        if (sourceMinX > sourceMaxX || sourceMinY > sourceMaxY || sourceMinZ > sourceMaxZ) {
            return false;
        }

        // Shifting by 4 turns block coordinates into 16-block section indices, which is how chunks
        // are keyed.
        int minSectionX = sourceMinX >> 4;
        int maxSectionX = sourceMaxX >> 4;
        int minSectionY = sourceMinY >> 4;
        int maxSectionY = sourceMaxY >> 4;
        int minSectionZ = sourceMinZ >> 4;
        int maxSectionZ = sourceMaxZ >> 4;

        for (int sectionX = minSectionX; sectionX <= maxSectionX; sectionX++) {
            for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                for (int sectionZ = minSectionZ; sectionZ <= maxSectionZ; sectionZ++) {
                    HywStructureTemplate.TemplateChunk chunk = template.getChunks()
                            .get(new HywStructureTemplate.ChunkPos(sectionX, sectionY, sectionZ));
                    if (chunk == null || chunk.isEmpty()) {
                        continue;
                    }
                    // Limits the scan to the part of this section inside the clamped range.
                    int localMinX = Math.max(0, sourceMinX - (sectionX << 4));
                    int localMaxX = Math.min(15, sourceMaxX - (sectionX << 4));
                    int localMinY = Math.max(0, sourceMinY - (sectionY << 4));
                    int localMaxY = Math.min(15, sourceMaxY - (sectionY << 4));
                    int localMinZ = Math.max(0, sourceMinZ - (sectionZ << 4));
                    int localMaxZ = Math.min(15, sourceMaxZ - (sectionZ << 4));
                    for (int localY = localMinY; localY <= localMaxY; localY++) {
                        for (int localZ = localMinZ; localZ <= localMaxZ; localZ++) {
                            // Index layout is y * 256 + z * 16 + x; local (3, 2, 5) gives 512 + 80
                            // + 3 = 595.
                            int rowIndex = (localY << 8) | (localZ << 4);
                            for (int localX = localMinX; localX <= localMaxX; localX++) {
                                BlockState state = chunk.getBlock(rowIndex | localX);
                                if (state != null && !state.isAir()) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Quarter-turn rotation inside the template footprint; with size X = 4, a 90-degree turn maps
     * (0, y, 0) to (0, y, 3). Angles other than 0, 90, 180 and 270 after normalising fall to the
     * identity case.
     */
    private static long transformPacked(int x, int y, int z, BlockPos size, int rotation) {
        return switch (normalizeRotation(rotation)) {
            case 90 -> BlockPos.asLong(z, y, size.getX() - 1 - x);
            case 180 -> BlockPos.asLong(size.getX() - 1 - x, y, size.getZ() - 1 - z);
            case 270 -> BlockPos.asLong(size.getZ() - 1 - z, y, x);
            default -> BlockPos.asLong(x, y, z);
        };
    }

    /**
     * Undoes transformPacked: at 90 degrees (0, y, 3) maps back to (0, y, 0) for size X = 4.
     */
    private static long inverseTransformPacked(int x, int y, int z, BlockPos size, int rotation) {
        return switch (normalizeRotation(rotation)) {
            case 90 -> BlockPos.asLong(size.getX() - 1 - z, y, x);
            case 180 -> BlockPos.asLong(size.getX() - 1 - x, y, size.getZ() - 1 - z);
            case 270 -> BlockPos.asLong(z, y, size.getZ() - 1 - x);
            default -> BlockPos.asLong(x, y, z);
        };
    }

    /**
     * Brings the angle into -180..180, so 270 becomes -90 and -200 becomes 160.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180.0F) {
            angle -= 360.0F;
        }
        while (angle < -180.0F) {
            angle += 360.0F;
        }
        return angle;
    }

    private static int normalizeRotation(int rotation) {
        // Java's remainder keeps the sign, so negatives are shifted up: -90 becomes 270, and 450
        // becomes 90.
        int normalized = rotation % 360;
        return normalized < 0 ? normalized + 360 : normalized;
    }
}
