/*
 * Adjusts class_591's setupAnim for this mod's items and puppets through two HEAD injections. One
 * sets the arm pose fields to class_572.class_573.field_3408 for each hand holding a HandgonneItem
 * or MatchlockItem. The other acts only for the local class_746 while method_5765 is true and its
 * method_5854 entity is an IPuppet: it recomputes head and limb rotations itself with field_3449
 * briefly cleared, copies two parts from the puppet's rendered model, then cancels the original
 * setupAnim.
 */
package minelio.hundred_years_war.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_746;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.item.HandgonneItem;
import minelio.hundred_years_war.item.MatchlockItem;

@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
public class PlayerModelMixin<T extends class_1309> {
    
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void setupAnimHandgonne(class_1309 entitylivingbaseIn, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        @SuppressWarnings("unchecked")
        class_591<class_1309> model = (class_591<class_1309>)(Object)this;
        class_1799 mainHandStack = entitylivingbaseIn.method_5998(class_1268.field_5808);
        class_1799 offHandStack = entitylivingbaseIn.method_5998(class_1268.field_5810);
        boolean isMainHandFirearmItem = (mainHandStack.method_7909() instanceof HandgonneItem) || (mainHandStack.method_7909() instanceof MatchlockItem);
        boolean isOffHandFirearmItem = (offHandStack.method_7909() instanceof HandgonneItem) || (offHandStack.method_7909() instanceof MatchlockItem);

        // Each hand is checked independently, so firearms in both hands set both field_3395 and
        // field_3399.
        if (isMainHandFirearmItem) {
            model.field_3395 = class_572.class_573.field_3408;
        }

        if (isOffHandFirearmItem) {
            model.field_3399 = class_572.class_573.field_3408;
        }
    }
    
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"), cancellable = true)
    private void onSetupAnimPuppetSync(class_1309 entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (entity instanceof class_1657 player) {
            class_746 localPlayer = class_310.method_1551().field_1724;

            // The equals check limits this path to the local class_746; other class_1657 entities
            // fall through to the normal setupAnim.
            if (localPlayer != null && localPlayer.equals(player) && player.method_5765() && player.method_5854() instanceof IPuppet puppet) {
                @SuppressWarnings("unchecked")
                class_591<class_1309> thisModel = (class_591<class_1309>) (Object) this;
                // field_3449 is saved and cleared around the recomputation, then restored, so its
                // value is unchanged once the hook ends.
                boolean originalRiding = thisModel.field_3449;
                thisModel.field_3449 = false;
                callSuperSetupAnim(thisModel, entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
                thisModel.field_3449 = originalRiding;
                syncHeadWithPuppet((class_1309) puppet, thisModel);
                // Cancelling skips the original setupAnim, so only the values written by
                // callSuperSetupAnim and syncHeadWithPuppet apply for this call.
                ci.cancel();
            }
        }
    }

    /**
     * Converts netHeadYaw and headPitch from degrees to radians for field_3398, swings limbs on
     * cosine waves of limbSwing, with field_3401 and field_3397 offset by π from the other two,
     * then copies limb poses onto the outer parts via method_17138. Example: limbSwing 0 and
     * limbSwingAmount 1 give field_3401 pitch -1.0, field_27433 1.0, field_3392 1.4, field_3397
     * -1.4; netHeadYaw 90 gives about 1.571.
     */
    private void callSuperSetupAnim(class_591<class_1309> model, class_1309 entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        try {
            model.field_3398.field_3675 = netHeadYaw * ((float)Math.PI / 180F);
            model.field_3398.field_3654 = headPitch * ((float)Math.PI / 180F);
            model.field_3401.field_3654 = class_3532.method_15362(limbSwing * 0.6662F + (float)Math.PI) * 2.0F * limbSwingAmount * 0.5F;
            model.field_27433.field_3654 = class_3532.method_15362(limbSwing * 0.6662F) * 2.0F * limbSwingAmount * 0.5F;
            model.field_3392.field_3654 = class_3532.method_15362(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
            model.field_3397.field_3654 = class_3532.method_15362(limbSwing * 0.6662F + (float)Math.PI) * 1.4F * limbSwingAmount;
            model.field_3401.field_3675 = 0.0F;
            model.field_27433.field_3675 = 0.0F;
            model.field_3401.field_3674 = 0.0F;
            model.field_27433.field_3674 = 0.0F;
            model.field_3392.field_3675 = 0.005F;
            model.field_3397.field_3675 = -0.005F;
            model.field_3392.field_3674 = 0.005F;
            model.field_3397.field_3674 = -0.005F;
            model.field_3482.method_17138(model.field_3397);
            model.field_3479.method_17138(model.field_3392);
            model.field_3484.method_17138(model.field_27433);
            model.field_3486.method_17138(model.field_3401);
            model.field_3483.method_17138(model.field_3391);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the puppet's renderer; only when it is a class_922 whose method_4038 model is a
     * class_572 are field_3398 and field_3394 copied onto the player model, otherwise nothing
     * changes.
     */
    private void syncHeadWithPuppet(class_1309 puppet, class_591<class_1309> playerModel) {
        if (!(puppet instanceof IPuppet)) return;

        class_897<?> renderer = class_310.method_1551().method_1561().method_3953(puppet);

        if (renderer instanceof class_922<?, ?> livingRenderer) {
            class_583<?> puppetModel = livingRenderer.method_4038();
            if (puppetModel instanceof class_572<?> humanoidModel) {
                playerModel.field_3398.method_17138(humanoidModel.field_3398);
                playerModel.field_3394.method_17138(humanoidModel.field_3394);
            }
        }
    }
}
