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
 * Springald bolt model: a long shaft along the Z axis with a pointed iron head in front and
 * fletching at the back, so its renderer can point it along the flight.
 */
public class SpringaldBulletModel<T extends Entity> extends EntityModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "springald_bullet"), "main");
    private final ModelPart bolt;

    public SpringaldBulletModel(ModelPart root) {
        // The name must match the part created in createBodyLayer; getChild throws if it is
        // missing.
        this.bolt = root.getChild("bolt");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition root = meshdefinition.getRoot();
        // The shaft runs from z -12 to 12, the head from -15 to -12 and the fletching from 9 to
        // 12, so the bolt points toward negative Z. The fletching boxes have zero thickness and
        // draw as two crossed flat vanes. The shaft takes 24+1 texture rows, so the head starts at
        // row 25.
        root.addOrReplaceChild("bolt", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.5F, -0.5F, -12.0F, 1.0F, 1.0F, 24.0F)
                .texOffs(0, 25).addBox(-1.0F, -1.0F, -15.0F, 2.0F, 2.0F, 3.0F)
                .texOffs(10, 25).addBox(-2.0F, -0.0F, 9.0F, 4.0F, 0.0F, 3.0F)
                .texOffs(10, 28).addBox(0.0F, -2.0F, 9.0F, 0.0F, 4.0F, 3.0F), PartPose.ZERO);
        return LayerDefinition.create(meshdefinition, 64, 32);
    }

    /**
     * The projectile has no moving parts; its renderer turns and scales the whole model.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        this.bolt.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }
}
