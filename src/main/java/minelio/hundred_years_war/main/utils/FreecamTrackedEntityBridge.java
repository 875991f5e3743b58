/*
 * Declares one method through which implementers receive a server player to update.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.server.level.ServerPlayer;

public interface FreecamTrackedEntityBridge {
    void hyw$updatePlayer(ServerPlayer player);
}
