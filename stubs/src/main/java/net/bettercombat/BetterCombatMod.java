// Stand-in for the Better Combat mod net.bettercombat.BetterCombatMod: only what this mod calls.
package net.bettercombat;

import net.bettercombat.config.ServerConfig;

public class BetterCombatMod {
    public static ServerConfig config = new ServerConfig();
}
