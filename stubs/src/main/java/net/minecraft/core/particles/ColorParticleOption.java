// Stand-in for Minecraft 1.21.1 net.minecraft.core.particles.ColorParticleOption: only what this mod calls.
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
        this.type = type;
        this.color = color;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int color) { return new ColorParticleOption(type, color); }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
        return create(type, 0xFF000000 | (int) (r * 255.0F) << 16 | (int) (g * 255.0F) << 8 | (int) (b * 255.0F));
    }

    @Override
    public ParticleType<ColorParticleOption> getType() { return type; }

    public float getRed() { return (color >> 16 & 255) / 255.0F; }
    public float getGreen() { return (color >> 8 & 255) / 255.0F; }
    public float getBlue() { return (color & 255) / 255.0F; }
    public float getAlpha() { return (color >>> 24) / 255.0F; }
}
