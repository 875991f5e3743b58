/*
 * Describes one manual picture, scaled to a target size and drawn from the mod's textures/gui
 * folder. The factory methods read the texture's pixel size once through a static cache and derive
 * width and height from either a content width or a line count. The parser uses getCalculatedLines
 * to reserve text rows for the picture, and render and isHovered place it at a screen origin plus
 * its offsets.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ManualImage {
    /**
     * Maps a texture name to {width, height}. The 64 by 64 fallback is cached too, so a failed
     * load is not retried.
     */
    private static final Map<String, int[]> TEXTURE_DIMENSIONS_CACHE = new HashMap<>();

    private final String textureName;
    private final ResourceLocation texture;
    private final int width;
    private final int height;
    private final int offsetX;
    private final int offsetY;

    private ManualImage(String textureName, int width, int height, int offsetX, int offsetY) {
        this.textureName = textureName;
        this.texture = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/" + textureName);
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Reads the image through the resource manager and closes the native image once its size is
     * known. An IOException is logged to standard error, and the 64 by 64 default is used.
     */
    public static int[] getTextureDimensions(String textureName) {
        if (TEXTURE_DIMENSIONS_CACHE.containsKey(textureName)) return TEXTURE_DIMENSIONS_CACHE.get(textureName);
        final ResourceLocation textureLocation = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/" + textureName);
        int[] dimensions = {64, 64};
        try {
            final ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();
            try (InputStream resource = resourceManager.open(textureLocation)) {
                final var nativeImage = NativeImage.read(resource);
                dimensions[0] = nativeImage.getWidth();
                dimensions[1] = nativeImage.getHeight();
                nativeImage.close();
            }
        } catch (IOException e) {
            System.err.println("无法加载纹理: " + textureName + ", 错误: " + e.getMessage());
        }
        TEXTURE_DIMENSIONS_CACHE.put(textureName, dimensions);
        return dimensions;
    }

    /**
     * Example: a 128 by 64 texture with contentWidth 100 becomes 100 by 50; with contentWidth 0,
     * lineHeight 9 and 2 lines it becomes 36 by 18. offsetX and offsetY are stored as given.
     */
    public static ManualImage createWithLineHeight(String textureName, int lineHeight, int lines, int offsetX, int offsetY, int contentWidth) {
        final int[] textureDims = getTextureDimensions(textureName);
        final int texWidth = textureDims[0];
        final int texHeight = textureDims[1];

        final int targetWidth;
        final int targetHeight;

        // Scale to the given width, or else to the given number of lines, keeping the aspect ratio
        if (contentWidth > 0) {
            targetWidth = contentWidth;
            targetHeight = Math.round(targetWidth * ((float) texHeight / (float) texWidth));
        } else {
            targetHeight = lineHeight * lines;
            targetWidth = Math.round(texWidth * ((float) targetHeight / (float) texHeight));
        }

        return new ManualImage(textureName, targetWidth, targetHeight, offsetX, offsetY);
    }

    /**
     * Always scales by line count, since it passes a content width of 0.
     */
    public static ManualImage createWithLineHeight(String textureName, int lineHeight, int lines, int offsetX, int offsetY) {
        return createWithLineHeight(textureName, lineHeight, lines, offsetX, offsetY, 0);
    }

    /**
     * Blending is enabled only around this draw, so transparent texture pixels show what is
     * behind. The full texture is stretched to width by height.
     */
    public void render(GuiGraphics guiGraphics, int x, int y) {
        int renderX = x + offsetX;
        int renderY = y + offsetY;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        guiGraphics.blit(texture, renderX, renderY, 0.0F, 0.0F, width, height, width, height);
        RenderSystem.disableBlend();
    }

    /**
     * Edges are inclusive, so the hit area is one pixel wider and taller than the image.
     */
    public boolean isHovered(int mouseX, int mouseY, int screenX, int screenY) {
        final int imgX = screenX + offsetX;
        final int imgY = screenY + offsetY;
        return mouseX >= imgX && mouseX <= imgX + width && mouseY >= imgY && mouseY <= imgY + height;
    }

    public void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, int screenX, int screenY) {
    }

    public String getTextureName() {
        return textureName;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Rows needed to hold the image, rounded up: 50 pixels at lineHeight 9 is 6 rows. A
     * non-positive lineHeight gives 1 rather than dividing by zero.
     */
    public int getCalculatedLines(int lineHeight) {
        if (lineHeight <= 0) return 1;
        return (int) Math.ceil((double) this.height / lineHeight);
    }
}
