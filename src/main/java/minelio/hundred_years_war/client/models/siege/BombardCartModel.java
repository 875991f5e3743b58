/*
 * Builds the geometry of a bombard on a wheeled cart and turns the cart's four wheels as the
 * entity moves or turns. createBodyLayer defines the whole part tree under one "parts" node on a
 * 1024x1024 texture, and the constructor keeps that node for rendering, for root() and for the
 * name lookups in setupAnim. setupAnim reads the entity's horizontal velocity and body-yaw change,
 * adds a wheel angle per side at most once every 10 ms of wall-clock time, and writes the totals
 * into the wheels' xRot. Those totals live in a static map keyed by entity UUID and shared by
 * every instance of the model, and only clearUnusedEntities removes them.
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
import minelio.hundred_years_war.main.entity.entities.siege.BombardEntity;

/**
 * One model instance can draw many bombards, so per-entity wheel state is kept in the static map
 * rather than in the parts, and setupAnim rewrites the wheels' xRot on every call.
 */
public class BombardCartModel extends HierarchicalModel<BombardEntity> {
	/**
	 * Layer id with namespace "hundred_years_war", path "bombard_cart" and layer name "main"; the
	 * root handed to the constructor is expected to be baked from the definition that
	 * createBodyLayer returns.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bombard_cart"), "main");
	/**
	 * The "parts" child, not the mesh root; setupAnim finds the cart and wheels by name under it,
	 * so renaming "parts", "cart" or any "wheel_" node in createBodyLayer breaks those lookups.
	 */
	private final ModelPart parts;

	/**
	 * Running wheel angles for one entity, in degrees; setupAnim converts them to radians only
	 * when it writes xRot.
	 */
	private static class WheelRotationData {
		public float leftWheelRotation = 0.0f;
		public float rightWheelRotation = 0.0f;
		/**
		 * Milliseconds from System.currentTimeMillis; starting at 0 makes the first setupAnim for
		 * a new entry always pass the 10 ms check, because the current time minus 0 is far larger
		 * than 10.
		 */
		public long lastUpdateTime = 0;
	}

	/**
	 * Shared by every model instance and keyed by entity UUID; setupAnim adds an entry for each
	 * new entity it animates that isn't in preview, and nothing removes single entries:
	 * clearUnusedEntities empties the whole map.
	 */
	private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
	/**
	 * Minimum wall-clock gap between two angle increments for one entity. Below about 100 calls
	 * per second every call adds an increment, so the angle gained per second then rises and falls
	 * with how often setupAnim runs; above that, some calls only reapply the stored angles.
	 */
	private static final long UPDATE_INTERVAL_MS = 10;

	/**
	 * The root is expected to be baked from createBodyLayer, since only its "parts" child is kept.
	 */
	public BombardCartModel(ModelPart root) {
		this.parts = root.getChild("parts");
	}

