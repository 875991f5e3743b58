/*
 * Supplies the shared palette, sizes and static drawing routines for the freecam UI's windows,
 * panels, buttons and text. drawStandardWindow layers a bordered frame, a title bar and a tinted
 * menu-texture panel, and the getPanel and getContent helpers recompute the same insets so callers
 * can place widgets inside that panel. Every text routine ends in drawString, which moves glyphs
 * forward in z and flushes right away; the scaled and scrolling variants wrap it with a pose scale
 * and, when text overflows, a scissor rectangle. The color helpers derive hover and disabled
 * shades from base ARGB values.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Shared colors, sizes and drawing helpers for the UI.
 */
public class UIStyle {
    /**
     * Z offset added to every string so its glyphs sit in front of fills drawn at the same pose
     * depth.
     */
    private static final float TEXT_RENDER_Z = 300.0f;

    public static final int BUTTON_COLOR_NORMAL = 0xFF606060;

    public static final int BUTTON_COLOR_HOVER = 0xFF808080;

    public static final int BUTTON_BORDER_COLOR = 0xFF404040;

    public static final int BUTTON_TEXT_COLOR = 0xFFF0F0F0;

    public static final int BUTTON_DISABLED_COLOR = 0xFF383838;

    public static final int WINDOW_BACKGROUND_COLOR = 0xFFC6C6C6;

    public static final int WINDOW_BORDER_COLOR = 0xFF000000;

    public static final int WINDOW_TITLE_COLOR = 0xFFF0F0F0;

    public static final int WINDOW_TEXT_COLOR = 0xFFF0F0F0;

    public static final int WINDOW_MUTED_TEXT_COLOR = 0xFFB8B8B8;

    public static final int WINDOW_TITLE_BAR_COLOR = 0xFF4A4A4A;

    public static final int PANEL_BORDER_COLOR = 0xFF000000;

    public static final int INSET_BORDER_COLOR = 0xFF000000;

    public static final int INSET_FILL_COLOR = 0xCC141414;

    public static final int INSET_HIGHLIGHT_COLOR = 0xFF2E2E2E;

    public static final int WHEEL_BACKGROUND_COLOR = 0x80202020;

    public static final int WHEEL_HOVER_COLOR = 0xB0505050;

    public static final int MANUAL_BACKGROUND_COLOR = 0xFF202020;

    public static final int LIST_OUTER_BACKGROUND_COLOR = 0xFFFFFFFF;

    public static final int LIST_BORDER_COLOR = 0xFF000000;

    public static final int LIST_BACKGROUND_COLOR = 0xFFE0E0E0;

    public static final int LIST_HOVER_COLOR = 0x40FFFFFF;

    public static final int LIST_SELECTED_BORDER_COLOR = 0xFF0080FF;

    public static final int LIST_FOLDER_TEXT_COLOR = 0xFF0066CC;

    public static final int LIST_INFO_TEXT_COLOR = 0xFFA0A0A0;

    public static final int LIST_STATUS_TEXT_COLOR = 0xFF606060;

    public static final int LIST_SEARCH_STATUS_COLOR = 0xFF60A060;

    public static final int LIST_BUTTON_COLOR_NORMAL = BUTTON_BORDER_COLOR; // 0xFF404040

    /**
     * Computed during class initialization from the value declared just above: red 0x40 is 64, 64
     * + round((255 - 64) * 0.25) = 64 + 48 = 112, so the result is 0xFF707070.
     */
    public static final int LIST_BUTTON_COLOR_HOVER = brightenColor(LIST_BUTTON_COLOR_NORMAL, 0.25f);

    public static final int LIST_BUTTON_INNER_NORMAL = BUTTON_COLOR_NORMAL; // 0xFF606060

    public static final int LIST_BUTTON_INNER_HOVER = BUTTON_COLOR_HOVER; // 0xFF808080

