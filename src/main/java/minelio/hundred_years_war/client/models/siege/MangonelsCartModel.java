/*
 * Builds the geometry of a mangonel mounted on a four-wheeled cart and spins the cart's wheels
 * from each entity's motion. createBodyLayer describes the whole part tree under one "parts"
 * container, split into a "mangonels" group and a "cart" group, on a 1024 by 1024 texture. The
 * constructor keeps the baked "parts" child, which both rendering and root() hand out. setupAnim
 * reads the entity's horizontal velocity and its body-yaw change since the last tick, then adds to
 * wheel angles kept per entity UUID in a static map that every instance of this model shares.
 * Adding is held back to at most once per 10 ms of wall-clock time, and the totals are then
 * written to the four wheel parts' xRot. Preview rendering skips all of this and zeroes the
 * wheels, and clearUnusedEntities wipes every stored angle.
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

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.siege.MangonelsEntity;

public class MangonelsCartModel extends HierarchicalModel<MangonelsEntity> {
	/**
	 * Layer key for this model: namespace "hundred_years_war", path "mangonels_cart", layer name
	 * "main".
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "mangonels_cart"), "main");
	/**
	 * The single top-level child of the baked root. Rendering draws it and root() returns it, so
	 * the empty wrapper part above it is never used directly.
	 */
	private final ModelPart parts;

	// Accumulated wheel angles in degrees, kept per entity
	private static class WheelRotationData {
		public float leftWheelRotation = 0;
		public float rightWheelRotation = 0;
		/**
		 * Wall-clock milliseconds of the last call that was allowed to add rotation. It starts at
		 * 0, so an entity's first setupAnim call always passes the interval check, because the
		 * delta equals the full current epoch time.
		 */
		public long lastUpdateTime = 0;
	}
	
	/**
	 * Static, so it is shared by every MangonelsCartModel instance and survives across frames. One
	 * entry per entity UUID is created on the first animated frame. Entries are removed only when
	 * clearUnusedEntities empties the whole map.
	 */
	private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
	
	/**
	 * Minimum gap between updates that add rotation. Each accepted call adds one increment that
	 * does not scale with elapsed time, so at most about 100 increments per second are applied to
	 * any one entity.
	 */
	private static final long UPDATE_INTERVAL_MS = 10;
	
	/**
	 * Expects a root baked from createBodyLayer, because it looks up the child named "parts"
	 * defined there.
	 */
	public MangonelsCartModel(ModelPart root) {
		this.parts = root.getChild("parts");
	}

	/**
	 * PartPose offsets are relative to the parent part and rotations are in radians. Moving or
	 * re-parenting a part therefore shifts everything under it.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Empty container one unit down. Every other part hangs from it, so this offset moves the
		// whole machine at once.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 1.0F, 0.0F));

		// The -43 y offset is largely cancelled by the children's own offsets. For example,
		// left_support's y of 44 puts it at net y = 1 inside "parts".
		PartDefinition mangonels = parts.addOrReplaceChild("mangonels", CubeListBuilder.create(), PartPose.offset(0.0F, -43.0F, 0.0F));

		// Side beam made of three boxes along z, tilted -0.6981 rad (about -40 degrees) around z.
		PartDefinition left_support = mangonels.addOrReplaceChild("left_support", CubeListBuilder.create().texOffs(0, 821).addBox(1.0F, -13.0F, -7.0F, 3.0F, 13.0F, 40.0F, new CubeDeformation(0.0F))
				.texOffs(68, 886).addBox(1.0F, -9.0F, 33.0F, 3.0F, 9.0F, 13.0F, new CubeDeformation(0.0F))
				.texOffs(108, 776).addBox(1.0F, -15.0F, 46.0F, 3.0F, 15.0F, 21.0F, new CubeDeformation(0.0F))
				, PartPose.offsetAndRotation(-6.0F, 44.0F, -32.0F, 0.0F, 0.0F, -0.6981F));

		// Throwing-arm assembly: two boxes along z, a 36-wide axle bar, a centre block and two end
		// caps. The "busket" hangs from it, so any pose given to roll1 carries the basket along.
		// setupAnim never changes this pose.
		PartDefinition roll1 = mangonels.addOrReplaceChild("roll1", CubeListBuilder.create().texOffs(6, 774).addBox(-2.0F, -5.0342F, -4.4779F, 4.0F, 3.0F, 44.0F, new CubeDeformation(0.0F))
				.texOffs(48, 823).addBox(-2.0F, -5.0342F, 39.5221F, 4.0F, 3.0F, 6.0F, new CubeDeformation(0.0F))
				.texOffs(108, 768).addBox(-18.0F, -2.0F, -2.0F, 36.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(76, 908).addBox(-3.0F, -6.0F, -3.0F, 6.0F, 5.0F, 6.0F, new CubeDeformation(0.0F))
				.texOffs(84, 919).addBox(18.0F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
				.texOffs(0, 920).addBox(-20.0F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
				, PartPose.offsetAndRotation(2.0F, 33.8342F, -11.5221F, 0.151F, -0.022F, 0.3056F));

		// Sits at z 55.02 along roll1, past the end of its 44 + 6 long boxes. Its own box fills
		// the zero-angle slot of the ring that cube_r1 to cube_r7 complete.
		PartDefinition busket = roll1.addOrReplaceChild("busket", CubeListBuilder.create().texOffs(0, 932).addBox(-3.0F, -2.0F, -9.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -3.0342F, 55.0221F));

		// cube_r1 to cube_r7 repeat one panel turned around y in steps of 0.7854 rad (45 degrees)
		// about the point (0, 0, -2). With the busket's own box at z -9.5, which matches -2 +
		// -7.5, that gives eight panels around a circle.
		PartDefinition cube_r1 = busket.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(166, 917).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.7854F, 0.0F));

		PartDefinition cube_r2 = busket.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(166, 912).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 1.5708F, 0.0F));

		PartDefinition cube_r3 = busket.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(166, 907).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 2.3562F, 0.0F));

		PartDefinition cube_r4 = busket.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(166, 902).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 3.1416F, 0.0F));

		PartDefinition cube_r5 = busket.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(56, 933).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, -2.3562F, 0.0F));

		PartDefinition cube_r6 = busket.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(162, 932).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, -1.5708F, 0.0F));

		PartDefinition cube_r7 = busket.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(148, 932).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, -0.7854F, 0.0F));

		// Second ring with no offset of its own. Its eight panels (cube_r8 to cube_r15, including
		// the 0 yaw slot) are 6 tall and tipped 0.4363 rad (25 degrees) around x, so they flare
		// outward from the upright ring.
		PartDefinition busket2 = busket.addOrReplaceChild("busket2", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		PartDefinition cube_r8 = busket2.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(84, 931).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 0.7854F, 0.0F));

		PartDefinition cube_r9 = busket2.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(16, 930).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 1.5708F, 0.0F));

		PartDefinition cube_r10 = busket2.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(124, 928).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 2.3562F, 0.0F));

		PartDefinition cube_r11 = busket2.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(156, 804).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 3.1416F, 0.0F));

		PartDefinition cube_r12 = busket2.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(156, 797).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, -2.3562F, 0.0F));

		PartDefinition cube_r13 = busket2.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(156, 790).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, -1.5708F, 0.0F));

		PartDefinition cube_r14 = busket2.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(156, 783).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, -0.7854F, 0.0F));

		PartDefinition cube_r15 = busket2.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(156, 776).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 0.0F, 0.0F));

		// Third ring: its eight panels are turned 1.5708 rad (90 degrees) around x, so they lie
		// flat at y -2 and close off the basket. The 45-degree yaw steps match the two rings
		// above.
		PartDefinition busket3 = busket2.addOrReplaceChild("busket3", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		PartDefinition cube_r16 = busket3.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(160, 937).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 0.7854F, 0.0F));

		PartDefinition cube_r17 = busket3.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(148, 937).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 1.5708F, 0.0F));

		PartDefinition cube_r18 = busket3.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(12, 937).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 2.3562F, 0.0F));

		PartDefinition cube_r19 = busket3.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(0, 937).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 3.1416F, 0.0F));

		PartDefinition cube_r20 = busket3.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(124, 935).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, -2.3562F, 0.0F));

		PartDefinition cube_r21 = busket3.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(42, 935).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, -1.5708F, 0.0F));

		PartDefinition cube_r22 = busket3.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(30, 935).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, -0.7854F, 0.0F));

		PartDefinition cube_r23 = busket3.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(166, 922).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 0.0F, 0.0F));

		// Cross roller with one 46-long bar, yawed 1.5578 rad so it runs almost along z in the
		// mangonels frame.
		PartDefinition roll2 = mangonels.addOrReplaceChild("roll2", CubeListBuilder.create().texOffs(102, 874).addBox(-23.0F, -2.0F, -2.0F, 46.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
				, PartPose.offsetAndRotation(4.0F, 34.6F, 16.0F, 0.0599F, 1.5578F, 0.0609F));

		// Placed at x 21.5, with boxes at local x -0.5 and -43.5, so its rods sit at x 21 and -22
		// along the bar. cube_r25 mirrors this from -21.5, which puts a rod of each tilt (+0.7854
		// and -0.7854) at both ends, crossing as an X.
		PartDefinition cube_r24 = roll2.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(144, 918).addBox(-0.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(80, 919).addBox(-43.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F))
				, PartPose.offsetAndRotation(21.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		PartDefinition cube_r25 = roll2.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(76, 919).addBox(-0.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(150, 902).addBox(42.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F))
				, PartPose.offsetAndRotation(-21.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Empty group whose offset is largely undone by its children's offsets (25.5 - 19.5 = 6 in
		// x, 44.29 - 1.29 = 43 in y). It only gathers three beams.
		PartDefinition other = mangonels.addOrReplaceChild("other", CubeListBuilder.create(), PartPose.offset(-19.5F, -1.2929F, -28.5F));

		PartDefinition cube_r26 = other.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(0, 892).addBox(-16.0F, -4.0F, -1.0F, 32.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(25.5F, 44.2929F, 4.5F, 0.0F, 1.5272F, 0.0F));

		PartDefinition cube_r27 = other.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(108, 812).addBox(-18.0F, -1.5F, -1.0F, 36.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.0738F, 43.184F, 7.5F, 0.0F, 1.5708F, 1.5708F));

		PartDefinition cube_r28 = other.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(0, 886).addBox(-16.0F, -4.0F, -1.0F, 32.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(29.5F, 44.2929F, 4.5F, 0.0F, 1.5708F, 0.0F));

		// Top frame: two 34-tall posts and a 44-long crossbeam, under one compound rotation on all
		// three axes. The three braces below rotate within that frame.
		PartDefinition top_support = mangonels.addOrReplaceChild("top_support", CubeListBuilder.create().texOffs(32, 898).addBox(6.0535F, -10.8535F, -2.0F, 3.0F, 34.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(0, 874).addBox(-31.1465F, -9.8535F, -4.0F, 44.0F, 5.0F, 7.0F, new CubeDeformation(0.0F))
				.texOffs(44, 898).addBox(-27.3465F, -10.8535F, -2.0F, 3.0F, 34.0F, 3.0F, new CubeDeformation(0.0F))
				, PartPose.offsetAndRotation(16.1465F, 27.8535F, 6.0F, -1.3414F, -1.5262F, 2.3004F));

		PartDefinition cube_r29 = top_support.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(100, 918).addBox(-2.0F, -9.5F, -1.0F, 4.0F, 20.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -0.1F, 0.0F, 0.0F, -0.7854F));

		PartDefinition cube_r30 = top_support.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(66, 908).addBox(-1.0F, -11.5F, -2.0F, 2.0F, 22.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(56, 898).addBox(33.2F, -11.5F, -2.0F, 2.0F, 22.0F, 3.0F, new CubeDeformation(0.0F))
				, PartPose.offsetAndRotation(-26.2465F, 4.6465F, -8.0F, -0.7854F, 0.0F, 0.0F));

		PartDefinition cube_r31 = top_support.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(112, 918).addBox(-2.0F, -9.5F, -1.0F, 4.0F, 20.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.0F, 0.0F, -0.1F, 0.0F, 0.0F, 0.7854F));

		// Cart body: two 99-long side rails at x -27 and 22, a 49 by 89 floor, and six 7-wide deck
		// planks 8 apart from x -23.5 to 16.5. Two 58-wide cross beams sit at z -36.7 and 30.3.
		// Wheels, walls and right_support are all children, so they share the 6.4 y offset.
		PartDefinition cart = parts.addOrReplaceChild("cart", CubeListBuilder.create().texOffs(0, 200).addBox(-27.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new CubeDeformation(0.0F))
				.texOffs(0, 92).addBox(22.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new CubeDeformation(0.0F))
				.texOffs(0, 0).addBox(-25.0F, -5.4F, -44.7F, 49.0F, 3.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(208, 92).addBox(16.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(208, 182).addBox(8.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(208, 272).addBox(0.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(276, 0).addBox(-7.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(0, 308).addBox(-15.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(192, 362).addBox(-23.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(400, 282).addBox(-29.0F, -2.4F, -36.7F, 58.0F, 9.0F, 7.0F, new CubeDeformation(0.0F))
				.texOffs(400, 298).addBox(-29.0F, -2.4F, 30.3F, 58.0F, 9.0F, 7.0F, new CubeDeformation(0.0F))
				, PartPose.offset(0.0F, 6.4F, 0.7F));

		// Each wheel is a hub plus a 25-long block, with three children turned -45, -90 and -135
		// degrees around x. Together they approximate a round rim. Because they are children,
		// setting this part's xRot in setupAnim turns the whole wheel. Right wheels sit at x
		// -31.73 and left wheels at 31.27.
		PartDefinition wheel_r2 = cart.addOrReplaceChild("wheel_r2", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(548, 317).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
				, PartPose.offset(-31.7273F, 4.6771F, 33.3691F));

		PartDefinition cube_r32 = wheel_r2.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(552, 528).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		PartDefinition cube_r33 = wheel_r2.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(552, 493).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		PartDefinition cube_r34 = wheel_r2.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(552, 458).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		PartDefinition wheel_r1 = cart.addOrReplaceChild("wheel_r1", CubeListBuilder.create().texOffs(180, 548).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
				.texOffs(0, 0).addBox(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
				, PartPose.offset(-31.7273F, 4.6771F, -33.6309F));

		PartDefinition cube_r35 = wheel_r1.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(300, 548).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		PartDefinition cube_r36 = wheel_r1.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(548, 282).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		PartDefinition cube_r37 = wheel_r1.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(240, 548).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		PartDefinition wheel_l2 = cart.addOrReplaceChild("wheel_l2", CubeListBuilder.create().texOffs(60, 529).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
				.texOffs(0, 0).addBox(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
				, PartPose.offset(31.2727F, 4.6771F, 33.3691F));

		PartDefinition cube_r38 = wheel_l2.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(542, 35).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		PartDefinition cube_r39 = wheel_l2.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(542, 0).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		PartDefinition cube_r40 = wheel_l2.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(120, 529).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// The 1.5272 x rotation here is replaced on every setupAnim call, which sets wheel_l1.xRot
		// in both the preview and the normal path.
		PartDefinition wheel_l1 = cart.addOrReplaceChild("wheel_l1", CubeListBuilder.create().texOffs(0, 494).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
				.texOffs(0, 0).addBox(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
				, PartPose.offsetAndRotation(31.2727F, 4.6771F, -33.6309F, 1.5272F, 0.0F, 0.0F));

		PartDefinition cube_r41 = wheel_l1.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(0, 529).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		PartDefinition cube_r42 = wheel_l1.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(120, 494).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		PartDefinition cube_r43 = wheel_l1.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(60, 494).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Side wall with four 28-tall posts at z -86, -60, -26 and 0, and three 91-long rails. Its
		// pairs of crossed braces are added below.
		PartDefinition rightWall = cart.addOrReplaceChild("rightWall", CubeListBuilder.create().texOffs(322, 583).addBox(-1.0F, -15.0F, -86.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(384, 362).addBox(-2.0F, -14.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(0, 398).addBox(-2.0F, -8.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(400, 90).addBox(-2.0F, -2.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(306, 583).addBox(-1.0F, -15.0F, -26.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(192, 308).addBox(-1.0F, -15.0F, 0.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(290, 583).addBox(-1.0F, -15.0F, -60.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				, PartPose.offset(26.0F, -8.4F, 40.3F));

		// Each brace pair uses the same box at one z position with opposite x tilts (+0.5236 and
		// -0.5236 rad, or +0.4363 and -0.4363 rad in the middle). The pair is split 1 unit apart
		// in x so the two pieces cross without overlapping.
		PartDefinition cube_r44 = rightWall.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(568, 352).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -10.6268F, 0.5236F, 0.0F, 0.0F));

		PartDefinition cube_r45 = rightWall.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(116, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -10.6268F, -0.5236F, 0.0F, 0.0F));

		PartDefinition cube_r46 = rightWall.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(468, 0).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -40.6268F, 0.4363F, 0.0F, 0.0F));

		PartDefinition cube_r47 = rightWall.addOrReplaceChild("cube_r47", CubeListBuilder.create().texOffs(400, 314).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -40.6268F, -0.4363F, 0.0F, 0.0F));

		PartDefinition cube_r48 = rightWall.addOrReplaceChild("cube_r48", CubeListBuilder.create().texOffs(58, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -70.6268F, 0.5236F, 0.0F, 0.0F));

		PartDefinition cube_r49 = rightWall.addOrReplaceChild("cube_r49", CubeListBuilder.create().texOffs(0, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -70.6268F, -0.5236F, 0.0F, 0.0F));

		// Same layout as rightWall with its coordinates recentred, turned 3.1416 rad (180 degrees)
		// around y. It sits at x -25.69, mirroring the wall onto the cart's other side.
		PartDefinition rightWall2 = cart.addOrReplaceChild("rightWall2", CubeListBuilder.create().texOffs(338, 583).addBox(-0.8077F, -11.5652F, -45.4415F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(400, 186).addBox(-1.8077F, -10.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(184, 452).addBox(-1.8077F, -4.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(368, 458).addBox(-1.8077F, 1.4348F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(584, 70).addBox(-0.8077F, -11.5652F, 14.5585F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(584, 103).addBox(-0.8077F, -11.5652F, 40.5585F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(584, 136).addBox(-0.8077F, -11.5652F, -19.4415F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				, PartPose.offsetAndRotation(-25.6923F, -11.8348F, -0.2585F, 0.0F, 3.1416F, 0.0F));

		PartDefinition cube_r50 = rightWall2.addOrReplaceChild("cube_r50", CubeListBuilder.create().texOffs(232, 583).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, 29.9317F, 0.5236F, 0.0F, 0.0F));

		PartDefinition cube_r51 = rightWall2.addOrReplaceChild("cube_r51", CubeListBuilder.create().texOffs(174, 583).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, 29.9317F, -0.5236F, 0.0F, 0.0F));

		PartDefinition cube_r52 = rightWall2.addOrReplaceChild("cube_r52", CubeListBuilder.create().texOffs(474, 314).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, -0.0683F, 0.4363F, 0.0F, 0.0F));

		PartDefinition cube_r53 = rightWall2.addOrReplaceChild("cube_r53", CubeListBuilder.create().texOffs(468, 39).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, -0.0683F, -0.4363F, 0.0F, 0.0F));

		PartDefinition cube_r54 = rightWall2.addOrReplaceChild("cube_r54", CubeListBuilder.create().texOffs(568, 414).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, -30.0683F, 0.5236F, 0.0F, 0.0F));

		PartDefinition cube_r55 = rightWall2.addOrReplaceChild("cube_r55", CubeListBuilder.create().texOffs(568, 383).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, -30.0683F, -0.5236F, 0.0F, 0.0F));

		// Same three boxes as left_support, but it hangs from the cart rather than the mangonels
		// group. Only the cart and "parts" offsets apply to it, and it tilts +0.2182 rad instead
		// of -0.6981.
		PartDefinition right_support = cart.addOrReplaceChild("right_support", CubeListBuilder.create().texOffs(86, 821).addBox(1.0F, -13.0F, -7.0F, 3.0F, 13.0F, 40.0F, new CubeDeformation(0.0F))
				.texOffs(0, 898).addBox(1.0F, -9.0F, 33.0F, 3.0F, 9.0F, 13.0F, new CubeDeformation(0.0F))
				.texOffs(102, 882).addBox(1.0F, -15.0F, 46.0F, 3.0F, 15.0F, 21.0F, new CubeDeformation(0.0F))
				, PartPose.offsetAndRotation(-20.0F, -6.4F, -32.7F, 0.0F, 0.0F, 0.2182F));

		// Every texOffs above has to fit inside this 1024 by 1024 texture size. For example, the
		// wheel block at (552, 528) needs room for its unwrapped 5 by 10 by 25 faces.
		return LayerDefinition.create(meshdefinition, 1024, 1024);
	}

	/**
	 * Draws the "parts" subtree with its current poses, including the wheel xRot values written by
	 * the last setupAnim call. The packed light, overlay and color values pass straight through.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
		parts.render(poseStack, buffer, packedLight, packedOverlay, color);
	}

	/**
	 * HierarchicalModel's own helpers work from root(), so they see the "parts" subtree rather
	 * than the wrapper part.
	 */
	@NotNull
	@Override
	public ModelPart root() {
		return parts;
	}

	/**
	 * Wheel parts belong to this one model instance, which can draw several entities. Every normal
	 * call therefore writes all four xRot values from the current entity's stored angles, even on
	 * calls that add nothing. Otherwise one cart would show another cart's wheel pose.
	 */
	@Override
	public void setupAnim(MangonelsEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Previews get a fixed pose: all four wheels are set to xRot 0 and the method returns
		// before touching the map. A preview never creates an entry and never advances anyone's
		// angles.
		if (RenderingEntityTracker.isPreviewRendering()) {
			parts.getChild("cart").getChild("wheel_l1").xRot = 0.0f;
			parts.getChild("cart").getChild("wheel_l2").xRot = 0.0f;
			parts.getChild("cart").getChild("wheel_r1").xRot = 0.0f;
			parts.getChild("cart").getChild("wheel_r2").xRot = 0.0f;
			return;
		}

		// computeIfAbsent gives a new entity zeroed angles and lastUpdateTime 0, so its first
		// frame both updates and starts from an unturned pose.
		UUID entityId = entity.getUUID();
		WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());
		
		// Only x and z are read, so vertical motion such as falling never turns the wheels. With
		// velocity (0.3, y, 0.4), speedSq is 0.09 + 0.16 = 0.25.
		double velocityX = entity.getDeltaMovement().x;
		double velocityZ = entity.getDeltaMovement().z;
		double speedSq = velocityX * velocityX + velocityZ * velocityZ;

		// Compared with the squared speed, so this is a speed of 0.01 per tick. At or below it,
		// the cart is treated as standing still.
		double speedThreshold = 0.0001;

		float leftWheelRotationToAdd = 0.0f;
		float rightWheelRotationToAdd = 0.0f;

		// Wall-clock time rather than ageInTicks, so throttling works the same whether or not the
		// game is paused.
		long currentTime = System.currentTimeMillis();
		long timeDelta = currentTime - rotationData.lastUpdateTime;
		boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

		if (shouldUpdate) {
			rotationData.lastUpdateTime = currentTime;

			if (speedSq > speedThreshold) {
				// wrapDegrees maps the yaw change into -180 to 180, so crossing the seam counts as
				// a small turn. Going from 179 to -179 gives -358, which wraps to 2.
				float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);

				// Only the size of the velocity is used, so moving backward spins the wheels the
				// same way as moving forward. With speedSq 0.25 the speed is 0.5, giving -17.5
				// degrees per accepted call.
				float wheelRotationSpeed = -(float)Math.sqrt(speedSq) * 35.0f;

				// Yaw rising by more than 0.1 degrees: the left side turns faster. With -17.5,
				// left gets -21.875 and right gets -8.75. Falling yaw swaps the two factors.
				// Within plus or minus 0.1, both sides get the full -17.5.
				if (rotationDifference > 0.1) {
					leftWheelRotationToAdd = wheelRotationSpeed * 1.25f;
					rightWheelRotationToAdd = wheelRotationSpeed * 0.5f;
				}
				else if (rotationDifference < -0.1) {
					leftWheelRotationToAdd = wheelRotationSpeed * 0.5f;
					rightWheelRotationToAdd = wheelRotationSpeed * 1.25f;
				}
				else {
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			}
			else {
				// Standing still: the spin comes from the yaw change alone. Its size is the square
				// root of the absolute yaw change, so a change of 4 degrees gives -2.
				float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);

				float wheelRotationSpeed = -(float)Math.sqrt(Math.abs(rotationDifference * 1.0f));

				// Turning in place makes the two sides turn in opposite directions: left -2 and
				// right +2 for a rising yaw, reversed for a falling one. A change of 0.1 degrees
				// or less leaves both increments at 0, so the wheels stay put.
				if (rotationDifference > 0.1) {
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = -wheelRotationSpeed;
				}
				else if (rotationDifference < -0.1) {
					leftWheelRotationToAdd = -wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			}

			// Totals are stored in degrees and keep growing with no wrap-around. Only calls that
			// passed the interval check reach this point.
			rotationData.leftWheelRotation += leftWheelRotationToAdd;
			rotationData.rightWheelRotation += rightWheelRotationToAdd;
		}

		// Both wheels on a side share one stored angle. The wheel parts are looked up by name each
		// call.
		ModelPart wheelLeft1 = parts.getChild("cart").getChild("wheel_l1");
		ModelPart wheelLeft2 = parts.getChild("cart").getChild("wheel_l2");
		ModelPart wheelRight1 = parts.getChild("cart").getChild("wheel_r1");
		ModelPart wheelRight2 = parts.getChild("cart").getChild("wheel_r2");
		
		// 0.0174533 is pi/180, which turns the stored degrees into the radians xRot expects. The
		// minus sign flips the negative totals from motion, so a cart moving forward gets a rising
		// xRot. For example, a total of -17.5 degrees gives about 0.3054 rad.
		wheelLeft1.xRot = -rotationData.leftWheelRotation * 0.0174533F;
		wheelLeft2.xRot = -rotationData.leftWheelRotation * 0.0174533F;
		wheelRight1.xRot = -rotationData.rightWheelRotation * 0.0174533F;
		wheelRight2.xRot = -rotationData.rightWheelRotation * 0.0174533F;
	}
	
	/**
	 * Removes every entity's entry, not just the ones no longer present. The next setupAnim call
	 * for any entity starts again from zero angles, so its wheels snap back to xRot 0.
	 */
	public static void clearUnusedEntities() {
		entityWheelRotations.clear();
	}
}
