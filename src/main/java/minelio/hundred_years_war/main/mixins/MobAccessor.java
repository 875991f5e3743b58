/*
 * Gives read access to Mob's targetSelector field through a Mixin accessor, so callers can inspect
 * or change its target goals.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobAccessor {
    /**
     * 直接获取 targetSelector 字段的值
     */
    @Accessor("targetSelector")
    GoalSelector getTargetSelector();
}
