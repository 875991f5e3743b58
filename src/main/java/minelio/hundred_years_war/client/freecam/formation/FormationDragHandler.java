/*
 * Drives click-and-drag formation placement while the free camera is on, keeping all drag state in
 * static fields. begin records the ground block under the free camera as both ends of the drag.
 * updatePreview, called while the drag lasts, moves the end to the current target and rebuilds the
 * preview only after the hold delay, and only when the selection or the end changed. finish
 * refreshes once more, clears the state, and sends a dragged-formation packet if the drag was held
 * long enough and spans at least two blocks; cancel just clears.
 */
package minelio.hundred_years_war.client.freecam.formation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.CommandPickSanitizer;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.DraggedFormationLayout;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.utils.BlockTargetingHelper;

public final class FormationDragHandler {
    /**
     * Block rows searched above and below the drag start's height for a standable spot, giving up
     * to 21 candidate heights per slot.
     */
    private static final int SURFACE_SEARCH_DISTANCE = 10;
    /**
     * How far below a candidate box must hit a block for the spot to count as supported.
     */
    private static final double SUPPORT_PROBE_DEPTH = 0.2;
    /**
     * 100 ms: shorter holds show no preview and create no formation, so a quick click is not
     * treated as a drag.
     */
    private static final long MIN_DRAG_HOLD_NANOS = 100_000_000L;

    private static boolean dragging;
    private static long dragStartedAtNanos;
    private static BlockPos start;
    private static BlockPos end;
    /**
     * End position and hash the current preview was built for; both must match for updatePreview
     * to reuse it.
     */
    private static BlockPos cachedEnd;
    private static int cachedSelectionHash;
    private static List<PreviewSlot> previewSlots = Collections.emptyList();
    /**
     * True when any selected soldier already belongs to a combined formation; the layout then
     * keeps relative positions instead of building a fresh spacing-based one.
     */
    private static boolean preserveCombinedLayout;
    /**
     * Source facing yaw of the preserved combined layout, shared by the preview and the final
     * dragged formation packet.
     */
    private static float combinedLayoutSourceFacingYaw;
    private static long lastCombinedPreviewShapeFingerprint = Long.MIN_VALUE;

    private FormationDragHandler() {
    }

    /**
     * Returns false and clears any stale drag when freecam is off, nothing alive is selected, or
     * the camera does not hit a block.
     */
    public static boolean begin() {
        List<BaseCombatEntity> selectedEntities = getSelectedCombatEntities();
        if (!Freecam.isEnabled() || selectedEntities.isEmpty()) {
            clear();
            return false;
        }

        BlockPos target = pickGroundTarget();
        if (target == null) {
            clear();
            return false;
        }

        dragging = true;
        dragStartedAtNanos = System.nanoTime();
        start = target;
        end = target;
        preserveCombinedLayout = selectedEntities.stream().anyMatch(BaseCombatEntity::hasCombinedFormation);
        combinedLayoutSourceFacingYaw = preserveCombinedLayout
                ? resolveCombinedLayoutSourceFacingYaw(selectedEntities)
                : 0.0f;
        FormationManager.logCombinedFormationDebugSnapshot(
                "client_drag_begin sourceYaw=" + combinedLayoutSourceFacingYaw,
                selectedEntities
        );
        invalidatePreview();
        return true;
    }

    /**
     * Refreshes the preview first so the end reflects the latest cursor position, then copies the
     * state before clear() nulls it. If updatePreview itself cleared the drag (freecam off, no
     * level, or a screen open), start is null and the start time is 0, so nothing is sent.
     */
    public static boolean finish() {
        if (!dragging) {
            return false;
        }
        updatePreview();

        BlockPos finalStart = start;
        BlockPos finalEnd = end;
        boolean finalPreserveCombinedLayout = preserveCombinedLayout;
        float finalSourceFacingYaw = combinedLayoutSourceFacingYaw;
        // Both conditions are measured at release, so a drag pulled back to under two blocks
        // before release creates nothing.
        boolean shouldCreate = hasMetHoldThreshold() && isAboveThreshold(finalStart, finalEnd);
        if (finalPreserveCombinedLayout) {
            FormationManager.logCombinedFormationDebugSnapshot(
                    "client_drag_finish sourceYaw=" + finalSourceFacingYaw
                            + " start=" + finalStart
                            + " end=" + finalEnd,
                    getSelectedCombatEntities()
            );
        }
        clear();

        if (!shouldCreate) {
            return false;
        }

        SelectionHandler.ClearAllRendering();
        int spacingMultiplier = CommandWheelHandler.getInstance().getFormationSpacingMultiplier();
        ClientPacketHandler.sendDraggedFormationPacket(
                finalStart,
                finalEnd,
                spacingMultiplier,
                finalPreserveCombinedLayout,
                finalSourceFacingYaw
        );
        return true;
    }

    public static void cancel() {
        clear();
    }

    public static boolean isDragging() {
        return dragging;
    }

