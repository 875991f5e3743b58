package minelio.hundred_years_war.client.freecam.mixins;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import minelio.hundred_years_war.client.freecam.Freecam;

/**
 * Redirects the camera-entity lookup inside Forge's air, health and food overlay rendering, so
 * these bars keep showing the player's own status while the freecam is enabled.
 */
@Mixin(value = ForgeGui.class, remap = false)
public class ForgeGuiMixin {
    @Redirect(
            method = {"renderAir", "renderHealth", "renderFood"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Minecraft;getCameraEntity()Lnet/minecraft/world/entity/Entity;",
                    remap = true
            ),
            remap = true
    )
    private Entity usePlayerForFreecamStatus(Minecraft instance) {
        // Falls back to the normal camera entity whenever freecam is off or f_91074_ is null, so
        // the overlays never receive a null entity from this redirect.
        return (Freecam.isEnabled() && instance.f_91074_ != null) ? instance.f_91074_ : instance.m_91288_();
    }
}
