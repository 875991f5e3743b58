/*
 * Builds a wolf-shaped quadruped and poses it in two passes each frame: prepareMobModel swings the
 * legs from the walk cycle and sets the tail's side-to-side yaw, then setupAnim aims the head and
 * lifts the tail with walking speed. Head and tail are empty pivot parts whose visible cubes sit
 * in the real_head and real_tail children, so the pivots rotate while the children's zRot is reset
 * to zero each frame. AgeableListModel draws the head list and body list separately, which lets a
 * baby hound's head be scaled apart from its body.
 */
package minelio.hundred_years_war.client.models;

import java.util.List;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditWarHoundEntity;

/**
 * War hound model: the wolf's shape on the 64x32 wolf texture (head with ears and snout, mane,
 * body, four legs, tail). The legs trot with the walk, the head follows the look direction, and
 * the tail is held high, still while the hound is enraged and wagging on its tail clock otherwise.
 */
public class WarHoundModel<T extends LivingEntity> extends AgeableListModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "war_hound"), "main");

    /**
     * Pivot with no cubes of its own; pitch and yaw set here turn the real_head child with its
     * ears and snout.
     */
    private final ModelPart head;
    private final ModelPart realHead;
    private final ModelPart body;
    private final ModelPart upperBody;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    /**
     * Tail pivot; both its xRot and yRot are rewritten every frame.
     */
    private final ModelPart tail;
    private final ModelPart realTail;

    public WarHoundModel(ModelPart root) {
        // true scales the head separately for babies; 5 and 2 are the baby head's Y and Z offsets.
        super(true, 5.0F, 2.0F);
        // Each name must match a part added in createBodyLayer; getChild throws if one is missing.
        this.head = root.getChild("head");
        this.realHead = this.head.getChild("real_head");
        this.body = root.getChild("body");
        this.upperBody = root.getChild("upper_body");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.tail = root.getChild("tail");
        this.realTail = this.tail.getChild("real_tail");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition root = meshDefinition.getRoot();
        // Empty pivot at the neck; the cubes go in real_head so this pivot's rotation turns the
        // whole head about this point.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(-1.0F, 13.5F, -7.0F));
        // Skull 6x6x4, two 2x2x1 ears on top at y -5, and a 3x3x4 snout reaching forward to z -5.
        head.addOrReplaceChild("real_head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.0F, -3.0F, -2.0F, 6.0F, 6.0F, 4.0F)
                .texOffs(16, 14).addBox(-2.0F, -5.0F, 0.0F, 2.0F, 2.0F, 1.0F)
                .texOffs(16, 14).addBox(2.0F, -5.0F, 0.0F, 2.0F, 2.0F, 1.0F)
                .texOffs(0, 10).addBox(-0.5F, -0.001F, -5.0F, 3.0F, 3.0F, 4.0F), PartPose.ZERO);
        // The box is 9 tall before rotation; the pi/2 turn about X lays it along Z, front to back.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(18, 14)
                .addBox(-3.0F, -2.0F, -3.0F, 6.0F, 9.0F, 6.0F), PartPose.offsetAndRotation(0.0F, 14.0F, 2.0F, (float) (Math.PI / 2), 0.0F, 0.0F));
        // The mane, turned the same way and placed ahead of the body at z -3.
        root.addOrReplaceChild("upper_body", CubeListBuilder.create().texOffs(21, 0)
                .addBox(-3.0F, -3.0F, -3.0F, 8.0F, 6.0F, 7.0F), PartPose.offsetAndRotation(-1.0F, 14.0F, -3.0F, (float) (Math.PI / 2), 0.0F, 0.0F));
        // One builder serves all four legs; only offsets differ: hind legs at z 7, front at z -4,
        // right legs at x -2.5 and left at 0.5.
        CubeListBuilder leg = CubeListBuilder.create().texOffs(0, 18).addBox(0.0F, 0.0F, -1.0F, 2.0F, 8.0F, 2.0F);
        root.addOrReplaceChild("right_hind_leg", leg, PartPose.offset(-2.5F, 16.0F, 7.0F));
        root.addOrReplaceChild("left_hind_leg", leg, PartPose.offset(0.5F, 16.0F, 7.0F));
        root.addOrReplaceChild("right_front_leg", leg, PartPose.offset(-2.5F, 16.0F, -4.0F));
        root.addOrReplaceChild("left_front_leg", leg, PartPose.offset(0.5F, 16.0F, -4.0F));
        // Starts tilted back by pi/5, 36 degrees; setupAnim recomputes xRot from this same base
        // every frame.
        PartDefinition tail = root.addOrReplaceChild("tail", CubeListBuilder.create(),
                PartPose.offsetAndRotation(-1.0F, 12.0F, 8.0F, (float) (Math.PI / 5), 0.0F, 0.0F));
        tail.addOrReplaceChild("real_tail", CubeListBuilder.create().texOffs(9, 18)
                .addBox(0.0F, 0.0F, -1.0F, 2.0F, 8.0F, 2.0F), PartPose.ZERO);
        // 64x32 is the texture size the texOffs values above index into.
        return LayerDefinition.create(meshDefinition, 64, 32);
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        // Only the head pivot is listed, so the baby head scaling reaches it and its real_head
        // child.
        return List.of(this.head);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        // Every other root child is listed here; a part left out of both lists would not be drawn.
        return List.of(this.body, this.rightHindLeg, this.leftHindLeg, this.rightFrontLeg, this.leftFrontLeg,
                this.tail, this.upperBody);
    }

    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        // Diagonal legs move together, half a cycle apart from the other pair.
        this.rightHindLeg.xRot = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        // Adding pi flips the cosine: at limbSwing 0 and limbSwingAmount 1 this leg and the right
        // front get -1.4 rad while the other two get 1.4; standing still, limbSwingAmount is 0 and
        // all four hang straight.
        this.leftHindLeg.xRot = Mth.cos(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        this.rightFrontLeg.xRot = Mth.cos(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        this.leftFrontLeg.xRot = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        // A hound on the hunt keeps its tail raised and still; otherwise it wags.
        this.tail.yRot = entity instanceof BanditWarHoundEntity hound && !hound.isEnraged()
                ? Mth.cos(hound.getTailAnimation(partialTick)) * 0.5F : 0.0F;
        // The tail yaw above is 0 for any entity that is not a BanditWarHoundEntity as well as for
        // an enraged one; when wagging, cos times 0.5 keeps it within plus or minus 0.5 rad.
        this.realTail.zRot = 0.0F;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Converts the look angles from degrees to radians; a 30 degree pitch gives about 0.52
        // rad.
        this.head.xRot = headPitch * ((float) Math.PI / 180.0F);
        this.head.yRot = netHeadYaw * ((float) Math.PI / 180.0F);
        this.realHead.zRot = 0.0F;
        // pi/5 is about 0.63 rad at rest; adding half of limbSwingAmount gives about 1.13 rad at a
        // full walk amount of 1.
        this.tail.xRot = (float) (Math.PI / 5) + limbSwingAmount * 0.5F;
    }
}
