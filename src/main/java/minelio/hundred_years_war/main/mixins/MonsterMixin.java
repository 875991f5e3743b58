/*
 * Injects into every Monster constructor so that, once construction finishes, each monster except
 * creepers and endermen gains a target goal seeking the nearest BaseCombatEntity, alongside
 * whatever targets it already hunts.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * 为所有怪物（苦力怕和末影人除外）自动添加对 BaseCombatEntity 的攻击目标
 */
@Mixin(Monster.class)
public abstract class MonsterMixin {

    /**
     * Hooking at RETURN means the Mob constructor has already built the target selector, so the
     * goal can be added to it.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void onMonsterInit(CallbackInfo ci) {
        Monster monster = (Monster)(Object)this;

        // 排除苦力怕和末影人
        if (monster instanceof Creeper || monster instanceof EnderMan) {
            return;
        }

        // 通过 MobAccessor 访问 targetSelector 来添加目标AI，优先级为3
        GoalSelector targetSelector = ((MobAccessor)monster).getTargetSelector();
        // The third argument makes the goal require the target to be visible.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(monster, BaseCombatEntity.class, true));
    }
}
