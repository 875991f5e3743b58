/*
 * Builds a ProbeContext for a planned building by turning its structure template into world
 * positions to test for burial, water surface and support. The costly part is a scan of every
 * template block. It runs once per template and total rotation, and its entrance-relative offsets
 * are kept in a weak cache. Each create call then only shifts the offsets it needs by the
 * placement's entrance position. Big templates are thinned by a deterministic hash sample so each
 * list stays near a fixed cap. warmTemplateProfile fills the cache early, clearCache empties it,
 * and every cache access locks the cache map.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.PlaceholderBlock;
import minelio.hundred_years_war.main.generation.StructurePlacementHelper;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateMetadata;

/** 构建预判阶段需要的中性模板快照。 */
public final class StructureProbeContextFactory {
    /**
     * Sample caps per list. The stride is the population divided by the cap, rounded up, so a
     * template of 40,000 blocks gets stride 3 and keeps about a third of them.
     */
    private static final int MAX_BURIAL_SAMPLES = 16_384;
    private static final int MAX_WATER_SAMPLES = 16_384;
    private static final int MAX_SUPPORT_SAMPLES = 16_384;
    /**
     * Outer keys are held weakly, so an entry can go once its template is no longer reachable;
     * inner keys are total rotations. WeakHashMap is not thread-safe, which is why every access is
     * synchronized on this map.
     */
    private static final Map<HywStructureTemplate, Map<Integer, RelativePlacementChecks>> RELATIVE_CHECK_CACHE = new WeakHashMap<>();

    private StructureProbeContextFactory() {
    }

    /**
     * With null metadata the defaults are: terrain check on, water surface off, burial range 0.0
     * to 1.0 and support depth 10. Position sets the metadata turns off arrive empty.
     */
    public static ProbeContext create(
        String templateId,
        ResourceKey<Level> dimension,
        SimulatedBuildingPlacement placement,
        SimulatedBuildingStates.PlacementSource placementSource,
        ProbeContext.ProbeKind probeKind,
        TemplateMetadata metadata,
        HywStructureTemplate template,
        Map<Long, TerrainSamplingService.TerrainMode> chunkModes
    ) {
        PlacementChecks checks = collectPlacementChecks(placement, template, metadata);
        // Terrain is checked when metadata is missing or asks for a minimum support rate above
        // zero.
        boolean terrainCheck = metadata == null || metadata.getMinSupportRate() > 0.0D;
        // The template's own connection layer depth wins when positive. Otherwise the metadata
        // value is used, clamped to at least 1, or 10 when there is no metadata.
        int supportMaxDepth = template != null && template.getConnectionLayerDepth() > 0
            ? template.getConnectionLayerDepth()
            : (metadata == null ? 10 : Math.max(1, metadata.getConnectionLayerDepth()));
        return new ProbeContext(
            templateId,
            dimension,
            placement,
            placementSource,
            probeKind,
            terrainCheck,
            metadata != null && metadata.isGenerateOnWaterSurface(),
            metadata == null ? 0.0D : metadata.getMinBurialRate(),
            metadata == null ? 1.0D : metadata.getMaxBurialRate(),
            supportMaxDepth,
            checks.burialPositions(),
            checks.waterSurfacePositions(),
            checks.supportPositions(),
            chunkModes
        );
    }

