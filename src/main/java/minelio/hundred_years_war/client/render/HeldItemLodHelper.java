/*
 * Picks a level of detail for a combat entity's held items from its squared distance to the
 * camera: FULL within 15 blocks, FLAT up to 50 blocks, and HIDDEN beyond that unless the local
 * player is using a spyglass. getCurrentLod applies this to whatever RenderingEntityTracker
 * reports as being rendered. Anything that is not a BaseCombatEntity gets FULL, as does any call
 * made while the tracker reports suppression or preview rendering.
 */
package minelio.hundred_years_war.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;

import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class HeldItemLodHelper {

    /**
     * Thresholds are kept squared so they can be compared against the squared distance without a
     * square root, e.g. 15 blocks becomes 225.
     */
    private static final double FLAT_LOD_DISTANCE_SQ = 15.0 * 15.0;
    private static final double HIDDEN_LOD_DISTANCE_SQ = 50.0 * 50.0;

    private HeldItemLodHelper() {
    }

    /**
     * A null or non-Entity tracker value falls through to FULL.
     */
    public static HeldItemLod getCurrentLod() {
        Object renderingEntity = RenderingEntityTracker.getCurrentRenderingEntity();
        return renderingEntity instanceof Entity entity
                ? getLod(entity)
                : HeldItemLod.FULL;
    }

    public static HeldItemLod getLod(Entity entity) {
        if (!(entity instanceof BaseCombatEntity)
                || RenderingEntityTracker.isOptimizationSuppressed()
                || RenderingEntityTracker.isPreviewRendering()) {
            return HeldItemLod.FULL;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // No player or camera entity, e.g. before a world is joined, means there is no distance to
        // measure, so FULL is returned.
        if (minecraft.player == null || minecraft.cameraEntity == null) {
            return HeldItemLod.FULL;
        }
        double dx = entity.getX() - minecraft.cameraEntity.getX();
        double dy = entity.getY() - minecraft.cameraEntity.getY();
        double dz = entity.getZ() - minecraft.cameraEntity.getZ();
        // Example: dx=20, dy=0, dz=0 gives 400, above 225 but not above 2500, so FLAT.
        double distanceSq = dx * dx + dy * dy + dz * dz;
        if (distanceSq <= FLAT_LOD_DISTANCE_SQ) {
            return HeldItemLod.FULL;
        }
        // Zooming in with a spyglass keeps distant held items visible
        if (distanceSq <= HIDDEN_LOD_DISTANCE_SQ || isLocalPlayerUsingSpyglass(minecraft)) {
            return HeldItemLod.FLAT;
        }
        return HeldItemLod.HIDDEN;
    }

    private static boolean isLocalPlayerUsingSpyglass(Minecraft minecraft) {
        return minecraft.player.isUsingItem() && minecraft.player.getUseItem().is(Items.SPYGLASS);
    }

    public enum HeldItemLod {
        FULL,
        FLAT,
        HIDDEN
    }
}
