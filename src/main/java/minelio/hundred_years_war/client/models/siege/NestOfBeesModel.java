/*
 * Builds the client-side mesh of a two-wheeled carriage that carries five six-sided tubes on a
 * tilted body, and spins its wheels from the entity's motion. createBodyLayer describes the part
 * tree once. The constructor keeps the "parts" node, and setupAnim later finds "wheel_l" and
 * "wheel_r" by name, so those names must match the ones built in createBodyLayer. Wheel angles
 * live in a static map keyed by entity UUID that all instances share, because the part tree itself
 * holds only one pose at a time. setupAnim writes the wheel poses that rendering then draws, and
 * clearUnusedEntities empties the map so every wheel restarts from zero.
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
import minelio.hundred_years_war.main.entity.entities.siege.NestOfBeesEntity;

/**
 * Instance fields hold only the part tree. Per-entity wheel angles go in the static map keyed by
 * UUID, so one model object can animate several entities without carrying one entity's spin into
 * another's.
 */
public class NestOfBeesModel extends HierarchicalModel<NestOfBeesEntity> {
    /**
     * Names this mesh by namespace, path and the layer name "main". The ModelPart given to the
     * constructor must come from the mesh that createBodyLayer builds, or the "parts" lookup
     * fails.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "nest_of_bees"), "main");
	/**
	 * root() returns this node, not the mesh root, and renderToBuffer draws it. It is the mesh
	 * root's only child, so drawing it draws the whole carriage.
	 */
	private final ModelPart parts;

    // 为每个实体分别存储车轮旋转角度的映射
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
    // 更新间隔（毫秒）
    private static final long UPDATE_INTERVAL_MS = 10;

    // 车轮旋转数据类
    private static class WheelRotationData {
        /**
         * The left wheel's accumulated spin, in degrees. It grows without wrapping and is turned
         * into radians only when xRot is written.
         */
        public float leftWheelRotation = 0.0F;
        /**
         * The same total for the right wheel. The two totals drift apart while turning, because
         * each side gets its own multiplier.
         */
        public float rightWheelRotation = 0.0F;
        /**
         * The wall-clock milliseconds of the last accumulation step. Starting at 0 makes the first
         * setupAnim for a new entity always pass the 10 ms check.
         */
        public long lastUpdateTime = 0;
    }

	public NestOfBeesModel(ModelPart root) {
		// getChild fails if the root has no "parts" child, so the root passed in must be the one
		// baked from createBodyLayer's mesh.
		this.parts = root.getChild("parts");
	}

