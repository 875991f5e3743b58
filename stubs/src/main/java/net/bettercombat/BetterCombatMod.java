// Stand-in for the Better Combat mod net.bettercombat.BetterCombatMod: only what this mod calls.
package net.bettercombat;

public class BetterCombatMod {
}
