// Stand-in for the Better Combat mod net.bettercombat.client.BetterCombatClientMod: only what this mod calls.
package net.bettercombat.client;

import net.bettercombat.config.ClientConfig;

public class BetterCombatClientMod {
    public static ClientConfig config = new ClientConfig();
}
