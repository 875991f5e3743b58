/*
 * Draws two lines at the top-right of the HUD, shown only when a player exists and the creative
 * settings ask for the summon indicator. The first line shows the current summon relation next to
 * the key that toggles it. The second line names the building tool key as a hint for editing. Both
 * lines share the x of the wider one, so their left edges line up.
 */
package minelio.hundred_years_war.client.ui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;

public final class CreativeSummonOverlay {
    /**
     * Gap in GUI-scaled pixels from the top and right edges of the screen.
     */
    private static final int PADDING = 6;

    private CreativeSummonOverlay() {
    }

    public static void render(GuiGraphics guiGraphics) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !ClientCreativeModeSettings.shouldShowSummonIndicator()) {
            return;
        }

        KeyMapping keyMapping = HotKeyManager.getSummonRelationToggleKey();
        // A missing key mapping is shown as "?" instead of a key name.
        Component keyName = keyMapping != null
                ? keyMapping.getTranslatedKeyMessage()
                : Component.literal("?");
        Component keyDisplay = Component.literal("(")
                .append(keyName)
                .append(")")
                .withStyle(ChatFormatting.WHITE);
        boolean friendly = ClientCreativeModeSettings.isSummonFriendly();
        boolean custom = ClientCreativeModeSettings.hasCustomScrollSummonOwner();
        // A custom scroll summon owner takes precedence over the friendly or hostile state; the
        // colors follow as yellow, green or red.
        Component relationText = Component.translatable(
                        custom
                                ? "hud.hundred_years_war.creative_summon_relation.custom"
                                : friendly
                                ? "hud.hundred_years_war.creative_summon_relation.friendly"
                                : "hud.hundred_years_war.creative_summon_relation.hostile")
                .withStyle(custom ? ChatFormatting.YELLOW : friendly ? ChatFormatting.GREEN : ChatFormatting.RED);
        Component message = Component.translatable(
                "hud.hundred_years_war.creative_summon_relation",
                keyDisplay,
                relationText
        );

        KeyMapping editKeyMapping = HotKeyManager.getBuildingToolKey();
        Component editKeyName = editKeyMapping != null
                ? editKeyMapping.getTranslatedKeyMessage()
                : Component.literal("?");
        Component editKeyDisplay = Component.literal("(")
                .append(editKeyName)
                .append(")")
                .withStyle(ChatFormatting.WHITE);
        Component editHint = Component.translatable(
                "hud.hundred_years_war.creative_summon_config_hint",
                editKeyDisplay
        );

        int width = mc.getWindow().getGuiScaledWidth();
        // Uses the wider of the two lines so that neither line runs past the right edge; for
        // example, a scaled width of 320 and a widest line of 100 give x = 320 - 6 - 100 = 214.
        int messageWidth = Math.max(mc.font.width(message), mc.font.width(editHint));
        int x = width - PADDING - messageWidth;
        int y = PADDING;
        UIStyle.drawString(guiGraphics, mc.font, message, x, y, 0xFFFFFF);
        // The second line sits one font line plus 2 pixels below the first.
        UIStyle.drawString(guiGraphics, mc.font, editHint, x, y + mc.font.lineHeight + 2, 0xFFFFFF);
    }
}