	/**
	 * Offsets in PartPose are relative to the parent node and become its pivot, and rotations are
	 * in radians, so 1.5708 is a quarter turn and 3.1416 a half turn; a box's addBox origin is
	 * relative to that pivot. The tree splits into "bombard" (cannon, rings, belts and mount) and
	 * "cart" (deck, wheels and side walls), and the texture is declared as 1024x1024 at the end.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Every other part hangs from this node, so moving or rotating it moves the whole model;
		// the y offset of 24 lowers everything by 24 model units from the mesh root.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Groups the cannon and the mount under one pivot, sitting 7 units along x and 18 units up
		// (negative y) from "parts", as a sibling of the cart.
		PartDefinition bombard = parts.addOrReplaceChild("bombard", CubeListBuilder.create(), PartPose.offset(7.0F, -18.0F, 0.0F));

		// Ten pairs of a 3x1x3 plate with a 1x1x1 block centred on it and resting at the next
		// smaller y: five pairs near x 7 and five mirrored near x -10, at the same five z rows
		// (about 28.4, 14.4, -1.6, -14.6 and -27.6). For the first pair the plate spans x 6.85 to
		// 9.85 and the block 7.85 to 8.85, both centred on 8.35.
		PartDefinition cannon = bombard.addOrReplaceChild("cannon", CubeListBuilder.create().texOffs(136, 57).addBox(6.85F, 2.4248F, 28.3972F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(24, 122).addBox(7.85F, 1.4248F, 29.3972F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(124, 57).addBox(6.85F, 2.4248F, 14.3972F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(68, 122).addBox(7.85F, 1.4248F, 15.3972F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(140, 73).addBox(6.85F, 2.4248F, -1.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(18, 146).addBox(7.85F, 1.4248F, -0.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(106, 153).addBox(6.85F, 2.4248F, -14.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(148, 57).addBox(7.85F, 1.4248F, -13.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(118, 153).addBox(6.85F, 2.4248F, -27.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(68, 149).addBox(7.85F, 1.4248F, -26.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(92, 154).addBox(-9.15F, 1.4248F, 29.3972F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(128, 75).addBox(-10.15F, 2.4248F, 14.3972F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(14, 155).addBox(-9.15F, 1.4248F, 15.3972F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(68, 154).addBox(-10.15F, 2.4248F, -1.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(60, 163).addBox(-9.15F, 1.4248F, -0.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(80, 154).addBox(-10.15F, 2.4248F, -14.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(64, 163).addBox(-9.15F, 1.4248F, -13.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(154, 152).addBox(-10.15F, 2.4248F, -27.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(68, 163).addBox(-9.15F, 1.4248F, -26.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(130, 153).addBox(-10.15F, 2.4248F, 28.3972F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				, PartPose.offset(-5.85F, -10.0718F, 0.4234F));

		// Children cube_r1 to cube_r7 use a y rotation of -1.5708, which lays each box's x size
		// along the z axis; the 73-unit length of this box therefore runs front to back.
		cannon.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(0, 0).addBox(-22.7389F, -10.944F, -7.0F, 73.0F, 5.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.85F, 10.8944F, -9.2555F, 0.0F, -1.5708F, 0.0F));

		cannon.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(0, 70).addBox(-33.7389F, -11.944F, -4.0F, 44.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.15F, 11.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		cannon.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(0, 50).addBox(-33.7389F, -11.944F, -5.0F, 44.0F, 1.0F, 10.0F, new CubeDeformation(0.0F))
				.texOffs(0, 61).addBox(-33.7389F, -21.944F, -4.0F, 44.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.15F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		cannon.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(104, 61).addBox(13.2611F, -23.944F, -5.0F, 14.0F, 2.0F, 10.0F, new CubeDeformation(0.0F))
				.texOffs(108, 21).addBox(13.2611F, -21.944F, -7.0F, 14.0F, 13.0F, 14.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-17.15F, 14.8944F, -6.2555F, 0.0F, -1.5708F, 0.0F));

		cannon.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(0, 89).addBox(-33.7389F, -20.944F, -6.0F, 44.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.15F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		// The only cannon child with zero rotation, so it acts as a plain offset; its 17-unit
		// depth already lies along z.
		cannon.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(90, 79).addBox(-7.0F, -18.944F, -7.7389F, 14.0F, 14.0F, 17.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.15F, 4.8944F, 21.7445F, 0.0F, 0.0F, 0.0F));

		cannon.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(0, 79).addBox(-33.7389F, -20.944F, 5.0F, 44.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.85F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		// Each ring builds the same hoop profile from fixed child offsets: 9-tall plates at x
		// offsets 0 and 11, 1x1 strips at 1 and 10 one unit higher, and a 1-tall, 8-deep cap at
		// (11, -1). Between rings only the box x size, turned to run along z, and the ring's own z
		// offset change.
		PartDefinition ring1 = cannon.addOrReplaceChild("ring1", CubeListBuilder.create(), PartPose.offset(-11.15F, 10.8944F, -1.2555F));

		ring1.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(152, 57).addBox(-1.7389F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring1.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(152, 107).addBox(-1.7389F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring1.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(0, 113).addBox(-1.7389F, -21.944F, -4.0F, 6.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring1.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(72, 108).addBox(-1.7389F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring1.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(54, 149).addBox(-1.7389F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// Same five-cube profile as ring1 with 4-long boxes, plus two 14-long strips placed 12
		// units further along z at x offsets -6 and -17.
		PartDefinition ring2 = cannon.addOrReplaceChild("ring2", CubeListBuilder.create(), PartPose.offset(-11.15F, 10.8944F, 6.7445F));

		ring2.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(96, 153).addBox(-1.7389F, -20.944F, -6.0F, 4.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring2.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(160, 141).addBox(-1.7389F, -20.944F, -6.0F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring2.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(144, 143).addBox(-1.7389F, -21.944F, -4.0F, 4.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring2.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(5, 170).addBox(-11.7389F, -20.944F, -6.0F, 14.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.0F, 2.0F, 12.0F, 0.0F, -1.5708F, 0.0F));

		ring2.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(87, 170).addBox(-11.7389F, -20.944F, -6.0F, 14.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-17.0F, 2.0F, 12.0F, 0.0F, -1.5708F, 0.0F));

		ring2.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(130, 73).addBox(-1.7389F, -20.944F, -6.0F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring2.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(144, 152).addBox(-1.7389F, -20.944F, -6.0F, 4.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// Profile as in ring1 with 11-long boxes, placed 18 units back from ring1 along z.
		PartDefinition ring3 = cannon.addOrReplaceChild("ring3", CubeListBuilder.create(), PartPose.offset(-11.15F, 10.8944F, -19.2555F));

		ring3.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(120, 143).addBox(-1.7389F, -20.944F, -6.0F, 11.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(104, 77).addBox(-1.7389F, -20.944F, -6.0F, 11.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(108, 48).addBox(-1.7389F, -21.944F, -4.0F, 11.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(104, 75).addBox(-1.7389F, -20.944F, -6.0F, 11.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(96, 143).addBox(-1.7389F, -20.944F, -6.0F, 11.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// These boxes start at x 4.2611 instead of -1.7389, shifting them 6 units along the turned
		// axis relative to the first three rings; ring5 uses the same start.
		PartDefinition ring4 = cannon.addOrReplaceChild("ring4", CubeListBuilder.create(), PartPose.offset(-11.15F, 10.8944F, -33.2555F));

		ring4.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(152, 77).addBox(4.2611F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(154, 156).addBox(4.2611F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(112, 110).addBox(4.2611F, -21.944F, -4.0F, 6.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(0, 155).addBox(4.2611F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(152, 67).addBox(4.2611F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// The last ring, 6 units behind ring4 along z, with 5-long boxes.
		PartDefinition ring5 = cannon.addOrReplaceChild("ring5", CubeListBuilder.create(), PartPose.offset(-11.15F, 10.8944F, -39.2555F));

		ring5.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(152, 97).addBox(4.2611F, -20.944F, -6.0F, 5.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(160, 139).addBox(4.2611F, -20.944F, -6.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(140, 110).addBox(4.2611F, -21.944F, -4.0F, 5.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(140, 77).addBox(4.2611F, -20.944F, -6.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(152, 87).addBox(4.2611F, -20.944F, -6.0F, 5.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// belt6, belt2 and belt5 are identical assemblies whose top nodes differ only in z offset
		// (-32.9555, -19.9555, -6.9555, 13 units apart) and reuse the same texture regions. Each
		// has two 1x1x3 lugs 16.8 units apart in x and two quarter-turned straps, each strap
		// holding a pair of three-cube groups.
		PartDefinition belt6 = cannon.addOrReplaceChild("belt6", CubeListBuilder.create().texOffs(146, 162).addBox(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(40, 163).addBox(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(10.35F, 2.9944F, -32.9555F));

		// Strap turned a quarter about y; its 8-deep box then runs along x, and its two groups sit
		// 9.2 units either side of the strap's pivot.
		PartDefinition belt7 = belt6.addOrReplaceChild("belt7", CubeListBuilder.create().texOffs(18, 149).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

		// Three cubes tilted about x by 1.5708, 1.3788 and 0.7854 form one side of the strap; the
		// 11-long middle cube spans the height between the two short ends.
		PartDefinition bone10 = belt7.addOrReplaceChild("bone10", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		bone10.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(106, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone10.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(112, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone10.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(106, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Same three cubes as bone10, but half-turned about y and placed at z +9.2 instead of -9.2
		// (and 1 unit over in x), so they mirror bone10 across the strap.
		PartDefinition bone11 = belt7.addOrReplaceChild("bone11", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone11.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(126, 162).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone11.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(72, 142).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone11.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(116, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Second strap of belt6, 4 units closer to the lugs than belt7, built the same way with
		// its own texture regions.
		PartDefinition belt8 = belt6.addOrReplaceChild("belt8", CubeListBuilder.create().texOffs(52, 113).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

		PartDefinition bone12 = belt8.addOrReplaceChild("bone12", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		bone12.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(126, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone12.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(24, 125).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone12.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(116, 157).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone13 = belt8.addOrReplaceChild("bone13", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone13.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(30, 163).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone13.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(136, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone13.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(20, 163).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Copy of belt6 13 units further along z; the child names differ but offsets, boxes and
		// texture offsets match.
		PartDefinition belt2 = cannon.addOrReplaceChild("belt2", CubeListBuilder.create().texOffs(146, 162).addBox(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(40, 163).addBox(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(10.35F, 2.9944F, -19.9555F));

		PartDefinition belt3 = belt2.addOrReplaceChild("belt3", CubeListBuilder.create().texOffs(18, 149).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

		PartDefinition bone2 = belt3.addOrReplaceChild("bone2", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		bone2.addOrReplaceChild("cube_r47", CubeListBuilder.create().texOffs(106, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone2.addOrReplaceChild("cube_r48", CubeListBuilder.create().texOffs(112, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone2.addOrReplaceChild("cube_r49", CubeListBuilder.create().texOffs(106, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone3 = belt3.addOrReplaceChild("bone3", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone3.addOrReplaceChild("cube_r50", CubeListBuilder.create().texOffs(126, 162).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone3.addOrReplaceChild("cube_r51", CubeListBuilder.create().texOffs(72, 142).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone3.addOrReplaceChild("cube_r52", CubeListBuilder.create().texOffs(116, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition belt4 = belt2.addOrReplaceChild("belt4", CubeListBuilder.create().texOffs(52, 113).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

		PartDefinition bone4 = belt4.addOrReplaceChild("bone4", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		bone4.addOrReplaceChild("cube_r53", CubeListBuilder.create().texOffs(126, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone4.addOrReplaceChild("cube_r54", CubeListBuilder.create().texOffs(24, 125).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone4.addOrReplaceChild("cube_r55", CubeListBuilder.create().texOffs(116, 157).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone5 = belt4.addOrReplaceChild("bone5", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone5.addOrReplaceChild("cube_r56", CubeListBuilder.create().texOffs(30, 163).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone5.addOrReplaceChild("cube_r57", CubeListBuilder.create().texOffs(136, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone5.addOrReplaceChild("cube_r58", CubeListBuilder.create().texOffs(20, 163).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Third copy of belt6, another 13 units along z from belt2.
		PartDefinition belt5 = cannon.addOrReplaceChild("belt5", CubeListBuilder.create().texOffs(146, 162).addBox(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.texOffs(40, 163).addBox(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(10.35F, 2.9944F, -6.9555F));

		PartDefinition belt9 = belt5.addOrReplaceChild("belt9", CubeListBuilder.create().texOffs(18, 149).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

		PartDefinition bone6 = belt9.addOrReplaceChild("bone6", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		bone6.addOrReplaceChild("cube_r59", CubeListBuilder.create().texOffs(106, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone6.addOrReplaceChild("cube_r60", CubeListBuilder.create().texOffs(112, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone6.addOrReplaceChild("cube_r61", CubeListBuilder.create().texOffs(106, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone7 = belt9.addOrReplaceChild("bone7", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone7.addOrReplaceChild("cube_r62", CubeListBuilder.create().texOffs(126, 162).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone7.addOrReplaceChild("cube_r63", CubeListBuilder.create().texOffs(72, 142).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone7.addOrReplaceChild("cube_r64", CubeListBuilder.create().texOffs(116, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition belt10 = belt5.addOrReplaceChild("belt10", CubeListBuilder.create().texOffs(52, 113).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

		PartDefinition bone8 = belt10.addOrReplaceChild("bone8", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		bone8.addOrReplaceChild("cube_r65", CubeListBuilder.create().texOffs(126, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone8.addOrReplaceChild("cube_r66", CubeListBuilder.create().texOffs(24, 125).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone8.addOrReplaceChild("cube_r67", CubeListBuilder.create().texOffs(116, 157).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone9 = belt10.addOrReplaceChild("bone9", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone9.addOrReplaceChild("cube_r68", CubeListBuilder.create().texOffs(30, 163).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone9.addOrReplaceChild("cube_r69", CubeListBuilder.create().texOffs(136, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone9.addOrReplaceChild("cube_r70", CubeListBuilder.create().texOffs(20, 163).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Supports the cannon; its two children are turned a quarter turn about y in opposite
		// directions, so their long x sizes both lie along z but face opposite ways.
		PartDefinition mount = bombard.addOrReplaceChild("mount", CubeListBuilder.create(), PartPose.offset(-13.0F, -9.0F, -19.9F));

		// Two 5x25x5 posts 23 units apart with a 45x22x5 plate between them.
		mount.addOrReplaceChild("bone", CubeListBuilder.create().texOffs(92, 110).addBox(21.0F, -20.0F, -1.0F, 5.0F, 25.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(2, 21).addBox(-10.0F, -17.0F, -6.0F, 45.0F, 22.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(72, 110).addBox(-2.0F, -20.0F, -1.0F, 5.0F, 25.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(21.0F, 4.0F, 7.9F, 0.0F, -1.5708F, 0.0F));

		// A 30x8x6 block with two 6x1x2 pads 20 units apart on its upper face.
		mount.addOrReplaceChild("bone14", CubeListBuilder.create().texOffs(0, 99).addBox(-2.0F, 0.0F, -4.1F, 30.0F, 8.0F, 6.0F, new CubeDeformation(0.0F))
				.texOffs(108, 57).addBox(20.0F, -1.0F, -2.1F, 6.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(52, 122).addBox(0.0F, -1.0F, -2.1F, 6.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.0F, -4.0F, 22.0F, 0.0F, 1.5708F, 0.0F));

		// Frame and deck: two 5x9x99 side beams at x -27 and 22, a 49x3x89 deck, six 7x1x89 planks
		// stepped 8 units apart in x from 16.5 down to -23.5, and two 58x9x7 cross beams at z
		// -36.7 and 30.3. The large texture offsets here, up to about 982, need the 1024x1024
		// texture size set at the end.
		PartDefinition cart = parts.addOrReplaceChild("cart", CubeListBuilder.create().texOffs(398, 200).addBox(-27.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new CubeDeformation(0.0F))
				.texOffs(398, 92).addBox(22.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new CubeDeformation(0.0F))
				.texOffs(398, 0).addBox(-25.0F, -5.4F, -44.7F, 49.0F, 3.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(606, 92).addBox(16.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(606, 182).addBox(8.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(606, 272).addBox(0.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(674, 0).addBox(-7.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(398, 308).addBox(-15.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(590, 362).addBox(-23.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
				.texOffs(798, 282).addBox(-29.0F, -2.4F, -36.7F, 58.0F, 9.0F, 7.0F, new CubeDeformation(0.0F))
				.texOffs(798, 298).addBox(-29.0F, -2.4F, 30.3F, 58.0F, 9.0F, 7.0F, new CubeDeformation(0.0F))
				, PartPose.offset(0.0F, -16.6F, 0.7F));

		// Each wheel node's offset is the pivot about which setupAnim sets xRot. The base 5x10x25
		// slat is centred on that pivot, and each child is placed so it lands centred there too:
		// for cube_r72 the box centre (0, 0, 4) turns by -1.5708 to (0, 4, 0) and the (0, -4, 0)
		// offset brings it back to (0, 0, 0). With turns of 0, -0.7854, -1.5708 and -2.3562 this
		// gives four slats in 45-degree steps; the 1x4x4 hub sits on the outer face, at negative x
		// for the wheel_r nodes.
		PartDefinition wheel_r2 = cart.addOrReplaceChild("wheel_r2", CubeListBuilder.create().texOffs(946, 317).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
				.texOffs(0, 0).addBox(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-31.7273F, 4.6771F, 33.3691F));

		wheel_r2.addOrReplaceChild("cube_r71", CubeListBuilder.create().texOffs(950, 528).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_r2.addOrReplaceChild("cube_r72", CubeListBuilder.create().texOffs(950, 493).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_r2.addOrReplaceChild("cube_r73", CubeListBuilder.create().texOffs(950, 458).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Same wheel as wheel_r2 on the same side at z -33.6309; setupAnim gives both the
		// right-side angle.
		PartDefinition wheel_r1 = cart.addOrReplaceChild("wheel_r1", CubeListBuilder.create().texOffs(578, 548).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
				.texOffs(0, 0).addBox(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-31.7273F, 4.6771F, -33.6309F));

		wheel_r1.addOrReplaceChild("cube_r74", CubeListBuilder.create().texOffs(698, 548).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_r1.addOrReplaceChild("cube_r75", CubeListBuilder.create().texOffs(946, 282).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_r1.addOrReplaceChild("cube_r76", CubeListBuilder.create().texOffs(638, 548).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Sits at positive x; the hub box starts at x 2.0 instead of -3.0 so it faces outward on
		// this side, and setupAnim drives this wheel with the left-side angle.
		PartDefinition wheel_l2 = cart.addOrReplaceChild("wheel_l2", CubeListBuilder.create().texOffs(458, 529).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
				.texOffs(0, 0).addBox(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(31.2727F, 4.6771F, 33.3691F));

		wheel_l2.addOrReplaceChild("cube_r77", CubeListBuilder.create().texOffs(940, 35).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_l2.addOrReplaceChild("cube_r78", CubeListBuilder.create().texOffs(940, 0).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_l2.addOrReplaceChild("cube_r79", CubeListBuilder.create().texOffs(518, 529).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Fourth wheel, paired with wheel_l2 at z -33.6309 and sharing its angle.
		PartDefinition wheel_l1 = cart.addOrReplaceChild("wheel_l1", CubeListBuilder.create().texOffs(398, 494).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
				.texOffs(0, 0).addBox(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(31.2727F, 4.6771F, -33.6309F));

		wheel_l1.addOrReplaceChild("cube_r80", CubeListBuilder.create().texOffs(398, 529).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_l1.addOrReplaceChild("cube_r81", CubeListBuilder.create().texOffs(518, 494).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_l1.addOrReplaceChild("cube_r82", CubeListBuilder.create().texOffs(458, 494).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Side wall at x 26 above the deck: four 3x28x5 posts at z 0, -26, -60 and -86, three
		// 1x5x91 rails stepped 6 units down, and three crossed brace pairs.
		PartDefinition rightWall = cart.addOrReplaceChild("rightWall", CubeListBuilder.create().texOffs(720, 583).addBox(-1.0F, -15.0F, -86.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(782, 362).addBox(-2.0F, -14.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(398, 398).addBox(-2.0F, -8.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(798, 90).addBox(-2.0F, -2.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(704, 583).addBox(-1.0F, -15.0F, -26.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(590, 308).addBox(-1.0F, -15.0F, 0.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(688, 583).addBox(-1.0F, -15.0F, -60.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				, PartPose.offset(26.0F, -8.4F, 40.3F));

		// Each brace pair shares a pivot, with the two boxes tilted by equal and opposite x angles
		// (here ±0.5236, the middle pair ±0.4363) and set 1 unit apart in x so the crossing boxes
		// don't overlap.
		rightWall.addOrReplaceChild("cube_r83", CubeListBuilder.create().texOffs(966, 352).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -10.6268F, 0.5236F, 0.0F, 0.0F));

		rightWall.addOrReplaceChild("cube_r84", CubeListBuilder.create().texOffs(514, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -10.6268F, -0.5236F, 0.0F, 0.0F));

		rightWall.addOrReplaceChild("cube_r85", CubeListBuilder.create().texOffs(866, 0).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -40.6268F, 0.4363F, 0.0F, 0.0F));

		rightWall.addOrReplaceChild("cube_r86", CubeListBuilder.create().texOffs(798, 314).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -40.6268F, -0.4363F, 0.0F, 0.0F));

		rightWall.addOrReplaceChild("cube_r87", CubeListBuilder.create().texOffs(456, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -70.6268F, 0.5236F, 0.0F, 0.0F));

		rightWall.addOrReplaceChild("cube_r88", CubeListBuilder.create().texOffs(398, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -70.6268F, -0.5236F, 0.0F, 0.0F));

		// Half-turned about y at x -25.6923, so the same post, rail and brace layout as rightWall
		// faces the opposite side of the cart; its box and child offsets are shifted so its pivot
		// sits near the wall's middle rather than at one end.
		PartDefinition rightWall2 = cart.addOrReplaceChild("rightWall2", CubeListBuilder.create().texOffs(736, 583).addBox(-0.8077F, -11.5652F, -45.4415F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(798, 186).addBox(-1.8077F, -10.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(582, 452).addBox(-1.8077F, -4.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(766, 458).addBox(-1.8077F, 1.4348F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
				.texOffs(982, 70).addBox(-0.8077F, -11.5652F, 14.5585F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(982, 103).addBox(-0.8077F, -11.5652F, 40.5585F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(982, 136).addBox(-0.8077F, -11.5652F, -19.4415F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
				, PartPose.offsetAndRotation(-25.6923F, -11.8348F, -0.2585F, 0.0F, 3.1416F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r89", CubeListBuilder.create().texOffs(630, 583).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, 29.9317F, 0.5236F, 0.0F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r90", CubeListBuilder.create().texOffs(572, 583).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, 29.9317F, -0.5236F, 0.0F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r91", CubeListBuilder.create().texOffs(872, 314).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, -0.0683F, 0.4363F, 0.0F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r92", CubeListBuilder.create().texOffs(866, 39).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, -0.0683F, -0.4363F, 0.0F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r93", CubeListBuilder.create().texOffs(966, 414).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, -30.0683F, 0.5236F, 0.0F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r94", CubeListBuilder.create().texOffs(966, 383).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, -30.0683F, -0.5236F, 0.0F, 0.0F));

		// The texture size given here must match the image bound when rendering, or every texOffs
		// region samples the wrong area.
		return LayerDefinition.create(meshdefinition, 1024, 1024);
	}

	/**
	 * Draws only the "parts" subtree, so every part receives the same light, overlay and colour
	 * values.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	/**
	 * Returns "parts" rather than the mesh root, so the base class works from this node when it
	 * looks up or resets parts.
	 */
	@Override
	public @NotNull ModelPart root() {
		return this.parts;
	}

