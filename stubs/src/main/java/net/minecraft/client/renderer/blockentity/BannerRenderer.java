// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.blockentity.BannerRenderer: only what this mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.Material;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

/**
 * Walks the flag part with the base material's buffer; nothing is drawn.
 */
public class BannerRenderer {
    /**
     * The standing banner: the flag, the pole and the cross bar, on a 64x64 texture.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition root = meshDefinition.getRoot();
        root.addOrReplaceChild("flag", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-10.0F, 0.0F, -2.0F, 20.0F, 40.0F, 1.0F), PartPose.ZERO);
        root.addOrReplaceChild("pole", CubeListBuilder.create().texOffs(44, 0)
                .addBox(-1.0F, -30.0F, -1.0F, 2.0F, 42.0F, 2.0F), PartPose.ZERO);
        root.addOrReplaceChild("bar", CubeListBuilder.create().texOffs(0, 42)
                .addBox(-10.0F, -32.0F, -1.0F, 20.0F, 2.0F, 2.0F), PartPose.ZERO);
        return LayerDefinition.create(meshDefinition, 64, 64);
    }

    public static void renderPatterns(PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay,
                                      ModelPart flagPart, Material flagMaterial, boolean banner, DyeColor baseColor,
                                      BannerPatternLayers patterns) {
        renderPatterns(poseStack, buffer, packedLight, packedOverlay, flagPart, flagMaterial, banner, baseColor, patterns, false);
    }

    public static void renderPatterns(PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay,
                                      ModelPart flagPart, Material flagMaterial, boolean banner, DyeColor baseColor,
                                      BannerPatternLayers patterns, boolean glint) {
        // baseColor, patterns and glint are ignored here, while the game's draws the base in that
        // color, then each pattern layer, with a foil overlay when glint is set.
        flagPart.render(poseStack, flagMaterial.buffer(buffer, RenderType::entitySolid), packedLight, packedOverlay);
    }
}
