/*
 * Mixin accessor that exposes a particle's x and z position fields as getter methods.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public interface ParticleAccessor {
    @Accessor("x")
    double hyw$getX();

    @Accessor("z")
    double hyw$getZ();
}