    public static final int LIST_BUTTON_TEXT_COLOR = BUTTON_TEXT_COLOR; // 0xFFF0F0F0

    public static final int SAVE_WINDOW_BACKGROUND_COLOR = 0xE0303030;

    public static final int SAVE_WINDOW_INNER_COLOR = 0xE0101010;

    public static final int SAVE_TITLE_COLOR = 0xFFFFFFFF;

    public static final int SAVE_TEXT_COLOR = 0xFFFFFFFF;

    public static final int SAVE_SECTION_TITLE_COLOR = 0xFFFFFF00;

    public static final int SAVE_WARNING_TEXT_COLOR = 0xFFFF5555;

    public static final int SAVE_CHECKBOX_BORDER_COLOR = 0xFFFFFFFF;

    public static final int SAVE_CHECKBOX_INNER_COLOR = 0xFF000000;

    public static final int SAVE_CHECKBOX_CHECK_COLOR = 0xFF00FF00;

    public static final float SMALL_TEXT_SCALE = 0.85f;

    public static final float TINY_TEXT_SCALE = 0.75f;

    public static final float BUTTON_TEXT_SCALE = 0.85f;

    /**
     * Multiplier applied to the RGB channels of the menu background texture, drawing it at 65%
     * brightness.
     */
    private static final float PANEL_TEXTURE_TINT = 0.65f;

    public static final int BUTTON_WIDTH = 60;

    public static final int BUTTON_HEIGHT = 20;

    public static final int MARGIN_SMALL = 5;

    public static final int MARGIN_MEDIUM = 10;

    public static final int MARGIN_LARGE = 20;

    /**
     * The top inset of 26 leaves room for the title bar, which ends at y + 20, plus a gap; the
     * sides and bottom use 8.
     */
    public static final int WINDOW_PANEL_SIDE_INSET = 8;
    public static final int WINDOW_PANEL_TOP_INSET = 26;
    public static final int WINDOW_PANEL_BOTTOM_INSET = 8;
    public static final int CONTENT_PADDING = 8;
    public static final int SECTION_SPACING = 6;

    private UIStyle() {
    }

    public static void drawStandardWindow(GuiGraphics graphics, Font font, Component title, int x, int y, int width, int height) {
        // Order matters: the frame fills the whole window, then the title bar and panel are
        // painted over it.
        drawWindowFrame(graphics, x, y, width, height);
        drawTitleBar(graphics, font, title, x, y, width);
        drawTexturedPanel(graphics, getPanelLeft(x), getPanelTop(y), getPanelWidth(width), getPanelHeight(height));
    }

