/*
 * Draws equestrian horse armour over HywHorseEntity using a second copy of the horse model baked
 * from the armour layer. Each frame it syncs that copy with the parent model and runs its
 * animation. It then shifts and enlarges the body, draws it once with the armour's texture and
 * tint, and puts the body's position and scale back.
 */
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
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AnimalArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

import minelio.hundred_years_war.client.models.HywHorseModel;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;

public class HywHorseArmorLayer extends RenderLayer<LivingEntity, HywHorseModel> {
    /**
     * Owned by this layer alone and reused on every frame, so the body's position and scale are
     * saved before each draw and restored after it.
     */
    private final HywHorseModel model;

    public HywHorseArmorLayer(
            RenderLayerParent<LivingEntity, HywHorseModel> pRenderer, EntityModelSet pModelSet) {
        super(pRenderer);
        // Uses the vanilla horse-armour geometry but wraps it in HywHorseModel, so the same
        // animation code drives both the horse and its armour.
        this.model = new HywHorseModel(pModelSet.bakeLayer(ModelLayers.HORSE_ARMOR));
    }

    @Override
    public void render(
            PoseStack pPoseStack,
            MultiBufferSource pBufferSource,
            int pPackedLight,
            LivingEntity pLivingEntity,
            float pLimbSwing,
            float pLimbSwingAmount,
            float pPartialTick,
            float pAgeInTicks,
            float pNetHeadYaw,
            float pHeadPitch
    ) {

        // Only HywHorseEntity carries armour; every other entity passes through this
        // layer without drawing anything.
        if (pLivingEntity instanceof HywHorseEntity rideableHorse) {
            // A null stack skips drawing entirely.
            ItemStack armorItem = rideableHorse.getBodyArmorItem();
            // Only EQUESTRIAN-bodied animal armour is drawn here; armour items of any other body
            // type and non-armour items are ignored.
            if (armorItem != null && armorItem.getItem() instanceof AnimalArmorItem horseArmorItem
                    && horseArmorItem.getBodyType() == AnimalArmorItem.BodyType.EQUESTRIAN) {

                // --- 复制父模型属性 ---
                this.getParentModel().copyPropertiesTo(model);

                // --- 调用模型动画设置 ---
                model.setupAnim(pLivingEntity, pLimbSwing, pLimbSwingAmount, pAgeInTicks, pNetHeadYaw, pHeadPitch);

                // 渲染马铠时隐藏马的腿部
                model.getLeftFrontLeg().visible = false;
                // The leg flags set here are not reset anywhere in this method.
                model.getRightFrontLeg().visible = false;
                model.getLeftHindLeg().visible = false;
                model.getRightHindLeg().visible = false;
                model.getLeftFrontBabyLeg().visible = false;
                model.getRightFrontBabyLeg().visible = false;
                model.getLeftHindBabyLeg().visible = false;
                model.getRightHindBabyLeg().visible = false;

                // Dyeable armour is tinted with its dyed 0xRRGGBB colour (the default leather
                // brown when undyed), e.g. 0x3366FF gives red 0.2, green 0.4, blue 1.0; any other
                // armour draws untinted at white.
                int color;
                if (armorItem.is(ItemTags.DYEABLE)) {
                    // The OR fills the top byte, so a dyed 0x3366FF becomes 0xFF3366FF and the dye
                    // can never make the armour transparent.
                    color = 0xFF000000 | DyedItemColor.getOrDefault(armorItem, -6265536);
                } else {
                    // -1 is 0xFFFFFFFF, every channel at full, which leaves the texture colours
                    // unchanged.
                    color = -1;
                }

                // The body's rotation, set by setupAnim, is left alone; only these six values are
                // changed for the draw and must be kept to undo it.
                float originalPosX = model.getBody().x;
                float originalPosY = model.getBody().y;
                float originalPosZ = model.getBody().z;
                float originalScaleX = model.getBody().xScale;
                float originalScaleY = model.getBody().yScale;
                float originalScaleZ = model.getBody().zScale;

                // --- 调整身体位置和缩放 ---
                // 保持父级计算出的旋转，只修改位置和缩放

                model.getBody().x = originalPosX;
                // A body at y 2.0 is drawn at y 2.4 for the armour pass.
                model.getBody().y = originalPosY + 0.4F; // <--- 向下移动0.4个单位
                model.getBody().z = originalPosZ + 0.2F;

                // Each axis is multiplied rather than set, so a parent scale of 1.0 becomes 1.05
                // and an already-scaled body keeps its proportions.
                model.getBody().xScale = originalScaleX * 1.05f; // <--- 放大 5%
                model.getBody().yScale = originalScaleY * 1.05f;
                model.getBody().zScale = originalScaleZ * 1.05f;
                // --- 调整结束 ---


                // 获取马铠纹理位置
                VertexConsumer vertexConsumer = pBufferSource.getBuffer(RenderType.entityCutoutNoCull(horseArmorItem.getTexture()));
                // Alpha is fixed at full; the tint applies only to the RGB channels.
                this.model.renderToBuffer(pPoseStack,
                        vertexConsumer,
                        pPackedLight,
                        OverlayTexture.NO_OVERLAY,
                        color);

                // Without this, the body would keep the +0.4 / +0.2 offsets and the 1.05 scale
                // after the armour pass ends.
                model.getBody().x = originalPosX;
                model.getBody().y = originalPosY;
                model.getBody().z = originalPosZ;
                model.getBody().xScale = originalScaleX;
                model.getBody().yScale = originalScaleY;
                model.getBody().zScale = originalScaleZ;

            }
        }
    }
}
