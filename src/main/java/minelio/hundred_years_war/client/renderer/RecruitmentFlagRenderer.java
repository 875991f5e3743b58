package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

import minelio.hundred_years_war.main.banner.PlayerBannerHelper;
import minelio.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;

/**
 * Draws the recruitment flag as a standing banner (pole, cross bar and flag) with the banner it
 * holds: its base colour and patterns. The flag sways slowly, and the whole banner is scaled by
 * the entity's render scale.
 */
public class RecruitmentFlagRenderer extends EntityRenderer<RecruitmentFlagEntity> {
    private final ModelPart flag;
    private final ModelPart pole;
    private final ModelPart bar;

    public RecruitmentFlagRenderer(EntityRendererProvider.Context context) {
        super(context);
        ModelPart banner = context.bakeLayer(ModelLayers.BANNER);
        this.flag = banner.getChild("flag");
        this.pole = banner.getChild("pole");
        this.bar = banner.getChild("bar");
        this.shadowRadius = 0.3F;
    }

    @Override
    public void render(RecruitmentFlagEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        ItemStack bannerStack = entity.getBannerStack();
        poseStack.pushPose();
        // Scaling first means the later translate and the two-thirds banner scale are both
        // multiplied by the render scale.
        float scale = entity.getRenderScale();
        poseStack.scale(scale, scale, scale);
        // The banner model stands on its pole with +Y down, as the banner block renderer draws it.
        poseStack.translate(0.0F, 0.5F, 0.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));
        poseStack.pushPose();
        // Two thirds is the banner block's own size. Negating Y and Z turns the model, which is
        // built with +Y down, upright and facing forward.
        poseStack.scale(2.0F / 3.0F, -2.0F / 3.0F, -2.0F / 3.0F);
        VertexConsumer vertexConsumer = ModelBakery.BANNER_BASE.buffer(buffer, RenderType::entitySolid);
        this.pole.render(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY);
        this.bar.render(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY);
        // A slow sway, offset by the entity id so neighbouring flags do not move in step.
        float time = (entity.tickCount + entity.getId() * 7 + partialTicks) / 100.0F;
        this.flag.xRot = (-0.0125F + 0.01F * Mth.cos((float) (Math.PI * 2) * time)) * (float) Math.PI;
        // The flag part belongs to this renderer and is shared by every flag it draws, so its pose
        // is set again on each call.
        this.flag.y = -32.0F;
        // A missing or empty banner stack leaves only the pole and the bar visible.
        if (bannerStack != null && !bannerStack.isEmpty()) {
            // A stack without pattern data draws the flag in its base colour only.
            BannerPatternLayers patterns = bannerStack.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
            BannerRenderer.renderPatterns(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, this.flag,
                    ModelBakery.BANNER_BASE, true, PlayerBannerHelper.getBaseColor(bannerStack), patterns);
        }
        // The two pops match the two pushes, so super.render gets the entity's untransformed pose.
        poseStack.popPose();
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(RecruitmentFlagEntity entity) {
        // The banner parts are drawn from the banner pattern atlas.
        return Sheets.BANNER_SHEET;
    }
}
