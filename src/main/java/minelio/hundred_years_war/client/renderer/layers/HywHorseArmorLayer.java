package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.DyeableHorseArmorItem;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.models.HywHorseModel;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;

/**
 * Render layer that draws horse armour over a HywHorseModel, using its own model instance so the
 * parent model's parts are never hidden or moved.
 */
public class HywHorseArmorLayer extends RenderLayer<BaseCombatEntity, HywHorseModel> {
    private final HywHorseModel model;

    public HywHorseArmorLayer(
            RenderLayerParent<BaseCombatEntity, HywHorseModel> pRenderer, EntityModelSet pModelSet) {
        super(pRenderer);
        // The armour model is built from the vanilla horse-armour model layer, so its part tree
        // must match what HywHorseModel expects.
        this.model = new HywHorseModel(pModelSet.m_171103_(ModelLayers.f_171187_));
    }

    @Override
    public void m_6494_(
            PoseStack pPoseStack,
            MultiBufferSource pBufferSource,
            int pPackedLight,
            BaseCombatEntity pLivingEntity,
            float pLimbSwing,
            float pLimbSwingAmount,
            float pPartialTick,
            float pAgeInTicks,
            float pNetHeadYaw,
            float pHeadPitch
    ) {

        // Only HywHorseEntity carries armour; every other BaseCombatEntity passes through this
        // layer without drawing anything.
        if (pLivingEntity instanceof HywHorseEntity rideableHorse) {
            ItemStack armorItem = rideableHorse.getHorseArmor();
            // A null stack or a non-armour item draws nothing.
            if (armorItem != null && armorItem.m_41720_() instanceof HorseArmorItem horseArmorItem) {

                // --- 复制父模型属性 ---
                this.m_117386_().copyPropertiesTo(model);

                // --- 调用模型动画设置 ---
                model.m_6973_(pLivingEntity, pLimbSwing, pLimbSwingAmount, pAgeInTicks, pNetHeadYaw, pHeadPitch);

                // 渲染马铠时隐藏马的腿部
                model.getLeftFrontLeg().f_104207_ = false;
                // Leg visibility is only ever set to false on this private model and never
                // restored, so the armour model always renders without legs.
                model.getRightFrontLeg().f_104207_ = false;
                model.getLeftHindLeg().f_104207_ = false;
                model.getRightHindLeg().f_104207_ = false;
                model.getLeftFrontBabyLeg().f_104207_ = false;
                model.getRightFrontBabyLeg().f_104207_ = false;
                model.getLeftHindBabyLeg().f_104207_ = false;
                model.getRightHindBabyLeg().f_104207_ = false;

                float red, green, blue;

                // Dyeable armour is tinted with its packed 0xRRGGBB colour, e.g. 0x3366FF gives
                // red 0.2, green 0.4, blue 1.0; any other armour draws untinted at white.
                if (horseArmorItem instanceof DyeableHorseArmorItem dyeableItem) {
                    // 获取颜色并拆分RGB成分
                    int color = dyeableItem.m_41121_(armorItem);
                    red = (float)(color >> 16 & 255) / 255.0F;
                    green = (float)(color >> 8 & 255) / 255.0F;
                    blue = (float)(color & 255) / 255.0F;
                } else {
                    red = 1.0F;
                    green = 1.0F;
                    blue = 1.0F;
                }

                // The body's position and scale are saved so they can be put back after drawing,
                // because the adjustment below adds to values already copied from the parent.
                float originalPosX = model.getBody().f_104200_;
                float originalPosY = model.getBody().f_104201_;
                float originalPosZ = model.getBody().f_104202_;
                float originalScaleX = model.getBody().f_233553_;
                float originalScaleY = model.getBody().f_233554_;
                float originalScaleZ = model.getBody().f_233555_;

                // --- 调整身体位置和缩放 ---
                // 保持父级计算出的旋转，只修改位置和缩放

                model.getBody().f_104200_ = originalPosX;
                // In model space +Y points down, so adding 0.4 lowers the armour body; the 0.2 on
                // Z shifts it along the body axis.
                model.getBody().f_104201_ = originalPosY + 0.4F; // <--- 向下移动0.4个单位
                model.getBody().f_104202_ = originalPosZ + 0.2F;

                // A 5% enlargement keeps the armour shell just outside the horse body so the two
                // surfaces do not z-fight.
                model.getBody().f_233553_ = originalScaleX * 1.05f; // <--- 放大 5%
                model.getBody().f_233554_ = originalScaleY * 1.05f;
                model.getBody().f_233555_ = originalScaleZ * 1.05f;
                // --- 调整结束 ---


                // 获取马铠纹理位置
                VertexConsumer vertexConsumer = pBufferSource.m_6299_(RenderType.m_110458_(horseArmorItem.m_41367_()));
                // Alpha is fixed at 1.0; the tint applies only to the RGB channels.
                this.model.m_7695_(pPoseStack,
                        vertexConsumer,
                        pPackedLight,
                        OverlayTexture.f_118083_,
                        red, green, blue, 1.0F);

                // Restores the saved body transform so the next frame starts from the parent's
                // values instead of adding offsets and scale on top again.
                model.getBody().f_104200_ = originalPosX;
                model.getBody().f_104201_ = originalPosY;
                model.getBody().f_104202_ = originalPosZ;
                model.getBody().f_233553_ = originalScaleX;
                model.getBody().f_233554_ = originalScaleY;
                model.getBody().f_233555_ = originalScaleZ;

            }
        }
    }
}
