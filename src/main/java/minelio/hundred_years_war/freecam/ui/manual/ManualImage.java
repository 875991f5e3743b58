/*
 * Sizes images stored under the mod's textures/gui folder and draws them with blending. The static
 * factory reads a texture's real pixel size once through the client resource manager and caches it
 * by name. It then scales the image either to a content width or to a number of text lines,
 * keeping the aspect ratio. Each instance keeps its scaled size and an offset, and that offset is
 * added to whatever origin the page passes to render and isHovered.
 */
package minelio.hundred_years_war.freecam.ui.manual;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public class ManualImage {
    // Texture dimension cache
    private static final Map<String, int[]> TEXTURE_DIMENSIONS_CACHE = new HashMap<>();

    private final String textureName;
    private final class_2960 texture;
    private final int width;
    private final int height;
    private final int offsetX;
    private final int offsetY;

    private ManualImage(String textureName, int width, int height, int offsetX, int offsetY) {
        this.textureName = textureName;
        this.texture = new class_2960("hundred_years_war", "textures/gui/" + textureName);
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Gets the actual dimensions of a texture
     */
    public static int[] getTextureDimensions(String textureName) {
        if (TEXTURE_DIMENSIONS_CACHE.containsKey(textureName)) {
            return TEXTURE_DIMENSIONS_CACHE.get(textureName);
        }

        class_2960 textureLocation = new class_2960("hundred_years_war", "textures/gui/" + textureName);
        // This 64 by 64 fallback is what gets cached and returned if opening or decoding throws an
        // IOException.
        int[] dimensions = new int[]{64, 64};

        try {
            class_3300 resourceManager = class_310.method_1551().method_1478();
            // The try-with-resources block closes the stream even if decoding throws. The two
            // values read become the width and height entries that createWithLineHeight uses.
            try (InputStream resource = resourceManager.open(textureLocation)) {
                class_1011 nativeImage = class_1011.method_4309(resource);
                dimensions[0] = nativeImage.method_4307();
                dimensions[1] = nativeImage.method_4323();
                nativeImage.close();
            }
        } catch (IOException e) {
            System.err.println("无法加载纹理: " + textureName + ", 错误: " + e.getMessage());
        }

        TEXTURE_DIMENSIONS_CACHE.put(textureName, dimensions);
        return dimensions;
    }

    /**
     * 根据指定行高创建图片（纵向占指定行数）
     * @param textureName 纹理名称
     * @param fontHeight 字体高度
     * @param verticalLines 纵向占行数
     * @param offsetX 水平偏移
     * @param offsetY 垂直偏移
     * @param contentWidth 内容宽度，图片不能超过此宽度
     */
    public static ManualImage createWithLineHeight(String textureName, int fontHeight, int verticalLines, int offsetX, int offsetY, int contentWidth) {
        int[] dimensions = getTextureDimensions(textureName);
        int textureWidth = dimensions[0];
        int textureHeight = dimensions[1];

        // 计算目标尺寸
        int targetWidth, targetHeight;
        
        // Width mode is used whenever contentWidth is positive, and verticalLines is then ignored.
        // For example, a 200 by 100 texture with contentWidth 100 becomes 100 by round(100 * 0.5)
        // = 50.
        if (contentWidth > 0) {
            // 以内容宽度为基准，按原始比例缩放
            targetWidth = contentWidth;
            targetHeight = Math.round(targetWidth * ((float) textureHeight / textureWidth));
        } else {
            // 以指定行高为基准
            targetHeight = fontHeight * verticalLines;
            // Line mode: with fontHeight 9 and 3 lines the height is 27, so a 64 by 32 texture
            // gets a width of round(64 * 27 / 32) = 54.
            targetWidth = Math.round(textureWidth * ((float) targetHeight / textureHeight));
        }

        return new ManualImage(textureName, targetWidth, targetHeight, offsetX, offsetY);
    }

    /**
     * 根据指定行高创建图片（默认不限制宽度）
     */
    public static ManualImage createWithLineHeight(String textureName, int fontHeight, int verticalLines, int offsetX, int offsetY) {
        // A contentWidth of 0 selects the line-height mode in the overload above.
        return createWithLineHeight(textureName, fontHeight, verticalLines, offsetX, offsetY, 0);
    }

    /**
     * 渲染图片
     */
    public void render(class_332 guiGraphics, int x, int y) {
        int renderX = x + offsetX;
        int renderY = y + offsetY;

        // 启用混合
        RenderSystem.enableBlend();
        // Blending is switched on just around the draw so transparent texture pixels mix with what
        // is behind them. It is switched off afterwards so drawing that follows is unaffected.
        RenderSystem.defaultBlendFunc();

        // 渲染图片
        guiGraphics.method_25290(
                texture,
                renderX,
                renderY,
                0, 0,
                width,
                height,
                width,
                height
        );

        // 禁用混合
        RenderSystem.disableBlend();
    }

    /**
     * 检查鼠标是否悬停在图片上
     */
    public boolean isHovered(int mouseX, int mouseY, int x, int y) {
        int imageX = x + offsetX;
        int imageY = y + offsetY;
        // Both ends are inclusive, so the hover area reaches one pixel past the drawn width and
        // height.
        return mouseX >= imageX && mouseX <= imageX + width &&
                mouseY >= imageY && mouseY <= imageY + height;
    }

    public void renderTooltip(class_332 guiGraphics, int mouseX, int mouseY, int x, int y) {
        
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
     * 获取图片实际占用的行数
     */
    public int getCalculatedLines(int fontHeight) {
        // A zero or negative font height returns 1 instead of dividing. Otherwise the result
        // rounds up: a height of 27 with font 9 is 3 lines, and 28 is 4.
        if (fontHeight <= 0) return 1;
        return (int) Math.ceil((double) this.height / fontHeight);
    }
}
