// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.HorseModel: only what this mod calls.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * The horse: body with tail and saddle, head parts, four legs and four baby legs. Legs swing with
 * the walk; the saddle and riding parts are shown when the horse is saddled or ridden.
 */
public class HorseModel<T extends AbstractHorse> extends AgeableListModel<T> {
    protected final ModelPart body;
    protected final ModelPart headParts;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightHindBabyLeg;
    private final ModelPart leftHindBabyLeg;
    private final ModelPart rightFrontBabyLeg;
    private final ModelPart leftFrontBabyLeg;
    private final ModelPart tail;
    private final ModelPart[] saddleParts;
    private final ModelPart[] ridingParts;

    public HorseModel(ModelPart root) {
        super(true, 16.2F, 1.36F, 2.7272F, 2.0F, 20.0F);
        this.body = root.getChild("body");
        this.headParts = root.getChild("head_parts");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.rightHindBabyLeg = root.getChild("right_hind_baby_leg");
        this.leftHindBabyLeg = root.getChild("left_hind_baby_leg");
        this.rightFrontBabyLeg = root.getChild("right_front_baby_leg");
        this.leftFrontBabyLeg = root.getChild("left_front_baby_leg");
        this.tail = this.body.getChild("tail");
        ModelPart saddle = this.body.getChild("saddle");
        ModelPart leftSaddleMouth = this.headParts.getChild("left_saddle_mouth");
        ModelPart rightSaddleMouth = this.headParts.getChild("right_saddle_mouth");
        ModelPart leftSaddleLine = this.headParts.getChild("left_saddle_line");
        ModelPart rightSaddleLine = this.headParts.getChild("right_saddle_line");
        ModelPart headSaddle = this.headParts.getChild("head_saddle");
        ModelPart mouthSaddleWrap = this.headParts.getChild("mouth_saddle_wrap");
        this.saddleParts = new ModelPart[]{saddle, leftSaddleMouth, rightSaddleMouth, headSaddle, mouthSaddleWrap};
        this.ridingParts = new ModelPart[]{leftSaddleLine, rightSaddleLine};
    }

