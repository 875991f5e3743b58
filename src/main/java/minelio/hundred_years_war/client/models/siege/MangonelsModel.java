/*
 * Builds and drives the client-side mesh for the mangonel entity. createBodyLayer describes every
 * box and nested part once, on a 256x256 texture, under LAYER_LOCATION; the constructor then
 * receives the baked root and keeps its "parts" child. Each frame, setupAnim resets every part to
 * its baked pose, shows or hides the projectile group from the entity's flag, and applies the
 * attack keyframe animation, after which renderToBuffer draws the tree. The animation finds its
 * bones among these parts by name, so renaming a part in createBodyLayer changes what it moves.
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

import minelio.hundred_years_war.main.entity.entities.siege.MangonelsEntity;
import minelio.hundred_years_war.client.models.animation.MangonelsAnimation;

public class MangonelsModel extends HierarchicalModel<MangonelsEntity> {
	/**
	 * The same location has to be used both to register createBodyLayer and to bake the root
	 * handed to the constructor, or the constructor gets a different mesh.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "mangonels"), "main");
	/**
	 * Holds the "parts" child rather than the mesh root; it is the root for rendering, for
	 * getAllParts in setupAnim, and for the animation's name lookups.
	 */
	private final ModelPart parts;

	public MangonelsModel(ModelPart root) {
		// getChild fails if the baked root has no child named "parts", so this name must match the
		// one created in createBodyLayer.
		this.parts = root.getChild("parts");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The pivot at y 24 moves every child down to the usual ground line of entity model space;
		// because y grows downward there, boxes with negative y extents rise above that line.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Child offsets add to the box coordinates, so the first box spans x 16 to 19 and z -39 to
		// 1 in "parts" space (15+1, -32-7 to -32-7+40).
		parts.addOrReplaceChild("left_support", CubeListBuilder.create().texOffs(0, 53).addBox(1.0F, -13.0F, -7.0F, 3.0F, 13.0F, 40.0F, new CubeDeformation(0.0F))
				.texOffs(68, 118).addBox(1.0F, -9.0F, 33.0F, 3.0F, 9.0F, 13.0F, new CubeDeformation(0.0F))
				.texOffs(108, 8).addBox(1.0F, -15.0F, 46.0F, 3.0F, 15.0F, 21.0F, new CubeDeformation(0.0F)), PartPose.offset(15.0F, 0.0F, -32.0F));

		// The pitch of 0.1309 rad (about 7.5 degrees) about x at this pivot is inherited by the
		// basket, its rings and the bullets, so any rotation of roll1 carries them all together.
		PartDefinition roll1 = parts.addOrReplaceChild("roll1", CubeListBuilder.create().texOffs(6, 6).addBox(-2.0F, -5.0342F, -4.4779F, 4.0F, 3.0F, 44.0F, new CubeDeformation(0.0F))
				.texOffs(48, 55).addBox(-2.0F, -5.0342F, 39.5221F, 4.0F, 3.0F, 6.0F, new CubeDeformation(0.0F))
				.texOffs(108, 0).addBox(-18.0F, -2.0F, -2.0F, 36.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(76, 140).addBox(-3.0F, -6.0F, -3.0F, 6.0F, 5.0F, 6.0F, new CubeDeformation(0.0F))
				.texOffs(84, 151).addBox(19.0F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
				.texOffs(0, 152).addBox(-21.0F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.9658F, -14.5221F, 0.1309F, 0.0F, 0.0F));

		// Placed in roll1's frame, so it follows the arm's tilt; the basket's own panel spans z
		// -9.5 to -8.5, which is 6.5 to 7.5 units from the pivot point z -2 that the ring panels
		// below rotate around.
		PartDefinition busket = roll1.addOrReplaceChild("busket", CubeListBuilder.create().texOffs(0, 164).addBox(-3.0F, -2.0F, -9.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -3.0342F, 55.0221F));

		// cube_r1 to cube_r7 use the same 6x4x1 panel, yawed in 0.7854 rad (45 degree) steps
		// around a pivot at z -2. Their box at z -7.5 to -6.5 keeps them the same 6.5 to 7.5 units
		// out as the basket's own panel, so together they close an eight-sided ring.
		busket.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(166, 149).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.7854F, 0.0F));

		busket.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(166, 144).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 1.5708F, 0.0F));

		busket.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(166, 139).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 2.3562F, 0.0F));

		busket.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(166, 134).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 3.1416F, 0.0F));

		busket.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(56, 165).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, -2.3562F, 0.0F));

		busket.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(162, 164).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, -1.5708F, 0.0F));

		busket.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(148, 164).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, -0.7854F, 0.0F));

		// Adds no geometry and no offset, so its children use busket's frame unchanged; it only
		// groups the next ring under one addressable node.
		PartDefinition busket2 = busket.addOrReplaceChild("busket2", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		// This ring repeats the eight yaw steps with taller panels, and each one first tilts
		// 0.4363 rad (about 25 degrees) about x. Rotation is applied as x, then y, then z on the
		// geometry, so each panel tilts in its own frame before it is yawed into place, giving a
		// sloped ring with the same lean all round.
		busket2.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(84, 163).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 0.7854F, 0.0F));

		busket2.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(16, 162).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 1.5708F, 0.0F));

		busket2.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(124, 160).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 2.3562F, 0.0F));

		busket2.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(156, 36).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 3.1416F, 0.0F));

		busket2.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(156, 29).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, -2.3562F, 0.0F));

		busket2.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(156, 22).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, -1.5708F, 0.0F));

		busket2.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(156, 15).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, -0.7854F, 0.0F));

		busket2.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(156, 8).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 0.0F, 0.0F));

		PartDefinition busket3 = busket2.addOrReplaceChild("busket3", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		// With a 90 degree x turn these 5x6x1 panels lie across busket's horizontal plane instead
		// of standing upright. Their pivot sits 2 units up at y -2, and each box starts at x 0 so
		// it fans out to one side of its yaw.
		busket3.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(160, 169).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 0.7854F, 0.0F));

		busket3.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(148, 169).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 1.5708F, 0.0F));

		busket3.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(12, 169).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 2.3562F, 0.0F));

		busket3.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(0, 169).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 3.1416F, 0.0F));

		busket3.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(124, 167).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, -2.3562F, 0.0F));

		busket3.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(42, 167).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, -1.5708F, 0.0F));

		busket3.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(30, 167).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, -0.7854F, 0.0F));

		busket3.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(166, 154).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 0.0F, 0.0F));

		// setupAnim reaches this node through the path roll1, busket, bullets, so renaming any of
		// the three breaks that lookup.
		PartDefinition bullets = busket.addOrReplaceChild("bullets", CubeListBuilder.create(), PartPose.offset(-2.9F, -1.5F, -2.5F));

		// All three balls share texture offset 236,0. A 5x5x5 cube takes 2*(5+5)=20 by 5+5=10
		// texels, so 236+20 ends exactly at the 256 texture width.
		bullets.addOrReplaceChild("bullet3_r1", CubeListBuilder.create().texOffs(236, 0).addBox(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.48F));

		bullets.addOrReplaceChild("bullet2_r1", CubeListBuilder.create().texOffs(236, 0).addBox(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.4F, 0.0516F, 1.6109F, -0.4784F, 0.0403F, 0.0774F));

		bullets.addOrReplaceChild("bullet1_r1", CubeListBuilder.create().texOffs(236, 0).addBox(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.4F, 3.0F, -2.0F, 0.1745F, 0.0F, 0.0F));

		// The axle box spans x -23 to 23, centred on a pivot 12 units above the ground line and 27
		// units back.
		PartDefinition roll2 = parts.addOrReplaceChild("roll2", CubeListBuilder.create().texOffs(102, 106).addBox(-23.0F, -2.0F, -2.0F, 46.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -12.0F, 27.0F));

		// cube_r24 and cube_r25 each hold two 1x23x1 spokes tilted 45 degrees in opposite
		// directions. The second box's x offset moves it to the far end: here 21.5-43.5 puts it at
		// x -22 to -21, so both axle ends get crossed spokes.
		roll2.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(144, 150).addBox(-0.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(80, 151).addBox(-43.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(21.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		roll2.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(76, 151).addBox(-0.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(150, 134).addBox(42.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// The offset shifts the first beam's x range of 3.5 to 35.5 to -16 to 16 in "parts" space,
		// centring it between the side supports.
		PartDefinition other = parts.addOrReplaceChild("other", CubeListBuilder.create().texOffs(0, 118).addBox(3.5F, -6.7071F, -0.5F, 32.0F, 4.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(108, 44).addBox(1.5F, -6.7071F, 59.5F, 36.0F, 3.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(0, 124).addBox(3.5F, -6.7071F, 45.5F, 32.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(-19.5F, -1.2929F, -28.5F));

		// The four braces sit at the corners, with pivots at x 0 or 39 and z 0 or 53. The opposite
		// z roll signs at x 0 and x 39 make left and right braces lean in opposite directions.
		other.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(154, 144).addBox(-2.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		other.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(16, 152).addBox(-1.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(39.0F, 1.0F, 53.0F, 0.0F, 0.0F, -0.7854F));

		other.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(154, 134).addBox(-2.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.0F, 53.0F, 0.0F, 0.0F, 0.7854F));

		other.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(154, 154).addBox(-1.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(39.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

		// The posts run from local y -10.8535 to 23.1465, and the y offset of -23.1465 brings
		// their bottom to y 0, the ground line set by "parts". The crossbar's x range of -31.1465
		// to 12.8535 becomes -22 to 22.
		PartDefinition top_support = parts.addOrReplaceChild("top_support", CubeListBuilder.create().texOffs(32, 130).addBox(6.0535F, -10.8535F, -2.0F, 3.0F, 34.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(0, 106).addBox(-31.1465F, -9.8535F, -4.0F, 44.0F, 5.0F, 7.0F, new CubeDeformation(0.0F))
				.texOffs(44, 130).addBox(-27.3464F, -10.8535F, -2.0F, 3.0F, 34.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(9.1464F, -23.1465F, -20.0F));

		top_support.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(100, 150).addBox(-2.0F, -9.5F, -1.0F, 4.0F, 20.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -0.1F, 0.0F, 0.0F, -0.7854F));

		// The pivot x -26.2465 puts the first box at x -27.2465 to -25.2465, and the 33.2 offset
		// puts the second at 6.9535 to 8.9535. Each lands within one post's x range, so one
		// rotation gives a matching diagonal on both posts.
		top_support.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(66, 140).addBox(-1.0F, -11.5F, -2.0F, 2.0F, 22.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(56, 130).addBox(33.2F, -11.5F, -2.0F, 2.0F, 22.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-26.2465F, 4.6465F, -8.0F, -0.7854F, 0.0F, 0.0F));

		top_support.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(112, 150).addBox(-2.0F, -9.5F, -1.0F, 4.0F, 20.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.0F, 0.0F, -0.1F, 0.0F, 0.0F, 0.7854F));

		// Same boxes as left_support with different texture offsets. The x offset of -20 gives a
		// span of -19 to -16, mirroring the left rail's 16 to 19.
		parts.addOrReplaceChild("right_support", CubeListBuilder.create().texOffs(86, 53).addBox(1.0F, -13.0F, -7.0F, 3.0F, 13.0F, 40.0F, new CubeDeformation(0.0F))
				.texOffs(0, 130).addBox(1.0F, -9.0F, 33.0F, 3.0F, 9.0F, 13.0F, new CubeDeformation(0.0F))
				.texOffs(102, 114).addBox(1.0F, -15.0F, 46.0F, 3.0F, 15.0F, 21.0F, new CubeDeformation(0.0F)), PartPose.offset(-20.0F, 0.0F, -32.0F));

		// Every texOffs region above has to fit inside these 256x256 texture dimensions.
		return LayerDefinition.create(meshdefinition, 256, 256);
	}

	/**
	 * Draws only the "parts" subtree; the caller's pose stack supplies the entity's position and
	 * facing, and the light, overlay and color values pass through unchanged.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	/**
	 * HierarchicalModel searches from this part when the animation resolves bone names, so every
	 * named part under "parts" can be animated.
	 */
	@Override
	public @NotNull ModelPart root() {
		return this.parts;
	}

	/**
	 * Runs before each render; the limb and head arguments are not used, only the entity's state
	 * and its age in ticks.
	 */
	@Override
	public void setupAnim(MangonelsEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Keyframe animation adds its offsets to the current pose, so without this reset each
		// frame would build on the last and the rotations would drift away. Visibility is not part
		// of the pose and is set again below.
		root().getAllParts().forEach(ModelPart::resetPose);

		// Show the loaded projectiles in the basket only when the entity says so
		ModelPart bullets = parts.getChild("roll1").getChild("busket").getChild("bullets");
		// When false, ModelPart.render skips this part and with it all three ball cubes.
		bullets.visible = entity.shouldShowBullets();

		// The animation state advances using ageInTicks as its clock; if the entity has not
		// started attackAnimationState, nothing is applied and the parts keep the reset pose.
		this.animate(entity.attackAnimationState, MangonelsAnimation.ATTACK, ageInTicks);
	}
}
