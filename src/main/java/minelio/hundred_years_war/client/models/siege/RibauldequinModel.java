/*
 * Builds and animates the model for the siege cart entity. createBodyLayer describes a static tree
 * on a 512x512 texture sheet: two spoked wheels, a support frame, a fan of five tubes and a
 * handle, all under one "parts" child. setupAnim changes only the two wheels' xRot. It keeps
 * accumulated wheel angles per entity UUID in a static map shared by every instance of this model.
 * It adds new rotation at most once every 10 ms per entity, based on horizontal speed and the
 * change in body yaw. Entries stay in the map until clearUnusedEntities empties it.
 */
package minelio.hundred_years_war.client.models.siege;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.util.Mth;

import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.siege.RibauldequinEntity;

public class RibauldequinModel extends HierarchicalModel<RibauldequinEntity> {
	/**
	 * Key for the layer built by createBodyLayer, under the "hundred_years_war" namespace with
	 * layer name "main".
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "ribauldequin"), "main");
	/**
	 * The single top-level child that every other part hangs from; wheel lookups in setupAnim,
	 * root() and renderToBuffer all go through it.
	 */
	private final ModelPart parts;

	// 存储每个实体特定的车轮旋转角度和最后更新时间
	private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
	// 最小更新间隔（毫秒）
	private static final long UPDATE_INTERVAL_MS = 10; 
	
	// 用于存储每个轮子的旋转和上次更新时间的内部类
	private static class WheelRotationData {
		/**
		 * Accumulated angle in degrees, never wrapped; setupAnim converts it to radians only when
		 * writing xRot.
		 */
		public float leftWheelRotation = 0;
		public float rightWheelRotation = 0;
		/**
		 * Starting at 0 makes the first setupAnim for a new entity always pass the 10 ms check,
		 * since currentTimeMillis minus 0 is far larger.
		 */
		public long lastUpdateTime = 0;
	}

