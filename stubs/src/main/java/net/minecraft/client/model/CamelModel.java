// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.CamelModel: only what this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.animal.camel.Camel;

public class CamelModel<T extends Camel> extends HierarchicalModel<T> {
    private final ModelPart root;
    private final ModelPart head;

    public CamelModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("body").getChild("head");
    }

    /**
     * The camel's parts by name: the body with its hump, tail and head (with ears), and four legs,
     * on a 128x128 texture.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition root = meshDefinition.getRoot();
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 25)
                .addBox(-7.5F, -12.0F, -23.5F, 15.0F, 12.0F, 27.0F), PartPose.offset(0.0F, 4.0F, 9.5F));
        body.addOrReplaceChild("hump", CubeListBuilder.create().texOffs(74, 0)
                .addBox(-4.5F, -5.0F, -5.5F, 9.0F, 5.0F, 11.0F), PartPose.offset(0.0F, -12.0F, -10.0F));
        body.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(122, 0)
                .addBox(-1.5F, 0.0F, 0.0F, 3.0F, 14.0F, 0.0F), PartPose.offset(0.0F, -9.0F, 3.5F));
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(60, 24)
                .addBox(-3.5F, -7.0F, -15.0F, 7.0F, 8.0F, 19.0F)
                .texOffs(21, 0).addBox(-3.5F, -21.0F, -15.0F, 7.0F, 14.0F, 7.0F)
                .texOffs(50, 0).addBox(-2.5F, -21.0F, -21.0F, 5.0F, 5.0F, 6.0F), PartPose.offset(0.0F, -3.0F, -19.5F));
        head.addOrReplaceChild("left_ear", CubeListBuilder.create().texOffs(45, 0)
                .addBox(-0.5F, 0.5F, -1.0F, 3.0F, 1.0F, 2.0F), PartPose.offset(3.0F, -21.0F, -9.5F));
        head.addOrReplaceChild("right_ear", CubeListBuilder.create().texOffs(67, 0)
                .addBox(-2.5F, 0.5F, -1.0F, 3.0F, 1.0F, 2.0F), PartPose.offset(-3.0F, -21.0F, -9.5F));
        CubeListBuilder leg = CubeListBuilder.create().texOffs(58, 16).addBox(-2.5F, 2.0F, -2.5F, 5.0F, 21.0F, 5.0F);
        root.addOrReplaceChild("left_hind_leg", leg, PartPose.offset(4.9F, 1.0F, 9.5F));
        root.addOrReplaceChild("right_hind_leg", leg, PartPose.offset(-4.9F, 1.0F, 9.5F));
        root.addOrReplaceChild("left_front_leg", leg, PartPose.offset(4.9F, 1.0F, -10.5F));
        root.addOrReplaceChild("right_front_leg", leg, PartPose.offset(-4.9F, 1.0F, -10.5F));
        // No saddle parts are built here, unlike the game's camel model, which adds them to this
        // mesh.
        return LayerDefinition.create(meshDefinition, 128, 128);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only resets the pose and turns the head here. The game's camel also plays its walk, sit,
        // dash and idle animations in setupAnim and shows its saddle parts when saddled.
        this.root().getAllParts().forEach(ModelPart::resetPose);
        this.head.yRot = Math.max(-30.0F, Math.min(30.0F, netHeadYaw)) * ((float) Math.PI / 180.0F);
        this.head.xRot = Math.max(-25.0F, Math.min(45.0F, headPitch)) * ((float) Math.PI / 180.0F);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }
}
