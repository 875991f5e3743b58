/*
 * Builds the trebuchet cart's cuboid geometry once as a 2048×2048 layer, then on each frame turns
 * the cart's four wheels about X from the entity's horizontal speed and change in body yaw.
 * createBodyLayer supplies the tree that the constructor receives, and setupAnim poses the wheels
 * in that tree before renderToBuffer draws it. Wheel angles live in one static map keyed by entity
 * UUID, which every instance of this model reads and writes. When RenderingEntityTracker reports a
 * preview render, the map is bypassed and the wheels are drawn at zero. clearUnusedEntities resets
 * the map for all entities at once.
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
import minelio.hundred_years_war.main.entity.entities.siege.TrebuchetsEntity;

/**
 * setupAnim receives the TrebuchetsEntity being drawn, and the tree passed to the constructor has
 * to be the one baked from createBodyLayer.
 */
public class TrebuchetsCartModel extends HierarchicalModel<TrebuchetsEntity> {
	/**
	 * Identifies this model's layer; the same location must be used both where the layer
	 * definition is registered and where the part is baked, or the two lookups will not meet.
	 */
	public static final ModelLayerLocation
		LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "trebuchets_cart"), "main");
	/**
	 * The "parts" child of the baked root; the frame, cart and wheels all hang beneath it, so
	 * posing or rendering it covers the whole model.
	 */
	private final ModelPart parts;
	/**
	 * Static, so every instance of this model shares one set of wheel states, and keyed by UUID so
	 * that two carts on screen keep separate angles; entries are added in setupAnim and removed
	 * only by clearUnusedEntities.
	 */
	private static final Map<UUID, WheelRotationData> ENTITY_WHEEL_ROTATIONS = new HashMap<>();
	/**
	 * Minimum wall-clock gap between angle increments: a frame that arrives 6 ms after the last
	 * update reuses the stored angles, while one that arrives 16 ms later adds a new step.
	 */
	private static final long UPDATE_INTERVAL_MS = 10; // 10 milliseconds

	/**
	 * Mutable per-entity record holding accumulated angles in degrees; the left value drives
	 * wheel_l1 and wheel_l2, and the right value drives wheel_r1 and wheel_r2.
	 */
	private static class WheelRotationData {
		public float leftWheelRotation = 0;
		public float rightWheelRotation = 0;
		/**
		 * Starts at 0, so the first setupAnim call for a new entity always passes the interval
		 * check, because the current time minus 0 is far above 10 ms.
		 */
		public long lastUpdateTime = 0;
	}

	/**
	 * getChild fails if the root has no "parts" child, so the part passed in must be baked from
	 * this model's own layer.
	 */
	public TrebuchetsCartModel(net.minecraft.client.model.geom.ModelPart root) {
		this.parts = root.getChild("parts");
	}

	/**
	 * Each child's PartPose offset and rotation are relative to its parent, so moving a parent
	 * carries everything beneath it; offsets are in model pixels, where a negative Y lifts a part.
	 * The names "parts", "cart" and the four wheel names are looked up with getChild in this
	 * class, so renaming them breaks the constructor or setupAnim.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Common parent of the frame and the cart; changing this offset shifts the entire
		// assembly.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(-20.9203F, 21.2F, -21.0797F));

		// Raises the frame group 59 pixels above "parts"; nothing in this class animates the
		// frame, so it keeps the rest pose built here.
		PartDefinition trebuchets = parts.addOrReplaceChild("trebuchets", CubeListBuilder.create(), PartPose.offset(0.0F, -59.0F, 0.0F));

		// Base beam group; with a zero offset, the poses of its children, including
		// right_main_support, measure effectively from trebuchets' origin.
		PartDefinition support1 = trebuchets.addOrReplaceChild("support1", CubeListBuilder.create().texOffs(1024, 0).addBox(20.9203F, 34.8F, -67.9203F, 4.0F, 4.0F, 172.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		support1.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(1552, 273).addBox(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(29.0F, 38.0F, 0.0F, 0.0F, -0.0436F, 0.0F));

		support1.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(1024, 441).addBox(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(34.0F, 38.0F, 15.0F, 0.0F, 3.098F, 0.0F));

		support1.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(1516, 432).addBox(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.0F, 32.0F, 11.0F, 0.0F, 3.0543F, 0.0F));

		support1.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(1552, 336).addBox(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(33.0F, 36.0F, 36.0F, 0.0F, -0.0436F, 0.0F));

		support1.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(1024, 176).addBox(-2.0F, -2.0F, -67.0F, 4.0F, 4.0F, 134.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.9203F, 36.8F, 21.0797F, 0.0F, -3.098F, 0.0F));

		// Rotated 1.5708 rad about X, so its own boxes and the braces cube_r6 to cube_r9 are
		// placed in that rotated frame rather than in support1's.
		PartDefinition right_main_support = support1.addOrReplaceChild("right_main_support", CubeListBuilder.create().texOffs(1270, 314).addBox(16.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new CubeDeformation(0.0F))
		.texOffs(1256, 559).addBox(17.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-16.606F, 22.5154F, 40.3797F, 1.5708F, 0.0F, 0.0F));

		right_main_support.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(1552, 415).addBox(-10.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.9599F));

		right_main_support.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(1670, 527).addBox(-14.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, 0.0873F));

		right_main_support.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(1622, 56).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

		right_main_support.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(1622, 0).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

		// Built with mirrored X values, but it is attached to trebuchets directly rather than to
		// support1 and tilted 1.7017 rad instead of 1.5708, so it is not an exact mirror of
		// right_main_support.
		PartDefinition left_main_support = trebuchets.addOrReplaceChild("left_main_support", CubeListBuilder.create().texOffs(1218, 441).addBox(-21.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new CubeDeformation(0.0F))
		.texOffs(1370, 559).addBox(-22.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(58.4466F, 21.5154F, 41.3797F, 1.7017F, 0.0F, 0.0F));

		left_main_support.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(1552, 421).addBox(-30.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.9599F));

		left_main_support.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(1670, 535).addBox(-8.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, -0.0873F));

		left_main_support.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(1132, 604).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

		left_main_support.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(1024, 604).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

		// Rail group: two 124-long boxes joined by two 42-wide crossbars, plus cube_r14 to
		// cube_r16, which are 122-long boxes rotated ±1.5708 rad about Z.
		PartDefinition rail = trebuchets.addOrReplaceChild("rail", CubeListBuilder.create().texOffs(1552, 399).addBox(-25.7F, 0.5F, -58.0F, 42.0F, 2.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(1300, 176).addBox(-13.7F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new CubeDeformation(0.0F))
		.texOffs(1552, 407).addBox(-25.7F, 0.5F, -25.0F, 42.0F, 2.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(1300, 304).addBox(2.3F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new CubeDeformation(0.0F)), PartPose.offset(25.6203F, 32.3F, 16.0797F));

		rail.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(1376, 0).addBox(-1.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

		rail.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(1270, 432).addBox(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.4F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		rail.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(1024, 314).addBox(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.2F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		// Empty pivot group for the arm; the large Y offsets of its children, from 93 to 96, are
		// measured from this raised origin.
		PartDefinition main_roll = trebuchets.addOrReplaceChild("main_roll", CubeListBuilder.create(), PartPose.offset(20.4203F, -67.2F, 21.0797F));

		main_roll.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(1376, 168).addBox(-22.5F, -2.0F, -2.0F, 45.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 96.0F, 10.0F, 0.0F, 1.6581F, 0.0F));

		main_roll.addOrReplaceChild("main_roll2", CubeListBuilder.create().texOffs(1622, 112).addBox(-12.5F, -3.0F, -3.0F, 26.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(1648, 399).addBox(-4.5F, -5.0F, -11.0F, 10.0F, 10.0F, 22.0F, new CubeDeformation(0.0F))
		.texOffs(1516, 527).addBox(-3.5F, -4.0F, 11.0F, 8.0F, 8.0F, 69.0F, new CubeDeformation(0.0F))
		.texOffs(1552, 127).addBox(-2.5F, -3.0F, 80.0F, 6.0F, 6.0F, 69.0F, new CubeDeformation(0.0F))
		.texOffs(1538, 643).addBox(-10.5F, -7.0F, -7.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F))
		.texOffs(1538, 643).addBox(-10.5F, -7.0F, 5.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F))
		.texOffs(1538, 643).addBox(-10.5F, -7.0F, 19.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F))
		.texOffs(1024, 536).addBox(-6.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new CubeDeformation(0.0F))
		.texOffs(1376, 127).addBox(-8.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new CubeDeformation(0.0F))
		.texOffs(1248, 441).addBox(-6.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(1140, 536).addBox(5.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new CubeDeformation(0.0F))
		.texOffs(1248, 456).addBox(5.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(1252, 499).addBox(5.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new CubeDeformation(0.0F))
		.texOffs(1252, 510).addBox(-6.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new CubeDeformation(0.0F))
		.texOffs(1446, 127).addBox(7.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new CubeDeformation(0.0F))
		.texOffs(1474, 168).addBox(-13.5F, -1.5F, -18.0F, 28.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(-10.0F, 93.0F, -61.0F));

		// Counterweight pivot tilted 0.3491 rad about X; bone and bone2 are posed inside that
		// tilted frame.
		PartDefinition roll_weight = main_roll.addOrReplaceChild("roll_weight", CubeListBuilder.create(), PartPose.offsetAndRotation(0.5F, 0.0F, -16.5F, 0.3491F, 0.0F, 0.0F));

		roll_weight.addOrReplaceChild("bone", CubeListBuilder.create().texOffs(1484, 604).addBox(-4.5F, -12.5F, -11.5F, 9.0F, 16.0F, 23.0F, new CubeDeformation(0.0F))
		.texOffs(1664, 637).addBox(-4.5F, 3.5F, -8.5F, 9.0F, 2.0F, 17.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.7451F, 94.8634F, -5.0F, 0.1062F, -0.294F, -0.9702F));

		roll_weight.addOrReplaceChild("bone2", CubeListBuilder.create().texOffs(1612, 637).addBox(-4.5F, 3.5F, -8.5F, 9.0F, 2.0F, 17.0F, new CubeDeformation(0.0F))
		.texOffs(1548, 604).addBox(-4.5F, -12.5F, -11.5F, 9.0F, 16.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(8.9843F, 84.0389F, -28.0F, -0.0436F, -0.2618F, -1.1345F));

		// Cart body: two side beams, a floor, six 7-wide deck planks and two crossbeams. The
		// wheels and both walls are its children, which is why setupAnim reaches them through
		// getChild("cart").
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
		.texOffs(400, 298).addBox(-29.0F, -2.4F, 30.3F, 58.0F, 9.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offset(20.9203F, -13.8F, 21.7797F));

		// Each wheel is a hub box and one 5×10×25 slab, plus three child slabs at −0.7854, −1.5708
		// and −2.3562 rad about X, which are 45° steps. Setting xRot on the wheel part therefore
		// turns the hub and all four slabs together about the wheel's pivot.
		PartDefinition wheel_r2 = cart.addOrReplaceChild("wheel_r2", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(548, 317).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offset(-31.7273F, 4.6771F, 33.3691F));

		// The three child slabs share the pivot (0, −4, 0) and differ only in rotation and box
		// offset; the same pattern repeats for every wheel below.
		wheel_r2.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(552, 528).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_r2.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(552, 493).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_r2.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(552, 458).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		PartDefinition wheel_r1 = cart.addOrReplaceChild("wheel_r1", CubeListBuilder.create().texOffs(180, 548).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-31.7273F, 4.6771F, -33.6309F));

		wheel_r1.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(300, 548).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_r1.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(548, 282).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_r1.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(240, 548).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		PartDefinition wheel_l2 = cart.addOrReplaceChild("wheel_l2", CubeListBuilder.create().texOffs(60, 529).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(31.2727F, 4.6771F, 33.3691F));

		wheel_l2.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(542, 35).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_l2.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(542, 0).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_l2.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(120, 529).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Unlike the other three wheels, wheel_l1 is baked with xRot 1.5272, but setupAnim assigns
		// xRot on every call, so that starting angle is replaced as soon as setupAnim runs.
		PartDefinition wheel_l1 = cart.addOrReplaceChild("wheel_l1", CubeListBuilder.create().texOffs(0, 494).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(31.2727F, 4.6771F, -33.6309F, 1.5272F, 0.0F, 0.0F));

		wheel_l1.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(0, 529).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_l1.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(120, 494).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_l1.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(60, 494).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Side wall: 28-tall posts at four Z positions and three 91-long boards, with cube_r30 to
		// cube_r35 forming pairs tilted ±0.5236 or ±0.4363 rad about X so that they cross between
		// the posts.
		PartDefinition rightWall = cart.addOrReplaceChild("rightWall", CubeListBuilder.create().texOffs(322, 583).addBox(-1.0F, -15.0F, -86.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(384, 362).addBox(-2.0F, -14.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
		.texOffs(0, 398).addBox(-2.0F, -8.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
		.texOffs(400, 90).addBox(-2.0F, -2.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
		.texOffs(306, 583).addBox(-1.0F, -15.0F, -26.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(192, 308).addBox(-1.0F, -15.0F, 0.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(290, 583).addBox(-1.0F, -15.0F, -60.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(26.0F, -8.4F, 40.3F));

		rightWall.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(568, 352).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -10.6268F, 0.5236F, 0.0F, 0.0F));

		rightWall.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(116, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -10.6268F, -0.5236F, 0.0F, 0.0F));

		rightWall.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(468, 0).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -40.6268F, 0.4363F, 0.0F, 0.0F));

		rightWall.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(400, 314).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -40.6268F, -0.4363F, 0.0F, 0.0F));

		rightWall.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(58, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -70.6268F, 0.5236F, 0.0F, 0.0F));

		rightWall.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(0, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -70.6268F, -0.5236F, 0.0F, 0.0F));

		// Same layout as rightWall, turned 3.1416 rad (a half turn) about Y, so its X and Z
		// directions flip and it sits on the opposite side of the cart.
		PartDefinition rightWall2 = cart.addOrReplaceChild("rightWall2", CubeListBuilder.create().texOffs(338, 583).addBox(-0.8077F, -11.5652F, -45.4415F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(400, 186).addBox(-1.8077F, -10.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
		.texOffs(184, 452).addBox(-1.8077F, -4.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
		.texOffs(368, 458).addBox(-1.8077F, 1.4348F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
		.texOffs(584, 70).addBox(-0.8077F, -11.5652F, 14.5585F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(584, 103).addBox(-0.8077F, -11.5652F, 40.5585F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(584, 136).addBox(-0.8077F, -11.5652F, -19.4415F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-25.6923F, -11.8348F, -0.2585F, 0.0F, 3.1416F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(232, 583).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, 29.9317F, 0.5236F, 0.0F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(174, 583).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, 29.9317F, -0.5236F, 0.0F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(474, 314).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, -0.0683F, 0.4363F, 0.0F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(468, 39).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, -0.0683F, -0.4363F, 0.0F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(568, 414).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, -30.0683F, 0.5236F, 0.0F, 0.0F));

		rightWall2.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(568, 383).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, -30.0683F, -0.5236F, 0.0F, 0.0F));

		// Texture size is declared as 2048×2048, so every texOffs above must fall inside that
		// sheet. The hubs all use texOffs(0, 0), so they sample the same area as the floor box.
		return LayerDefinition.create(meshdefinition, 2048, 2048);
	}

	/**
	 * Draws the "parts" subtree with the caller's light, overlay and packed color; because the
	 * baked root holds nothing besides parts, this draws the whole model.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	/**
	 * HierarchicalModel treats root() as the top of the tree; returning parts is equivalent to
	 * returning the baked root, since that root has no cubes and only this one child.
	 */
	@NotNull
	public ModelPart root() {
		return this.parts;
	}

	/**
	 * Called before each render of a trebuchet: it advances that entity's stored angles at most
	 * once per UPDATE_INTERVAL_MS, then writes them to the wheel parts. Only movement and body yaw
	 * are used; the limb, age, head and pitch arguments are ignored.
	 */
	@Override
	public void setupAnim(TrebuchetsEntity entity, float limbSwing, float limbSwingAmount,
						  float ageInTicks, float netHeadYaw, float headPitch) {
		// 预览渲染时使用固定角度
		if (RenderingEntityTracker.isPreviewRendering()) {
			// Returns before the map is touched, so preview renders neither create entries nor
			// advance any real entity's angles.
			parts.getChild("cart").getChild("wheel_l1").xRot = 0.0f;
			parts.getChild("cart").getChild("wheel_l2").xRot = 0.0f;
			parts.getChild("cart").getChild("wheel_r1").xRot = 0.0f;
			parts.getChild("cart").getChild("wheel_r2").xRot = 0.0f;
			return;
		}

		// 游戏内渲染时按实体分别存储轮子角度
		UUID entityId = entity.getUUID();
		// The first call for an entity stores a zeroed record, and later calls get that same
		// object, so the changes made below persist across frames.
		WheelRotationData rotationData = ENTITY_WHEEL_ROTATIONS.computeIfAbsent(entityId, id -> new WheelRotationData());
		
		// 计算移动速度
		double velocityX = entity.getDeltaMovement().x;
		double velocityZ = entity.getDeltaMovement().z;
		// Horizontal speed only, so rising or falling does not spin the wheels. Comparing squares
		// avoids a square root: the threshold of 0.0001 corresponds to a speed of 0.01.
		double speedSq = velocityX * velocityX + velocityZ * velocityZ;
		double speedThreshold = 0.0001;

		// 用来累加左右轮转动的角度
		float leftWheelRotationToAdd = 0;
		float rightWheelRotationToAdd = 0;

		long currentTime = System.currentTimeMillis();
		// Measured with the wall clock, so it is independent of game ticks and frame partial
		// ticks.
		long timeDelta = currentTime - rotationData.lastUpdateTime;
		// Frames closer than 10 ms to the last update skip the increment but still reapply the
		// stored angles below. The step size ignores timeDelta, so an update after 12 ms adds the
		// same amount as one after 100 ms.
		boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;
		
		// 只在满足时间间隔时更新角度
		if (shouldUpdate) {
			// Stamped before the movement checks, so an update that adds zero still restarts the
			// 10 ms window.
			rotationData.lastUpdateTime = currentTime;
			
			// 如果移动速度足够大，才进行轮子转动
			if (speedSq > speedThreshold) {
				// 直线或转向轮子转动
				float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO); // 转向差
				// Speed is a magnitude, so moving backwards spins the wheels the same way as
				// moving forwards. For example, speedSq 0.01 gives a speed of 0.1 and a step of
				// −3.5 degrees, which becomes a positive xRot after the negation below.
				float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35.0F; // 根据速度计算轮子转动角度

				// 根据转向差来调整轮子转动速度
				if (rotationDifference > 0.1) {
					// wrapDegrees keeps the yaw change within −180 to 180, so a turn across 359→1
					// counts as +2. A change above 0.1 degree scales a −3.5 step to −4.375 on the
					// left and −1.75 on the right; a negative change swaps them; anything within
					// ±0.1 is treated as straight.
					leftWheelRotationToAdd = wheelRotationSpeed * 1.25F; // 左轮转快
					rightWheelRotationToAdd = wheelRotationSpeed * 0.5F; // 右轮转慢
				} else if (rotationDifference < -0.1) {
					leftWheelRotationToAdd = wheelRotationSpeed * 0.5F; // 左轮转慢
					rightWheelRotationToAdd = wheelRotationSpeed * 1.25F; // 右轮转快
				} else {
					leftWheelRotationToAdd = wheelRotationSpeed; // 不转向，两轮一样转
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			} else {
				// 原地转向时，左右轮反向转动
				float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
				// Below the speed threshold, the yaw change alone drives the wheels through its
				// negated square root: a 4-degree turn gives −2, so the left total gains −2 and
				// the right gains +2, turning the sides in opposite directions.
				float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference * 1.0F));

				// Same ±0.1-degree dead band as the moving case; within it, both additions stay 0
				// and the totals hold.
				if (rotationDifference > 0.1) {
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = -wheelRotationSpeed;
				} else if (rotationDifference < -0.1) {
					leftWheelRotationToAdd = -wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			}

			// 更新每对轮胎的累计旋转角度
			rotationData.leftWheelRotation += leftWheelRotationToAdd;
			// Totals are kept in degrees and are not wrapped, so they keep growing as the cart
			// moves; only the radian conversion below reaches the model.
			rotationData.rightWheelRotation += rightWheelRotationToAdd;
		}

		// 获取轮子的ModelPart
		ModelPart wheelLeft1 = parts.getChild("cart").getChild("wheel_l1");
		// Both wheels on a side read one shared total, so they always turn together.
		ModelPart wheelLeft2 = parts.getChild("cart").getChild("wheel_l2");
		ModelPart wheelRight1 = parts.getChild("cart").getChild("wheel_r1");
		ModelPart wheelRight2 = parts.getChild("cart").getChild("wheel_r2");

		// 应用动画旋转（每次渲染都应用当前的角度，角度转弧度）
		wheelLeft1.xRot = -rotationData.leftWheelRotation * 0.0174533F;
		// Converts degrees to radians with a negation: a left total of −4.375 becomes an xRot of
		// about 0.0764. The angles are assigned even on frames that skipped the update, so the
		// wheels keep their last pose instead of falling back to the baked rest pose.
		wheelLeft2.xRot = -rotationData.leftWheelRotation * 0.0174533F;
		wheelRight1.xRot = -rotationData.rightWheelRotation * 0.0174533F;
		wheelRight2.xRot = -rotationData.rightWheelRotation * 0.0174533F;
	}
	
	/**
	 * 清空所有实体的轮子角度数据，可以定期调用此方法以防止内存泄漏
	 */
	public static void clearUnusedEntities() {
		// Drops every record, including those of entities still in view, so their wheels restart
		// from 0 degrees on the next setupAnim, which stores fresh zeroed entries.
		ENTITY_WHEEL_ROTATIONS.clear();
	}
}
