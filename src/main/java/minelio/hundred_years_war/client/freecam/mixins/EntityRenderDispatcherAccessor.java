/*
 * Mixin accessor that reads EntityRenderDispatcher's shouldRenderShadow field, so other code can
 * check the dispatcher's current shadow-rendering setting.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderDispatcher.class)
public interface EntityRenderDispatcherAccessor {

    @Accessor("shouldRenderShadow")
    boolean getShouldRenderShadow();
}
