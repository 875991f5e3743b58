/*
 * Draws up to two small, centered hint lines just below the middle of the screen during normal
 * play. Nothing is drawn when no player exists, a screen is open or the GUI is hidden. The first
 * line pairs the sneak and attack keys with the equipment action reported by the helper. The
 * second pairs the sneak and use keys with packing into a scroll. Each line is drawn in its own
 * pushed pose so that its scaling stays local to that line.
 */
package minelio.hundred_years_war.client.ui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.utils.EquipmentReplacementClientHelper;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;

public final class EquipmentInteractionHintOverlay {
    /**
     * Text is drawn at three quarters of normal size.
     */
    private static final float FONT_SCALE = 0.75F;
    /**
     * ARGB color; an alpha of 0xB0 makes the white text partly transparent.
     */
    private static final int COLOR = 0xB0FFFFFF;
    /**
     * Gap below the vertical center of the screen before the first line.
     */
    private static final int Y_OFFSET = 22;
    private static final int LINE_SPACING = 2;

    private EquipmentInteractionHintOverlay() {
    }

    public static void render(GuiGraphics guiGraphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.screen != null || minecraft.options.hideGui) {
            return;
        }

        EquipmentInteractionHintAction action = EquipmentReplacementClientHelper.getInteractionHintAction(minecraft);
        boolean showRecallHint = EquipmentReplacementClientHelper.shouldShowScrollRecallHint(minecraft);
        // Returns early when there is neither an action nor a recall hint to show.
        if (action == EquipmentInteractionHintAction.NONE && !showRecallHint) {
            return;
        }

        Font font = minecraft.font;
        // Capacity 2 matches the most lines this method can add.
        List<Component> hintTexts = new ArrayList<>(2);
        if (action != EquipmentInteractionHintAction.NONE) {
            Component actionText = Component.translatable(getActionTranslationKey(action));
            hintTexts.add(Component.translatable(
                    "hud.hundred_years_war.equipment_interaction.format",
                    minecraft.options.keyShift.getTranslatedKeyMessage(),
                    minecraft.options.keyAttack.getTranslatedKeyMessage(),
                    actionText
            ));
        }
        if (showRecallHint) {
            hintTexts.add(Component.translatable(
                    "hud.hundred_years_war.equipment_interaction.format",
                    minecraft.options.keyShift.getTranslatedKeyMessage(),
                    minecraft.options.keyUse.getTranslatedKeyMessage(),
                    Component.translatable("hud.hundred_years_war.equipment_interaction.pack_into_scroll")
            ));
        }

        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // Line step after scaling; with a font line height of 9, this is (9 + 2) * 0.75 = 8.25.
        float lineHeight = (font.lineHeight + LINE_SPACING) * FONT_SCALE;
        for (int i = 0; i < hintTexts.size(); i++) {
            Component hintText = hintTexts.get(i);
            // The scaled width is used so centering matches the drawn size; for example, a screen
            // 320 wide and text 80 wide give x = (320 - 80) * 0.5 = 120.
            float textWidth = font.width(hintText) * FONT_SCALE;
            float x = (screenWidth - textWidth) * 0.5F;
            float y = (screenHeight * 0.5F) + Y_OFFSET + (i * lineHeight);

            // Translating before scaling keeps x and y in unscaled GUI coordinates, and the text
            // drawn at the origin is then shrunk around that point.
            PoseStack poseStack = guiGraphics.pose();
            poseStack.pushPose();
            poseStack.translate(x, y, 0.0F);
            poseStack.scale(FONT_SCALE, FONT_SCALE, 1.0F);
            UIStyle.drawString(guiGraphics, font, hintText, 0, 0, COLOR, false);
            // Buffered draws are flushed while the scaled pose is still pushed, and popping the
            // pose afterwards restores it for the next line.
            guiGraphics.flush();
            poseStack.popPose();
        }
    }

    /**
     * Maps each action to its translation key; render calls this only for actions other than NONE,
     * and any other value maps to the empty string.
     */
    private static String getActionTranslationKey(EquipmentInteractionHintAction action) {
        return switch (action) {
            case GIVE -> "hud.hundred_years_war.equipment_interaction.give";
            case REPLACE -> "hud.hundred_years_war.equipment_interaction.replace";
            case DROP_EXTERNAL -> "hud.hundred_years_war.equipment_interaction.drop_external";
            case TOGGLE_DEFAULT -> "hud.hundred_years_war.equipment_interaction.toggle_default";
            default -> "";
        };
    }
}
