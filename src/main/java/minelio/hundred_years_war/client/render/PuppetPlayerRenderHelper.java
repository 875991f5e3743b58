/*
 * Lets renderers hide a player who rides an IPuppet vehicle whose owner UUID equals that player's
 * UUID; every other entity, including non-players, stays visible.
 */
package minelio.hundred_years_war.client.render;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;

public final class PuppetPlayerRenderHelper {
    private PuppetPlayerRenderHelper() {
    }

    public static boolean shouldHide(Entity entity) {
        if (entity instanceof Player player && player.getVehicle() instanceof IPuppet puppet) {
            return player.getUUID().equals(puppet.getOwnerUUID());
        }
        return false;
    }
}
