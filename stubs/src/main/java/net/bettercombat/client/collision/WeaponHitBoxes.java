// Stand-in for the Better Combat mod net.bettercombat.client.collision.WeaponHitBoxes: only what this mod calls.
package net.bettercombat.client.collision;

import net.bettercombat.api.WeaponAttributes;
import net.minecraft.world.phys.Vec3;

public class WeaponHitBoxes {
    public static Vec3 createHitbox(WeaponAttributes.HitBoxShape shape, double attackRange, boolean isSpinAttack) {
        return Vec3.ZERO;
    }
}
