/*
 * Client-side placement state for build mode: an on/off flag, the chosen template name, a
 * quarter-turn rotation and the last block hit by the free camera's pick. initialize registers a
 * tick callback that refreshes that hit only while build mode and Freecam are both on.
 * getBuildPosition drops from the hit to a solid block and shifts by half the rotated structure
 * size, and BuildModeRenderer reads this position each frame to draw the outline.
 * setActiveTemplate asks the server for the template's size. No position is returned until
 * BuildModeRenderer holds a non-null size.
 */
package minelio.hundred_years_war.structure;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_239;
import net.minecraft.class_2470;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_5250;

import minelio.hundred_years_war.freecam.Freecam;

@Environment(EnvType.CLIENT)
public class BuildModeHandler {
    private static boolean buildModeEnabled = false;
    /**
     * Empty until setActiveTemplate runs.
     */
    private static String activeTemplate = "";
    /**
     * Keeps the last block hit. A pick that hits no block leaves the previous value in place.
     */
    private static class_3965 lastHitResult = null;
    /**
     * Starts at field_11467, and rotateStructure cycles it through four values.
     */
    private static class_2470 rotation = class_2470.field_11467;

    public static void initialize() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs at the end of every client tick, but refreshes only while both build mode and
            // Freecam are on. Otherwise lastHitResult keeps its last value.
            if (buildModeEnabled && Freecam.isEnabled()) {
                detectHitResult();
            }
        });
    }

    private static void detectHitResult() {
        class_310 minecraft = class_310.method_1551();
        // Skips the pick until both method_1551 fields used here are set.
        if (minecraft.field_1724 == null || minecraft.field_1687 == null) return;

        // Picks up to 200 away from the free camera. Only block hits are kept.
        class_239 result = Freecam.getFreeCamera().camPick(200, 0, true, false);
        if (result instanceof class_3965) {
            lastHitResult = (class_3965) result;
        }
    }

    public static class_2338 getCenterPosition() {
        // Returns null until a hit exists and the template size is known.
        if (lastHitResult == null || BuildModeRenderer.getStructureSize() == null) return null;

        class_2338 position = lastHitResult.method_17777();

        // Move downward until a solid block is found or y reaches 0
        while (!isSolidBlock(position) && position.method_10264() > 0) {
            // The loop stops at the first block that isSolidBlock accepts, or once y is no longer
            // above 0. The result can therefore be a non-solid block at y 0.
            position = position.method_10074();
        }

        // Unlike getBuildPosition, this applies no centering offset.
        return position;
    }

    public static class_2338 getBuildPosition() {
        if (lastHitResult == null || BuildModeRenderer.getStructureSize() == null) return null;

        class_2338 position = lastHitResult.method_17777();

        // Rotate structure size according to the current rotation
        class_2382 rotatedSize = BuildModeRenderer.rotateVec3i(BuildModeRenderer.getStructureSize(), rotation);

        // Move downward until a solid block is found or y reaches 0
        while (!isSolidBlock(position) && position.method_10264() > 0) {
            position = position.method_10074();
        }

        // Calculate the necessary offsets to center the structure
        int offsetX = rotatedSize.method_10263() / 2;
        int offsetY = rotatedSize.method_10264() / 2;
        int offsetZ = rotatedSize.method_10260() / 2;

        // Adjust offsets for even dimensions
        if (rotatedSize.method_10263() % 2 == 0) {
            // For even sizes the offset moves one block toward zero, e.g. width 4 gives offset 1,
            // width 5 gives 2, width -4 gives -1.
            offsetX += rotatedSize.method_10263() < 0 ? 1 : -1;
        }
        if (rotatedSize.method_10264() % 2 == 0) {
            offsetY += rotatedSize.method_10264() < 0 ? 1 : -1;
        }
        if (rotatedSize.method_10260() % 2 == 0) {
            offsetZ += rotatedSize.method_10260() < 0 ? 1 : -1;
        }

        // Adjust position for structure centering
        class_2338 adjustedPosition = position.method_10069(-offsetX, 0, -offsetZ);

        // Example: a rotated size of 5, 3, 4 gives x offset 2 and z offset 2 - 1 = 1. The result
        // is the landed block moved by -2 on x and -1 on z, with y unchanged.
        return adjustedPosition;
    }


    private static boolean isSolidBlock(class_2338 pos) {
        // The world is expected to exist here. The assert checks this only when assertions are
        // enabled.
        assert class_310.method_1551().field_1687 != null;
        class_2680 blockState = class_310.method_1551().field_1687.method_8320(pos);
        return blockState.method_26216(class_310.method_1551().field_1687, pos);
    }

    public static int toggleBuildMode(CommandContext<class_2168> context) {
        // The command form flips the flag silently and returns 1 as the command result. The
        // no-argument form also reports the new state.
        buildModeEnabled = !buildModeEnabled;
        return 1;
    }

    public static void toggleBuildMode() {
        buildModeEnabled = !buildModeEnabled;
        class_310 minecraft = class_310.method_1551();
        // The flag flips either way, but the status message is shown only when method_7337 is true
        // for the player.
        if (minecraft.field_1724 != null && minecraft.field_1724.method_7337()) {
            class_5250 message = class_2561.method_43471("msg.hyw.buildMode").method_10852(class_2561.method_43471(buildModeEnabled ? "msg.hyw.enabled" : "msg.hyw.disabled").method_27692(buildModeEnabled ? class_124.field_1060 : class_124.field_1061));
            minecraft.field_1724.method_7353(message, true);
        }
    }

    public static int setActiveTemplate(CommandContext<class_2168> context) {
        activeTemplate = StringArgumentType.getString(context, "template");
        context.getSource().method_9226(() -> class_2561.method_43469("msg.hyw.active_template", activeTemplate), true);

        // Ask the server for the size of the new template
        class_2540 buf = PacketByteBufs.create();
        // The packet carries only the template name. Until a new size is stored, the previous size
        // stays in use for placement and drawing.
        buf.method_10814(activeTemplate);
        ClientPlayNetworking.send(new class_2960("hundred_years_war", "request_template_size"), buf);

        return 1;
    }

    public static void rotateStructure() {
        switch (rotation) {
            // Each call moves one step through field_11467, field_11463, field_11464, field_11465
            // and back again, so four calls return to the start.
            case field_11467 -> rotation = class_2470.field_11463;
            case field_11463 -> rotation = class_2470.field_11464;
            case field_11464 -> rotation = class_2470.field_11465;
            case field_11465 -> rotation = class_2470.field_11467;
        }
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 != null) {
            minecraft.field_1724.method_7353(class_2561.method_43469("msg.hyw.structure_rotated", rotation), true);
        }
    }

    public static class_2470 getRotation() {
        return rotation;
    }

    public static boolean isBuildModeEnabled() {
        return buildModeEnabled;
    }

    public static String getActiveTemplate() {
        return activeTemplate;
    }

    public static class_3965 getLastHitResult() {
        return lastHitResult;
    }
}
