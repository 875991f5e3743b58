/*
 * Draws a build-mode overlay of two textured panels, a horizontal icon row centred near the bottom
 * of the screen and a vertical icon column at the right edge, and reports whether the mouse sits
 * over any icon. render and isMouseOverIcon each recompute the same layout from the GUI-scaled
 * screen size and the fixed constants. They then walk the icon arrays with row or column helpers
 * that share one spacing rule, so a layout change must be made in both the drawing and the
 * hit-testing paths. A hovered icon gets a brightening second pass, and the hovered icon found
 * while drawing drives a tooltip, shown either at the cursor or beside the icon's left side.
 */
package minelio.hundred_years_war.client.freecam.ui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector2i;
import org.joml.Vector2ic;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;

/**
 * Holds only static constants and methods; the private constructor stops instances from being
 * made.
 */
public final class BuildModeHUD {
    private static final ResourceLocation MAIN_PANEL = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "textures/gui/build_mode_panel_main.png");
    private static final ResourceLocation RIGHT_PANEL = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "textures/gui/build_mode_panel_right.png");

    /**
     * Source texture sizes in pixels; each blit samples the full image using these as both region
     * and texture size, so they must match the image files.
     */
    private static final int MAIN_PANEL_WIDTH = 475;
    private static final int MAIN_PANEL_HEIGHT = 114;
    private static final int RIGHT_PANEL_WIDTH = 114;
    private static final int RIGHT_PANEL_HEIGHT = 232;
    /**
     * Base icon edge before the per-area scale: 64 * 0.45 rounds to 29 for the main row and 64 *
     * 0.3 rounds to 19 for the right column.
     */
    private static final int ICON_SIZE = 64;
    private static final float MAIN_PANEL_SCALE = 0.4f;
    private static final float MAIN_ICON_SCALE = 0.45f;
    /**
     * The map icon is drawn 1.25 times larger, so 29 becomes 36, and is raised by 8% of that size,
     * round(36 * -0.08) = -3 pixels.
     */
    private static final float MAP_ICON_SCALE = 1.25f;
    private static final float MAP_ICON_Y_OFFSET_SCALE = -0.08f;
    private static final float RIGHT_PANEL_SCALE = 0.3f;
    private static final float RIGHT_ICON_SCALE = 0.3f;
    private static final int PANEL_MARGIN = 5;
    /**
     * drawIcon draws this white at 30% alpha with additive colour blending, so it brightens the
     * icon instead of covering it.
     */
    private static final float HOVER_TINT_R = 1.0f;
    private static final float HOVER_TINT_G = 1.0f;
    private static final float HOVER_TINT_B = 1.0f;
    private static final float HOVER_TINT_ALPHA = 0.3f;
    /**
     * Tooltip lines wrap at 120 GUI pixels, and a left-side tooltip is anchored 8 pixels clear of
     * the icon.
     */
    private static final int TOOLTIP_MAX_WIDTH = 120;
    private static final int TOOLTIP_MARGIN = 8;
    /**
     * Gates both render and isMouseOverIcon; while it is false, both return before any layout work
     * or drawing.
     */
    private static final Boolean RENDER_BUILD_MODE_TEXTURE_UI = Boolean.FALSE;

    /**
     * Drawn left to right in this order; only the map entry has a non-default scale and vertical
     * offset, and none of these asks for a left-side tooltip.
     */
    private static final BuildModeIcon[] MAIN_ICONS = new BuildModeIcon[] {
            new BuildModeIcon("build.png", 256, 256, "ui.hundred_years_war.build_mode.build"),
            new BuildModeIcon("manage.png", 256, 256, "ui.hundred_years_war.build_mode.manage"),
            new BuildModeIcon("map.png", 256, 256, "ui.hundred_years_war.build_mode.map", MAP_ICON_SCALE, MAP_ICON_Y_OFFSET_SCALE),
            new BuildModeIcon("recruit.png", 256, 256, "ui.hundred_years_war.build_mode.recruit"),
            new BuildModeIcon("supply.png", 256, 256, "ui.hundred_years_war.build_mode.supply")
    };

    /**
     * Drawn top to bottom, each with tooltipLeft set so its tooltip opens toward the screen
     * centre; the army texture is 239 pixels square, so its source size differs from the rest.
     */
    private static final BuildModeIcon[] RIGHT_ICONS = new BuildModeIcon[] {
            new BuildModeIcon("details.png", 256, 256, "ui.hundred_years_war.build_mode.details", true),
            new BuildModeIcon("army.png", 239, 239, "ui.hundred_years_war.build_mode.army", true),
            new BuildModeIcon("research.png", 256, 256, "ui.hundred_years_war.build_mode.research", true)
    };

    private BuildModeHUD() {
    }

    /**
     * Works purely by drawing: panels first, then icons over them, and the tooltip last so it sits
     * on top of everything.
     */
    public static void render(GuiGraphics guiGraphics) {
        if (!Freecam.isEnabled() || !HotKeyManager.isBuildModeEnabled()) {
            return;
        }
        if (!RENDER_BUILD_MODE_TEXTURE_UI) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();

        // With the current constants the main panel is 190 by 46 and the right panel 34 by 70;
        // Math.max keeps each at least 1 pixel if a scale is lowered.
        int mainWidth = Math.max(1, Math.round(MAIN_PANEL_WIDTH * MAIN_PANEL_SCALE));
        int mainHeight = Math.max(1, Math.round(MAIN_PANEL_HEIGHT * MAIN_PANEL_SCALE));
        int rightWidth = Math.max(1, Math.round(RIGHT_PANEL_WIDTH * RIGHT_PANEL_SCALE));
        int rightHeight = Math.max(1, Math.round(RIGHT_PANEL_HEIGHT * RIGHT_PANEL_SCALE));
        int baseMainIconSize = Math.max(1, Math.round(ICON_SIZE * MAIN_ICON_SCALE));
        int baseRightIconSize = Math.max(1, Math.round(ICON_SIZE * RIGHT_ICON_SCALE));
        // mainY works out to screenHeight - 36, so the 46-pixel main panel runs 10 pixels below
        // the bottom edge; rightX is screenWidth - 21, so the 34-pixel right panel extends 13
        // pixels past the right edge.
        int mainX = (screenWidth - mainWidth) / 2;
        int mainY = screenHeight - mainHeight - PANEL_MARGIN + 15;
        int rightX = screenWidth - rightWidth - PANEL_MARGIN + 18;
        int rightY = (screenHeight - rightHeight) / 2;

        // Converts the cursor from window pixels to GUI-scaled coordinates, e.g. x 960 in a
        // 1920-wide window with a GUI width of 480 becomes 240; the product is a double, so
        // fractions survive until the cast.
        int mouseX = (int) (minecraft.mouseHandler.xpos() * screenWidth / minecraft.getWindow().getWidth());
        int mouseY = (int) (minecraft.mouseHandler.ypos() * screenHeight / minecraft.getWindow().getHeight());

        // Blending lets the textures' transparency show, and the shader colour is reset so tint
        // left over from earlier rendering does not carry into the panels.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        guiGraphics.blit(MAIN_PANEL, mainX, mainY, mainWidth, mainHeight, 0.0f, 0.0f,
                MAIN_PANEL_WIDTH, MAIN_PANEL_HEIGHT, MAIN_PANEL_WIDTH, MAIN_PANEL_HEIGHT);
        guiGraphics.blit(RIGHT_PANEL, rightX, rightY, rightWidth, rightHeight, 0.0f, 0.0f,
                RIGHT_PANEL_WIDTH, RIGHT_PANEL_HEIGHT, RIGHT_PANEL_WIDTH, RIGHT_PANEL_HEIGHT);

        HoveredIcon hovered = renderIconRow(guiGraphics, MAIN_ICONS, mainX, mainY, mainWidth, mainHeight, baseMainIconSize, mouseX, mouseY);
        HoveredIcon hoveredRight = renderIconColumn(guiGraphics, RIGHT_ICONS, rightX, rightY, rightWidth, rightHeight, baseRightIconSize, mouseX, mouseY);
        // When both areas report a hover, the main row's icon wins and the right column's result
        // is used only if the row found none.
        if (hovered == null) {
            hovered = hoveredRight;
        }

        RenderSystem.disableBlend();

        if (hovered != null) {
            renderTooltip(guiGraphics, hovered, mouseX, mouseY);
        }
    }

    /**
     * Expects window pixel coordinates rather than GUI-scaled ones, because it applies the same
     * window-to-GUI conversion as render. Its layout arithmetic copies render's line for line and
     * must stay identical, or hit tests will disagree with what is drawn.
     */
    public static boolean isMouseOverIcon(double mouseX, double mouseY) {
        if (!Freecam.isEnabled() || !HotKeyManager.isBuildModeEnabled()) {
            return false;
        }
        if (!RENDER_BUILD_MODE_TEXTURE_UI) {
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();

        int scaledMouseX = (int) (mouseX * screenWidth / minecraft.getWindow().getWidth());
        int scaledMouseY = (int) (mouseY * screenHeight / minecraft.getWindow().getHeight());

        int mainWidth = Math.max(1, Math.round(MAIN_PANEL_WIDTH * MAIN_PANEL_SCALE));
        int mainHeight = Math.max(1, Math.round(MAIN_PANEL_HEIGHT * MAIN_PANEL_SCALE));
        int rightWidth = Math.max(1, Math.round(RIGHT_PANEL_WIDTH * RIGHT_PANEL_SCALE));
        int rightHeight = Math.max(1, Math.round(RIGHT_PANEL_HEIGHT * RIGHT_PANEL_SCALE));
        int baseMainIconSize = Math.max(1, Math.round(ICON_SIZE * MAIN_ICON_SCALE));
        int baseRightIconSize = Math.max(1, Math.round(ICON_SIZE * RIGHT_ICON_SCALE));
        int mainX = (screenWidth - mainWidth) / 2;
        int mainY = screenHeight - mainHeight - PANEL_MARGIN + 15;
        int rightX = screenWidth - rightWidth - PANEL_MARGIN + 18;
        int rightY = (screenHeight - rightHeight) / 2;

        // The right column is only checked when the main row reports no hit.
        return isMouseOverIconRow(MAIN_ICONS, mainX, mainY, mainWidth, mainHeight, baseMainIconSize, scaledMouseX, scaledMouseY)
                || isMouseOverIconColumn(RIGHT_ICONS, rightX, rightY, rightWidth, rightHeight, baseRightIconSize, scaledMouseX, scaledMouseY);
    }

    /**
     * Lays icons out left to right with equal gaps and returns the last hovered icon, or null. For
     * the main row the sizes 29, 29, 36, 29, 29 total 152, so the gap is (190 - 152) / 6 = 6
     * pixels and the first icon starts 6 pixels inside the panel.
     */
    private static HoveredIcon renderIconRow(GuiGraphics guiGraphics, BuildModeIcon[] icons, int panelX, int panelY,
                                             int panelWidth, int panelHeight, int baseIconSize, int mouseX, int mouseY) {
        HoveredIcon hovered = null;
        int[] sizes = new int[icons.length];
        int totalWidth = 0;
        for (int i = 0; i < icons.length; i++) {
            sizes[i] = icons[i].getScaledSize(baseIconSize);
            totalWidth += sizes[i];
        }

        // Splits the free width into one more gap than there are icons, leaving space at both
        // ends; the divisor is at least 1, so an empty array cannot divide by zero, and the
        // minimum gap of 4 can push icons past the panel when they do not fit.
        int gap = Math.max(4, (panelWidth - totalWidth) / (icons.length + 1));
        int x = panelX + gap;

        for (int i = 0; i < icons.length; i++) {
            BuildModeIcon icon = icons[i];
            int iconSize = sizes[i];
            // Centres the icon vertically in the panel, lifts it 3 pixels, then applies the icon's
            // own offset, such as -3 for the map icon.
            int iconY = panelY + (panelHeight - iconSize) / 2 - 3 + icon.getScaledOffsetY(iconSize);
            boolean hoveredNow = isHovered(mouseX, mouseY, x, iconY, iconSize);
            drawIcon(guiGraphics, icon, x, iconY, iconSize, hoveredNow);

            if (hoveredNow) {
                hovered = new HoveredIcon(icon, x, iconY, iconSize);
            }
            x += iconSize + gap;
        }

        return hovered;
    }

    /**
     * Uses the same spacing rule vertically. For the right column three 19-pixel icons total 57,
     * (70 - 57) / 4 = 3 is raised to the minimum of 4, so the icons start at panelY + 4, + 27 and
     * + 50 and the last ends at + 69.
     */
    private static HoveredIcon renderIconColumn(GuiGraphics guiGraphics, BuildModeIcon[] icons, int panelX, int panelY,
                                                int panelWidth, int panelHeight, int baseIconSize, int mouseX, int mouseY) {
        HoveredIcon hovered = null;
        int[] sizes = new int[icons.length];
        int totalHeight = 0;
        for (int i = 0; i < icons.length; i++) {
            sizes[i] = icons[i].getScaledSize(baseIconSize);
            totalHeight += sizes[i];
        }

        int gap = Math.max(4, (panelHeight - totalHeight) / (icons.length + 1));
        int y = panelY + gap;

        for (int i = 0; i < icons.length; i++) {
            BuildModeIcon icon = icons[i];
            int iconSize = sizes[i];
            // Centres the icon horizontally in the panel, then shifts it 5 pixels left.
            int iconX = panelX + (panelWidth - iconSize) / 2 - 5;
            int iconY = y + icon.getScaledOffsetY(iconSize);
            boolean hoveredNow = isHovered(mouseX, mouseY, iconX, iconY, iconSize);
            drawIcon(guiGraphics, icon, iconX, iconY, iconSize, hoveredNow);

            if (hoveredNow) {
                hovered = new HoveredIcon(icon, iconX, iconY, iconSize);
            }
            y += iconSize + gap;
        }

        return hovered;
    }

    /**
     * Repeats renderIconRow's geometry exactly without drawing, returning true at the first icon
     * under the mouse.
     */
    private static boolean isMouseOverIconRow(BuildModeIcon[] icons, int panelX, int panelY, int panelWidth,
                                              int panelHeight, int baseIconSize, int mouseX, int mouseY) {
        int[] sizes = new int[icons.length];
        int totalWidth = 0;
        for (int i = 0; i < icons.length; i++) {
            sizes[i] = icons[i].getScaledSize(baseIconSize);
            totalWidth += sizes[i];
        }

        int gap = Math.max(4, (panelWidth - totalWidth) / (icons.length + 1));
        int x = panelX + gap;

        for (int i = 0; i < icons.length; i++) {
            BuildModeIcon icon = icons[i];
            int iconSize = sizes[i];
            int iconY = panelY + (panelHeight - iconSize) / 2 - 3 + icon.getScaledOffsetY(iconSize);
            if (isHovered(mouseX, mouseY, x, iconY, iconSize)) {
                return true;
            }
            x += iconSize + gap;
        }
        return false;
    }

    /**
     * Repeats renderIconColumn's geometry exactly without drawing, returning true at the first
     * icon under the mouse.
     */
    private static boolean isMouseOverIconColumn(BuildModeIcon[] icons, int panelX, int panelY, int panelWidth,
                                                 int panelHeight, int baseIconSize, int mouseX, int mouseY) {
        int[] sizes = new int[icons.length];
        int totalHeight = 0;
        for (int i = 0; i < icons.length; i++) {
            sizes[i] = icons[i].getScaledSize(baseIconSize);
            totalHeight += sizes[i];
        }

        int gap = Math.max(4, (panelHeight - totalHeight) / (icons.length + 1));
        int y = panelY + gap;

        for (int i = 0; i < icons.length; i++) {
            BuildModeIcon icon = icons[i];
            int iconSize = sizes[i];
            int iconX = panelX + (panelWidth - iconSize) / 2 - 5;
            int iconY = y + icon.getScaledOffsetY(iconSize);
            if (isHovered(mouseX, mouseY, iconX, iconY, iconSize)) {
                return true;
            }
            y += iconSize + gap;
        }
        return false;
    }

    /**
     * Stretches the whole texture into an iconSize square. When hovered it draws the same texture
     * again in white at 30% alpha, with colour blended additively (source alpha, one) and alpha
     * blended normally, which lightens the icon's visible pixels.
     */
    private static void drawIcon(GuiGraphics guiGraphics, BuildModeIcon icon, int x, int y, int iconSize, boolean hovered) {
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        guiGraphics.blit(icon.texture, x, y, iconSize, iconSize, 0.0f, 0.0f,
                icon.textureWidth, icon.textureHeight, icon.textureWidth, icon.textureHeight);

        if (hovered) {
            RenderSystem.setShaderColor(HOVER_TINT_R, HOVER_TINT_G, HOVER_TINT_B, HOVER_TINT_ALPHA);
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            guiGraphics.blit(icon.texture, x, y, iconSize, iconSize, 0.0f, 0.0f,
                    icon.textureWidth, icon.textureHeight, icon.textureWidth, icon.textureHeight);
            // Restores default blending and full white so later icons and panels are neither drawn
            // additively nor faded.
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /**
     * Wraps the translated tooltip at 120 pixels and returns when that yields no lines. Left-side
     * icons measure their widest line and use LeftTooltipPositioner with an anchor 8 pixels left
     * of the icon and level with its vertical centre; all other icons use the default
     * cursor-following placement.
     */
    private static void renderTooltip(GuiGraphics guiGraphics, HoveredIcon hovered, int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        List<FormattedCharSequence> lines = minecraft.font.split(hovered.icon.getTooltip(), TOOLTIP_MAX_WIDTH);
        if (lines.isEmpty()) {
            return;
        }

        if (hovered.icon.isTooltipLeft()) {
            int tooltipWidth = getMaxLineWidth(minecraft, lines);
            int anchorX = hovered.x - TOOLTIP_MARGIN;
            int anchorY = hovered.y + hovered.size / 2;
            guiGraphics.renderTooltip(minecraft.font, lines,
                    new LeftTooltipPositioner(anchorX, anchorY, tooltipWidth), anchorX, anchorY);
        } else {
            guiGraphics.renderTooltip(minecraft.font, lines, mouseX, mouseY);
        }
    }

    /**
     * Returns the widest line in font pixels, or 0 for an empty list.
     */
    private static int getMaxLineWidth(Minecraft minecraft, List<FormattedCharSequence> lines) {
        int maxWidth = 0;
        for (FormattedCharSequence line : lines) {
            maxWidth = Math.max(maxWidth, minecraft.font.width(line));
        }
        return maxWidth;
    }

    /**
     * Every edge is inclusive, so the hit area spans size + 1 pixels in each direction.
     */
    private static boolean isHovered(int mouseX, int mouseY, int x, int y, int size) {
        return mouseX >= x && mouseX <= x + size && mouseY >= y && mouseY <= y + size;
    }

    /**
     * Records the hovered icon together with where it was drawn, so a left-side tooltip can be
     * anchored to the icon rather than to the cursor.
     */
    private static final class HoveredIcon {
        private final BuildModeIcon icon;
        private final int x;
        private final int y;
        private final int size;

        private HoveredIcon(BuildModeIcon icon, int x, int y, int size) {
            this.icon = icon;
            this.x = x;
            this.y = y;
            this.size = size;
        }
    }

    /**
     * Places the tooltip so that its measured text width ends at the anchor point.
     */
    private static final class LeftTooltipPositioner implements ClientTooltipPositioner {
        private final int anchorX;
        private final int anchorY;
        private final int tooltipWidth;

        private LeftTooltipPositioner(int anchorX, int anchorY, int tooltipWidth) {
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.tooltipWidth = tooltipWidth;
        }

        @Override
        public Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int width, int height) {
            // The right side lands on the anchor unless that would start the tooltip left of x 4.
            // The width argument is ignored in favour of the measured widest line. y centres the
            // tooltip on the anchor and then clamps it to 4 pixels from the top and bottom, e.g.
            // anchorY 150 with height 20 gives 140.
            int x = Math.max(4, anchorX - tooltipWidth);
            int y = Math.min(screenHeight - height - 4, Math.max(4, anchorY - height / 2));
            return new Vector2i(x, y);
        }
    }

    /**
     * Holds one icon's texture, source size, size and offset factors, and tooltip settings; the
     * shorter constructors default to no left tooltip, a scale of 1 and no offset.
     */
    private static final class BuildModeIcon {
        private final ResourceLocation texture;
        private final int textureWidth;
        private final int textureHeight;
        private final float scale;
        private final float offsetYScale;
        private final String tooltipKey;
        private final boolean tooltipLeft;

        private BuildModeIcon(String fileName, int textureWidth, int textureHeight) {
            this(fileName, textureWidth, textureHeight, null, false, 1.0f, 0.0f);
        }

        private BuildModeIcon(String fileName, int textureWidth, int textureHeight, String tooltipKey) {
            this(fileName, textureWidth, textureHeight, tooltipKey, false, 1.0f, 0.0f);
        }

        private BuildModeIcon(String fileName, int textureWidth, int textureHeight, String tooltipKey, boolean tooltipLeft) {
            this(fileName, textureWidth, textureHeight, tooltipKey, tooltipLeft, 1.0f, 0.0f);
        }

        private BuildModeIcon(String fileName, int textureWidth, int textureHeight, String tooltipKey, float scale, float offsetYScale) {
            this(fileName, textureWidth, textureHeight, tooltipKey, false, scale, offsetYScale);
        }

        private BuildModeIcon(String fileName, int textureWidth, int textureHeight, String tooltipKey, boolean tooltipLeft,
                              float scale, float offsetYScale) {
            // fileName is resolved relative to the mod's textures/gui folder.
            this.texture = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
                    "textures/gui/" + fileName);
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
            this.scale = scale;
            this.offsetYScale = offsetYScale;
            this.tooltipKey = tooltipKey;
            this.tooltipLeft = tooltipLeft;
        }

        /**
         * Never returns less than 1, e.g. a base of 29 at scale 1.25 rounds to 36.
         */
        private int getScaledSize(int baseIconSize) {
            return Math.max(1, Math.round(baseIconSize * scale));
        }

        /**
         * The result can be negative, which moves the icon up; it is 0 for the default factor.
         */
        private int getScaledOffsetY(int iconSize) {
            return Math.round(iconSize * offsetYScale);
        }

        private boolean isTooltipLeft() {
            return tooltipLeft;
        }

        /**
         * A null or empty key gives an empty component instead of a translation lookup.
         */
        private Component getTooltip() {
            if (tooltipKey == null || tooltipKey.isEmpty()) {
                return Component.empty();
            }
            return Component.translatable(tooltipKey);
        }
    }
}
