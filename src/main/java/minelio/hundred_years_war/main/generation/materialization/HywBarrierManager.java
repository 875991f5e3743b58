/*
 * Keeps one barrier per region id, plus a per-dimension set of region ids so that queries scan
 * only the regions of the asked dimension. upsert and remove always change both maps together.
 * Every query returns an immutable list in insertion order.
 */
package minelio.hundred_years_war.main.generation.materialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class HywBarrierManager {
    private final Map<UUID, HywBarrierBounds> barriersByRegionId = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, Set<UUID>> regionIdsByDimension = new LinkedHashMap<>();

    /**
     * A region with no hidden chunks yields null bounds and returns before the removal, so any
     * barrier stored earlier under its id stays in place.
     */
    public void upsert(HYWGenerationRegionRecord region) {
        HywBarrierBounds bounds = HywBarrierBounds.from(region);
        if (bounds == null) {
            return;
        }

        // Removing first drops the id from its previous dimension's set in case the region moved
        // dimension.
        remove(bounds.regionId());
        barriersByRegionId.put(bounds.regionId(), bounds);
        regionIdsByDimension.computeIfAbsent(bounds.dimension(), ignored -> new LinkedHashSet<>())
                .add(bounds.regionId());
    }

    /**
     * An emptied dimension set is removed so queries for that dimension return early.
     */
    public void remove(UUID regionId) {
        if (regionId == null) {
            return;
        }

        HywBarrierBounds removed = barriersByRegionId.remove(regionId);
        if (removed == null) {
            return;
        }

        Set<UUID> regionIds = regionIdsByDimension.get(removed.dimension());
        if (regionIds == null) {
            return;
        }
        regionIds.remove(regionId);
        if (regionIds.isEmpty()) {
            regionIdsByDimension.remove(removed.dimension());
        }
    }

    /**
     * Returns true as soon as any barrier in that dimension contains the position.
     */
    public boolean blocks(ResourceKey<Level> dimension, BlockPos pos) {
        if (dimension == null || pos == null) {
            return false;
        }

        Set<UUID> regionIds = regionIdsByDimension.get(dimension);
        if (regionIds == null || regionIds.isEmpty()) {
            return false;
        }

        for (UUID regionId : regionIds) {
            HywBarrierBounds bounds = barriersByRegionId.get(regionId);
            if (bounds != null && bounds.blocks(dimension, pos)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects every barrier in the dimension whose rectangle overlaps the box, using the strict
     * edge rule of HywBarrierBounds.intersects.
     */
    public List<HywBarrierBounds> getIntersecting(ResourceKey<Level> dimension, AABB box) {
        if (dimension == null || box == null) {
            return List.of();
        }

        Set<UUID> regionIds = regionIdsByDimension.get(dimension);
        if (regionIds == null || regionIds.isEmpty()) {
            return List.of();
        }

        List<HywBarrierBounds> intersections = new ArrayList<>();
        for (UUID regionId : regionIds) {
            HywBarrierBounds bounds = barriersByRegionId.get(regionId);
            if (bounds != null && bounds.intersects(dimension, box)) {
                intersections.add(bounds);
            }
        }
        return List.copyOf(intersections);
    }

    /**
     * Returns all barriers in the dimension.
     */
    public List<HywBarrierBounds> snapshot(ResourceKey<Level> dimension) {
        if (dimension == null) {
            return List.of();
        }

        Set<UUID> regionIds = regionIdsByDimension.get(dimension);
        if (regionIds == null || regionIds.isEmpty()) {
            return List.of();
        }

        List<HywBarrierBounds> snapshot = new ArrayList<>(regionIds.size());
        for (UUID regionId : regionIds) {
            HywBarrierBounds bounds = barriersByRegionId.get(regionId);
            if (bounds != null) {
                snapshot.add(bounds);
            }
        }
        return List.copyOf(snapshot);
    }
}
