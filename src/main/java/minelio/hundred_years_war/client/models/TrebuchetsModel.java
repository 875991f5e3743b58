/*
 * Builds the trebuchet's block-model geometry and poses it each frame for the trebuchet entity.
 * createBodyLayer builds a part tree whose only top-level group is "parts". Under it sit a base
 * frame ("support1"), two mirrored uprights, a rail and the "main_roll" axle. "main_roll" carries
 * the tilted beam "main_roll2", and that beam carries the counterweight and a chain of sling parts
 * ending in "bullet". The constructor keeps the baked "parts" subtree, and root() hands that same
 * subtree to the inherited animate(). On each frame, setupAnim resets every pose, sets whether the
 * bullet is shown and applies the attack keyframes before renderToBuffer draws the tree.
 */
package minelio.hundred_years_war.client.models;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.animation.TrebuchetsAnimation;
import minelio.hundred_years_war.main.entity.entities.siege.TrebuchetsEntity;

/**
 * Extending HierarchicalModel supplies animate(), which finds animated bones by searching the tree
 * returned by root() for a child with the bone's name.
 */
public class TrebuchetsModel extends HierarchicalModel<TrebuchetsEntity> {
    /**
     * The key for this model's layer: namespace "hundred_years_war", path "trebuchets", layer
     * "main".
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "trebuchets"), "main");
    /**
     * The baked "parts" subtree from createBodyLayer; it is rendered, reset and animated in place
     * of the true mesh root, which has no cubes of its own.
     */
    private final ModelPart parts;

    public TrebuchetsModel(ModelPart root) {
        // getChild throws if no child has this name, so the root passed in must come from
        // createBodyLayer or another mesh with the same "parts" child.
        this.parts = root.getChild("parts");
    }

