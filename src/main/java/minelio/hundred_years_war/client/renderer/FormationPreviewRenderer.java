/*
 * Draws one thin colored outline box for each previewed slot while a formation drag is in
 * progress. Each call refreshes FormationDragHandler's preview, reads its slots, shifts each slot
 * into camera-relative coordinates and colors it by unit category. All drag state lives in the
 * handler; this class holds only constants.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.freecam.formation.FormationDragHandler;
import minelio.hundred_years_war.main.entity.utils.DraggedFormationLayout;

public final class FormationPreviewRenderer {

    /**
     * Raises each box slightly above the slot's preview y; the box itself is only 0.02 tall.
     */
    private static final double FLOOR_OFFSET = 0.035;
    private static final PreviewColor CAVALRY_COLOR = new PreviewColor(0.95f, 0.72f, 0.20f);
    private static final PreviewColor INFANTRY_COLOR = new PreviewColor(0.25f, 0.90f, 0.42f);
    private static final PreviewColor SIEGE_COLOR = new PreviewColor(0.95f, 0.34f, 0.22f);
    private static final PreviewColor OTHER_COLOR = new PreviewColor(0.25f, 0.72f, 0.95f);

    private FormationPreviewRenderer() {
    }

    public static void render(PoseStack poseStack, Camera camera) {
        // Runs before the checks so the dragging flag and slot list read below reflect this frame.
        FormationDragHandler.updatePreview();
        if (!FormationDragHandler.isDragging() || FormationDragHandler.getPreviewSlots().isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer lines = bufferSource.getBuffer(RenderType.lines());
        Vec3 cameraPos = camera.getPosition();

        for (FormationDragHandler.PreviewSlot preview : FormationDragHandler.getPreviewSlots()) {
            DraggedFormationLayout.Slot slot = preview.slot();
            // Half-width has a floor of 0.1: width 3 gives 1.5 (a box 3 wide), while width 0 still
            // draws a box 0.2 wide.
            double half = Math.max(0.1, slot.width() / 2.0);
            double x = slot.x() - cameraPos.x;
            double y = preview.y() + FLOOR_OFFSET - cameraPos.y;
            double z = slot.z() - cameraPos.z;
            PreviewColor color = colorFor(slot.category());
            LevelRenderer.renderLineBox(
                    poseStack,
                    lines,
                    x - half,
                    y,
                    z - half,
                    x + half,
                    y + 0.02,
                    z + half,
                    color.red(),
                    color.green(),
                    color.blue(),
                    0.9f
            );
        }

        // Flushes the lines buffer so the boxes are drawn now rather than with a later batch.
        bufferSource.endBatch(RenderType.lines());
    }

    private static PreviewColor colorFor(DraggedFormationLayout.UnitCategory category) {
        // Covers all four categories with no default, so a new category value will not compile
        // until it gets a color.
        return switch (category) {
            case CAVALRY -> CAVALRY_COLOR;
            case INFANTRY -> INFANTRY_COLOR;
            case SIEGE -> SIEGE_COLOR;
            case OTHER -> OTHER_COLOR;
        };
    }

    /**
     * RGB components run from 0 to 1; alpha is fixed at 0.9 in render.
     */
    private record PreviewColor(float red, float green, float blue) {
    }
}