    public static List<PreviewSlot> getPreviewSlots() {
        return previewSlots;
    }

    /**
     * Runs repeatedly during a drag; it does nothing when not dragging and aborts the drag when
     * the game state no longer allows one.
     */
    public static void updatePreview() {
        if (!dragging) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!Freecam.isEnabled() || minecraft.level == null || minecraft.screen != null) {
            clear();
            return;
        }

        BlockPos target = pickGroundTarget();
        // A miss keeps the previous end, so briefly aiming at the sky does not collapse the drag.
        if (target != null) {
            end = target;
        }
        if (!hasMetHoldThreshold()) {
            previewSlots = Collections.emptyList();
            return;
        }

        List<BaseCombatEntity> entities = getSelectedCombatEntities();
        // The preserved yaw is re-read on every refresh, and its hash is folded in below, so a
        // change rebuilds the preview.
        if (preserveCombinedLayout) {
            float refreshedSourceFacingYaw = resolveCombinedLayoutSourceFacingYaw(entities);
            combinedLayoutSourceFacingYaw = refreshedSourceFacingYaw;
        }
        int selectionHash = calculateSelectionHash(entities);
        selectionHash = 31 * selectionHash + CommandWheelHandler.getInstance().getFormationSpacingMultiplier();
        selectionHash = 31 * selectionHash + Boolean.hashCode(preserveCombinedLayout);
        // Together with the drag endpoint, this hash decides whether the cached preview is still valid.
        selectionHash = 31 * selectionHash + Float.hashCode(combinedLayoutSourceFacingYaw);
        if (end != null && end.equals(cachedEnd) && selectionHash == cachedSelectionHash) {
            return;
        }

        // The cache is updated before the distance check, so a too-short drag stays cached as an
        // empty preview until the end or the selection changes.
        cachedEnd = end;
        cachedSelectionHash = selectionHash;
        if (!isAboveThreshold(start, end) || entities.isEmpty()) {
            previewSlots = Collections.emptyList();
            return;
        }

        DraggedFormationLayout.Layout layout = preserveCombinedLayout
                ? DraggedFormationLayout.createPreservingRelativePositions(
                entities,
                Vec3.atCenterOf(start),
                Vec3.atCenterOf(end),
                combinedLayoutSourceFacingYaw
        )
                : DraggedFormationLayout.create(
                entities,
                Vec3.atCenterOf(start),
                Vec3.atCenterOf(end),
                CommandWheelHandler.getInstance().getFormationSpacingMultiplier()
        );
        if (layout.isEmpty()) {
            previewSlots = Collections.emptyList();
            return;
        }
        if (preserveCombinedLayout) {
        }

        // Layout slots refer to soldiers by UUID; a slot whose soldier is not in the selection
        // gets a null entity, which findSurface and isSafe accept.
        Map<UUID, BaseCombatEntity> entitiesById = new HashMap<>();
        for (BaseCombatEntity entity : entities) {
            entitiesById.put(entity.getUUID(), entity);
        }