	/**
	 * Describes the geometry once: a "parts" node holding two wheels and a tilted "parts_main"
	 * body with the frame, five tubes and four rope groups. Positions are in model units and
	 * angles in radians. Every texOffs value is laid out against the 1024 by 1024 texture size set
	 * at the end.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition partdefinition = mesh.getRoot();

		// Shifts the whole mesh by (0, -7, -10), so every child position below is measured from
		// this point.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, -7.0F, -10.0F));

		// The pivot sits at the axle (X 36.1176, Y 5, Z 10.2 in "parts" space), so setting xRot on
		// this part spins every box and child below around it. The first box is the unrotated rim
		// segment, lying 24 to 26 units from the pivot. The short boxes along X sit around the
		// pivot itself.
		PartDefinition Wheel_l = parts.addOrReplaceChild("wheel_l", CubeListBuilder.create().texOffs(560, 395).addBox(-2.1176F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F))
		.texOffs(326, 592).addBox(-7.1176F, -2.0F, -2.0F, 9.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(340, 600).addBox(1.8824F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(604, 231).addBox(-8.7176F, -2.5F, -2.5F, 2.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(36.1176F, 5.0F, 10.2F));

		// Eight bars 25 long follow, each turned about X. Their angles are ±0.3927, ±1.1781,
		// ±1.9635 and ±2.7489 radians, odd multiples of π/8, so they sit π/4 apart and fall
		// between the rim segments.
		Wheel_l.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(180, 592).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(170, 592).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(160, 592).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(150, 592).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(140, 592).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(568, 591).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(558, 591).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(548, 591).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

		// Seven rim segments at multiples of π/4, from 0.7854 round to -0.7854, join the unrotated
		// segment in the wheel's own box list to close an eight-sided rim.
		Wheel_l.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(468, 562).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(412, 562).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(560, 515).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(560, 491).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(560, 467).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(560, 443).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		Wheel_l.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(560, 419).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Mirrors the left wheel across X = 0. The pivot is at X -36.1176 and each box and child
		// offset flips the sign of its X position, while Y, Z and every angle stay the same.
		PartDefinition Wheel_r = parts.addOrReplaceChild("wheel_r", CubeListBuilder.create().texOffs(566, 183).addBox(-3.8824F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F))
		.texOffs(596, 539).addBox(-1.8824F, -2.0F, -2.0F, 9.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(392, 601).addBox(-3.8824F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(606, 0).addBox(6.7176F, -2.5F, -2.5F, 2.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(-36.1176F, 5.0F, 10.2F));

		Wheel_r.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(260, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(250, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(240, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(230, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(220, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(210, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(200, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(190, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(580, 257).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(308, 568).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(252, 568).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(196, 568).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(140, 568).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(524, 567).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		Wheel_r.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(566, 207).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Tilts the body by -0.2618 radians (-15°) about X around the point (0, 2, 11). The frame,
		// tubes and ropes inherit this tilt. The wheels are siblings, not children, so they stay
		// untilted and their xRot spin is unaffected.
		PartDefinition parts_main = parts.addOrReplaceChild("parts_main", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 2.0F, 11.0F, -0.2618F, 0.0F, 0.0F));

		// The frame is offset by (-9.5, 5, -11). The side rails at X 29.9 to 34.9 and -15.9 to
		// -10.9 therefore land at 20.4 to 25.4 and -25.4 to -20.4, symmetric about the body's
		// centre line.
		PartDefinition frame = parts_main.addOrReplaceChild("frame", CubeListBuilder.create().texOffs(180, 0).addBox(10.0F, -2.0F, -24.0F, 12.0F, 2.0F, 61.0F, new CubeDeformation(0.0F))
		.texOffs(180, 126).addBox(23.1F, -2.0F, -24.0F, 12.0F, 2.0F, 61.0F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(29.9F, 0.0F, -24.0F, 5.0F, 7.0F, 85.0F, new CubeDeformation(0.0F))
		.texOffs(992, 0).addBox(29.9F, 1.0F, -36.0F, 4.0F, 5.0F, 12.0F, new CubeDeformation(0.0F))
		.texOffs(992, 0).addBox(-14.9F, 1.0F, -36.0F, 4.0F, 5.0F, 12.0F, new CubeDeformation(0.0F))
		.texOffs(560, 326).addBox(-22.9F, -53.0F, 7.5F, 3.0F, 62.0F, 7.0F, new CubeDeformation(0.0F))
		.texOffs(560, 257).addBox(38.9F, -53.0F, 7.5F, 3.0F, 62.0F, 7.0F, new CubeDeformation(0.0F))
		.texOffs(560, 250).addBox(-19.0F, 2.0F, 54.0F, 57.0F, 2.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(412, 555).addBox(-24.0F, 2.0F, 9.5F, 67.0F, 4.0F, 3.0F, new CubeDeformation(0.0F))
		.texOffs(426, 244).addBox(-24.0F, -46.0F, 9.0F, 67.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(580, 305).addBox(29.9F, 3.0F, 61.0F, 5.0F, 3.0F, 21.0F, new CubeDeformation(0.0F))
		.texOffs(0, 92).addBox(-15.9F, 0.0F, -24.0F, 5.0F, 7.0F, 85.0F, new CubeDeformation(0.0F))
		.texOffs(580, 281).addBox(-15.9F, 3.0F, 61.0F, 5.0F, 3.0F, 21.0F, new CubeDeformation(0.0F))
		.texOffs(0, 184).addBox(-16.1F, -2.0F, -24.0F, 12.0F, 2.0F, 61.0F, new CubeDeformation(0.0F))
		.texOffs(180, 63).addBox(-3.0F, -2.0F, -24.0F, 12.0F, 2.0F, 61.0F, new CubeDeformation(0.0F)), PartPose.offset(-9.5F, 5.0F, -11.0F));

		// Each child cube adds 9.5 back on X, so a board spanning -28.5 to 28.5 ends up centred on
		// X 0 of the body. This board and the next are turned π/2 about X, and they stand 11.5
		// apart (Y -17 and -5.5) at Z 38.5.
		frame.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(140, 555).addBox(-28.5F, -1.5F, -5.5F, 57.0F, 2.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.5F, -17.0F, 38.5F, 1.5708F, 0.0F, 0.0F));

		frame.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(276, 555).addBox(-28.5F, -1.5F, -5.5F, 57.0F, 2.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.5F, -5.5F, 38.5F, 1.5708F, 0.0F, 0.0F));

		// A bar 59 long along X, turned π/4 about X. It sits at Y -48.7929 in frame space, which
		// is -43.7929 in body space after the frame's offset of 5.
		frame.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(552, 555).addBox(-29.5F, -3.0F, -3.0F, 59.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.5F, -48.7929F, 11.0F, 0.7854F, 0.0F, 0.0F));

		// Each tube has two zero-depth end planes, 18 by 15, at Z -26.5 and 23.5. It also has six
		// side panels 60 long, turned about Z in steps of π/3 (1.0472) to form a six-sided barrel.
		// tube2 to tube5 repeat this same list and differ only in their own pose.
		PartDefinition tube1 = parts_main.addOrReplaceChild("tube1", CubeListBuilder.create().texOffs(580, 567).addBox(-9.5F, -7.5F, -26.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F))
		.texOffs(568, 231).addBox(-9.0F, -7.5F, 23.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offset(20.0F, -5.5F, 1.5F));

		// All six panels share the offset (0, 0, -12.5) except one. Turning the box by these
		// angles about Z swings a panel that lies at Y 7.5 to 8.5 round to each side of the
		// hexagon.
		tube1.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(286, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -1.0472F));

		tube1.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(280, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -2.0944F));

		// A half turn about Z maps Y 7.5..8.5 to -8.5..-7.5, and the extra Y offset of 16 shifts
		// it back to 7.5..8.5. This panel therefore fills the unrotated side, which the angle list
		// would otherwise lack.
		tube1.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(466, 0).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 16.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube1.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(140, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube1.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(0, 247).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 2.0944F));

		tube1.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(146, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 1.0472F));

		// The middle tube of the lower row, at X 0. tube1 and tube3 sit 20 units to either side.
		PartDefinition tube2 = parts_main.addOrReplaceChild("tube2", CubeListBuilder.create().texOffs(580, 567).addBox(-9.5F, -7.5F, -26.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F))
		.texOffs(568, 231).addBox(-9.0F, -7.5F, 23.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -5.5F, 1.5F));

		tube2.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(286, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -1.0472F));

		tube2.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(280, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -2.0944F));

		tube2.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(466, 0).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 16.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube2.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(140, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube2.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(0, 247).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 2.0944F));

		tube2.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(146, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 1.0472F));

		PartDefinition tube3 = parts_main.addOrReplaceChild("tube3", CubeListBuilder.create().texOffs(580, 567).addBox(-9.5F, -7.5F, -26.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F))
		.texOffs(568, 231).addBox(-9.0F, -7.5F, 23.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offset(-20.0F, -5.5F, 1.5F));

		tube3.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(286, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -1.0472F));

		tube3.addOrReplaceChild("cube_r47", CubeListBuilder.create().texOffs(280, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -2.0944F));

		tube3.addOrReplaceChild("cube_r48", CubeListBuilder.create().texOffs(466, 0).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 16.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube3.addOrReplaceChild("cube_r49", CubeListBuilder.create().texOffs(140, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube3.addOrReplaceChild("cube_r50", CubeListBuilder.create().texOffs(0, 247).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 2.0944F));

		tube3.addOrReplaceChild("cube_r51", CubeListBuilder.create().texOffs(146, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 1.0472F));

		// The upper row: tube4 and tube5 sit at X 10 and -10, halfway between the lower tubes, and
		// 15.5 units apart from them on Y (-21 against -5.5). Both are turned -0.5236 radians
		// (-30°) about Z, so their panels come out 30° offset from the lower row's.
		PartDefinition tube4 = parts_main.addOrReplaceChild("tube4", CubeListBuilder.create().texOffs(580, 567).addBox(-9.5F, -7.5F, -26.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F))
		.texOffs(568, 231).addBox(-9.0F, -7.5F, 23.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.0F, -21.0F, 1.5F, 0.0F, 0.0F, -0.5236F));

		tube4.addOrReplaceChild("cube_r52", CubeListBuilder.create().texOffs(286, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -1.0472F));

		tube4.addOrReplaceChild("cube_r53", CubeListBuilder.create().texOffs(280, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -2.0944F));

		tube4.addOrReplaceChild("cube_r54", CubeListBuilder.create().texOffs(466, 0).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 16.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube4.addOrReplaceChild("cube_r55", CubeListBuilder.create().texOffs(140, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube4.addOrReplaceChild("cube_r56", CubeListBuilder.create().texOffs(0, 247).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 2.0944F));

		tube4.addOrReplaceChild("cube_r57", CubeListBuilder.create().texOffs(146, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 1.0472F));

		PartDefinition tube5 = parts_main.addOrReplaceChild("tube5", CubeListBuilder.create().texOffs(580, 567).addBox(-9.5F, -7.5F, -26.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F))
		.texOffs(568, 231).addBox(-9.0F, -7.5F, 23.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.0F, -21.0F, 1.5F, 0.0F, 0.0F, -0.5236F));

		tube5.addOrReplaceChild("cube_r58", CubeListBuilder.create().texOffs(286, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -1.0472F));

		tube5.addOrReplaceChild("cube_r59", CubeListBuilder.create().texOffs(280, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -2.0944F));

		tube5.addOrReplaceChild("cube_r60", CubeListBuilder.create().texOffs(466, 0).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 16.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube5.addOrReplaceChild("cube_r61", CubeListBuilder.create().texOffs(140, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube5.addOrReplaceChild("cube_r62", CubeListBuilder.create().texOffs(0, 247).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 2.0944F));

		tube5.addOrReplaceChild("cube_r63", CubeListBuilder.create().texOffs(146, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 1.0472F));

		// Inside this group, three pairs mirror each other around X 24. For example, cube_r65 at X
		// 0 with +0.5236 matches cube_r70 at X 48 with -0.5236. With the group offset of -24, that
		// mirror line becomes X 0 of the body. cube_r64 and cube_r68 are long pieces laid flat by
		// ±π/2 about Z.
		PartDefinition rope1 = parts_main.addOrReplaceChild("rope1", CubeListBuilder.create(), PartPose.offset(-24.0F, -18.0F, -24.0F));

		rope1.addOrReplaceChild("cube_r64", CubeListBuilder.create().texOffs(378, 568).addBox(-0.5F, -26.5F, -2.0F, 1.0F, 52.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.5F, 30.0F, 1.0F, 0.0F, 0.0F, 1.5708F));

		rope1.addOrReplaceChild("cube_r65", CubeListBuilder.create().texOffs(478, 586).addBox(0.0F, -9.0F, -1.0F, 1.0F, 23.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5236F));

		rope1.addOrReplaceChild("cube_r66", CubeListBuilder.create().texOffs(284, 592).addBox(0.0F, -7.0F, -1.0F, 1.0F, 19.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.2F, 18.9F, 0.0F, 0.0F, 0.0F, -0.2618F));

		rope1.addOrReplaceChild("cube_r67", CubeListBuilder.create().texOffs(392, 568).addBox(0.0F, -7.0F, -1.0F, 1.0F, 11.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.0F, -9.8F, 0.0F, 0.0F, 0.0F, 1.0472F));

		rope1.addOrReplaceChild("cube_r68", CubeListBuilder.create().texOffs(520, 591).addBox(-0.5F, -10.5F, -2.0F, 1.0F, 20.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(24.5F, -12.8F, 1.0F, 0.0F, 0.0F, -1.5708F));

		rope1.addOrReplaceChild("cube_r69", CubeListBuilder.create().texOffs(578, 597).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 11.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(40.0F, -9.8F, 0.0F, 0.0F, 0.0F, -1.0472F));

		rope1.addOrReplaceChild("cube_r70", CubeListBuilder.create().texOffs(464, 586).addBox(-1.0F, -9.0F, -1.0F, 1.0F, 23.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(48.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.5236F));

		rope1.addOrReplaceChild("cube_r71", CubeListBuilder.create().texOffs(270, 592).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 19.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(53.2F, 18.9F, 0.0F, 0.0F, 0.0F, 0.2618F));

		// The same seven pieces as rope1, moved from Z -24 to Z 15.
		PartDefinition rope2 = parts_main.addOrReplaceChild("rope2", CubeListBuilder.create(), PartPose.offset(-24.0F, -18.0F, 15.0F));

		rope2.addOrReplaceChild("cube_r72", CubeListBuilder.create().texOffs(378, 568).addBox(-0.5F, -26.5F, -2.0F, 1.0F, 52.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.5F, 30.0F, 1.0F, 0.0F, 0.0F, 1.5708F));

		rope2.addOrReplaceChild("cube_r73", CubeListBuilder.create().texOffs(478, 586).addBox(0.0F, -9.0F, -1.0F, 1.0F, 23.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5236F));

		rope2.addOrReplaceChild("cube_r74", CubeListBuilder.create().texOffs(284, 592).addBox(0.0F, -7.0F, -1.0F, 1.0F, 19.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.2F, 18.9F, 0.0F, 0.0F, 0.0F, -0.2618F));

		rope2.addOrReplaceChild("cube_r75", CubeListBuilder.create().texOffs(392, 568).addBox(0.0F, -7.0F, -1.0F, 1.0F, 11.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.0F, -9.8F, 0.0F, 0.0F, 0.0F, 1.0472F));

		rope2.addOrReplaceChild("cube_r76", CubeListBuilder.create().texOffs(520, 591).addBox(-0.5F, -10.5F, -2.0F, 1.0F, 20.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(24.5F, -12.8F, 1.0F, 0.0F, 0.0F, -1.5708F));

		rope2.addOrReplaceChild("cube_r77", CubeListBuilder.create().texOffs(578, 597).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 11.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(40.0F, -9.8F, 0.0F, 0.0F, 0.0F, -1.0472F));

		rope2.addOrReplaceChild("cube_r78", CubeListBuilder.create().texOffs(464, 586).addBox(-1.0F, -9.0F, -1.0F, 1.0F, 23.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(48.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.5236F));

		rope2.addOrReplaceChild("cube_r79", CubeListBuilder.create().texOffs(270, 592).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 19.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(53.2F, 18.9F, 0.0F, 0.0F, 0.0F, 0.2618F));

		// rope3 and rope4 mirror each other across X 0. rope3's box spans 31.5 to 33.5 with a
		// group offset of -14, landing at 17.5 to 19.5. rope4's box spans -33.5 to -31.5 with an
		// offset of 14, landing at -19.5 to -17.5. Both groups sit at Y -43.2929.
		PartDefinition rope3 = parts_main.addOrReplaceChild("rope3", CubeListBuilder.create().texOffs(158, 184).addBox(31.5F, 3.7716F, -2.2213F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-14.0F, -43.2929F, 0.0F));

		rope3.addOrReplaceChild("cube_r80", CubeListBuilder.create().texOffs(606, 38).addBox(-1.0F, -0.5F, -2.5F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(32.5F, 2.3716F, -3.0213F, 2.042F, 0.0F, 0.0F));

		rope3.addOrReplaceChild("cube_r81", CubeListBuilder.create().texOffs(426, 601).addBox(-1.0F, -0.5F, -3.5F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(32.5F, -2.6284F, 2.0787F, 2.3562F, 0.0F, 0.0F));

		rope3.addOrReplaceChild("cube_r82", CubeListBuilder.create().texOffs(604, 241).addBox(-1.0F, -0.5F, -2.5F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(32.5F, 1.4716F, 3.0787F, -2.0857F, 0.0F, 0.0F));

		rope3.addOrReplaceChild("cube_r83", CubeListBuilder.create().texOffs(596, 547).addBox(27.5F, -4.0F, -3.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.0F, 0.2F, -0.1F, 0.7854F, 0.0F, 0.0F));

		PartDefinition rope4 = parts_main.addOrReplaceChild("rope4", CubeListBuilder.create().texOffs(146, 184).addBox(-33.5F, 3.7716F, -2.2213F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(14.0F, -43.2929F, 0.0F));

		rope4.addOrReplaceChild("cube_r84", CubeListBuilder.create().texOffs(408, 601).addBox(-1.0F, -0.5F, -3.5F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-32.5F, -2.6284F, 2.0787F, 2.3562F, 0.0F, 0.0F));

		rope4.addOrReplaceChild("cube_r85", CubeListBuilder.create().texOffs(606, 31).addBox(-1.0F, -0.5F, -2.5F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-32.5F, 1.4716F, 3.0787F, -2.0857F, 0.0F, 0.0F));

		rope4.addOrReplaceChild("cube_r86", CubeListBuilder.create().texOffs(606, 17).addBox(-1.0F, -0.5F, -2.5F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-32.5F, 2.3716F, -3.0213F, 2.042F, 0.0F, 0.0F));

		rope4.addOrReplaceChild("cube_r87", CubeListBuilder.create().texOffs(444, 601).addBox(-29.5F, -4.0F, -3.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0F, 0.2F, -0.1F, 0.7854F, 0.0F, 0.0F));

		// The 1024 by 1024 size is the texture space that every texOffs above is measured in.
		// Changing it changes where those offsets land on the image.
		return LayerDefinition.create(mesh, 1024, 1024);
	}
	
	/**
	 * Writes only the two wheels' xRot, so every other part keeps the pose set in createBodyLayer.
	 * For each entity, accumulation happens at most once per 10 ms, while the resulting angle is
	 * written on every call.
	 */
	@Override
    public void setupAnim(NestOfBeesEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// 检查是否为预览渲染，如果是则返回初始姿势
        if (RenderingEntityTracker.isPreviewRendering()) {
            // 为预览提供特定的模型部件旋转设置
            this.parts.getChild("wheel_l").xRot = 0.0F;
            // Both wheels are reset because the part tree is shared. Without this, a preview would
            // show whatever spin the last animated entity left on the parts.
            this.parts.getChild("wheel_r").xRot = 0.0F;
            // Returning here skips the map, so previews neither create an entry nor advance any
            // entity's wheels.
            return;
        }
        
        // The UUID keys the shared map. The computeIfAbsent call creates a zeroed entry the first
        // time an entity is animated. Entries are never removed one by one, only all at once by
        // clearUnusedEntities.
        UUID entityId = entity.getUUID();
        
        // 获取或创建该实体的车轮旋转数据
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());
        
