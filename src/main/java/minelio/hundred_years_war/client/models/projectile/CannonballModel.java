package minelio.hundred_years_war.client.models.projectile;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Cannonball model: a rounded iron ball of three crossed boxes, about half a block across,
 * centred on the entity so it can be turned about its middle. The culverin and great cannon
 * balls reuse it at their own scale.
 */
public class CannonballModel<T extends Entity> extends EntityModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "cannonball"), "main");
    private final ModelPart ball;

    public CannonballModel(ModelPart root) {
        // The name must match the part created in createBodyLayer; getChild throws if it is
        // missing.
        this.ball = root.getChild("ball");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition root = meshdefinition.getRoot();
        // Each box is 8 pixels along its own axis and 6 across, spanning -4 to 4. Texture rows
        // follow each box's depth plus height: 6+6 puts the second box at row 12, 6+8 puts the
        // third at row 26, and the third ends at row 40 of the 64-row sheet.
        root.addOrReplaceChild("ball", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F)
                .texOffs(0, 12).addBox(-3.0F, -4.0F, -3.0F, 6.0F, 8.0F, 6.0F)
                .texOffs(0, 26).addBox(-3.0F, -3.0F, -4.0F, 6.0F, 6.0F, 8.0F), PartPose.ZERO);
        return LayerDefinition.create(meshdefinition, 64, 64);
    }

    /**
     * The projectile has no moving parts; its renderer turns and scales the whole model.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        this.ball.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }
}
