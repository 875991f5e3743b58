/*
 * Exposes the protected mob field of a TargetGoal, so code outside the goal can read which mob
 * owns it.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TargetGoal.class)
public interface TargetGoalAccessor {
    @Accessor("mob")
    Mob getMob();
}
