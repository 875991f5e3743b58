/*
 * Reports true only when the entity implements HywBetterCombatAttackAnimationAccess and that
 * interface reports an active Better Combat attack animation.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.world.entity.LivingEntity;

public class BetterCombatClientIntegration {
    public static boolean hasActiveAttackAnimation(LivingEntity entity) {
        return entity instanceof HywBetterCombatAttackAnimationAccess access
                && access.hyw$hasActiveBetterCombatAttackAnimation();
    }
}