        // 使用实体的移动方向来控制车轮旋转
        double velX = entity.getDeltaMovement().x;
        // Only X and Z motion counts, so vertical speed alone never turns the wheels.
        double velZ = entity.getDeltaMovement().z;
        // This is the squared horizontal speed, so the 0.0001 threshold below matches a speed of
        // 0.01. At x 0.06 and z 0.08 it is 0.01, well above the threshold.
        double moveVelocity = velX * velX + velZ * velZ;
        double threshold = 0.0001;
        
        // 本帧需要添加的旋转量
        float leftWheelRotationToAdd = 0.0F;
        // Both steps start at zero, so a step whose speed and turn fall inside the thresholds adds
        // nothing.
        float rightWheelRotationToAdd = 0.0F;
        
        // 控制更新间隔
        long currentTime = System.currentTimeMillis();
        // For a new entry lastUpdateTime is 0, so this difference equals the full clock value and
        // the first call always updates.
        long timeDelta = currentTime - rotationData.lastUpdateTime;
        // Each step adds a fixed amount that is not scaled by timeDelta, so the spin rate follows
        // how many steps occur. That is at most about one per 10 ms, and one per call when calls
        // come further apart.
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;
        
        // 按更新间隔累加旋转
        if (shouldUpdate) {
            // 更新最后更新时间
            rotationData.lastUpdateTime = currentTime;
            
            // In the moving branch both wheels turn the same way, and a body turn only changes how
            // fast each side turns.
            if (moveVelocity > threshold) {
                // 车头的朝向（角度）
                float entityYaw = entity.yBodyRot;
                // yBodyRotO holds the body yaw from the previous tick, so the wrapped difference
                // is the turn in degrees over one tick. Across the seam, 179 before and -179 now
                // gives -358, which wraps to 2. Steps within the same tick read the same
                // difference.
                float prevYaw = entity.yBodyRotO;
                
                // 计算朝向变化量，使用Mth.wrapDegrees确保角度范围在[-180,180)
                float yawDelta = Mth.wrapDegrees(entityYaw - prevYaw);
                
                // 基础旋转速度
                float baseRotationSpeed = (float) -Math.sqrt(moveVelocity) * 35.0F;
                
                // 基于转向角度调整车轮旋转速度
                if (yawDelta > 0.1) {
                    // 向右转：左轮转得更快
                    float leftMultiplier = 1.25F;
                    // Turns of 0.1 degrees or less in either direction fall through to the
                    // straight branch, so both wheels get the same step.
                    float rightMultiplier = 0.5F;
                    
                    // At a horizontal speed of 0.1 (x 0.06, z 0.08) the base is -3.5. A right turn
                    // then adds -4.375 degrees to the left wheel and -1.75 to the right on each
                    // step.
                    leftWheelRotationToAdd = baseRotationSpeed * leftMultiplier;
                    rightWheelRotationToAdd = baseRotationSpeed * rightMultiplier;
                } 
                else if (yawDelta < -0.1) {
                    // 向左转：右轮转得更快
                    float leftMultiplier = 0.5F;
                    // This mirrors the right-turn case with the multipliers swapped. With a base
                    // of -3.5, the left wheel gets -1.75 and the right -4.375.
                    float rightMultiplier = 1.25F;
                    
                    leftWheelRotationToAdd = baseRotationSpeed * leftMultiplier;
                    rightWheelRotationToAdd = baseRotationSpeed * rightMultiplier;
                } 
                else {
                    // 直线行驶：两轮同向旋转
                    leftWheelRotationToAdd = baseRotationSpeed;
                    // Both wheels get the same step, so the gap between their totals stays as it
                    // was.
                    rightWheelRotationToAdd = baseRotationSpeed;
                }
            }
            else {
                // 即使速度很低，也应基于转向给车轮添加旋转
                // 车头的朝向（角度）
                float entityYaw = entity.yBodyRot;
                // Below the speed threshold the wheels move only when the body yaw changes, and
                // then they spin in opposite directions.
                float prevYaw = entity.yBodyRotO;
                
                // 计算朝向变化量，使用Mth.wrapDegrees确保角度范围在[-180,180)
                float yawDelta = Mth.wrapDegrees(entityYaw - prevYaw);
                
                // 原地转向时的转向速度
                float baseTurningSpeed = (float) -Math.sqrt(Math.abs(yawDelta * 1.0F));
                
                // The step size is the square root of the turn. For example, yawDelta 4 gives a
                // base of -2, so a right turn adds -2 to the left wheel and +2 to the right. Turns
                // within ±0.5 degrees add nothing to either wheel.
                if (yawDelta > 0.5) {
                    // 向右转
                    leftWheelRotationToAdd = baseTurningSpeed;
                    rightWheelRotationToAdd = -baseTurningSpeed;  // 右轮反向旋转
                } 
                else if (yawDelta < -0.5) {
                    // 向左转
                    leftWheelRotationToAdd = -baseTurningSpeed;   // 左轮反向旋转
                    // A left turn of -4 also gives a base of -2, because the square root uses the
                    // absolute value. Here the left wheel gets +2 and the right -2.
                    rightWheelRotationToAdd = baseTurningSpeed;
                }
            }
            
            // 更新车轮旋转角度
            rotationData.leftWheelRotation += leftWheelRotationToAdd;
            // The totals are never wrapped, so they keep growing in the direction each wheel
            // turns. They are converted to radians only when written to xRot.
            rotationData.rightWheelRotation += rightWheelRotationToAdd;
        }
        
