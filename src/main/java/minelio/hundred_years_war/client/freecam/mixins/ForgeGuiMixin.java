package minelio.hundred_years_war.client.freecam.mixins;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import minelio.hundred_years_war.client.freecam.Freecam;

/**
 * Redirects the camera-player lookup inside the GUI's air, health and food bar rendering (NeoForge
 * splits them into their own Gui methods), so these bars keep showing the player's own status while
 * the freecam is enabled.
 */
@Mixin(Gui.class)
public class ForgeGuiMixin {
    @Redirect(
            method = {"renderAirLevel", "renderHealthLevel", "renderFoodLevel"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/Gui;getCameraPlayer()Lnet/minecraft/world/entity/player/Player;"
            ),
            require = 0
    )
    private Player usePlayerForFreecamStatus(Gui instance) {
        // Falls back to the normal camera player whenever freecam is off or the player is null,
        // as the game itself does: the camera entity when it is a player, else null.
        Minecraft minecraft = Minecraft.getInstance();
        if (Freecam.isEnabled() && minecraft.player != null) {
            return minecraft.player;
        }
        return minecraft.getCameraEntity() instanceof Player player ? player : null;
    }
}
