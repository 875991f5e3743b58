// Stand-in for Minecraft 1.21.1 net.minecraft.core.particles.ParticleType: only what this mod calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    public boolean getOverrideLimiter() { return overrideLimiter; }
}