    /**
     * Returns the shared empty sets when placement or template is null. Otherwise it takes the
     * cached relative offsets and shifts each enabled kind by the entrance position.
     */
    private static PlacementChecks collectPlacementChecks(
        SimulatedBuildingPlacement placement,
        HywStructureTemplate template,
        TemplateMetadata metadata
    ) {
        if (placement == null || template == null) {
            return PlacementChecks.EMPTY;
        }
        int totalRotation = StructurePlacementHelper.computeTotalRotation(template, placement.rotation());
        RelativePlacementChecks relativeChecks = getRelativePlacementChecks(template, totalRotation);
        // Burial is skipped only when metadata gives the full 0.0 to 1.0 range.
        boolean checkBurial = metadata == null
            || metadata.getMinBurialRate() > 0.0D
            || metadata.getMaxBurialRate() < 1.0D;
        boolean checkWater = metadata != null && metadata.isGenerateOnWaterSurface();
        boolean checkSupport = metadata == null || metadata.getMinSupportRate() > 0.0D;
        BlockPos entrancePos = placement.entrancePos();
        // Insertion-ordered sets keep the offsets' order, so support positions stay sorted from
        // lowest to highest.
        LinkedHashSet<BlockPos> burialPositions = new LinkedHashSet<>(relativeChecks.burialOffsets().size());
        LinkedHashSet<BlockPos> waterSurfacePositions = new LinkedHashSet<>(relativeChecks.waterSurfaceOffsets().size());
        LinkedHashSet<BlockPos> supportPositions = new LinkedHashSet<>(relativeChecks.supportOffsets().size());
        if (checkBurial) {
            for (BlockPos relativePos : relativeChecks.burialOffsets()) {
                burialPositions.add(entrancePos.offset(relativePos));
            }
        }
        if (checkWater) {
            for (BlockPos relativePos : relativeChecks.waterSurfaceOffsets()) {
                waterSurfacePositions.add(entrancePos.offset(relativePos));
            }
        }
        if (checkSupport) {
            for (BlockPos relativePos : relativeChecks.supportOffsets()) {
                supportPositions.add(entrancePos.offset(relativePos));
            }
        }
        return new PlacementChecks(burialPositions, waterSurfacePositions, supportPositions);
    }

    /**
     * The scan runs while the lock is held. Concurrent callers therefore wait instead of scanning
     * the same template twice, but a long scan also blocks lookups for other templates.
     */
    private static RelativePlacementChecks getRelativePlacementChecks(HywStructureTemplate template, int totalRotation) {
        synchronized (RELATIVE_CHECK_CACHE) {
            Map<Integer, RelativePlacementChecks> byRotation = RELATIVE_CHECK_CACHE.computeIfAbsent(
                template,
                ignored -> new LinkedHashMap<>()
            );
            RelativePlacementChecks cached = byRotation.get(totalRotation);
            if (cached != null) {
                return cached;
            }
            RelativePlacementChecks computed = collectRelativePlacementChecks(template, totalRotation);
            byRotation.put(totalRotation, computed);
            return computed;
        }
    }

    /**
     * Uses the same total-rotation step as collectPlacementChecks, so the entry it fills is the
     * one create will later look up.
     */
    public static void warmTemplateProfile(HywStructureTemplate template, int placementRotation) {
        if (template == null) {
            return;
        }
        getRelativePlacementChecks(
            template,
            StructurePlacementHelper.computeTotalRotation(template, placementRotation)
        );
    }

