/*
 * Adjusts the player model's pose through two injections at the head of setupAnim. One sets the
 * crossbow-hold arm pose for any hand holding a handgonne or matchlock item. The other, only for
 * the local player riding an IPuppet, computes the walking limb swing itself, copies the head from
 * the puppet's humanoid model, and cancels the rest of setupAnim.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.item.HandgonneItem;
import minelio.hundred_years_war.main.item.MatchlockItem;

@Mixin(PlayerModel.class)
public class PlayerModelMixin<T extends LivingEntity> {

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD"))
    private void setupAnimHandgonne(LivingEntity livingEntity, float limbSwing, float limbSwingAmount,
                           float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        PlayerModel<LivingEntity> model = (PlayerModel<LivingEntity>)(Object)this;

        ItemStack mainHandItem = livingEntity.getItemInHand(InteractionHand.MAIN_HAND);
        ItemStack offHandItem = livingEntity.getItemInHand(InteractionHand.OFF_HAND);

        // 检查主手或副手是否持有手炮或火绳枪
        boolean mainHandHasFirearm = mainHandItem.getItem() instanceof HandgonneItem ||
                mainHandItem.getItem() instanceof MatchlockItem;
        boolean offHandHasFirearm = offHandItem.getItem() instanceof HandgonneItem ||
                offHandItem.getItem() instanceof MatchlockItem;

        // Main hand maps to the right arm pose and off hand to the left; a hand without a firearm
        // keeps whatever pose was set before this call.
        if (mainHandHasFirearm) {
            model.rightArmPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }

        if (offHandHasFirearm) {
            model.leftArmPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
    }

    /**
     * When the puppet branch cancels, the stock setupAnim body never runs for this frame, so parts
     * not written below, such as the body, keep their previous values.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD"),
            cancellable = true)
    private void onSetupAnimPuppetSync(LivingEntity livingEntity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // 1. 只处理玩家，其他生物直接跳过
        if (livingEntity instanceof Player) {
            Player player = (Player) livingEntity;
            Minecraft mc = Minecraft.getInstance();

            // 2. 检查渲染对象是否是客户端本地玩家
            LocalPlayer localPlayer = mc.player;
            // Other players riding puppets are left to the normal setup; only the client's own
            // player gets this override.
            if (localPlayer != null && localPlayer.equals(player)) {

                // 3. 检查玩家是否坐下，并且骑的是一个 IPuppet
                if (player.isPassenger() && player.getVehicle() instanceof IPuppet) {
                    IPuppet puppetVehicle = (IPuppet) player.getVehicle();

                    // 4. 缓存当前状态，强制 riding = false 以计算站立/行走的四肢动画
                    PlayerModel<LivingEntity> thisModel = (PlayerModel<LivingEntity>) (Object) this;
                    boolean originalRiding = thisModel.riding;
                    thisModel.riding = false;

                    // 按原版算法计算双腿、双手摆动
                    this.callSuperSetupAnim(thisModel, livingEntity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

                    // 恢复原始 riding 状态，防止影响后续动作
                    thisModel.riding = originalRiding;

                    // 5. 将 Puppet 的头部姿态同步到玩家脑袋
                    this.syncHeadWithPuppet((LivingEntity) puppetVehicle, thisModel);

                    // 6. 拦截原版 PlayerModel 的所有后续处理，防止身体被映射到 Puppet 上
                    ci.cancel();
                }
            }
        }
    }

    /**
     * 按 HumanoidModel 原版 setupAnim 的算法计算头部与四肢 (双腿、双手 walking animation)
     */
    private void callSuperSetupAnim(PlayerModel<LivingEntity> model, LivingEntity livingEntity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // With limbSwing 0 and limbSwingAmount 1, cos(π) gives right arm -1 rad and left arm 1
        // rad, right leg 1.4 and left leg -1.4, so each arm swings opposite its leg; head angles
        // go from degrees to radians, so a 90° yaw becomes about 1.571.
        try {
            // 直接照搬 HumanoidModel 的核心头部与四肢计算

            model.head.yRot = netHeadYaw * ((float) Math.PI / 180F);
            model.head.xRot = headPitch * ((float) Math.PI / 180F);

            model.rightArm.xRot = Mth.cos(limbSwing * 0.6662F + (float) Math.PI) * 2.0F * limbSwingAmount * 0.5F;
            model.leftArm.xRot = Mth.cos(limbSwing * 0.6662F) * 2.0F * limbSwingAmount * 0.5F;
            model.rightLeg.xRot = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
            model.leftLeg.xRot = Mth.cos(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;

            model.rightArm.yRot = 0.0F;
            model.leftArm.yRot = 0.0F;
            model.rightArm.zRot = 0.0F;
            model.leftArm.zRot = 0.0F;

            model.rightLeg.yRot = 0.005F;
            model.leftLeg.yRot = -0.005F;
            model.rightLeg.zRot = 0.005F;
            model.leftLeg.zRot = -0.005F;

            // 同步层皮肤
            model.leftPants.copyFrom(model.leftLeg);
            model.rightPants.copyFrom(model.rightLeg);
            model.leftSleeve.copyFrom(model.leftArm);
            model.rightSleeve.copyFrom(model.rightArm);
            model.jacket.copyFrom(model.body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将 Puppet 模型的头部姿态复制到玩家模型
     */
    private void syncHeadWithPuppet(LivingEntity puppet, PlayerModel<LivingEntity> playerModel) {
        // 再次确保对象是 IPuppet 并获取渲染器
        if (!(puppet instanceof IPuppet)) return;

        // The head copied below is whatever rotation the puppet renderer's model instance
        // currently holds.
        EntityRenderer<?> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(puppet);

        // If the renderer isn't a living renderer or its model isn't humanoid, nothing is copied
        // and the head keeps the yaw and pitch computed from the player's own view.
        if (renderer instanceof LivingEntityRenderer<?, ?>) {
            LivingEntityRenderer<?, ?> livingRenderer = (LivingEntityRenderer<?, ?>) renderer;
            EntityModel<?> puppetModel = livingRenderer.getModel();

            if (puppetModel instanceof HumanoidModel<?>) {
                HumanoidModel<?> puppetHumanoidModel = (HumanoidModel<?>) puppetModel;

                // Head and hat are both copied so the outer head layer stays aligned with the
                // head.
                playerModel.head.copyFrom(puppetHumanoidModel.head);
                playerModel.hat.copyFrom(puppetHumanoidModel.hat);
            }
        }
    }
}
