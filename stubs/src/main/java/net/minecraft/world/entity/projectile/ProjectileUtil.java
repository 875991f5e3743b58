// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.projectile.ProjectileUtil: only what this mod calls.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** An arrow shot by the mob, carrying one of the ammunition; its damage follows the draw like a mob's shot. */
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float velocity, @Nullable ItemStack weapon) {
        Arrow arrow = new Arrow(shooter.level(), shooter, ammo.copyWithCount(1), weapon);
        // No difficulty or random part, unlike Minecraft.
        arrow.setBaseDamage((double) (velocity * 2.0F));
        return arrow;
    }
}