    /**
     * Walks each non-air block of each non-empty 16-cube template chunk and rotates it within the
     * template size. Subtracting the rotated entrance gives an offset that is zero at the
     * entrance.
     */
    private static RelativePlacementChecks collectRelativePlacementChecks(HywStructureTemplate template, int totalRotation) {
        BlockPos size = template.getSize();
        BlockPos entrance = template.getEntrance() == null ? BlockPos.ZERO : template.getEntrance();
        BlockPos transformedEntrance = StructurePlacementHelper.rotatePosition(entrance, size, totalRotation);
        // The foundation is the entrance layer when it holds real, non-placeholder blocks;
        // otherwise it is the layer above, at relative y 1.
        int foundationRelativeY = hasRealBlocksAtLayer(template, entrance.getY()) ? 0 : 1;

        LinkedHashSet<BlockPos> burialOffsets = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> waterSurfaceOffsets = new LinkedHashSet<>();
        LinkedHashMap<Long, BlockPos> supportOffsetsByXZ = new LinkedHashMap<>();
        BlockPos fallbackWaterOffset = null;
        BlockPos fallbackSupportOffset = null;
        int burialSampleStride = sampleStride(template.getTotalBlocks(), MAX_BURIAL_SAMPLES);
        // Water and support are sampled per footprint column, so their population is x times z.
        // The product is computed in long, and a zero size still gives stride 1.
        long footprintArea = Math.max(1L, (long) size.getX() * size.getZ());
        int waterSampleStride = sampleStride(footprintArea, MAX_WATER_SAMPLES);
        int supportSampleStride = sampleStride(footprintArea, MAX_SUPPORT_SAMPLES);

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            if (chunk == null || chunk.isEmpty()) {
                continue;
            }
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        if (state == null || state.isAir()) {
                            continue;
                        }
                        int sourceX = chunkPos.x * 16 + x;
                        int sourceY = chunkPos.y * 16 + y;
                        int sourceZ = chunkPos.z * 16 + z;
                        long transformed = rotateCoordinatesPacked(sourceX, sourceY, sourceZ, size, totalRotation);
                        int relativeX = BlockPos.getX(transformed) - transformedEntrance.getX();
                        int relativeY = BlockPos.getY(transformed) - transformedEntrance.getY();
                        int relativeZ = BlockPos.getZ(transformed) - transformedEntrance.getZ();
                        long sourcePacked = BlockPos.asLong(sourceX, sourceY, sourceZ);
                        BlockPos entranceRelativePos = null;
                        // The hash uses the unrotated source position, so the same blocks are
                        // picked for every rotation.
                        if (shouldSamplePacked(sourcePacked, burialSampleStride)) {
                            entranceRelativePos = new BlockPos(relativeX, relativeY, relativeZ);
                            burialOffsets.add(entranceRelativePos);
                        }
                        boolean realFoundationBlock = !(state.getBlock() instanceof PlaceholderBlock);
                        // Water offsets are real foundation-layer blocks flattened to y 0. The
                        // first one found is kept as a fallback, so sampling can never leave the
                        // list empty.
                        if (relativeY == foundationRelativeY && realFoundationBlock) {
                            BlockPos waterSurfaceOffset = new BlockPos(relativeX, 0, relativeZ);
                            if (fallbackWaterOffset == null) {
                                fallbackWaterOffset = waterSurfaceOffset;
                            }
                            if (shouldSamplePacked(sourcePacked, waterSampleStride)) {
                                waterSurfaceOffsets.add(waterSurfaceOffset);
                            }
                        }
                        // Support candidates are real blocks at or below the foundation layer.
                        // Each sampled x/z column keeps only its lowest block. The column hash
                        // ignores y, so a column is kept or dropped as a whole.
                        if (relativeY <= foundationRelativeY && realFoundationBlock) {
                            if (entranceRelativePos == null) {
                                entranceRelativePos = new BlockPos(relativeX, relativeY, relativeZ);
                            }
                            // The fallback tracks the lowest support block seen. On a tie the
                            // earliest one in scan order is kept.
                            if (fallbackSupportOffset == null || relativeY < fallbackSupportOffset.getY()) {
                                fallbackSupportOffset = entranceRelativePos;
                            }
                            if (shouldSampleColumn(relativeX, relativeZ, supportSampleStride)) {
                                long xzKey = BlockPos.asLong(relativeX, 0, relativeZ);
                                BlockPos previous = supportOffsetsByXZ.get(xzKey);
                                if (previous == null || relativeY < previous.getY()) {
                                    supportOffsetsByXZ.put(xzKey, entranceRelativePos);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Applies the fallbacks when sampling kept nothing, for example a small foundation whose
        // few hashes all missed the stride.
        if (waterSurfaceOffsets.isEmpty() && fallbackWaterOffset != null) {
            waterSurfaceOffsets.add(fallbackWaterOffset);
        }
        if (supportOffsetsByXZ.isEmpty() && fallbackSupportOffset != null) {
            supportOffsetsByXZ.put(
                BlockPos.asLong(fallbackSupportOffset.getX(), 0, fallbackSupportOffset.getZ()),
                fallbackSupportOffset
            );
        }
        // Sorted by ascending y. List.sort is stable, so columns at equal height keep their scan
        // order.
        ArrayList<BlockPos> sortedSupportOffsets = new ArrayList<>(supportOffsetsByXZ.values());
        sortedSupportOffsets.sort(Comparator.comparingInt(Vec3i::getY));
        // Wrapped as unmodifiable because the cache hands the same lists to every caller for this
        // template and rotation.
        return new RelativePlacementChecks(
            Collections.unmodifiableList(new ArrayList<>(burialOffsets)),
            Collections.unmodifiableList(new ArrayList<>(waterSurfaceOffsets)),
            Collections.unmodifiableList(sortedSupportOffsets)
        );
    }

    /**
     * Only chunks whose 16 layers contain sourceY are checked. For example, sourceY 20 lies in
     * chunk y 1 at local y 4, and sourceY -12 lies in chunk y -1 at local y 4.
     */
    private static boolean hasRealBlocksAtLayer(HywStructureTemplate template, int sourceY) {
        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : template.getChunks().entrySet()) {
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            if (chunk == null || chunk.isEmpty()) {
                continue;
            }
            int chunkBaseY = entry.getKey().y * 16;
            int localY = sourceY - chunkBaseY;
            if (localY < 0 || localY >= 16) {
                continue;
            }
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockState state = chunk.getBlock(x, localY, z);
                    if (state != null
                        && !state.isAir()
                        && !(state.getBlock() instanceof PlaceholderBlock)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Packs x and z with y fixed at 0, so the decision depends only on the column.
     */
    private static boolean shouldSampleColumn(int x, int z, int stride) {
        return shouldSamplePacked(BlockPos.asLong(x, 0, z), stride);
    }

    /** 按哈希确定性抽样，约保留 1/stride 的值。 */
    private static boolean shouldSamplePacked(long value, int stride) {
        // A stride of 1 or less keeps every value, which happens whenever the population is within
        // its cap.
        if (stride <= 1) {
            return true;
        }
        // Shift-xor and multiply mixing spreads the bits, so nearby positions don't fall into a
        // regular grid pattern. floorMod keeps the remainder non-negative when the mixed value is
        // negative.
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        return Math.floorMod(value, stride) == 0L;
    }

    /**
     * Rounds up, so a population of 16,385 with a cap of 16,384 gives stride 2. A population of
     * zero or less counts as 1, giving stride 1.
     */
    private static int sampleStride(long population, int maxSamples) {
        long normalizedPopulation = Math.max(1L, population);
        long stride = (normalizedPopulation + maxSamples - 1L) / maxSamples;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, stride));
    }

    /**
     * Rotates within a box of the given size. At 90, size x 5 sends x 0, z 2 to x 2, z 4. Angles
     * that normalize to anything other than 90, 180 or 270 leave the position unchanged.
     */
    private static long rotateCoordinatesPacked(int x, int y, int z, BlockPos size, int rotation) {
        return switch (StructurePlacementHelper.normalizeRotation(rotation)) {
            case 90 -> BlockPos.asLong(z, y, size.getX() - 1 - x);
            case 180 -> BlockPos.asLong(size.getX() - 1 - x, y, size.getZ() - 1 - z);
            case 270 -> BlockPos.asLong(size.getZ() - 1 - z, y, x);
            default -> BlockPos.asLong(x, y, z);
        };
    }

    /**
     * Drops every cached profile. The next create or warm call rescans its template.
     */
    public static void clearCache() {
        synchronized (RELATIVE_CHECK_CACHE) {
            RELATIVE_CHECK_CACHE.clear();
        }
    }

    /**
     * World-space positions for one placement. EMPTY is made of immutable empty sets.
     */
    private record PlacementChecks(
        Set<BlockPos> burialPositions,
        Set<BlockPos> waterSurfacePositions,
        Set<BlockPos> supportPositions
    ) {
        private static final PlacementChecks EMPTY = new PlacementChecks(Set.of(), Set.of(), Set.of());
    }

    /**
     * Entrance-relative offsets for one template and total rotation, shared through the cache.
     * Support offsets are ordered lowest first.
     */
    private record RelativePlacementChecks(
        List<BlockPos> burialOffsets,
        List<BlockPos> waterSurfaceOffsets,
        List<BlockPos> supportOffsets
    ) {
    }
}