    public static void drawWindowFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        // The black rectangle extends 2 px beyond the window on every side, and the background
        // then covers everything but that 2 px border.
        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, WINDOW_BORDER_COLOR);
        graphics.fill(x, y, x + width, y + height, WINDOW_BACKGROUND_COLOR);
    }

    public static void drawTitleBar(GuiGraphics graphics, Font font, Component title, int x, int y, int width) {
        // The bar is inset 2 px and runs to y + 20; the title baseline at y + 7 roughly centers
        // default-height text in it.
        graphics.fill(x + 2, y + 2, x + width - 2, y + 20, WINDOW_TITLE_BAR_COLOR);
        drawCenteredString(graphics, font, title, x + width / 2, y + 7, WINDOW_TITLE_COLOR);
    }

    public static void drawTexturedPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, PANEL_BORDER_COLOR);
        // The tint applies only to the texture; the color is reset to white afterwards, otherwise
        // every later draw would stay darkened.
        graphics.setColor(PANEL_TEXTURE_TINT, PANEL_TEXTURE_TINT, PANEL_TEXTURE_TINT, 1.0f);
        // Drawn 1 px inside the black fill so that fill shows as a 1 px border around the texture.
        Screen.renderMenuBackgroundTexture(graphics, Screen.MENU_BACKGROUND, x + 1, y + 1, 0, 0, width - 2, height - 2);
        graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Translucent dark wash over the texture to lower its contrast further.
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x33101010);
    }

    public static void drawInsetBox(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, INSET_BORDER_COLOR);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, INSET_FILL_COLOR);
        // A 1 px lighter line along the inner top edge gives the recessed look.
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, INSET_HIGHLIGHT_COLOR);
    }

    public static void drawSeparator(GuiGraphics graphics, int x, int top, int bottom) {
        graphics.fill(x, top, x + 1, bottom, 0xFF5A5A5A);
    }

    /**
     * Example for a window at x 100, y 50, 200 by 150: panel left 108, top 76, width 184, height
     * 116, right 292, bottom 192; content left 116, top 84, right 284, bottom 184, width 168;
     * bottom button y 164.
     */
    public static int getPanelLeft(int windowX) {
        return windowX + WINDOW_PANEL_SIDE_INSET;
    }

    public static int getPanelTop(int windowY) {
        return windowY + WINDOW_PANEL_TOP_INSET;
    }

    public static int getPanelWidth(int windowWidth) {
        return windowWidth - WINDOW_PANEL_SIDE_INSET * 2;
    }

    public static int getPanelHeight(int windowHeight) {
        return windowHeight - WINDOW_PANEL_TOP_INSET - WINDOW_PANEL_BOTTOM_INSET;
    }

    public static int getPanelRight(int windowX, int windowWidth) {
        return getPanelLeft(windowX) + getPanelWidth(windowWidth);
    }

    public static int getPanelBottom(int windowY, int windowHeight) {
        return getPanelTop(windowY) + getPanelHeight(windowHeight);
    }

    public static int getContentLeft(int windowX) {
        return getPanelLeft(windowX) + CONTENT_PADDING;
    }

    public static int getContentTop(int windowY) {
        return getPanelTop(windowY) + CONTENT_PADDING;
    }

    public static int getContentRight(int windowX, int windowWidth) {
        return getPanelRight(windowX, windowWidth) - CONTENT_PADDING;
    }

    public static int getContentBottom(int windowY, int windowHeight) {
        return getPanelBottom(windowY, windowHeight) - CONTENT_PADDING;
    }

    public static int getContentWidth(int windowWidth) {
        return getPanelWidth(windowWidth) - CONTENT_PADDING * 2;
    }

    /**
     * Places a button of BUTTON_HEIGHT so its lower edge meets the content bottom.
     */
    public static int getBottomButtonY(int windowY, int windowHeight) {
        return getContentBottom(windowY, windowHeight) - BUTTON_HEIGHT;
    }

    public static void renderButtonFrame(GuiGraphics graphics, int x, int y, int width, int height, boolean active,
                                         boolean hovered, int borderColor, int normalInnerColor, int hoverInnerColor) {
        // An inactive button ignores hover: its border is darkened 40% and its inner area uses
        // BUTTON_DISABLED_COLOR. For 0xFF404040, 64 * 0.6 = 38.4 rounds to 38, giving 0xFF262626.
        int outerColor = active
                ? (hovered ? brightenColor(borderColor, 0.25f) : borderColor)
                : darkenColor(borderColor, 0.4f);
        int innerColor = active
                ? (hovered ? hoverInnerColor : normalInnerColor)
                : BUTTON_DISABLED_COLOR;
        graphics.fill(x, y, x + width, y + height, outerColor);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, innerColor);
    }

    /**
     * Draws text shifted forward in z so it renders on top of the rest of the UI.
     */
    public static void drawString(GuiGraphics graphics, Font font, Component text, int x, int y, int color) {
        drawString(graphics, font, text, x, y, color, false);
    }

    public static void drawString(GuiGraphics graphics, Font font, Component text, int x, int y, int color, boolean shadow) {
        // The current pose is copied before the translate, so the shared pose stack is left
        // unchanged; text draws at full brightness.
        var pose = new Matrix4f(graphics.pose().last().pose()).translate(0, 0, TEXT_RENDER_Z);
        font.drawInBatch(text, x, y, color, shadow, pose, graphics.bufferSource(),
                Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        // Flushing submits the batched glyphs immediately instead of leaving them in the shared
        // buffer source.
        graphics.flush();
    }

    public static void drawString(GuiGraphics graphics, Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(graphics, font, text, x, y, color, false);
    }

    public static void drawString(GuiGraphics graphics, Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        var pose = new Matrix4f(graphics.pose().last().pose()).translate(0, 0, TEXT_RENDER_Z);
        font.drawInBatch(text, x, y, color, shadow, pose, graphics.bufferSource(),
                Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        graphics.flush();
    }

    public static void drawString(GuiGraphics graphics, Font font, String text, int x, int y, int color) {
        drawString(graphics, font, Component.literal(text), x, y, color, false);
    }

    public static void drawString(GuiGraphics graphics, Font font, String text, int x, int y, int color, boolean shadow) {
        drawString(graphics, font, Component.literal(text), x, y, color, shadow);
    }

    /**
     * Integer halving of the width: 51 px text centered at 100 starts at x 75.
     */
    public static void drawCenteredString(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color) {
        int textWidth = font.width(text);
        drawString(graphics, font, text, centerX - textWidth / 2, y, color);
    }

    public static void drawScaledString(GuiGraphics graphics, Font font, Component text, int x, int y, int color, float scale) {
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0f);
        // The pose is scaled, so coordinates are divided by the scale to land on the requested
        // screen position: x 17 at scale 0.85 becomes 20, which maps back to 17. The push and pop
        // restore the pose for later draws.
        drawString(graphics, font, text, Mth.floor(x / scale), Mth.floor(y / scale), color);
        graphics.pose().popPose();
    }

    public static void drawScaledCenteredString(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color, float scale) {
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0f);
        // Both the center and the measured width are in unscaled units, so the centering stays
        // correct after scaling.
        drawCenteredString(graphics, font, text, Mth.floor(centerX / scale), Mth.floor(y / scale), color);
        graphics.pose().popPose();
    }

    /**
     * Draw a fixed-height scrolling marquee when scaled text exceeds the available width.
     */
    public static void drawScrollingClippedString(GuiGraphics graphics, Font font, Component text, int x, int y, int maxWidth, int color, float scale) {
        // A zero or negative width draws nothing.
        if (maxWidth <= 0) {
            return;
        }

        // Compared in screen pixels: the unscaled width times the scale, rounded.
        int scaledTextWidth = Math.round(font.width(text) * scale);
        if (scaledTextWidth <= maxWidth) {
            drawScaledString(graphics, font, text, x, y, color, scale);
            return;
        }

        int overflow = scaledTextWidth - maxWidth;
        int scrollOffset = getScrollingTextOffset(overflow);
        // Clip height is the scaled line height, at least 1, plus 2 px of slack below in the
        // scissor rectangle.
        int textHeight = Math.max(1, Mth.ceil(font.lineHeight * scale));

        // The scissor hides the parts of the text shifted left of x or past x + maxWidth.
        graphics.enableScissor(x, y, x + maxWidth, y + textHeight + 2);
        drawScaledString(graphics, font, text, x - scrollOffset, y, color, scale);
        graphics.disableScissor();
    }

    /**
     * Draw a fixed-height centered scrolling marquee when scaled text exceeds the available width.
     */
    public static void drawScrollingClippedCenteredString(GuiGraphics graphics, Font font, Component text, int centerX, int y, int maxWidth, int color, float scale) {
        if (maxWidth <= 0) {
            return;
        }

        int scaledTextWidth = Math.round(font.width(text) * scale);
        if (scaledTextWidth <= maxWidth) {
            drawScaledCenteredString(graphics, font, text, centerX, y, color, scale);
            return;
        }

        // When the text overflows, the clip box rather than the text is centered, and the text
        // scrolls inside it from the box's left edge.
        drawScrollingClippedString(graphics, font, text, centerX - maxWidth / 2, y, maxWidth, color, scale);
    }

    /**
     * Replaces the alpha channel of a color.
     * @param color RGB color
     * @param alpha alpha (0.0 - 1.0)
     * @return ARGB color
     */
    public static int applyAlpha(int color, float alpha) {
        // Alpha is rounded up: 0.5 gives ceil(127.5) = 128, or 0x80.
        int a = Mth.ceil(alpha * 255.0f);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Moves each channel toward white by the given fraction.
     */
    public static int brightenColor(final int color, final float factor) {
        // The sign of factor is discarded; the method chosen sets the direction.
        return adjustBrightness(color, Math.abs(factor));
    }

    /**
     * Scales each channel toward black by the given fraction.
     */
    public static int darkenColor(final int color, final float factor) {
        return adjustBrightness(color, -Math.abs(factor));
    }

    private static int adjustBrightness(final int color, final float factor) {
        final int r, g, b, a;
        // Alpha is kept as it is; only RGB changes.
        a = color & 0xFF000000;
        r = (color >> 16) & 0xFF;
        g = (color >> 8) & 0xFF;
        b = color & 0xFF;

        int nr, ng, nb;
        // Brightening adds the given fraction of each channel's distance to 255; darkening
        // multiplies each channel by 1 + factor.
        if (factor >= 0) {
            nr = (255 - r);
            ng = (255 - g);
            nb = (255 - b);
            nr = r + Math.round(nr * factor);
            ng = g + Math.round(ng * factor);
            nb = b + Math.round(nb * factor);
            // Clamping keeps channels within 0 to 255 when the factor's size exceeds 1.
            nr = Mth.clamp(nr, 0, 255);
            ng = Mth.clamp(ng, 0, 255);
            nb = Mth.clamp(nb, 0, 255);
        } else {
            float fa = 1.0f + factor;
            nr = Math.round(r * fa);
            ng = Math.round(g * fa);
            nb = Math.round(b * fa);
            nr = Mth.clamp(nr, 0, 255);
            ng = Mth.clamp(ng, 0, 255);
            nb = Mth.clamp(nb, 0, 255);
        }

        return a | (nr << 16) | (ng << 8) | nb;
    }

    /**
     * Offset for the marquee: pause, scroll to the end, pause, scroll back.
     */
    private static int getScrollingTextOffset(int overflow) {
        // Text that fits never moves.
        if (overflow <= 0) {
            return 0;
        }

        final long startPauseMs = 900L;
        final long endPauseMs = 900L;
        final float pixelsPerMs = 0.025f;
        // Travel time grows with the overflow: 30 px at 0.025 px/ms takes 1200 ms, so the full
        // cycle is 900 + 1200 + 900 + 1200 = 4200 ms.
        long travelMs = Math.max(1L, (long) Math.ceil(overflow / pixelsPerMs));
        long cycleMs = startPauseMs + travelMs + endPauseMs + travelMs;

        // Position comes only from the wall clock, so no state is kept; strings with equal
        // overflow scroll in step.
        long time = Util.getMillis() % cycleMs;
        if (time < startPauseMs) {
            return 0;
        }
        time -= startPauseMs;
        if (time < travelMs) {
            // Forward phase: 600 ms into the travel of the 30 px example gives 15 px, clamped to
            // the overflow.
            return Mth.clamp(Math.round(time * pixelsPerMs), 0, overflow);
        }
        time -= travelMs;
        if (time < endPauseMs) {
            return overflow;
        }
        time -= endPauseMs;
        // Return phase: the offset falls from the overflow back to 0 before the cycle restarts
        // with the start pause.
        return Mth.clamp(overflow - Math.round(time * pixelsPerMs), 0, overflow);
    }
}
