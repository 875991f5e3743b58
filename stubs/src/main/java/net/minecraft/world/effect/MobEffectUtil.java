// Stand-in for Minecraft 1.21.1 net.minecraft.world.effect.MobEffectUtil: only what this mod calls.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    public static boolean hasDigSpeed(LivingEntity entity) {
        return entity.hasEffect(MobEffects.DIG_SPEED);
    }

    public static int getDigSpeedAmplification(LivingEntity entity) {
        // Ignores conduit power, which the game also counts.
        MobEffectInstance haste = entity.getEffect(MobEffects.DIG_SPEED);
        return haste != null ? haste.getAmplifier() : 0;
    }
}
