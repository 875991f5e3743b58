// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.platform.NativeImage: only what this mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Holds the pixels in a Java array (ABGR, as the game keeps them); PNG data is read with ImageIO.
 */
public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    /**
     * useCalloc is ignored and the pixels always start as zero, while the game leaves them
     * uninitialised when useCalloc is false.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream inputStream) throws IOException {
        BufferedImage image = ImageIO.read(inputStream);
        if (image == null) {
            throw new IOException("Could not load image: not a supported image");
        }
        NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                nativeImage.setPixelRGBA(x, y, abgr);
            }
        }
        return nativeImage;
    }

    public Format format() {
        return this.format;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * No format check: the game's getPixelRGBA and setPixelRGBA throw IllegalArgumentException
     * unless the format is RGBA, while here any format gets one int per pixel.
     */
    public int getPixelRGBA(int x, int y) {
        this.checkBounds(x, y);
        return this.pixels[x + y * this.width];
    }

    public void setPixelRGBA(int x, int y, int abgrColor) {
        this.checkBounds(x, y);
        this.pixels[x + y * this.width] = abgrColor;
    }

    public void fillRect(int x, int y, int width, int height, int abgrColor) {
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                this.setPixelRGBA(column, row, abgrColor);
            }
        }
    }

    private void checkBounds(int x, int y) {
        if (this.pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || x >= this.width || y < 0 || y >= this.height) {
            throw new IllegalArgumentException(String.format(java.util.Locale.ROOT,
                    "(%s, %s) outside of image bounds (%s, %s)", x, y, this.width, this.height));
        }
    }

    @Override
    public void close() {
        this.pixels = null;
    }

    public enum Format {
        RGBA(4),
        RGB(3),
        LUMINANCE_ALPHA(2),
        LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }

        public int components() {
            return this.components;
        }
    }
}
