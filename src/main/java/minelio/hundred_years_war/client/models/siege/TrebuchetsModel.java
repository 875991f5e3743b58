/*
 * Builds and animates the client-side mesh of the trebuchet entity. createBodyLayer describes a
 * tree of boxes under one node named "parts": a base frame, two mirrored uprights, a rail, and a
 * throwing arm that carries a counterweight and a sling chain ending in a "bullet" box. The
 * constructor expects the root baked from that definition and keeps only its "parts" child, which
 * both rendering and root() then use. Each frame, setupAnim resets every pose, sets the bullet's
 * visibility from the entity, and then applies the attack keyframes, in that order.
 */
package minelio.hundred_years_war.client.models.siege;

import net.minecraft.resources.ResourceLocation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.geom.ModelPart;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.animation.TrebuchetsAnimation;
import minelio.hundred_years_war.main.entity.entities.siege.TrebuchetsEntity;

public class TrebuchetsModel extends HierarchicalModel<TrebuchetsEntity> {
	/**
	 * Key for this mesh layer. The root passed to the constructor must be baked from
	 * createBodyLayer's definition, because the constructor looks up the child named "parts".
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "trebuchets"), "main");
	/**
	 * The single top-level node. Every drawn box and every animated bone sits beneath it, so it
	 * serves as both the render target and the animation root.
	 */
	private final ModelPart parts;

	public TrebuchetsModel(ModelPart root) {
		// The lookup fails if the baked root has no child named "parts", so this name must match
		// the one created in createBodyLayer.
		this.parts = root.getChild("parts");
	}

