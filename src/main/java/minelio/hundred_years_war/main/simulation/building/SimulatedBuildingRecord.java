/*
 * Describes one simulated building: its template, dimension, placement, five state enums, four
 * progress values, links to a real building and a world task, the last probe result and two
 * timestamps, with NBT save and load. The compact constructor replaces null inputs with defaults,
 * so every record, whether built in code or loaded, carries a non-null template id, dimension,
 * placement and states. save writes enums by name and optional fields only when present, and load
 * reads them back with fallbacks so partial tags still produce a record.
 */
package minelio.hundred_years_war.main.simulation.building;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record SimulatedBuildingRecord(UUID simulationBuildingId,
                                      String templateId,
                                      ResourceKey<Level> dimension,
                                      SimulatedBuildingPlacement placement,
                                      SimulatedBuildingStates.PlacementSource placementSource,
                                      SimulatedBuildingStates.ProbeState probeState,
                                      SimulatedBuildingStates.MaterializationState materializationState,
                                      SimulatedBuildingStates.BuildState buildState,
                                      SimulatedBuildingStates.ProgressAuthority progressAuthority,
                                      float simulatedProgress,
                                      float materializedProgress,
                                      float effectiveProgress,
                                      float simulatedProgressAtTrigger,
                                      UUID realBuildingId,
                                      UUID activeWorldTaskId,
                                      CompoundTag lastProbeResult,
                                      long createdAt,
                                      long lastStateChangeTime) {
    /**
     * Shorter form for callers without timestamps; createdAt and lastStateChangeTime both start at
     * 0.
     */
    public SimulatedBuildingRecord(UUID simulationBuildingId,
                                   String templateId,
                                   ResourceKey<Level> dimension,
                                   SimulatedBuildingPlacement placement,
                                   SimulatedBuildingStates.PlacementSource placementSource,
                                   SimulatedBuildingStates.ProbeState probeState,
                                   SimulatedBuildingStates.MaterializationState materializationState,
                                   SimulatedBuildingStates.BuildState buildState,
                                   SimulatedBuildingStates.ProgressAuthority progressAuthority,
                                   float simulatedProgress,
                                   float materializedProgress,
                                   float effectiveProgress,
                                   float simulatedProgressAtTrigger,
                                   UUID realBuildingId,
                                   UUID activeWorldTaskId,
                                   CompoundTag lastProbeResult) {
        this(simulationBuildingId,
                templateId,
                dimension,
                placement,
                placementSource,
                probeState,
                materializationState,
                buildState,
                progressAuthority,
                simulatedProgress,
                materializedProgress,
                effectiveProgress,
                simulatedProgressAtTrigger,
                realBuildingId,
                activeWorldTaskId,
                lastProbeResult,
                0L,
                0L);
    }

    public SimulatedBuildingRecord {
        // An empty template id stands in for null, and the dimension defaults to the overworld
        // key.
        templateId = templateId == null ? "" : templateId;
        dimension = dimension == null ? ResourceKey.create(Registries.DIMENSION, Level.OVERWORLD.location()) : dimension;
        // The default placement matches the one SimulatedBuildingPlacement.load builds from a null
        // tag.
        placement = placement == null ? new SimulatedBuildingPlacement(BlockPos.ZERO, 0, BlockPos.ZERO, BlockPos.ZERO, new ChunkPos(0, 0), Set.of()) : placement;
        placementSource = placementSource == null ? SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM : placementSource;
        probeState = probeState == null ? SimulatedBuildingStates.ProbeState.UNPROBED : probeState;
        materializationState = materializationState == null ? SimulatedBuildingStates.MaterializationState.NOT_MATERIALIZED : materializationState;
        buildState = buildState == null ? SimulatedBuildingStates.BuildState.PLANNED : buildState;
        progressAuthority = progressAuthority == null ? SimulatedBuildingStates.ProgressAuthority.SIMULATION : progressAuthority;
        // The probe result is copied on the way in and again in the accessor below, so no caller
        // shares the stored compound.
        lastProbeResult = lastProbeResult == null ? null : lastProbeResult.copy();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("simulationBuildingId", simulationBuildingId);
        tag.putString("templateId", templateId);
        // The dimension is saved as its location string and enums as their constant names, so a
        // name that no longer matches a constant falls back to its default on load.
        tag.putString("dimension", dimension.location().toString());
        tag.put("placement", placement.save());
        tag.putString("placementSource", placementSource.name());
        tag.putString("probeState", probeState.name());
        tag.putString("materializationState", materializationState.name());
        tag.putString("buildState", buildState.name());
        tag.putString("progressAuthority", progressAuthority.name());
        // Progress values are written as raw floats with no clamping; load reads them back
        // unchanged, and a missing key reads as 0.
        tag.putFloat("simulatedProgress", simulatedProgress);
        tag.putFloat("materializedProgress", materializedProgress);
        tag.putFloat("effectiveProgress", effectiveProgress);
        tag.putFloat("simulatedProgressAtTrigger", simulatedProgressAtTrigger);
        // Nullable ids and the probe result are omitted when absent; load checks hasUUID and
        // contains before reading them.
        if (realBuildingId != null) {
            tag.putUUID("realBuildingId", realBuildingId);
        }
        if (activeWorldTaskId != null) {
            tag.putUUID("activeWorldTaskId", activeWorldTaskId);
        }
        if (lastProbeResult != null) {
            tag.put("lastProbeResult", lastProbeResult.copy());
        }
        tag.putLong("createdAt", createdAt);
        tag.putLong("lastStateChangeTime", lastStateChangeTime);
        return tag;
    }

    public static SimulatedBuildingRecord load(CompoundTag tag) {
        // tryParse returns null for a malformed id, which then falls back to the overworld.
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("dimension"));
        return new SimulatedBuildingRecord(
                tag.getUUID("simulationBuildingId"),
                tag.getString("templateId"),
                ResourceKey.create(Registries.DIMENSION,
                        dimensionId != null ? dimensionId : Level.OVERWORLD.location()),
                SimulatedBuildingPlacement.load(tag.getCompound("placement")),
                readEnum(tag, "placementSource", SimulatedBuildingStates.PlacementSource.class, SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM),
                readEnum(tag, "probeState", SimulatedBuildingStates.ProbeState.class, SimulatedBuildingStates.ProbeState.UNPROBED),
                readEnum(tag, "materializationState", SimulatedBuildingStates.MaterializationState.class, SimulatedBuildingStates.MaterializationState.NOT_MATERIALIZED),
                readEnum(tag, "buildState", SimulatedBuildingStates.BuildState.class, SimulatedBuildingStates.BuildState.PLANNED),
                readEnum(tag, "progressAuthority", SimulatedBuildingStates.ProgressAuthority.class, SimulatedBuildingStates.ProgressAuthority.SIMULATION),
                tag.getFloat("simulatedProgress"),
                tag.getFloat("materializedProgress"),
                tag.getFloat("effectiveProgress"),
                tag.getFloat("simulatedProgressAtTrigger"),
                tag.hasUUID("realBuildingId") ? tag.getUUID("realBuildingId") : null,
                tag.hasUUID("activeWorldTaskId") ? tag.getUUID("activeWorldTaskId") : null,
                tag.contains("lastProbeResult", net.minecraft.nbt.Tag.TAG_COMPOUND) ? tag.getCompound("lastProbeResult") : null,
                tag.contains("createdAt", net.minecraft.nbt.Tag.TAG_LONG) ? tag.getLong("createdAt") : 0L,
                tag.contains("lastStateChangeTime", net.minecraft.nbt.Tag.TAG_LONG) ? tag.getLong("lastStateChangeTime") : 0L
        );
    }

    /**
     * Maps a stored name to its enum constant; an empty or unknown name returns fallback, so an
     * empty buildState string loads as PLANNED.
     */
    private static <E extends Enum<E>> E readEnum(CompoundTag tag, String key, Class<E> enumClass, E fallback) {
        String name = tag.getString(key);
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    @Override
    public CompoundTag lastProbeResult() {
        return lastProbeResult == null ? null : lastProbeResult.copy();
    }
}