    /**
     * Boxes are given as min corner and size in model units, and each pose is an offset plus X/Y/Z
     * rotations in radians. For example 1.5708 is 90°, 0.7854 is 45° and 0.3491 is 20°. Child
     * offsets are relative to the parent's pivot.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Every other part hangs off this group, so this offset shifts the whole machine. For
        // example main_roll's offset (20.4203, -67.2, 21.0797) adds to this one to give an
        // absolute pivot of (-0.5, -46, 0), which is almost centred over the origin.
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(-20.9203F, 21.2F, -21.0797F));

        // The box spans z -38.9203 to 133.0797 relative to "parts", which is -60 to 112 in
        // absolute terms, along the centre line x = 0. With the child beams below, it forms the
        // base frame.
        PartDefinition support1 = parts.addOrReplaceChild("support1", CubeListBuilder.create().texOffs(0, 0).addBox(18.9203F, 0.8F, -38.9203F, 4.0F, 4.0F, 172.0F, new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        PartDefinition cube_r1 = support1.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(492, 139).addBox(-4.0F, -2.0F, 54.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(27.9203F, 2.8F, 21.0797F, 0.0F, 1.5708F, 0.0F));

        // cube_r2 and cube_r5 are rotated -45° and +45° at pivots x = 0 and x = 42, which places
        // them on either side of the centre line at x = 20.9203.
        PartDefinition cube_r2 = support1.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(528, 273).addBox(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -0.7854F, 0.0F));

        // cube_r3 and cube_r4 are a pair turned ±2.6616 rad (about 152.5°). Their pivots at x = -7
        // and x = 49 sit 28 units either side of the centre line.
        PartDefinition cube_r3 = support1.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(0, 441).addBox(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.0F, 0.0F, 48.0F, 0.0F, -2.6616F, 0.0F));

        PartDefinition cube_r4 = support1.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(492, 432).addBox(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(49.0F, 0.0F, 48.0F, 0.0F, 2.6616F, 0.0F));

        PartDefinition cube_r5 = support1.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(528, 336).addBox(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(42.0F, 0.0F, 0.0F, 0.0F, 0.7854F, 0.0F));

        // cube_r6 and cube_r7 are each turned 180° about Y at z 129.0797 and -33.9203. Combined
        // with the "parts" offset, that is absolute z 108 and -55, near the two ends of the long
        // beam.
        PartDefinition cube_r6 = support1.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(492, 153).addBox(-4.0F, -1.5F, -2.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(20.9203F, 3.3F, 129.0797F, 0.0F, 3.1416F, 0.0F));

        PartDefinition cube_r7 = support1.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(492, 146).addBox(-4.0F, -1.5F, -2.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(20.9203F, 3.3F, -33.9203F, 0.0F, 3.1416F, 0.0F));

        PartDefinition cube_r8 = support1.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(492, 132).addBox(-4.0F, -2.0F, 54.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(13.9203F, 2.8F, 21.0797F, 0.0F, -1.5708F, 0.0F));

        // Turned -90° about Y, this 134-long beam runs across X, not Z. Its pivot sits on the
        // centre line at absolute (0, 22, 0), so the base forms a cross.
        PartDefinition cube_r9 = support1.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(0, 176).addBox(-2.0F, -2.0F, -67.0F, 4.0F, 4.0F, 134.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(20.9203F, 0.8F, 21.0797F, 0.0F, -1.5708F, 0.0F));

        // The upright's box sits at x 16.5263..21.5263 relative to this offset. Adding the "parts"
        // offset gives absolute x -21 to -16. left_main_support mirrors it to absolute x 16 to 21.
        PartDefinition right_main_support = parts.addOrReplaceChild("right_main_support", CubeListBuilder.create().texOffs(246, 314).addBox(16.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new CubeDeformation(0.0F))
                .texOffs(232, 559).addBox(17.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offset(-16.606F, -14.4846F, 18.3797F));

        // cube_r10..cube_r13 are braces around this upright. cube_r12 and cube_r13 are tilted
        // ±1.0908 rad (62.5°) about X at z 14.8287 and -9.1713, which leans them from front and
        // back.
        PartDefinition cube_r10 = right_main_support.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(528, 415).addBox(-10.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.9599F));

        PartDefinition cube_r11 = right_main_support.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(646, 527).addBox(-14.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, 0.0873F));

        PartDefinition cube_r12 = right_main_support.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(598, 56).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

        PartDefinition cube_r13 = right_main_support.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(598, 0).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

        // This upright mirrors right_main_support: box x and offset signs swap, so it lands at
        // absolute x 16 to 21.
        PartDefinition left_main_support = parts.addOrReplaceChild("left_main_support", CubeListBuilder.create().texOffs(194, 441).addBox(-21.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new CubeDeformation(0.0F))
                .texOffs(346, 559).addBox(-22.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offset(58.4466F, -14.4846F, 18.3797F));

        // cube_r14..cube_r17 mirror cube_r10..cube_r13: X positions, box extents and Z rotations
        // are negated, and the X rotations are kept.
        PartDefinition cube_r14 = left_main_support.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(528, 421).addBox(-30.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.9599F));

        PartDefinition cube_r15 = left_main_support.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(646, 535).addBox(-8.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, -0.0873F));

        PartDefinition cube_r16 = left_main_support.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(108, 604).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

        PartDefinition cube_r17 = left_main_support.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(0, 604).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

        // Two 42-wide crossbars at z -58 and -25 are joined by two 124-long runners at x -13.7 and
        // 2.3. The group's offset puts the rail's pivot at absolute (4.7, 15.5, 39).
        PartDefinition rail = parts.addOrReplaceChild("rail", CubeListBuilder.create().texOffs(528, 399).addBox(-25.7F, 0.5F, -58.0F, 42.0F, 2.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(276, 176).addBox(-13.7F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new CubeDeformation(0.0F))
                .texOffs(528, 407).addBox(-25.7F, 0.5F, -25.0F, 42.0F, 2.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(276, 304).addBox(2.3F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new CubeDeformation(0.0F)), PartPose.offset(25.6203F, -5.7F, 60.0797F));

        // cube_r18..cube_r20 are thin 122-long strips rolled ±90° about Z, so their 1-unit
        // thickness runs vertically.
        PartDefinition cube_r18 = rail.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(352, 0).addBox(-1.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r19 = rail.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(246, 432).addBox(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.4F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r20 = rail.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(0, 314).addBox(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.2F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        // The 45-long axle is centred on its pivot (-22.5..22.5 in X). Any rotation the animation
        // gives this part therefore turns around the point (-0.5, -46, 0) between the uprights.
        PartDefinition main_roll = parts.addOrReplaceChild("main_roll", CubeListBuilder.create().texOffs(352, 168).addBox(-22.5F, -2.0F, -2.0F, 45.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(20.4203F, -67.2F, 21.0797F));

        // Pitched -20° about X, so the 69-long boxes reaching out to z 149 slope from the axle.
        // Every part below inherits this tilt and any animated rotation added to this bone.
        PartDefinition main_roll2 = main_roll.addOrReplaceChild("main_roll2", CubeListBuilder.create().texOffs(598, 112).addBox(-12.5F, -3.0F, -3.0F, 26.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(624, 399).addBox(-4.5F, -5.0F, -11.0F, 10.0F, 10.0F, 22.0F, new CubeDeformation(0.0F))
                .texOffs(492, 527).addBox(-3.5F, -4.0F, 11.0F, 8.0F, 8.0F, 69.0F, new CubeDeformation(0.0F))
                .texOffs(528, 127).addBox(-2.5F, -3.0F, 80.0F, 6.0F, 6.0F, 69.0F, new CubeDeformation(0.0F))
                .texOffs(514, 643).addBox(-10.5F, -7.0F, -7.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(514, 643).addBox(-10.5F, -7.0F, 5.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(514, 643).addBox(-10.5F, -7.0F, 19.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(0, 536).addBox(-6.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new CubeDeformation(0.0F))
                .texOffs(352, 127).addBox(-8.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new CubeDeformation(0.0F))
                .texOffs(224, 441).addBox(-6.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(116, 536).addBox(5.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new CubeDeformation(0.0F))
                .texOffs(224, 456).addBox(5.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(228, 499).addBox(5.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(228, 510).addBox(-6.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(422, 127).addBox(7.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new CubeDeformation(0.0F))
                .texOffs(450, 168).addBox(-13.5F, -1.5F, -18.0F, 28.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3491F, 0.0F, 0.0F));

        // Attached near the far end of main_roll2 (z 147.1545) and pitched +25°. After the
        // parent's -20°, the pitch is +5° at this point in the chain.
        PartDefinition roll_load = main_roll2.addOrReplaceChild("roll_load", CubeListBuilder.create().texOffs(528, 202).addBox(-0.5F, -0.5F, -68.5F, 1.0F, 1.0F, 70.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 3.0485F, 147.1545F, 0.4363F, 0.0F, 0.0F));

        // Holds no cubes and only adds a joint: -12.5° more pitch at the end of the 70-long rope
        // box. The net pitch is -20 + 25 - 12.5 = -7.5°.
        PartDefinition roll_load2 = roll_load.addOrReplaceChild("roll_load2", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -68.2773F, -0.2182F, 0.0F, 0.0F));

        // cube_r21 and cube_r22 are mirrored rope segments that differ only in the signs of their
        // Y and Z rotations, so they splay ±10° sideways from the joint.
        PartDefinition cube_r21 = roll_load2.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(348, 614).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.2773F, -0.1745F, -0.1745F, 0.1F));

        PartDefinition cube_r22 = roll_load2.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(282, 614).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.2773F, -0.1745F, 0.1745F, -0.1F));

        // The cup of the sling: one backing plate here plus four angled plates in
        // cube_r23..cube_r26. The bullet is parented here, so it moves with the sling.
        PartDefinition sub_roll1 = roll_load2.addOrReplaceChild("sub_roll1", CubeListBuilder.create().texOffs(224, 471).addBox(-4.5F, 1.8682F, -3.424F, 9.0F, 8.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -5.0F, -30.7227F));

        PartDefinition cube_r23 = sub_roll1.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(246, 419).addBox(-6.5F, -7.0355F, -4.0355F, 13.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 10.3F, 4.5F, 0.9599F, 0.0F, 0.0F));

        PartDefinition cube_r24 = sub_roll1.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(492, 127).addBox(-5.3682F, -7.5335F, -3.3243F, 12.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.0F, 6.0F, 4.4F, 0.9599F, 0.0F, -1.5708F));

        PartDefinition cube_r25 = sub_roll1.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(246, 414).addBox(-6.5F, 1.0315F, -2.6131F, 13.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.0F, 2.0F, -0.9599F, 0.0F, 0.0F));

        PartDefinition cube_r26 = sub_roll1.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(246, 424).addBox(-6.6318F, -7.5335F, -3.3243F, 12.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.0F, 6.0F, 4.4F, 0.9599F, 0.0F, 1.5708F));

        // A cube-less pivot 11 units below sub_roll1 from which the second pair of mirrored ropes
        // (cube_r27, cube_r28) hang.
        PartDefinition sub_roll2 = sub_roll1.addOrReplaceChild("sub_roll2", CubeListBuilder.create(), PartPose.offset(0.0F, 11.0F, 0.0F));

        PartDefinition cube_r27 = sub_roll2.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(588, 604).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.0F, 31.0F, 0.1583F, -0.2089F, 0.1031F));

        PartDefinition cube_r28 = sub_roll2.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(216, 614).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.0F, 31.0F, 0.1583F, 0.2089F, -0.1031F));

        // A 6×6×6 cube. setupAnim finds it by the exact path
        // parts/main_roll/main_roll2/roll_load/roll_load2/sub_roll1/bullet, so renaming or
        // re-parenting any of these parts makes that lookup throw.
        PartDefinition bullet = sub_roll1.addOrReplaceChild("bullet", CubeListBuilder.create().texOffs(246, 402).addBox(-3.0F, -2.1318F, -11.924F, 6.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 6.5F, 9.5F));

        // Pitched +20°, which exactly cancels main_roll2's -20° (-0.3491 + 0.3491 = 0). At rest,
        // the two 9×16×23 weight blocks hang square to main_roll rather than to the tilted beam.
        PartDefinition roll_weight = main_roll2.addOrReplaceChild("roll_weight", CubeListBuilder.create().texOffs(460, 604).addBox(-14.0F, 14.5F, -11.5F, 9.0F, 16.0F, 23.0F, new CubeDeformation(0.0F))
                .texOffs(640, 637).addBox(-14.0F, 30.5F, -8.5F, 9.0F, 2.0F, 17.0F, new CubeDeformation(0.0F))
                .texOffs(588, 637).addBox(5.0F, 30.5F, -8.5F, 9.0F, 2.0F, 17.0F, new CubeDeformation(0.0F))
                .texOffs(524, 604).addBox(5.0F, 14.5F, -11.5F, 9.0F, 16.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -16.5F, 0.3491F, 0.0F, 0.0F));

        // Four small plates rotated -90° about X, with two on each side around the weight blocks.
        PartDefinition cube_r29 = roll_weight.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(53, 15).addBox(-0.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(53, 6).addBox(2.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(53, 12).addBox(-19.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(53, 9).addBox(-16.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.5F, -1.7F, 0.0F, -1.5708F, 0.0F, 0.0F));

        // cube_r30 and cube_r31 are mirror pairs of 19-long straps at z 2 and -2, tilted +20° and
        // -20°. They meet above the weight blocks.
        PartDefinition cube_r30 = roll_weight.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(25, 45).addBox(-0.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(7, 103).addBox(-3.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(7, 84).addBox(-19.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(19, 84).addBox(-22.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.5F, -0.3F, 2.0F, 0.3491F, 0.0F, 0.0F));

        PartDefinition cube_r31 = roll_weight.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(11, 84).addBox(-0.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(23, 84).addBox(-3.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(21, 45).addBox(-19.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(15, 84).addBox(-22.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.5F, -0.3F, -2.0F, -0.3491F, 0.0F, 0.0F));

        // The sheet is 1024×1024 texels, so every texOffs above must address UV space within that
        // size.
        return LayerDefinition.create(meshdefinition, 1024, 1024);
    }

    @Override
    public void renderToBuffer(@NotNull PoseStack poseStack, @NotNull VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        // Only the "parts" subtree is drawn. The mesh root has no cubes and a zero pose, so
        // skipping it changes nothing on screen.
        parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }

    @Override
    public @NotNull ModelPart root() {
        // animate() resolves each bone name by searching this subtree for a child with that name.
        // Bones must therefore be named after descendants of "parts", as used by the attack
        // animation.
        return parts;
    }

    @Override
    public void setupAnim(@NotNull TrebuchetsEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Keyframe animation adds offsets to each part's current pose. Without restoring the baked
        // pose first, the previous frame's rotations would pile up every frame.
        root().getAllParts().forEach(ModelPart::resetPose);
        ModelPart bullets = parts.getChild("main_roll").getChild("main_roll2").getChild("roll_load").getChild("roll_load2").getChild("sub_roll1").getChild("bullet");
        // An invisible part is skipped when rendering, so the bullet shows or hides each frame
        // according to the entity's current state.
        bullets.visible = entity.shouldShowBullets();
        // Advances the entity's attack AnimationState to ageInTicks and, only if it has been
        // started, applies the ATTACK keyframes at the elapsed time. It runs after the reset, so
        // the keyframes are offsets from the baked pose.
        this.animate(entity.attackAnimationState, TrebuchetsAnimation.ATTACK, ageInTicks);
    }
}
