// Stand-in for the Better Combat mod net.bettercombat.logic.TargetHelper: only what this mod calls.
package net.bettercombat.logic;

import net.minecraft.world.entity.Entity;

public class TargetHelper {
    public static boolean isAttackableMount(Entity entity) {
        return false;
    }
}