    public static MeshDefinition createBodyMesh(CubeDeformation cubeDeformation) {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition root = meshDefinition.getRoot();
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 32)
                .addBox(-5.0F, -8.0F, -17.0F, 10.0F, 10.0F, 22.0F, new CubeDeformation(0.05F)), PartPose.offset(0.0F, 11.0F, 5.0F));
        PartDefinition headParts = root.addOrReplaceChild("head_parts", CubeListBuilder.create().texOffs(0, 35)
                .addBox(-2.05F, -6.0F, -2.0F, 4.0F, 12.0F, 7.0F), PartPose.offsetAndRotation(0.0F, 4.0F, -12.0F, (float) (Math.PI / 6), 0.0F, 0.0F));
        PartDefinition head = headParts.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 13)
                .addBox(-3.0F, -11.0F, -2.0F, 6.0F, 5.0F, 7.0F, cubeDeformation), PartPose.ZERO);
        headParts.addOrReplaceChild("mane", CubeListBuilder.create().texOffs(56, 36)
                .addBox(-1.0F, -11.0F, 5.01F, 2.0F, 16.0F, 2.0F, cubeDeformation), PartPose.ZERO);
        headParts.addOrReplaceChild("upper_mouth", CubeListBuilder.create().texOffs(0, 25)
                .addBox(-2.0F, -11.0F, -7.0F, 4.0F, 5.0F, 5.0F, cubeDeformation), PartPose.ZERO);
        root.addOrReplaceChild("left_hind_leg", CubeListBuilder.create().texOffs(48, 21).mirror()
                .addBox(-3.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, cubeDeformation), PartPose.offset(4.0F, 14.0F, 7.0F));
        root.addOrReplaceChild("right_hind_leg", CubeListBuilder.create().texOffs(48, 21)
                .addBox(-1.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, cubeDeformation), PartPose.offset(-4.0F, 14.0F, 7.0F));
        root.addOrReplaceChild("left_front_leg", CubeListBuilder.create().texOffs(48, 21).mirror()
                .addBox(-3.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, cubeDeformation), PartPose.offset(4.0F, 14.0F, -12.0F));
        root.addOrReplaceChild("right_front_leg", CubeListBuilder.create().texOffs(48, 21)
                .addBox(-1.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, cubeDeformation), PartPose.offset(-4.0F, 14.0F, -12.0F));
        CubeDeformation babyDeformation = cubeDeformation.extend(0.0F, 5.5F, 0.0F);
        root.addOrReplaceChild("left_hind_baby_leg", CubeListBuilder.create().texOffs(48, 21).mirror()
                .addBox(-3.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, babyDeformation), PartPose.offset(4.0F, 14.0F, 7.0F));
        root.addOrReplaceChild("right_hind_baby_leg", CubeListBuilder.create().texOffs(48, 21)
                .addBox(-1.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, babyDeformation), PartPose.offset(-4.0F, 14.0F, 7.0F));
        root.addOrReplaceChild("left_front_baby_leg", CubeListBuilder.create().texOffs(48, 21).mirror()
                .addBox(-3.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, babyDeformation), PartPose.offset(4.0F, 14.0F, -12.0F));
        root.addOrReplaceChild("right_front_baby_leg", CubeListBuilder.create().texOffs(48, 21)
                .addBox(-1.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, babyDeformation), PartPose.offset(-4.0F, 14.0F, -12.0F));
        body.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(42, 36)
                .addBox(-1.5F, 0.0F, 0.0F, 3.0F, 14.0F, 4.0F, cubeDeformation), PartPose.offsetAndRotation(0.0F, -5.0F, 2.0F, (float) (Math.PI / 6), 0.0F, 0.0F));
        body.addOrReplaceChild("saddle", CubeListBuilder.create().texOffs(26, 0)
                .addBox(-5.0F, -8.0F, -9.0F, 10.0F, 9.0F, 9.0F, new CubeDeformation(0.5F)), PartPose.ZERO);
        headParts.addOrReplaceChild("left_saddle_mouth", CubeListBuilder.create().texOffs(29, 5)
                .addBox(2.0F, -9.0F, -6.0F, 1.0F, 2.0F, 2.0F, cubeDeformation), PartPose.ZERO);
        headParts.addOrReplaceChild("right_saddle_mouth", CubeListBuilder.create().texOffs(29, 5)
                .addBox(-3.0F, -9.0F, -6.0F, 1.0F, 2.0F, 2.0F, cubeDeformation), PartPose.ZERO);
        headParts.addOrReplaceChild("left_saddle_line", CubeListBuilder.create().texOffs(32, 2)
                .addBox(3.1F, -6.0F, -8.0F, 0.0F, 3.0F, 16.0F, cubeDeformation), PartPose.rotation((float) (-Math.PI / 6), 0.0F, 0.0F));
        headParts.addOrReplaceChild("right_saddle_line", CubeListBuilder.create().texOffs(32, 2)
                .addBox(-3.1F, -6.0F, -8.0F, 0.0F, 3.0F, 16.0F, cubeDeformation), PartPose.rotation((float) (-Math.PI / 6), 0.0F, 0.0F));
        headParts.addOrReplaceChild("head_saddle", CubeListBuilder.create().texOffs(1, 1)
                .addBox(-3.0F, -11.0F, -1.9F, 6.0F, 5.0F, 6.0F, new CubeDeformation(0.22F)), PartPose.ZERO);
        headParts.addOrReplaceChild("mouth_saddle_wrap", CubeListBuilder.create().texOffs(19, 0)
                .addBox(-2.0F, -11.0F, -4.0F, 4.0F, 5.0F, 2.0F, new CubeDeformation(0.2F)), PartPose.ZERO);
        head.addOrReplaceChild("left_ear", CubeListBuilder.create().texOffs(19, 16)
                .addBox(0.55F, -13.0F, 4.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(-0.001F)), PartPose.ZERO);
        head.addOrReplaceChild("right_ear", CubeListBuilder.create().texOffs(19, 16)
                .addBox(-2.55F, -13.0F, 4.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(-0.001F)), PartPose.ZERO);
        return meshDefinition;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Saddle parts are always hidden in this stub. The game's horse shows them whenever the
        // horse is saddled.
        for (ModelPart saddlePart : this.saddleParts) {
            saddlePart.visible = false;
        }
        // The reins follow only the model's riding flag here. In the game they show only when the
        // horse is both saddled and carrying a rider.
        for (ModelPart ridingPart : this.ridingParts) {
            ridingPart.visible = this.riding;
        }
        this.body.y = 11.0F;
    }

    @Override
    public Iterable<ModelPart> headParts() {
        return List.of(this.headParts);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(this.body, this.rightHindLeg, this.leftHindLeg, this.rightFrontLeg, this.leftFrontLeg,
                this.rightHindBabyLeg, this.leftHindBabyLeg, this.rightFrontBabyLeg, this.leftFrontBabyLeg);
    }

    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        // The game cuts the walk swing to a fifth of its speed while the horse is in water. This
        // stub always uses limbSwing as it is.
        float swing = (float) Math.cos(limbSwing * 0.6662F + (float) Math.PI) * 0.8F * limbSwingAmount;
        this.headParts.xRot = (float) (Math.PI / 6);
        this.rightHindLeg.xRot = -swing;
        this.leftHindLeg.xRot = swing;
        this.rightFrontLeg.xRot = swing;
        this.leftFrontLeg.xRot = -swing;
        this.tail.xRot = (float) (Math.PI / 6) + limbSwingAmount * 0.75F;
        this.rightHindBabyLeg.xRot = this.rightHindLeg.xRot;
        this.leftHindBabyLeg.xRot = this.leftHindLeg.xRot;
        this.rightFrontBabyLeg.xRot = this.rightFrontLeg.xRot;
        this.leftFrontBabyLeg.xRot = this.leftFrontLeg.xRot;
        this.rightHindBabyLeg.visible = this.young;
        this.leftHindBabyLeg.visible = this.young;
        this.rightFrontBabyLeg.visible = this.young;
        this.leftFrontBabyLeg.visible = this.young;
        this.rightHindLeg.visible = !this.young;
        this.leftHindLeg.visible = !this.young;
        this.rightFrontLeg.visible = !this.young;
        this.leftFrontLeg.visible = !this.young;
    }
}
