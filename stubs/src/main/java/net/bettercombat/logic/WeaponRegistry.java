// Stand-in for the Better Combat mod net.bettercombat.logic.WeaponRegistry: only what this mod calls.
package net.bettercombat.logic;

import net.bettercombat.api.WeaponAttributes;
import net.minecraft.world.item.ItemStack;

public class WeaponRegistry {
    public static WeaponAttributes getAttributes(ItemStack itemStack) {
        return null;
    }
}
