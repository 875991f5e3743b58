/*
 * Draws the build-mode placement preview each frame: a light grey outline of the template's bounds
 * at BuildModeHandler's build position, turned by the handler's rotation, plus a green outline on
 * one face. It draws only while build mode and Freecam are on, Freecam is not rotating the camera,
 * and a hit exists. structureSize is set from outside through updateStructureSize, and
 * BuildModeHandler also reads it to center the placement.
 */
package minelio.hundred_years_war.structure;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import minelio.hundred_years_war.freecam.Freecam;

@Environment(EnvType.CLIENT)
public class BuildModeRenderer {
    /**
     * The unrotated template size. It stays null until updateStructureSize is called, and while it
     * is null both placement and drawing are disabled.
     */
    private static class_2382 structureSize;
    /**
     * Copied from BuildModeHandler just before each draw. rotateVec3i takes the rotation as a
     * parameter, so the handler can pass its own.
     */
    private static class_2470 rotation;

    public static class_2382 getStructureSize() {
        return structureSize;
    }

    public static void initialize() {
        WorldRenderEvents.LAST.register(context -> {
            if (BuildModeHandler.isBuildModeEnabled() &&
                    BuildModeHandler.getLastHitResult() != null &&
                    Freecam.isEnabled() && !Freecam.isRotateCamera()) {
                rotation = BuildModeHandler.getRotation();
                renderBoundingBox(context);
            }
        });
    }

    public static void updateStructureSize(class_2382 newSize) {
        structureSize = newSize;
    }

    // Utility method to rotate a Vec3i based on the current rotation
    static class_2382 rotateVec3i(class_2382 vec, class_2470 rotation) {
        return switch (rotation) {
            // Quarter turns swap x and z, negate one of them and keep y. For size 5, 3, 2:
            // field_11463 gives -2, 3, 5; field_11464 gives -5, 3, -2; field_11465 gives 2, 3, -5.
            // A negative component makes the box extend toward lower coordinates.
            case field_11463 -> new class_2382(-vec.method_10260(), vec.method_10264(), vec.method_10263());
            case field_11464 -> new class_2382(-vec.method_10263(), vec.method_10264(), -vec.method_10260());
            case field_11465 -> new class_2382(vec.method_10260(), vec.method_10264(), -vec.method_10263());
            // Any other rotation, field_11467 included, returns the vector unchanged.
            default -> vec;
        };
    }

    /**
     * Shifts the start corner by one block on each axis that the rotation makes negative: x for
     * field_11463, x and z for field_11464, z for field_11465. A box growing toward lower
     * coordinates then begins on the far edge of the origin block.
     */
    private static class_2338 calculateOffset(class_2382 vec, class_2470 rotation) {
        return switch (rotation) {
            case field_11463 -> new class_2338(1, 0, 0);
            case field_11464 -> new class_2338(1, 0, 1);
            case field_11465 -> new class_2338(0, 0, 1);
            default -> class_2338.field_10980;
        };
    }

    private static void renderBoundingBox(WorldRenderContext context) {
        class_2338 buildPos = BuildModeHandler.getBuildPosition();
        if (buildPos == null) return;

        // Add safety check for zero size
        if (structureSize == null || structureSize.method_10263() <= 0 || structureSize.method_10264() <= 0 || structureSize.method_10260() <= 0) {
            return;
        }

        class_2338 blockPos = buildPos;
        // Positions are turned into offsets from the camera, so the box is drawn in the pose
        // stack's camera-relative space.
        class_243 cameraPos = class_310.method_1551().field_1773.method_19418().method_19326();
        class_4587 poseStack = context.matrixStack();

        class_2382 rotatedSize = rotateVec3i(structureSize, rotation);
        class_2338 offset = calculateOffset(structureSize, rotation);
        class_2338 adjustedPos = blockPos.method_10081(offset);

        double startX = adjustedPos.method_10263() - cameraPos.field_1352;
        double startY = adjustedPos.method_10264() - cameraPos.field_1351;
        double startZ = adjustedPos.method_10260() - cameraPos.field_1350;
        // End can lie below start when a rotated size is negative. Example, before subtracting the
        // camera: build x 10 with field_11463 and size x 5, z 2 gives offset x 1, so start is 11
        // and end is 11 + (-2) = 9, covering blocks 9 and 10.
        double endX = startX + rotatedSize.method_10263();
        double endY = startY + rotatedSize.method_10264();
        double endZ = startZ + rotatedSize.method_10260();

        // Outline the structure's bounds, and a second outline starting one block higher
        class_761.method_22980(poseStack, context.consumers().getBuffer(class_1921.method_23594()), startX, startY, startZ, endX, endY, endZ, 0.9F, 0.9F, 0.9F, 1F);
        class_761.method_22980(poseStack, context.consumers().getBuffer(class_1921.method_23594()), startX, startY + 1, startZ, endX, endY, endZ, 0.9F, 0.9F, 0.9F, 1F);

        // Visualize selected face
        class_2382 frontFaceNormal = switch (rotation) {
            case field_11463 -> new class_2382(1, 0, 0);
            case field_11464 -> new class_2382(0, 0, 1);
            case field_11465 -> new class_2382(-1, 0, 0);
            default -> new class_2382(0, 0, -1);
        };

        // Rotated sizes can be negative, so min and max are taken to put the green face on the
        // correct side whatever the sign.
        double minX = Math.min(startX, endX);
        double maxX = Math.max(startX, endX);
        double minY = Math.min(startY, endY);
        double maxY = Math.max(startY, endY);
        double minZ = Math.min(startZ, endZ);
        double maxZ = Math.max(startZ, endZ);

        if (frontFaceNormal.method_10260() != 0) {
            // The face sits half a block inside the chosen side and is flat on one axis. Like the
            // second outline, it starts one block above the bottom.
            double faceZ = frontFaceNormal.method_10260() > 0 ? maxZ - 0.5 : minZ + 0.5;
            // Green outline of the front face
            class_761.method_22980(poseStack, context.consumers().getBuffer(class_1921.method_23594()), minX, minY + 1, faceZ, maxX, maxY, faceZ, 0.0F, 1.0F, 0.0F, 1F);
        } else if (frontFaceNormal.method_10263() != 0) {
            double faceX = frontFaceNormal.method_10263() > 0 ? maxX - 0.5 : minX + 0.5;
            // Green outline of the front face
            class_761.method_22980(poseStack, context.consumers().getBuffer(class_1921.method_23594()), faceX, minY + 1, minZ, faceX, maxY, maxZ, 0.0F, 1.0F, 0.0F, 1F);
        }
    }
}