	/**
	 * Called before rendering each entity. Because one model instance serves every bombard, this
	 * must set all four wheels' xRot on each call; otherwise the angles left by the previously
	 * drawn entity would show.
	 */
	@Override
	public void setupAnim(BombardEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// For preview rendering the wheels are shown at rest and the method returns before
		// touching the map, so previews neither add entries nor advance any entity's stored
		// angles; those stored angles stay as they were.
		if (RenderingEntityTracker.isPreviewRendering()) {
			this.parts.getChild("cart").getChild("wheel_l1").xRot = 0.0F;
			this.parts.getChild("cart").getChild("wheel_l2").xRot = 0.0F;
			this.parts.getChild("cart").getChild("wheel_r1").xRot = 0.0F;
			this.parts.getChild("cart").getChild("wheel_r2").xRot = 0.0F;
			return;
		}

		UUID entityId = entity.getUUID();
		// A new entity starts at angle 0 on both sides with lastUpdateTime 0.
		WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

		double velocityX = entity.getDeltaMovement().x;
		double velocityZ = entity.getDeltaMovement().z;
		// Only horizontal motion counts; vertical speed is ignored. The threshold is on the
		// square, so 0.0001 corresponds to a speed of 0.01 per tick: at (0.005, 0.005) speedSq is
		// 0.00005 and the cart counts as still.
		double speedSq = velocityX * velocityX + velocityZ * velocityZ;
		double speedThreshold = 0.0001D;

		float leftWheelRotationToAdd = 0.0f;
		float rightWheelRotationToAdd = 0.0f;

		// Wall-clock time, not game ticks, decides whether to add an increment; a paused or slowed
		// game still advances the check.
		long currentTime = System.currentTimeMillis();
		long timeDelta = currentTime - rotationData.lastUpdateTime;
		// When fewer than 10 ms have passed nothing is added, but the stored angles are still
		// written to the wheels below.
		boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

		if (shouldUpdate) {
			// Stamped before the increment is worked out, so the next increment needs another 10
			// ms from this moment.
			rotationData.lastUpdateTime = currentTime;

			if (speedSq > speedThreshold) {
				// Moving: the wheels on the outside of a turn spin faster
				float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
				// Negated and scaled by 35: a horizontal speed of 0.1 gives -3.5 degrees per
				// increment.
				float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35.0f;

				// The 0.1-degree band keeps tiny yaw jitter from counting as a turn. With a speed
				// of -3.5, a positive yaw change adds -4.375 to the left side and -1.75 to the
				// right, and a negative one swaps them.
				if (rotationDifference > 0.1D) {
					leftWheelRotationToAdd = wheelRotationSpeed * 1.25F;
					rightWheelRotationToAdd = wheelRotationSpeed * 0.5F;
				} else if (rotationDifference < -0.1D) {
					leftWheelRotationToAdd = wheelRotationSpeed * 0.5F;
					rightWheelRotationToAdd = wheelRotationSpeed * 1.25F;
				} else {
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			} else {
				// Turning in place: the two sides spin in opposite directions
				float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
				// Magnitude grows with the square root of the yaw change: a change of 4 degrees
				// gives -2. A positive change then adds -2 on the left and +2 on the right, a
				// negative change the reverse, and a change within ±0.1 adds nothing to either
				// side.
				float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference * 1.0f));

				if (rotationDifference > 0.1D) {
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = -wheelRotationSpeed;
				} else if (rotationDifference < -0.1D) {
					leftWheelRotationToAdd = -wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			}
			// Angles accumulate without wrapping, so a long drive keeps growing the stored values.
			rotationData.leftWheelRotation += leftWheelRotationToAdd;
			rotationData.rightWheelRotation += rightWheelRotationToAdd;
		}

		// Looked up by name on every call; these names must match the ones created in
		// createBodyLayer.
		ModelPart wheelLeft1 = this.parts.getChild("cart").getChild("wheel_l1");
		ModelPart wheelLeft2 = this.parts.getChild("cart").getChild("wheel_l2");
		ModelPart wheelRight1 = this.parts.getChild("cart").getChild("wheel_r1");
		ModelPart wheelRight2 = this.parts.getChild("cart").getChild("wheel_r2");

		// 0.0174533 converts degrees to radians and the minus flips the direction: a stored left
		// angle of -4.375 gives an xRot of about 0.0764. Both wheels on a side take the same
		// angle, so they always turn together.
		wheelLeft1.xRot = -rotationData.leftWheelRotation * 0.0174533F;
		wheelLeft2.xRot = -rotationData.leftWheelRotation * 0.0174533F;
		wheelRight1.xRot = -rotationData.rightWheelRotation * 0.0174533F;
		wheelRight2.xRot = -rotationData.rightWheelRotation * 0.0174533F;
	}

	/**
	 * Empties the map for every entity at once, not just those no longer drawn; the next setupAnim
	 * for any entity recreates its entry at angle 0, so all wheels snap back to rest.
	 */
	public static void clearUnusedEntities() {
		entityWheelRotations.clear();
	}
}