        List<PreviewSlot> resolved = new ArrayList<>(layout.slots().size());
        for (DraggedFormationLayout.Slot slot : layout.slots()) {
            BaseCombatEntity entity = entitiesById.get(slot.entityId());
            // All slots search from the drag start's height, not the end's; slots with no
            // standable spot within range are left out of the preview.
            BlockPos surface = findSurface(minecraft.level, entity, slot, start.getY());
            if (surface != null) {
                resolved.add(new PreviewSlot(slot, surface.getY()));
            }
        }
        // Publishes an unmodifiable list, so callers of getPreviewSlots cannot alter it.
        previewSlots = List.copyOf(resolved);
    }

    private static BlockPos pickGroundTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || Freecam.getFreeCamera() == null) {
            return null;
        }

        // Casts a 200-block ray from the free camera; only a block hit that survives sanitizing
        // yields a target, which the helper turns into the command position.
        HitResult result = Freecam.getFreeCamera().camPick(200.0, 0.0F, true, false);
        result = CommandPickSanitizer.sanitizeCommandHitResult(result, 200.0);
        if (result instanceof BlockHitResult blockHitResult) {
            return BlockTargetingHelper.resolveCommandTargetPos(minecraft.level, blockHitResult);
        }
        return null;
    }

    /**
     * Builds a fresh list on each call from the current selection, keeping only living combat
     * entities.
     */
    private static List<BaseCombatEntity> getSelectedCombatEntities() {
        List<BaseCombatEntity> entities = new ArrayList<>();
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (entity instanceof BaseCombatEntity combatEntity && combatEntity.isAlive()) {
                entities.add(combatEntity);
            }
        }
        return entities;
    }

    private static float resolveCombinedLayoutSourceFacingYaw(List<BaseCombatEntity> entities) {
        return DraggedFormationLayout.resolvePreservedSourceFacingYaw(entities);
    }

    /**
     * Order-dependent fingerprint: the same soldiers in a different order give a different hash,
     * and therefore a rebuilt preview.
     */
    private static int calculateSelectionHash(List<BaseCombatEntity> entities) {
        int hash = 1;
        for (BaseCombatEntity entity : entities) {
            hash = 31 * hash + entity.getUUID().hashCode();

            // Combined soldiers also contribute their logical slot data to the fingerprint.
            if (entity.hasCombinedFormation()) {
                var logicalPosition = entity.getCombinedFormationLogicalWorldPosition();
                var logicalCenter = entity.getCombinedFormationLogicalWorldCenter();
                if (logicalPosition != null) {
                    hash = 31 * hash + Double.hashCode(logicalPosition.x);
                    hash = 31 * hash + Double.hashCode(logicalPosition.z);
                    hash = 31 * hash + Float.hashCode(entity.getCombinedFormationLogicalFacingYaw());
                }
                if (logicalCenter != null) {
                    hash = 31 * hash + Double.hashCode(logicalCenter.x);
                    hash = 31 * hash + Double.hashCode(logicalCenter.z);
                }
            }
        }
        return hash;
    }

    /**
     * Horizontal only, and squared to avoid a square root: the ends must be at least two blocks
     * apart in x/z. Example: (0,0) to (1,1) gives 2 < 4 and fails, while (0,0) to (2,0) gives 4
     * and passes. Height differences are ignored.
     */
    private static boolean isAboveThreshold(BlockPos first, BlockPos second) {
        if (first == null || second == null) {
            return false;
        }
        double dx = second.getX() - first.getX();
        double dz = second.getZ() - first.getZ();
        return dx * dx + dz * dz >= 4.0;
    }

    private static boolean hasMetHoldThreshold() {
        // A zero start time means no drag is in progress, so the check always fails after clear().
        return dragStartedAtNanos > 0L && System.nanoTime() - dragStartedAtNanos >= MIN_DRAG_HOLD_NANOS;
    }

    /**
     * Tries the base height first, then alternates one block up and one down, widening each round:
     * baseY, +1, -1, +2, -2 … ±10. Returns the first safe position, or null.
     */
    private static BlockPos findSurface(ClientLevel level, BaseCombatEntity entity, DraggedFormationLayout.Slot slot, int baseY) {
        for (int offset = 0; offset <= SURFACE_SEARCH_DISTANCE; offset++) {
            BlockPos above = BlockPos.containing(slot.x(), baseY + offset, slot.z());
            if (isSafe(level, entity, slot, above)) {
                return above;
            }
            if (offset > 0) {
                BlockPos below = BlockPos.containing(slot.x(), baseY - offset, slot.z());
                if (isSafe(level, entity, slot, below)) {
                    return below;
                }
            }
        }
        return null;
    }

    /**
     * A spot is safe when a box of the slot's size, centered on the block and resting on its
     * floor, collides with no block, yet the same box lowered by SUPPORT_PROBE_DEPTH does, meaning
     * there is ground directly under it. Width and height are floored at 0.1; a slot 0.6 wide
     * gives a half-width of 0.3.
     */
    private static boolean isSafe(ClientLevel level, BaseCombatEntity entity, DraggedFormationLayout.Slot slot, BlockPos position) {
        double centerX = position.getX() + 0.5;
        double centerZ = position.getZ() + 0.5;
        double halfWidth = Math.max(0.1, slot.width() / 2.0);
        AABB box = new AABB(
                centerX - halfWidth,
                position.getY(),
                centerZ - halfWidth,
                centerX + halfWidth,
                position.getY() + Math.max(0.1, slot.height()),
                centerZ + halfWidth
        );
        // A mounted soldier is checked with its vehicle as the collision context.
        Entity collisionEntity = entity != null && entity.getVehicle() != null ? entity.getVehicle() : entity;
        return !hasBlockCollision(level, collisionEntity, box)
                && hasBlockCollision(level, collisionEntity, box.move(0.0, -SUPPORT_PROBE_DEPTH, 0.0));
    }

    /**
     * Returns true as soon as any non-empty collision shape overlaps the box.
     */
    private static boolean hasBlockCollision(ClientLevel level, Entity entity, AABB box) {
        for (VoxelShape shape : level.getBlockCollisions(entity, box)) {
            if (!shape.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null cachedEnd never equals a real end, which forces the next updatePreview to rebuild.
     */
    private static void invalidatePreview() {
        cachedEnd = null;
        cachedSelectionHash = 0;
        previewSlots = Collections.emptyList();
    }

    /**
     * Resets every drag field; setting the start time to 0 also makes hasMetHoldThreshold false.
     */
    private static void clear() {
        dragging = false;
        dragStartedAtNanos = 0L;
        start = null;
        end = null;
        preserveCombinedLayout = false;
        combinedLayoutSourceFacingYaw = 0.0f;
        lastCombinedPreviewShapeFingerprint = Long.MIN_VALUE;
        invalidatePreview();
    }

    public record PreviewSlot(DraggedFormationLayout.Slot slot, int y) {
    }
}