        // 始终应用当前的旋转角度
        ModelPart wheelL = this.parts.getChild("wheel_l");
        // These names must match the children built in createBodyLayer. The lookups run on every
        // call, whether or not a step happened.
        ModelPart wheelR = this.parts.getChild("wheel_r");
        
        // 0.0174533 is π/180, which turns degrees into radians, and the minus sign flips the
        // direction. A total of -90 degrees becomes an xRot of about 1.5708.
        wheelL.xRot = -rotationData.leftWheelRotation * 0.0174533F;
        // Written on every call, not only after a step, because another entity animated with this
        // model may have left its own angle on these shared parts.
        wheelR.xRot = -rotationData.rightWheelRotation * 0.0174533F;
	}

    @Override
    public ModelPart root() {
        // HierarchicalModel works from the part returned here, so returning "parts" keeps its
        // rendering and lookups on the same tree that setupAnim edits. renderToBuffer below draws
        // this part directly, using the caller's packed light, overlay and colour.
        return this.parts;
    }
    
    // 渲染方法，接收颜色参数
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        // 使用传入的颜色渲染模型
        this.parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }
    
    // 清理所有实体的车轮旋转数据
    public static void clearUnusedEntities() {
        // Removes every entry, including those of entities still being drawn. Any entity animated
        // afterwards gets a fresh zeroed entry, so its wheels jump back to angle 0.
        entityWheelRotations.clear();
    }
}
