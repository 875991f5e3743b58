/*
 * Wraps HumanoidModel.setupAnim. At the head, if StandingVehicleAnimationHelper says the entity
 * should stand on its vehicle, the model's riding flag is cleared so the vanilla code poses it as
 * standing. At return, the standing vehicle motion is applied; for an IronMageEntity, an arm
 * holding a staff item is raised; and the riding flag is put back. The two fields carry state from
 * the head of one setupAnim call to its return.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;

@Mixin(HumanoidModel.class)
public class HumanoidModelMixin {

    // 保存原始的riding状态
    private boolean originalRidingState = false;
    /**
     * True only when the head injection changed riding, so the return step restores only what this
     * mixin changed.
     */
    private boolean ridingStateModified = false;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void onSetupAnimStart(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                  float ageInTicks, float netHeadYaw, float headPitch,
                                  CallbackInfo ci) {
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;

        // 保存原始状态
        originalRidingState = model.riding;
        // Reset on every call so a flag left over from an earlier entity can't trigger a restore.
        ridingStateModified = false;

        // 检查是否需要修改坐骑状态
        if (StandingVehicleAnimationHelper.shouldUseStandingPose(entity)) {
            model.riding = false;
            ridingStateModified = true;
        }
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
    private void onSetupAnimEnd(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                float ageInTicks, float netHeadYaw, float headPitch,
                                CallbackInfo ci) {
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;

        // 特殊处理动画
        if (StandingVehicleAnimationHelper.shouldUseStandingPose(entity)) {
            StandingVehicleAnimationHelper.applyStandingVehicleMotion(model, entity, ageInTicks);
        }

        if (entity instanceof IronMageEntity) {
            applyIronMageStaffArmPose(model, entity);
        }

        // 恢复原始坐骑状态
        if (ridingStateModified) {
            model.riding = originalRidingState;
        }
    }

    private void applyIronMageStaffArmPose(HumanoidModel<?> model, LivingEntity entity) {
        HumanoidArm mainArm = entity.getMainArm();
        ItemStack mainHandItem = entity.getMainHandItem();
        applyStaffArmPoseIfNeeded(model, mainHandItem, mainArm);

        ItemStack offHandItem = entity.getOffhandItem();
        // The off hand is taken as the arm opposite the main arm; for example, a left-handed mage
        // holding a staff in its off hand gets its right arm raised.
        applyStaffArmPoseIfNeeded(model, offHandItem, mainArm.getOpposite());
    }

    private void applyStaffArmPoseIfNeeded(HumanoidModel<?> model, ItemStack stack, HumanoidArm arm) {
        if (!IronsSpellbooksIntegration.isStaffArmPoseItem(stack)) {
            return;
        }

        ModelPart modelArm = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        // Moves 85% of the way from the current pitch toward -π/3.5 (about -0.898 rad) plus half
        // the head pitch. For example, an arm xRot of 0 with a head xRot of 0.2 gives a target of
        // -0.798 and a result of about -0.678.
        modelArm.xRot = Mth.lerp(0.85F, modelArm.xRot, (float) (-Math.PI / 3.5F) + model.head.xRot / 2.0F);
    }
}