	/**
	 * Geometry only. Each addBox takes an origin (x, y, z) and then a size (x, y, z), relative to
	 * its part's pose, and texOffs picks the UV corner on the texture. A child's pose is relative
	 * to its parent, so moving or rotating a part carries its whole subtree with it.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Shifts the whole assembly; children add back positive offsets. For example, the base
		// beam cube_r9 sits at x 20.9203, z 21.0797, which lands at model x 0, z 0.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(-20.9203F, 21.2F, -21.0797F));

		// Base beam 172 long along z, from -38.9203 to 133.0797. Its cube_r children are the
		// braces and blocks. Angles are in radians: 1.5708 is about 90 degrees, 0.7854 about 45,
		// and 3.1416 about 180.
		PartDefinition support1 = parts.addOrReplaceChild("support1", CubeListBuilder.create().texOffs(0, 0).addBox(18.9203F, 0.8F, -38.9203F, 4.0F, 4.0F, 172.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		support1.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(492, 139).addBox(-4.0F, -2.0F, 54.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(27.9203F, 2.8F, 21.0797F, 0.0F, 1.5708F, 0.0F));

		support1.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(528, 273).addBox(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -0.7854F, 0.0F));

		support1.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(0, 441).addBox(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.0F, 0.0F, 48.0F, 0.0F, -2.6616F, 0.0F));

		support1.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(492, 432).addBox(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(49.0F, 0.0F, 48.0F, 0.0F, 2.6616F, 0.0F));

		support1.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(528, 336).addBox(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(42.0F, 0.0F, 0.0F, 0.0F, 0.7854F, 0.0F));

		support1.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(492, 153).addBox(-4.0F, -1.5F, -2.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(20.9203F, 3.3F, 129.0797F, 0.0F, 3.1416F, 0.0F));

		support1.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(492, 146).addBox(-4.0F, -1.5F, -2.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(20.9203F, 3.3F, -33.9203F, 0.0F, 3.1416F, 0.0F));

		support1.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(492, 132).addBox(-4.0F, -2.0F, 54.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(13.9203F, 2.8F, 21.0797F, 0.0F, -1.5708F, 0.0F));

		// A 134-long beam turned -90 degrees about y, so it runs across x and is centred on the
		// parts-space point that the "parts" offset maps to the model origin.
		support1.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(0, 176).addBox(-2.0F, -2.0F, -67.0F, 4.0F, 4.0F, 134.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(20.9203F, 0.8F, 21.0797F, 0.0F, -1.5708F, 0.0F));

		// Right upright, 78 tall, plus a 52-long foot. In parts space its upright spans x -0.0797
		// to 4.9203 (-16.606 + 16.5263, with width 5). cube_r12 and cube_r13 use opposite x
		// rotations (±1.0908) to brace it front and back.
		PartDefinition right_main_support = parts.addOrReplaceChild("right_main_support", CubeListBuilder.create().texOffs(246, 314).addBox(16.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new CubeDeformation(0.0F)).texOffs(232, 559).addBox(17.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offset(-16.606F, -14.4846F, 18.3797F));

		right_main_support.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(528, 415).addBox(-10.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.9599F));

		right_main_support.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(646, 527).addBox(-14.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, 0.0873F));

		right_main_support.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(598, 56).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

		right_main_support.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(598, 0).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

		// Mirror of the right support: box x origins and child rotations are negated. The upright
		// spans x 36.9203 to 41.9203, centre 39.4203. The right upright's centre is 2.4203, and
		// the mean of the two is 20.9203, the same line the base beam is centred on. An edit to
		// one side needs the mirrored edit on the other to keep the frame symmetric.
		PartDefinition left_main_support = parts.addOrReplaceChild("left_main_support", CubeListBuilder.create().texOffs(194, 441).addBox(-21.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new CubeDeformation(0.0F)).texOffs(346, 559).addBox(-22.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offset(58.4466F, -14.4846F, 18.3797F));

		left_main_support.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(528, 421).addBox(-30.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.9599F));

		left_main_support.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(646, 535).addBox(-8.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, -0.0873F));

		left_main_support.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(108, 604).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

		left_main_support.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(0, 604).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

		// Two 124-long runners and two 42-wide crosspieces. cube_r18 to cube_r20 are turned ±90
		// degrees about z, so their 1-wide boxes stand on edge.
		PartDefinition rail = parts.addOrReplaceChild("rail", CubeListBuilder.create().texOffs(528, 399).addBox(-25.7F, 0.5F, -58.0F, 42.0F, 2.0F, 6.0F, new CubeDeformation(0.0F)).texOffs(276, 176).addBox(-13.7F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new CubeDeformation(0.0F)).texOffs(528, 407).addBox(-25.7F, 0.5F, -25.0F, 42.0F, 2.0F, 6.0F, new CubeDeformation(0.0F)).texOffs(276, 304).addBox(2.3F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new CubeDeformation(0.0F)), PartPose.offset(25.6203F, -5.7F, 60.0797F));

		rail.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(352, 0).addBox(-1.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

		rail.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(246, 432).addBox(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.4F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		rail.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(0, 314).addBox(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.2F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		// The arm's axle and pivot. Its offset puts the pivot at model x -0.5 (-20.9203 +
		// 20.4203), y -46 (21.2 - 67.2), z 0. Because main_roll2 has zero offset, any rotation
		// applied here or to main_roll2 swings the whole arm about this point.
		PartDefinition main_roll = parts.addOrReplaceChild("main_roll", CubeListBuilder.create().texOffs(352, 168).addBox(-22.5F, -2.0F, -2.0F, 45.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(20.4203F, -67.2F, 21.0797F));

		// The arm, tilted -0.3491 (about -20 degrees) about x at rest. Its beams run along +z up
		// to 149 (80 + 69), and the sling is hung near that tip.
		PartDefinition main_roll2 = main_roll.addOrReplaceChild("main_roll2", CubeListBuilder.create().texOffs(598, 112).addBox(-12.5F, -3.0F, -3.0F, 26.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)).texOffs(624, 399).addBox(-4.5F, -5.0F, -11.0F, 10.0F, 10.0F, 22.0F, new CubeDeformation(0.0F)).texOffs(492, 527).addBox(-3.5F, -4.0F, 11.0F, 8.0F, 8.0F, 69.0F, new CubeDeformation(0.0F)).texOffs(528, 127).addBox(-2.5F, -3.0F, 80.0F, 6.0F, 6.0F, 69.0F, new CubeDeformation(0.0F)).texOffs(514, 643).addBox(-10.5F, -7.0F, -7.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F)).texOffs(514, 643).addBox(-10.5F, -7.0F, 5.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F)).texOffs(514, 643).addBox(-10.5F, -7.0F, 19.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F)).texOffs(0, 536).addBox(-6.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new CubeDeformation(0.0F)).texOffs(352, 127).addBox(-8.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new CubeDeformation(0.0F)).texOffs(224, 441).addBox(-6.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(116, 536).addBox(5.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new CubeDeformation(0.0F)).texOffs(224, 456).addBox(5.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(228, 499).addBox(5.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)).texOffs(228, 510).addBox(-6.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new CubeDeformation(0.0F)).texOffs(422, 127).addBox(7.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new CubeDeformation(0.0F)).texOffs(450, 168).addBox(-13.5F, -1.5F, -18.0F, 28.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3491F, 0.0F, 0.0F));

		// Sling rope, 70 long, running back along -z from its pivot near the arm tip at z
		// 147.1545. roll_load2 is placed at -68.2773, near the rope's far end, so the chain
		// continues from there.
		PartDefinition roll_load = main_roll2.addOrReplaceChild("roll_load", CubeListBuilder.create().texOffs(528, 202).addBox(-0.5F, -0.5F, -68.5F, 1.0F, 1.0F, 70.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 3.0485F, 147.1545F, 0.4363F, 0.0F, 0.0F));

		PartDefinition roll_load2 = roll_load.addOrReplaceChild("roll_load2", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -68.2773F, -0.2182F, 0.0F, 0.0F));

		roll_load2.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(348, 614).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.2773F, -0.1745F, -0.1745F, 0.1F));

		roll_load2.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(282, 614).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.2773F, -0.1745F, 0.1745F, -0.1F));

		// The pouch. The four panels cube_r23 to cube_r26, angled ±0.9599 about x or turned 90
		// degrees about z, form its sides. Because bullet is also a child here, it follows every
		// swing of the arm, rope and pouch.
		PartDefinition sub_roll1 = roll_load2.addOrReplaceChild("sub_roll1", CubeListBuilder.create().texOffs(224, 471).addBox(-4.5F, 1.8682F, -3.424F, 9.0F, 8.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -5.0F, -30.7227F));

		sub_roll1.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(246, 419).addBox(-6.5F, -7.0355F, -4.0355F, 13.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 10.3F, 4.5F, 0.9599F, 0.0F, 0.0F));

		sub_roll1.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(492, 127).addBox(-5.3682F, -7.5335F, -3.3243F, 12.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.0F, 6.0F, 4.4F, 0.9599F, 0.0F, -1.5708F));

		sub_roll1.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(246, 414).addBox(-6.5F, 1.0315F, -2.6131F, 13.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.0F, 2.0F, -0.9599F, 0.0F, 0.0F));

		sub_roll1.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(246, 424).addBox(-6.6318F, -7.5335F, -3.3243F, 12.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.0F, 6.0F, 4.4F, 0.9599F, 0.0F, 1.5708F));

		// Carries two more cords, dropped 11 below the pouch's pivot.
		PartDefinition sub_roll2 = sub_roll1.addOrReplaceChild("sub_roll2", CubeListBuilder.create(), PartPose.offset(0.0F, 11.0F, 0.0F));

		sub_roll2.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(588, 604).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.0F, 31.0F, 0.1583F, -0.2089F, 0.1031F));

		sub_roll2.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(216, 614).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.0F, 31.0F, 0.1583F, 0.2089F, -0.1031F));

		// setupAnim finds this box through the exact chain main_roll, main_roll2, roll_load,
		// roll_load2, sub_roll1, bullet. Renaming or reparenting any link breaks that lookup.
		sub_roll1.addOrReplaceChild("bullet", CubeListBuilder.create().texOffs(246, 402).addBox(-3.0F, -2.1318F, -11.924F, 6.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 6.5F, 9.5F));

		// Counterweight on the short end of the arm, at z -16.5. Its +0.3491 x rotation cancels
		// the arm's -0.3491 rest tilt, so at rest the weight hangs level in model space. Two
		// 9-wide blocks sit either side of x 0, leaving a gap for the arm between them.
		PartDefinition roll_weight = main_roll2.addOrReplaceChild("roll_weight", CubeListBuilder.create().texOffs(460, 604).addBox(-14.0F, 14.5F, -11.5F, 9.0F, 16.0F, 23.0F, new CubeDeformation(0.0F)).texOffs(640, 637).addBox(-14.0F, 30.5F, -8.5F, 9.0F, 2.0F, 17.0F, new CubeDeformation(0.0F)).texOffs(588, 637).addBox(5.0F, 30.5F, -8.5F, 9.0F, 2.0F, 17.0F, new CubeDeformation(0.0F)).texOffs(524, 604).addBox(5.0F, 14.5F, -11.5F, 9.0F, 16.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -16.5F, 0.3491F, 0.0F, 0.0F));

		// These strip groups are children of the weight, so they move with it. Each holds four
		// copies, spaced to sit on both weight blocks.
		roll_weight.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(53, 15).addBox(-0.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(53, 6).addBox(2.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(53, 12).addBox(-19.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(53, 9).addBox(-16.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.5F, -1.7F, 0.0F, -1.5708F, 0.0F, 0.0F));

		roll_weight.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(25, 45).addBox(-0.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(7, 103).addBox(-3.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(7, 84).addBox(-19.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(19, 84).addBox(-22.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.5F, -0.3F, 2.0F, 0.3491F, 0.0F, 0.0F));

		roll_weight.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(11, 84).addBox(-0.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(23, 84).addBox(-3.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(21, 45).addBox(-19.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(15, 84).addBox(-22.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.5F, -0.3F, -2.0F, -0.3491F, 0.0F, 0.0F));

		// UVs are scaled against this 1024 by 1024 size, so every texOffs above assumes a texture
		// of these dimensions.
		return LayerDefinition.create(meshdefinition, 1024, 1024);
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	@Override
	public @NotNull ModelPart root() {
		return parts;
	}

	@Override
	public void setupAnim(TrebuchetsEntity entity, float animationProgress, float animationSpeed, float ageInTicks, float netHeadYaw, float headPitch) {
		// Keyframe animation adds offsets on top of the current pose. Without this reset the
		// offsets would pile up from frame to frame and the arm would drift.
		this.root().getAllParts().forEach(ModelPart::resetPose);

		// Walks the path fixed by createBodyLayer. Each getChild call fails if a name along the
		// way no longer matches.
		ModelPart bullets = parts
				.getChild("main_roll")
				.getChild("main_roll2")
				.getChild("roll_load")
				.getChild("roll_load2")
				.getChild("sub_roll1")
				.getChild("bullet");

		// Hiding the box skips drawing it while its pose still follows the sling. The value is
		// read from the entity on every frame, so it tracks changes immediately.
		bullets.visible = entity.shouldShowBullets();

		// Applies the ATTACK keyframes driven by the entity's attack animation state and the age
		// in ticks, matching bones by name under root(). When that state has not been started, the
		// poses stay as reset above.
		this.animate(entity.attackAnimationState, TrebuchetsAnimation.ATTACK, ageInTicks);
	}
}
