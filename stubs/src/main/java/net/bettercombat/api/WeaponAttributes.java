// Stand-in for the Better Combat mod net.bettercombat.api.WeaponAttributes: only what this mod calls.
package net.bettercombat.api;

public class WeaponAttributes {
}
