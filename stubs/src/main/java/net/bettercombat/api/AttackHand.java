// Stand-in for the Better Combat mod net.bettercombat.api.AttackHand: only what this mod calls.
package net.bettercombat.api;

import net.minecraft.world.item.ItemStack;

public record AttackHand(WeaponAttributes.Attack attack, ComboState combo, boolean isOffHand,
                         WeaponAttributes attributes, ItemStack itemStack) {
    public double upswingRate() {
        return attack == null ? 0.0 : attack.upswing();
    }
}
