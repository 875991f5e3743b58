/*
 * Replaces the area this target goal searches: the mob's bounding box grown by the given distance
 * on both horizontal axes and by a chosen vertical distance. The original calculation is always
 * cancelled.
 */
package minelio.hundred_years_war.mixins;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1400;
import net.minecraft.class_1603;
import net.minecraft.class_238;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

@Mixin(class_1400.class)
public abstract class MixinNearestAttackableTargetGoal<T extends class_1309> {

    @Inject(method = "getTargetSearchArea", at = @At("HEAD"), cancellable = true)
    private void injectCustomHeight(double distance, CallbackInfoReturnable<class_238> cir) {
        class_1308 mob = ((TargetGoalAccessor)this).getMob();
        double verticalDistance = 4.0D;  // 默认垂直方向的视线距离

        // 如果 mob 是 BaseCombatEntity，修改其视线高度
        if (mob instanceof BaseCombatEntity) {
            // For distance 16 this gives 4, the minimum, and for 32 it gives 8. class_1603 units
            // use half instead, so 16 gives 8 and 32 gives 16. Other mobs keep 4.
            verticalDistance = Math.max(0.25D * distance, 4.0D);  // 使用视线距离的25%，最小为4

            if (mob instanceof class_1603) {
                verticalDistance = Math.max(0.5D * distance, 4.0D);  // 使用视线距离的50%，最小为4
            }
        }

        cir.setReturnValue(mob.method_5829().method_1009(distance, verticalDistance, distance));
    }
}
