// Stand-in for the Better Combat mod's client config (the type of BetterCombatClientMod.config): only what this mod calls.
package net.bettercombat.config;

public class ClientConfig {
    public int weaponSwingSoundVolume;
}
