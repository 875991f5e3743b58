// Stand-in for the Better Combat mod net.bettercombat.client.BetterCombatClientMod: only what this mod calls.
package net.bettercombat.client;

public class BetterCombatClientMod {
}
