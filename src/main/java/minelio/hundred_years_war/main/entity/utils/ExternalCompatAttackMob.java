/*
 * Mob contract for reporting and starting attacks through an external compatibility path.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.entity.LivingEntity;

public interface ExternalCompatAttackMob {
    boolean usesExternalCompatAttack();

    boolean tryStartExternalCompatAttack(LivingEntity target);
}
