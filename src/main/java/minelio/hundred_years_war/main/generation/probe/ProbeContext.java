/*
 * Immutable description of one placement probe: which template goes where in which dimension,
 * which checks to run, the allowed burial range, the sampling positions and a terrain mode per
 * chunk. The compact constructor normalises every field: nulls become defaults, rates are clamped
 * to [0, 1] and ordered, depth is made non-negative, and the collections become unmodifiable
 * copies without null entries. save writes every field to NBT, and load reads them back through
 * the same constructor, so loaded data gets the same normalisation.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;

public record ProbeContext(
        String templateId,
        ResourceKey<Level> dimension,
        SimulatedBuildingPlacement placement,
        SimulatedBuildingStates.PlacementSource placementSource,
        ProbeKind probeKind,
        boolean terrainCheck,
        boolean validateWaterSurface,
        double minBurialRate,
        double maxBurialRate,
        int supportMaxDepth,
        Set<BlockPos> burialCheckPositions,
        Set<BlockPos> waterSurfaceCheckPositions,
        Set<BlockPos> supportColumnCheckPositions,
        Map<Long, TerrainSamplingService.TerrainMode> chunkModes
) {
    public enum ProbeKind {
        PROBE_ONLY,
        PROBE_THEN_MATERIALIZE
    }

    /**
     * Because every instance passes through here, no component is null afterwards. Code using a
     * context can call placement(), chunkModes() and the position sets without null checks.
     */
    public ProbeContext {
        templateId = templateId == null ? "" : templateId;
        dimension = dimension == null ? Level.OVERWORLD : dimension;
        // Default placement: at the origin with rotation value 0, anchored in chunk (0, 0) and
        // with no required chunks.
        placement = placement == null
                ? new SimulatedBuildingPlacement(BlockPos.ZERO, 0, BlockPos.ZERO, BlockPos.ZERO, new ChunkPos(0, 0), Set.of())
                : placement;
        placementSource = placementSource == null ? SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM : placementSource;
        probeKind = probeKind == null ? ProbeKind.PROBE_ONLY : probeKind;

        // Each rate is clamped first, then the pair is swapped if it is reversed. (0.7, 0.3)
        // becomes [0.3, 0.7], (-0.5, 1.4) becomes [0.0, 1.0], and (0.8, 0.8) stays a single point.
        double clampedMin = clamp01(minBurialRate);
        double clampedMax = clamp01(maxBurialRate);
        if (clampedMin <= clampedMax) {
            minBurialRate = clampedMin;
            maxBurialRate = clampedMax;
        } else {
            minBurialRate = clampedMax;
            maxBurialRate = clampedMin;
        }
        // A negative depth becomes 0.
        supportMaxDepth = Math.max(0, supportMaxDepth);

        // These are copies, so changes to the caller's sets or map after construction do not reach
        // the context.
        burialCheckPositions = freezePositions(burialCheckPositions);
        waterSurfaceCheckPositions = freezePositions(waterSurfaceCheckPositions);
        supportColumnCheckPositions = freezePositions(supportColumnCheckPositions);
        chunkModes = freezeChunkModes(chunkModes);
    }

    /**
     * Chunks with no recorded mode count as NOISE_SIMULATED.
     */
    public TerrainSamplingService.TerrainMode chunkMode(long chunkKey) {
        return chunkModes.getOrDefault(chunkKey, TerrainSamplingService.TerrainMode.NOISE_SIMULATED);
    }

    /**
     * The anchor chunk comes first, then the required chunks in their own order. The anchor
     * appears only once even when it is also among the required chunks.
     */
    public Set<Long> relatedChunkKeys() {
        LinkedHashSet<Long> chunkKeys = new LinkedHashSet<>();
        chunkKeys.add(placement.anchorChunk().toLong());
        chunkKeys.addAll(placement.requiredChunks());
        return Collections.unmodifiableSet(chunkKeys);
    }

    /**
     * Positions are stored as packed longs from BlockPos.asLong. Chunk modes are stored as a list
     * of compounds holding each key and the mode's enum name, so renaming an enum constant breaks
     * loading of saved modes.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("templateId", templateId);
        tag.putString("dimension", dimension.location().toString());
        tag.put("placement", placement.save());
        tag.putString("placementSource", placementSource.name());
        tag.putString("probeKind", probeKind.name());
        tag.putBoolean("terrainCheck", terrainCheck);
        tag.putBoolean("validateWaterSurface", validateWaterSurface);
        tag.putDouble("minBurialRate", minBurialRate);
        tag.putDouble("maxBurialRate", maxBurialRate);
        tag.putInt("supportMaxDepth", supportMaxDepth);
        tag.putLongArray("burialCheckPositions", burialCheckPositions.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putLongArray("waterSurfaceCheckPositions", waterSurfaceCheckPositions.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putLongArray("supportColumnCheckPositions", supportColumnCheckPositions.stream().mapToLong(BlockPos::asLong).toArray());

        ListTag chunkModeList = new ListTag();
        for (Map.Entry<Long, TerrainSamplingService.TerrainMode> entry : chunkModes.entrySet()) {
            CompoundTag chunkTag = new CompoundTag();
            chunkTag.putLong("chunkKey", entry.getKey());
            chunkTag.putString("mode", entry.getValue().name());
            chunkModeList.add(chunkTag);
        }
        tag.put("chunkModes", chunkModeList);
        return tag;
    }

    /**
     * A null tag yields a context at the default placement with both checks off and the full
     * burial range [0, 1].
     */
    public static ProbeContext load(CompoundTag tag) {
        if (tag == null) {
            return new ProbeContext(
                    "",
                    Level.OVERWORLD,
                    null,
                    SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM,
                    ProbeKind.PROBE_ONLY,
                    false,
                    false,
                    0.0D,
                    1.0D,
                    0,
                    Set.of(),
                    Set.of(),
                    Set.of(),
                    Map.of()
            );
        }

        Map<Long, TerrainSamplingService.TerrainMode> chunkModes = new LinkedHashMap<>();
        // 10 is the NBT compound tag type, so list entries of any other type are not read. Mode
        // names that no longer exist load as NOISE_SIMULATED instead of failing the whole load.
        ListTag chunkModeList = tag.getList("chunkModes", 10);
        for (int i = 0; i < chunkModeList.size(); i++) {
            CompoundTag chunkTag = chunkModeList.getCompound(i);
            String modeName = chunkTag.getString("mode");
            TerrainSamplingService.TerrainMode mode;
            try {
                mode = TerrainSamplingService.TerrainMode.valueOf(modeName);
            } catch (IllegalArgumentException ignored) {
                mode = TerrainSamplingService.TerrainMode.NOISE_SIMULATED;
            }
            chunkModes.put(chunkTag.getLong("chunkKey"), mode);
        }

        // An unparsable dimension id falls back to the overworld.
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("dimension"));
        return new ProbeContext(
                tag.getString("templateId"),
                ResourceKey.create(Registries.DIMENSION,
                        dimensionId == null ? Level.OVERWORLD.location() : dimensionId),
                SimulatedBuildingPlacement.load(tag.getCompound("placement")),
                readEnum(tag.getString("placementSource"), SimulatedBuildingStates.PlacementSource.class,
                        SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM),
                readEnum(tag.getString("probeKind"), ProbeKind.class, ProbeKind.PROBE_ONLY),
                tag.getBoolean("terrainCheck"),
                tag.getBoolean("validateWaterSurface"),
                tag.getDouble("minBurialRate"),
                tag.getDouble("maxBurialRate"),
                tag.getInt("supportMaxDepth"),
                thawPositions(tag.getLongArray("burialCheckPositions")),
                thawPositions(tag.getLongArray("waterSurfaceCheckPositions")),
                thawPositions(tag.getLongArray("supportColumnCheckPositions")),
                chunkModes
        );
    }

    /**
     * Null entries are dropped and mutable positions are replaced with immutable copies, so a
     * caller reusing a MutableBlockPos cannot shift entries after they are hashed into the set.
     * Insertion order is kept.
     */
    private static Set<BlockPos> freezePositions(Set<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            return Set.of();
        }

        LinkedHashSet<BlockPos> frozen = new LinkedHashSet<>(positions.size());
        for (BlockPos pos : positions) {
            if (pos == null) {
                continue;
            }
            frozen.add(pos instanceof BlockPos.MutableBlockPos ? pos.immutable() : pos);
        }
        return Collections.unmodifiableSet(frozen);
    }

    /**
     * Reverses the packing done in save. Duplicate longs collapse into one position.
     */
    private static Set<BlockPos> thawPositions(long[] encodedPositions) {
        if (encodedPositions == null || encodedPositions.length == 0) {
            return Set.of();
        }

        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>(encodedPositions.length);
        for (long encodedPosition : encodedPositions) {
            positions.add(BlockPos.of(encodedPosition));
        }
        return Collections.unmodifiableSet(positions);
    }

    /**
     * Entries with a null key or a null value are dropped, and the order of the source map is
     * kept.
     */
    private static Map<Long, TerrainSamplingService.TerrainMode> freezeChunkModes(Map<Long, TerrainSamplingService.TerrainMode> chunkModes) {
        if (chunkModes == null || chunkModes.isEmpty()) {
            return Map.of();
        }

        LinkedHashMap<Long, TerrainSamplingService.TerrainMode> frozen = new LinkedHashMap<>();
        for (Map.Entry<Long, TerrainSamplingService.TerrainMode> entry : chunkModes.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            frozen.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(frozen);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Empty or unknown names give the fallback instead of an exception, so stale saved names still
     * load.
     */
    private static <E extends Enum<E>> E readEnum(String name, Class<E> enumClass, E fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
