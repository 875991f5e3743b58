/*
 * Horse model built from the vanilla horse mesh and animated by its own setupAnim each frame. The
 * constructor looks up every named part once from the baked root. setupAnim then sets head
 * rotation, diagonal leg swing, tail lift and which leg set is visible. headParts and bodyParts
 * tell the AgeableListModel base what to scale separately when the entity is young.
 */
package minelio.hundred_years_war.client.models;

import java.util.List;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Horse-shaped model for the mod's horse units, baked from the vanilla horse part tree (body with
 * tail, head parts, legs and baby legs), so the vanilla horse and horse-armour layers fit it. The
 * parts are reachable through getters for layers that hide or move them.
 */
public class HywHorseModel extends AgeableListModel<LivingEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "hyw_horse"), "main");

    private final ModelPart body;
    private final ModelPart headParts;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightHindBabyLeg;
    private final ModelPart leftHindBabyLeg;
    private final ModelPart rightFrontBabyLeg;
    private final ModelPart leftFrontBabyLeg;
    private final ModelPart tail;

    public HywHorseModel(ModelPart root) {
        // These are the AgeableListModel settings for a young entity: whether the head is scaled,
        // the head offsets, the head and body scale divisors, and the body offset.
        super(true, 16.2F, 1.36F, 2.7272F, 2.0F, 20.0F);
        // Every name must exist in the horse mesh; ModelPart.getChild throws if a child is
        // missing.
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
        // The tail is a child of the body, so it moves with the body and only needs its own xRot
        // here.
        this.tail = this.body.getChild("tail");
    }

    /**
     * The vanilla horse mesh on a 64x64 texture, so horse textures and armour textures fit.
     */
    public static LayerDefinition createBodyLayer() {
        return LayerDefinition.create(HorseModel.createBodyMesh(CubeDeformation.NONE), 64, 64);
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        // The head group is drawn as head geometry, so a young horse gets the separate head
        // scaling.
        return List.of(this.headParts);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        // Both adult and baby legs are listed. setupAnim hides the set that does not match the
        // age.
        return List.of(this.body, this.rightHindLeg, this.leftHindLeg, this.rightFrontLeg, this.leftFrontLeg,
                this.rightHindBabyLeg, this.leftHindBabyLeg, this.rightFrontBabyLeg, this.leftFrontBabyLeg);
    }

    @Override
    public void setupAnim(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
        // The head hangs forward at 30 degrees and follows the look direction from there.
        this.headParts.xRot = (float) (Math.PI / 6) + headPitch * ((float) Math.PI / 180.0F);
        this.headParts.yRot = netHeadYaw * ((float) Math.PI / 180.0F);
        // The legs swing as diagonal pairs. For example, at limbSwing 0 and limbSwingAmount 1,
        // cos(pi) = -1, so swing = -0.8. The right hind and left front legs then get xRot 0.8, and
        // the other two get -0.8. A standing horse (amount 0) has straight legs.
        float swing = Mth.cos(limbSwing * 0.6662F + (float) Math.PI) * 0.8F * limbSwingAmount;
        this.rightHindLeg.xRot = -swing;
        this.leftHindLeg.xRot = swing;
        this.rightFrontLeg.xRot = swing;
        this.leftFrontLeg.xRot = -swing;
        // Baby legs copy the adult rotations, so both sets swing identically.
        this.rightHindBabyLeg.xRot = this.rightHindLeg.xRot;
        this.leftHindBabyLeg.xRot = this.leftHindLeg.xRot;
        this.rightFrontBabyLeg.xRot = this.rightFrontLeg.xRot;
        this.leftFrontBabyLeg.xRot = this.leftFrontLeg.xRot;
        // The tail rests at 30 degrees and lifts with speed. At limbSwingAmount 1 it reaches about
        // 0.52 + 0.75 = 1.27 radians.
        this.tail.xRot = (float) (Math.PI / 6) + limbSwingAmount * 0.75F;
        // Only the leg set that matches the age is shown.
        this.rightHindBabyLeg.visible = this.young;
        this.leftHindBabyLeg.visible = this.young;
        this.rightFrontBabyLeg.visible = this.young;
        this.leftFrontBabyLeg.visible = this.young;
        this.rightHindLeg.visible = !this.young;
        this.leftHindLeg.visible = !this.young;
        this.rightFrontLeg.visible = !this.young;
        this.leftFrontLeg.visible = !this.young;
    }

    /**
     * The getters return the model's own parts. Changes to head, leg or tail rotation, or to leg
     * visibility, are overwritten by the next setupAnim.
     */
    public ModelPart getBody() {
        return this.body;
    }

    public ModelPart getHeadParts() {
        return this.headParts;
    }

    public ModelPart getRightHindLeg() {
        return this.rightHindLeg;
    }

    public ModelPart getLeftHindLeg() {
        return this.leftHindLeg;
    }

    public ModelPart getRightFrontLeg() {
        return this.rightFrontLeg;
    }

    public ModelPart getLeftFrontLeg() {
        return this.leftFrontLeg;
    }

    public ModelPart getRightHindBabyLeg() {
        return this.rightHindBabyLeg;
    }

    public ModelPart getLeftHindBabyLeg() {
        return this.leftHindBabyLeg;
    }

    public ModelPart getRightFrontBabyLeg() {
        return this.rightFrontBabyLeg;
    }

    public ModelPart getLeftFrontBabyLeg() {
        return this.leftFrontBabyLeg;
    }

    public ModelPart getTail() {
        return this.tail;
    }
}
