// Stand-in for Minecraft 1.21.1 net.minecraft.core.particles.ParticleTypes: only what this mod calls.
package net.minecraft.core.particles;

/**
 * None of these types is registered here, unlike Minecraft, which registers each in its particle
 * type registry under its id.
 */
public final class ParticleTypes {
    public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType(false);
    public static final SimpleParticleType CLOUD = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType(true);
    public static final SimpleParticleType FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(false);
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType SPLASH = new SimpleParticleType(false);
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType(false);
    public static final SimpleParticleType CRIT = new SimpleParticleType(false);
    public static final SimpleParticleType POOF = new SimpleParticleType(false);
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>(false) {
    };
    public static final ParticleType<ColorParticleOption> ENTITY_EFFECT = new ParticleType<>(false) {
    };

    private ParticleTypes() {
    }
}
