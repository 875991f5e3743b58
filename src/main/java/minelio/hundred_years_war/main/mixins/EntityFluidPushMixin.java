/*
 * Damps the speed that fluid pushing adds to combat entities, to HywHorseEntity, and to horses
 * whose first passenger is a combat entity, only while FluidFlowHelper reports flowing water. A
 * HEAD hook on updateFluidHeightAndDoFluidPushing records the velocity and sets a flag. A RETURN
 * hook subtracts that velocity from the new one, keeps five percent of the difference and then
 * clears both fields. The two hooks therefore work as a pair within a single call.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.utils.FluidFlowHelper;

@Mixin(Entity.class)
public abstract class EntityFluidPushMixin {

    /**
     * Fraction of the added push that is kept; a push of 0.1 becomes 0.005.
     */
    @Unique private static final double HYW_FLUID_PUSH_SCALE = 0.05;

    /**
     * Velocity captured at the head of the current fluid update; null outside an active update.
     */
    @Unique private Vec3 hyw$preFluidPushDelta;
    @Unique private boolean hyw$fluidPushScalingActive;

    /**
     * 判断给定实体是否需要缩放流水推动力：
     * - BaseCombatEntity
     * - HywHorseEntity
     * - 首位乘客为 BaseCombatEntity 的马类
     */
    @Unique
    private boolean hyw$shouldScaleFluidPush(Entity self) {
        if (self instanceof BaseCombatEntity) return true;
        if (self instanceof HywHorseEntity) return true;
        return self instanceof AbstractHorse horse
                && horse.getFirstPassenger() instanceof BaseCombatEntity;
    }

    @Inject(method = "updateFluidHeightAndDoFluidPushing()V", at = @At("HEAD"), remap = false)
    private void hyw$capturePreFluidPush(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Both fields are reset on this early return too, so a snapshot from an earlier call can
        // never be applied.
        if (!hyw$shouldScaleFluidPush(self) || !FluidFlowHelper.hasFlowingWater(self)) {
            hyw$fluidPushScalingActive = false;
            hyw$preFluidPushDelta = null;
            return;
        }
        hyw$fluidPushScalingActive = true;
        hyw$preFluidPushDelta = self.getDeltaMovement();
    }

    @Inject(method = "updateFluidHeightAndDoFluidPushing()V", at = @At("RETURN"), remap = false)
    private void hyw$scaleFluidPushAfterUpdate(CallbackInfo ci) {
        if (!hyw$fluidPushScalingActive || hyw$preFluidPushDelta == null) {
            return;
        }

        Entity self = (Entity) (Object) this;
        // 只缩放本次流体推动新增的那部分速度
        Vec3 pre = hyw$preFluidPushDelta;
        Vec3 post = self.getDeltaMovement();
        Vec3 added = post.subtract(pre);
        // When the velocity did not change there is nothing to scale, and it is left as is.
        if (added.lengthSqr() > 0.0) {
            // For example, pre (0.2, 0, 0) and post (0.3, 0, 0.04) give an added (0.1, 0, 0.04),
            // scaled to (0.005, 0, 0.002), for a result of (0.205, 0, 0.002).
            self.setDeltaMovement(pre.add(added.scale(HYW_FLUID_PUSH_SCALE)));
        }

        hyw$fluidPushScalingActive = false;
        hyw$preFluidPushDelta = null;
    }
}
