/*
 * Replaces the target search box of NearestAttackableTargetGoal so BaseCombatEntity mobs search
 * further up and down, ranged ones most of all. The vanilla result is always overridden, also for
 * other mobs, which keep a vertical reach of 4.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(NearestAttackableTargetGoal.class)
public abstract class MixinNearestAttackableTargetGoal<T extends LivingEntity> {

    @Inject(method = "getTargetSearchArea(D)Lnet/minecraft/world/phys/AABB;", at = @At("HEAD"), cancellable = true)
    private void injectCustomHeight(double distance, CallbackInfoReturnable<AABB> cir) {
        // 通过 TargetGoalAccessor 访问父类 TargetGoal 的 mob 字段
        Mob mob = ((TargetGoalAccessor) this).getMob();
        // 修改垂直范围逻辑
        double verticalDistance = 4.0; // 默认原版是 4.0

        // Example: at distance 16 a melee BaseCombatEntity gets max(4, 4) = 4 and a ranged one
        // max(8, 4) = 8; at distance 32 they get 8 and 16.
        if (mob instanceof BaseCombatEntity) {
            // 设置为 25% 的距离，最低 4.0
            verticalDistance = Math.max(0.25 * distance, 4.0);
            // 远程单位设置为 50% 的距离，最低 4.0
            if (mob instanceof RangedAttackMob) {
                verticalDistance = Math.max(0.5 * distance, 4.0);
            }
        }

        // 覆盖返回值：
        // distance: X 轴范围
        // verticalDistance: Y 轴范围
        // distance: Z 轴范围
        AABB area = mob.getBoundingBox().inflate(distance, verticalDistance, distance);

        // Setting the return value skips the vanilla body for every mob, not only
        // BaseCombatEntity.
        cir.setReturnValue(area);
    }
}
