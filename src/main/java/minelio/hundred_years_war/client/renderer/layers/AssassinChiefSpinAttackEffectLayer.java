/*
 * Draws the spin-attack effect around a desert raider assassin chief while the entity reports that
 * it is dashing. The box part is baked from the vanilla player spin-attack model layer and drawn
 * in several copies with the riptide texture. Each copy spins with entity age at its own speed,
 * size and height. The render type follows the stealth helper, so the effect becomes translucent
 * exactly when that helper says the entity should.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;

public class AssassinChiefSpinAttackEffectLayer<M extends EntityModel<DesertRaiderAssassinChiefEntity>> extends RenderLayer<DesertRaiderAssassinChiefEntity, M> {
   private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/trident_riptide.png");
   private static final String BOX = "box";
   /**
    * Baked once in the constructor and reused for every frame and every copy drawn.
    */
   private final ModelPart box;

   public AssassinChiefSpinAttackEffectLayer(RenderLayerParent<DesertRaiderAssassinChiefEntity, M> renderLayerParent, EntityModelSet entityModelSet) {
      super(renderLayerParent);
      this.box = entityModelSet.bakeLayer(ModelLayers.PLAYER_SPIN_ATTACK).getChild("box");
   }

   public void render(PoseStack matrixStack, MultiBufferSource buff, int packedLightIn, DesertRaiderAssassinChiefEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ticksExisted, float netHeadYaw, float headPitch) {
      if (!entity.isDashing()) return;

      RenderType rt = StealthRenderHelper.shouldRenderTranslucent(entity)
              ? StealthRenderHelper.translucentEntityRenderType(TEXTURE)
              : RenderType.entityCutoutNoCull(TEXTURE);

      VertexConsumer ivb = buff.getBuffer(rt);

      // Three passes, j = 0..2: rotation is -(45 + 5j) degrees per tick of age, scale is 0.75j and
      // height offset is -0.2 + 0.6j, so j = 1 gives -50°, 0.75 and 0.4, and j = 2 gives -55°, 1.5
      // and 1.0.
      for(int j = 0; j < 3; ++j) {
         matrixStack.pushPose();
         matrixStack.mulPose(Axis.YP.rotationDegrees(ticksExisted * (float)(-(45 + j * 5))));
         float scale = 0.75F * (float)j;
         matrixStack.scale(scale, scale, scale);
         // The translation comes after the scale, so the height offset is measured in scaled
         // units.
         matrixStack.translate(0.0F, -0.2F + 0.6F * (float)j, 0.0F);
         this.box.render(matrixStack, ivb, packedLightIn, OverlayTexture.NO_OVERLAY);
         // Popping on every pass stops one copy's rotation and scale from stacking onto the next.
         matrixStack.popPose();
      }
   }
}