	/**
	 * Expects the baked form of createBodyLayer's mesh, which must contain a child named "parts";
	 * nothing else is looked up here.
	 */
	public RibauldequinModel(ModelPart root) {
		this.parts = root.getChild("parts");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The 24-unit Y offset places the shared pivot for the whole tree, and the children below
		// use negative Y offsets to sit above it.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Everything that makes up the left wheel is a child of this part, so setting its xRot in
		// setupAnim spins the whole wheel about the pivot (22.5, -19, -8). The 8x6x6 box is the
		// hub around that pivot, and the 4x2x16 box at Y -19..-17 is the unrotated rim segment at
		// angle 0.
		PartDefinition wheel_l = parts.addOrReplaceChild("wheel_l", CubeListBuilder.create().texOffs(0, 323).addBox(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
				.texOffs(40, 323).addBox(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offset(22.5F, -19.0F, -8.0F));

		// Spokes cube_r1 to cube_r8 share one box reaching from Y -19 to -2 and differ only in X
		// rotation: plus and minus 0.3927, 1.1781, 1.9635 and 2.7489 rad. These are steps of
		// 0.7854 (a quarter of pi) offset by half a step, so the spokes fall between rim segments.
		wheel_l.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(90, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(80, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(220, 362).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(210, 362).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(200, 362).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(338, 355).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(328, 355).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(318, 355).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

		// Rim segments cube_r9 to cube_r15 sit at multiples of 0.7854 rad and, with the unrotated
		// box on wheel_l itself, make eight segments around the circle. The box starts at X -1 and
		// the part is offset by -1.5, so each covers X -2.5..1.5, the same span as the base
		// segment.
		wheel_l.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(0, 341).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(308, 337).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(268, 337).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(40, 337).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(156, 329).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(116, 329).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(228, 326).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// The right wheel mirrors the left: its pivot is at X -22.5 and it is yawed by 3.1416 rad,
		// which reverses its local X axis. That is why setupAnim writes its xRot with the opposite
		// sign to the left wheel, so equal accumulated angles roll both wheels the same way.
		PartDefinition wheel_r = parts.addOrReplaceChild("wheel_r", CubeListBuilder.create().texOffs(196, 344).addBox(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
				.texOffs(196, 329).addBox(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.5F, -19.0F, -8.0F, 0.0F, 3.1416F, 0.0F));

		// Same eight spoke angles as cube_r1 to cube_r8, with different texture offsets.
		wheel_r.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(170, 367).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(160, 367).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(150, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(140, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(130, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(120, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(110, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(100, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

		// Same seven rotated rim segments as cube_r9 to cube_r15, with the same -1.5 X offset.
		wheel_r.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(236, 355).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(40, 355).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(348, 353).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(348, 335).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(348, 317).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(120, 347).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(80, 347).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// The frame is static; setupAnim never touches support or any of its children. Its boxes
		// are placed relative to the pivot 23 units above the "parts" origin.
		PartDefinition support = parts.addOrReplaceChild("support", CubeListBuilder.create().texOffs(300, 194).addBox(5.0F, 0.0F, -19.0F, 11.0F, 8.0F, 36.0F, new CubeDeformation(0.0F))
				.texOffs(300, 282).addBox(-5.0F, 0.0F, -13.0F, 10.0F, 8.0F, 27.0F, new CubeDeformation(0.0F))
				.texOffs(0, 359).addBox(-5.0F, 1.0F, 24.0F, 10.0F, 4.0F, 10.0F, new CubeDeformation(0.0F))
				.texOffs(300, 148).addBox(4.9F, 5.6F, -23.0F, 7.0F, 5.0F, 41.0F, new CubeDeformation(0.0F))
				.texOffs(300, 102).addBox(-11.9F, 5.6F, -23.0F, 7.0F, 5.0F, 41.0F, new CubeDeformation(0.0F))
				.texOffs(300, 238).addBox(-16.0F, 0.0F, -19.0F, 11.0F, 8.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -23.0F, 0.0F));

		// The four children below tilt their boxes slightly nose-down, by -0.0436 to -0.5236 rad
		// about X, from pivots spread along Z.
		support.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(160, 362).addBox(-8.0F, 2.0F, 8.0F, 16.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(268, 317).addBox(-9.8F, 1.0F, -3.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F))
				.texOffs(308, 317).addBox(7.0F, 1.0F, -3.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.1F, 18.0F, 46.0F, -0.0436F, 0.0F, 0.0F));

		support.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(76, 317).addBox(-16.0F, 0.0F, -3.0F, 5.0F, 5.0F, 15.0F, new CubeDeformation(0.0F))
				.texOffs(228, 306).addBox(0.8F, 0.0F, -3.0F, 5.0F, 5.0F, 15.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.1F, 7.6F, 19.0F, -0.5236F, 0.0F, 0.0F));

		support.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(136, 306).addBox(-15.0F, 0.0F, -3.0F, 4.0F, 4.0F, 19.0F, new CubeDeformation(0.0F))
				.texOffs(182, 306).addBox(1.8F, 0.0F, -3.0F, 4.0F, 4.0F, 19.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.6F, 14.0F, 30.0F, -0.3054F, 0.0F, 0.0F));

		support.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(276, 355).addBox(-5.0F, 0.0F, 0.0F, 10.0F, 5.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 14.0F, -0.0873F, 0.0F, 0.0F));

		// Pivot of the tube group; the two boxes here form the block the five tubes start from.
		PartDefinition tubes = parts.addOrReplaceChild("tubes", CubeListBuilder.create().texOffs(0, 306).addBox(-14.0F, -3.0F, 24.0F, 28.0F, 7.0F, 10.0F, new CubeDeformation(0.0F))
				.texOffs(76, 306).addBox(-13.0F, -3.0F, 20.0F, 26.0F, 7.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -27.0F, -23.0F));

		// Each tube is four 1x2x49 boards. The two here are upright side walls at X -1.5..-0.5 and
		// 0.5..1.5. The two children are rolled by -1.5708 rad about Z so they lie flat above and
		// below, enclosing a channel. The children's Z offset of -23.5 plus the box range
		// -18.5..30.5 gives -42..7, matching the side walls.
		PartDefinition tube = tubes.addOrReplaceChild("tube", CubeListBuilder.create().texOffs(100, 0).addBox(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F))
				.texOffs(0, 0).addBox(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 20.0F));

		tube.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(100, 51).addBox(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		tube.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(0, 51).addBox(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		// tube2 and tube3 are a mirrored pair at X -6 and 6, yawed by plus and minus 0.1309 rad so
		// their far ends splay outward.
		PartDefinition tube2 = tubes.addOrReplaceChild("tube2", CubeListBuilder.create().texOffs(100, 102).addBox(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F))
				.texOffs(100, 153).addBox(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.0F, 0.0F, 21.0F, 0.0F, 0.1309F, 0.0F));

		tube2.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(0, 153).addBox(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		tube2.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(0, 102).addBox(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		PartDefinition tube3 = tubes.addOrReplaceChild("tube3", CubeListBuilder.create().texOffs(200, 51).addBox(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F))
				.texOffs(200, 153).addBox(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.0F, 0.0F, 21.0F, 0.0F, -0.1309F, 0.0F));

		tube3.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(200, 102).addBox(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		tube3.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(200, 0).addBox(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		// The outer pair sits at X -12 and 12 and is yawed further, by plus and minus 0.2182 rad,
		// completing a symmetric fan of five tubes.
		PartDefinition tube4 = tubes.addOrReplaceChild("tube4", CubeListBuilder.create().texOffs(100, 204).addBox(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F))
				.texOffs(0, 255).addBox(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-12.0F, 0.0F, 23.0F, 0.0F, 0.2182F, 0.0F));

		tube4.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(200, 204).addBox(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		tube4.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(0, 204).addBox(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		PartDefinition tube5 = tubes.addOrReplaceChild("tube5", CubeListBuilder.create().texOffs(200, 255).addBox(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F))
				.texOffs(300, 51).addBox(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(12.0F, 0.0F, 23.0F, 0.0F, -0.2182F, 0.0F));

		tube5.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(300, 0).addBox(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		tube5.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(100, 255).addBox(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		// Handle posts at the rear; the two children tilt their bars by plus and minus 0.3491 rad
		// about X, so the upper and lower sections meet at an angle.
		PartDefinition handle = parts.addOrReplaceChild("handle", CubeListBuilder.create().texOffs(116, 317).addBox(-1.0F, -8.0F, -2.0F, 1.0F, 8.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(122, 317).addBox(-12.0F, -8.0F, -2.0F, 1.0F, 8.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(6.0F, -16.0F, 30.0F));

		handle.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(268, 309).addBox(-12.0F, 6.0F, -2.0F, 12.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(86, 337).addBox(-1.0F, 0.0F, -2.0F, 1.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(80, 337).addBox(-12.0F, 0.0F, -2.0F, 1.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3491F, 0.0F, 0.0F));

		handle.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(68, 323).addBox(-1.0F, -6.0F, -2.0F, 1.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(128, 317).addBox(-12.0F, -6.0F, -2.0F, 1.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(268, 306).addBox(-12.0F, -7.0F, -2.0F, 12.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.0F, 0.0F, 0.3491F, 0.0F, 0.0F));

		// The 512x512 size must match the texture's dimensions; texture offsets in this method
		// reach 348 across and 367 down, which only fit on a sheet this large.
		return LayerDefinition.create(meshdefinition, 512, 512);
	}

	@Override
	public void setupAnim(RibauldequinEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// In preview rendering the wheels are shown at rest and the method returns before touching
		// the map, so no entry is created and no stored angle advances.
		if (RenderingEntityTracker.isPreviewRendering()) {
			parts.getChild("wheel_l").xRot = 0;
			parts.getChild("wheel_r").xRot = 0;
			return;
		}
		UUID entityId = entity.getUUID();
        // Because the map is static, every instance of this model shares the state for a given
        // entity; a new UUID gets angles of 0 and a lastUpdateTime of 0.
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, key -> new WheelRotationData());

		// 获取实体的速度和偏航变化
		double velocityX = entity.getDeltaMovement().x;
		double velocityZ = entity.getDeltaMovement().z;
		// Only horizontal motion counts; vertical movement such as falling adds nothing to
		// speedSq.
		double speedSq = velocityX * velocityX + velocityZ * velocityZ;
		
		// 设置移动阈值，避免微小速度变化导致的轮子旋转
		double speedThreshold = 0.0001;

		// 车轮旋转计算
		float leftWheelRotationToAdd = 0;
		float rightWheelRotationToAdd = 0;
		
		// 检查是否应更新旋转
		long currentTime = System.currentTimeMillis();
		long timeDelta = currentTime - rotationData.lastUpdateTime;
		// Frames arriving within 10 ms of the last update reuse the stored angles unchanged. Each
		// increment below is fixed per update and not scaled by timeDelta, so the angle added per
		// second rises with frame rate until it reaches the cap of one update per 10 ms.
		boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;
		
		if (shouldUpdate) {
			rotationData.lastUpdateTime = currentTime;
			
			if (speedSq > speedThreshold) {
				// 实体移动时的车轮旋转
				float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
				// Degrees to add per update, scaled from speed. For example, a speed of 0.2 per
				// tick gives sqrt(0.04) = 0.2, times 35 = 7, negated to -7.
				float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35.0F;
				
				// A yaw change above 0.1 degrees splits the increment unevenly. With a base of -7,
				// the left wheel gets 1.25 times that (-8.75) and the right wheel 0.5 times
				// (-3.5); below -0.1 the factors swap sides.
				if (rotationDifference > 0.1) {
					// 向右转
					leftWheelRotationToAdd = 1.25F * wheelRotationSpeed;
					rightWheelRotationToAdd = 0.5F * wheelRotationSpeed;
				} else if (rotationDifference < -0.1) {
					// 向左转
					leftWheelRotationToAdd = 0.5F * wheelRotationSpeed;
					rightWheelRotationToAdd = 1.25F * wheelRotationSpeed;
				} else {
					// 直线移动
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			} else {
				// 实体静止但正在转向时的车轮旋转
				float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
				// With no meaningful movement, the turn alone drives the wheels, using the square
				// root of its size. A yaw change of 4 degrees gives -2.
				float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference * 1.0F));
				
				// Past 0.5 degrees either way, the wheels get equal and opposite increments, for
				// example left -2 and right +2 for a change of +4. Changes from -0.5 to 0.5 leave
				// both increments at 0.
				if (rotationDifference > 0.5) {
					// 右转
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = -wheelRotationSpeed;
				} else if (rotationDifference < -0.5) {
					// 左转
					leftWheelRotationToAdd = -wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			}

			// 累积旋转角度
			rotationData.leftWheelRotation += leftWheelRotationToAdd;
			rotationData.rightWheelRotation += rightWheelRotationToAdd;
		}
		
		// 获取车轮零件并设置旋转
		ModelPart wheelLeft = parts.getChild("wheel_l");
		ModelPart wheelRight = parts.getChild("wheel_r");
		
		// 0.0174533 is pi/180, converting degrees to radians; 90 degrees gives about 1.5708. The
		// left wheel's sign is flipped and the right's is not, to cancel the right wheel's 3.1416
		// rad yaw.
		wheelLeft.xRot = -rotationData.leftWheelRotation * 0.0174533F;
		wheelRight.xRot = rotationData.rightWheelRotation * 0.0174533F;
	}

	/**
	 * Returns the "parts" child instead of the baked root, so HierarchicalModel's descendant
	 * lookups and default behaviors start from this subtree.
	 */
	public ModelPart root() {
		return parts;
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Draws the whole "parts" subtree with the wheel rotations last written by setupAnim, or
		// zero in preview mode.
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	// 清空所有实体的车轮旋转数据
	public static void clearUnusedEntities() {
		// Removes every entity's entry, whether or not it is still being rendered. The next
		// setupAnim for any entity starts again from zero angles, and because lastUpdateTime is
		// back to 0, it updates right away.
		entityWheelRotations.clear();
	}
}
