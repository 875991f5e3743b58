/*
 * Defines the mangonel shot mesh and draws it as one part. createBodyLayer builds the part named
 * "ball" from two overlapping boxes, and the constructor looks that part up by the same name in
 * the baked root. renderToBuffer draws it with whatever pose, light and colour the renderer passes
 * in, and setupAnim leaves it unposed.
 */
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
 * Mangonel shot model: a rough stone of two offset boxes centred on the entity, so the
 * renderer can tumble it about its middle.
 */
public class MangonelsBulletModel<T extends Entity> extends EntityModel<T> {
    /**
     * Key under which the layer from createBodyLayer is registered and later baked into the root
     * given to the constructor.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "mangonels_bullet"), "main");
    private final ModelPart ball;

    public MangonelsBulletModel(ModelPart root) {
        // The name must match the one used in createBodyLayer, or the lookup fails when the model
        // is built.
        this.ball = root.getChild("ball");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition root = meshdefinition.getRoot();
        // Both boxes are centred on the origin, and PartPose.ZERO keeps the part there, so
        // rotations turn it about its middle. In sixteenths of a block, the cube is 8 wide, half a
        // block, and the taller box sticks out 1 above and 1 below it, 10 in all.
        root.addOrReplaceChild("ball", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                .texOffs(0, 16).addBox(-3.0F, -5.0F, -3.0F, 6.0F, 10.0F, 6.0F), PartPose.ZERO);
        // The 8-unit cube's texture takes 2*(8+8)=32 by 8+8=16 pixels, so the second box starts at
        // row 16 and needs 2*(6+6)=24 by 6+10=16, ending at row 32 inside the 64 by 64 sheet.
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
