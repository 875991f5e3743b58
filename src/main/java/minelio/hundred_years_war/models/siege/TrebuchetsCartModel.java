/*
 * Draws a trebuchet on a wheeled cart for TrebuchetsEntity and turns its four wheels to match how
 * the entity moves. createBodyLayer builds a tree of named parts: a "parts" root holding a
 * "trebuchets" frame and a "cart" with four wheels and two side walls. The constructor keeps the
 * "parts" child of the root it receives, and method_2828 draws everything beneath it. method_2819
 * turns each entity's horizontal velocity and the gap between two of its yaw fields into wheel
 * angles. Those angles are stored in a static map keyed by UUID, are updated at most once per 10
 * ms of wall-clock time, and are shared by every instance of the model until clearUnusedEntities
 * empties the map.
 */
package minelio.hundred_years_war.models.siege;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5597;
import net.minecraft.class_5601;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.siege.TrebuchetsEntity;

@Environment(EnvType.CLIENT)
public class TrebuchetsCartModel extends class_5597<TrebuchetsEntity> {
	/**
	 * Public so other code can name this model's layer with the same namespaced id and the "main"
	 * layer name.
	 */
	public static final class_5601 LAYER_LOCATION = new class_5601(new class_2960("hundred_years_war", "trebuchets_cart"), "main");
	/**
	 * The "parts" child of the constructor's root; rendering and every wheel lookup in method_2819
	 * go through it, so its name must match the top-level child created in createBodyLayer.
	 */
	private final class_630 parts;

	// 用于追踪每个实体的车轮旋转角度
	private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
	/**
	 * Minimum gap between two accepted updates for the same entity, which caps the increments at
	 * 100 per second per entity no matter how often method_2819 is called.
	 */
	private static final long UPDATE_INTERVAL_MS = 10; // 10ms更新频率

	/**
	 * Mutable per-entity state: running wheel angles in degrees, converted to radians only when
	 * applied, and the millisecond time of the last accepted update.
	 */
	@Environment(EnvType.CLIENT)
	private static class WheelRotationData {
		public float leftWheelRotation = 0.0F;
		public float rightWheelRotation = 0.0F;
		/**
		 * Starting at 0 means the first call for a new entity always passes the 10 ms check,
		 * because the current millisecond clock is far above 10.
		 */
		public long lastUpdateTime = 0;
	}

	public TrebuchetsCartModel(class_630 root) {
		// Looks the child up once by name, so the root must come from the definition returned by
		// createBodyLayer, which creates a child called "parts".
		this.parts = root.method_32086("parts");
	}

	/**
	 * Every method_32117 call adds a named child under the part it is called on, with its own
	 * cuboids and a pivot. Children are positioned relative to their parent, so moving a parent
	 * moves all of its children. The part names used here are the ones the constructor and
	 * method_2819 look up.
	 */
	public static class_5607 createBodyLayer() {
		class_5609 meshdefinition = new class_5609();
		class_5610 partdefinition = meshdefinition.method_32111();

		// The root child has no cuboids of its own; its pivot offset shifts both the trebuchets
		// frame and the cart together.
		class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(), class_5603.method_32090(-20.9203F, 21.2F, -21.0797F));

		// Pivot 59 units up from parts; the supports, rail and main_roll hang from this node.
		class_5610 trebuchets = parts.method_32117("trebuchets", class_5606.method_32108(), class_5603.method_32090(0.0F, -59.0F, 0.0F));

		// One long beam plus five rotated beams (cube_r1 to cube_r5) that all move with support1.
		class_5610 support1 = trebuchets.method_32117("support1", class_5606.method_32108().method_32101(1024, 0).method_32098(20.9203F, 34.8F, -67.9203F, 4.0F, 4.0F, 172.0F, new class_5605(0F)), class_5603.method_32090(0.0F, 0.0F, 0.0F));

		class_5610 cube_r1 = support1.method_32117("cube_r1", class_5606.method_32108().method_32101(1552, 273).method_32098(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new class_5605(0F)), class_5603.method_32091(29.0F, 38.0F, 0.0F, 0.0F, -0.0436F, 0.0F));

		class_5610 cube_r2 = support1.method_32117("cube_r2", class_5606.method_32108().method_32101(1024, 441).method_32098(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new class_5605(0F)), class_5603.method_32091(34.0F, 38.0F, 15.0F, 0.0F, 3.098F, 0.0F));

		class_5610 cube_r3 = support1.method_32117("cube_r3", class_5606.method_32108().method_32101(1516, 432).method_32098(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new class_5605(0F)), class_5603.method_32091(22.0F, 32.0F, 11.0F, 0.0F, 3.0543F, 0.0F));

		class_5610 cube_r4 = support1.method_32117("cube_r4", class_5606.method_32108().method_32101(1552, 336).method_32098(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new class_5605(0F)), class_5603.method_32091(33.0F, 36.0F, 36.0F, 0.0F, -0.0436F, 0.0F));

		class_5610 cube_r5 = support1.method_32117("cube_r5", class_5606.method_32108().method_32101(1024, 176).method_32098(-2.0F, -2.0F, -67.0F, 4.0F, 4.0F, 134.0F, new class_5605(0F)), class_5603.method_32091(4.9203F, 36.8F, 21.0797F, 0.0F, -3.098F, 0.0F));

		// Hangs under support1 rather than directly under trebuchets. support1's pivot sits at the
		// origin with no rotation, so this places it in the same frame as left_main_support.
		class_5610 right_main_support = support1.method_32117("right_main_support", class_5606.method_32108().method_32101(1270, 314).method_32098(16.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new class_5605(0F)).method_32101(1256, 559).method_32098(17.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new class_5605(0F)), class_5603.method_32091(-16.606F, 22.5154F, 40.3797F, 1.5708F, 0.0F, 0.0F));

		// Mirror of cube_r10: the x range is -10..30 here against -30..10 there, and the z
		// rotation is -0.9599 against 0.9599.
		class_5610 cube_r6 = right_main_support.method_32117("cube_r6", class_5606.method_32108().method_32101(1552, 415).method_32098(-10.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new class_5605(0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.9599F));

		class_5610 cube_r7 = right_main_support.method_32117("cube_r7", class_5606.method_32108().method_32101(1670, 527).method_32098(-14.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new class_5605(0F)), class_5603.method_32091(9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, 0.0873F));

		class_5610 cube_r8 = right_main_support.method_32117("cube_r8", class_5606.method_32108().method_32101(1622, 56).method_32098(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new class_5605(0F)), class_5603.method_32091(18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

		class_5610 cube_r9 = right_main_support.method_32117("cube_r9", class_5606.method_32108().method_32101(1622, 0).method_32098(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new class_5605(0F)), class_5603.method_32091(18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

		// Same two cuboid shapes as right_main_support with negated x values. Its own pivot and
		// its x rotation (1.7017 against 1.5708) differ from the right side.
		class_5610 left_main_support = trebuchets.method_32117("left_main_support", class_5606.method_32108().method_32101(1218, 441).method_32098(-21.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new class_5605(0F)).method_32101(1370, 559).method_32098(-22.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new class_5605(0F)), class_5603.method_32091(58.4466F, 21.5154F, 41.3797F, 1.7017F, 0.0F, 0.0F));

		class_5610 cube_r10 = left_main_support.method_32117("cube_r10", class_5606.method_32108().method_32101(1552, 421).method_32098(-30.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new class_5605(0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.9599F));

		class_5610 cube_r11 = left_main_support.method_32117("cube_r11", class_5606.method_32108().method_32101(1670, 535).method_32098(-8.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new class_5605(0F)), class_5603.method_32091(-9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, -0.0873F));

		class_5610 cube_r12 = left_main_support.method_32117("cube_r12", class_5606.method_32108().method_32101(1132, 604).method_32098(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new class_5605(0F)), class_5603.method_32091(-18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

		class_5610 cube_r13 = left_main_support.method_32117("cube_r13", class_5606.method_32108().method_32101(1024, 604).method_32098(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new class_5605(0F)), class_5603.method_32091(-18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

		// Four cuboids on one builder, each preceded by its own method_32101 pair. There are two
		// 42-wide crossbars at z -58 and -25 and two 124-long bars at x -13.7 and 2.3.
		class_5610 rail = trebuchets.method_32117("rail", class_5606.method_32108().method_32101(1552, 399).method_32098(-25.7F, 0.5F, -58.0F, 42.0F, 2.0F, 6.0F, new class_5605(0F)).method_32101(1300, 176).method_32098(-13.7F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new class_5605(0F)).method_32101(1552, 407).method_32098(-25.7F, 0.5F, -25.0F, 42.0F, 2.0F, 6.0F, new class_5605(0F)).method_32101(1300, 304).method_32098(2.3F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new class_5605(0F)), class_5603.method_32090(25.6203F, 32.3F, 16.0797F));

		// Three thin 122-long strips turned by ±1.5708 about z, set at x 0, -9.4 and -4.2 under
		// the rail's pivot.
		class_5610 cube_r14 = rail.method_32117("cube_r14", class_5606.method_32108().method_32101(1376, 0).method_32098(-1.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new class_5605(0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

		class_5610 cube_r15 = rail.method_32117("cube_r15", class_5606.method_32108().method_32101(1270, 432).method_32098(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new class_5605(0F)), class_5603.method_32091(-9.4F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		class_5610 cube_r16 = rail.method_32117("cube_r16", class_5606.method_32108().method_32101(1024, 314).method_32098(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new class_5605(0F)), class_5603.method_32091(-4.2F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		// Pivot at y -67.2 while its children are placed around y 93 to 96, so those offsets
		// largely cancel inside this sub-tree.
		class_5610 main_roll = trebuchets.method_32117("main_roll", class_5606.method_32108(), class_5603.method_32090(20.4203F, -67.2F, 21.0797F));

		class_5610 cube_r17 = main_roll.method_32117("cube_r17", class_5606.method_32108().method_32101(1376, 168).method_32098(-22.5F, -2.0F, -2.0F, 45.0F, 4.0F, 4.0F, new class_5605(0F)), class_5603.method_32091(0.0F, 96.0F, 10.0F, 0.0F, 1.6581F, 0.0F));

		// The largest single part, with sixteen cuboids. The (1538, 643) pair is reused for three
		// identical 22×14×3 plates at z -7, 5 and 19.
		class_5610 main_roll2 = main_roll.method_32117("main_roll2", class_5606.method_32108().method_32101(1622, 112).method_32098(-12.5F, -3.0F, -3.0F, 26.0F, 6.0F, 6.0F, new class_5605(0F)).method_32101(1648, 399).method_32098(-4.5F, -5.0F, -11.0F, 10.0F, 10.0F, 22.0F, new class_5605(0F)).method_32101(1516, 527).method_32098(-3.5F, -4.0F, 11.0F, 8.0F, 8.0F, 69.0F, new class_5605(0F)).method_32101(1552, 127).method_32098(-2.5F, -3.0F, 80.0F, 6.0F, 6.0F, 69.0F, new class_5605(0F)).method_32101(1538, 643).method_32098(-10.5F, -7.0F, -7.0F, 22.0F, 14.0F, 3.0F, new class_5605(0F)).method_32101(1538, 643).method_32098(-10.5F, -7.0F, 5.0F, 22.0F, 14.0F, 3.0F, new class_5605(0F)).method_32101(1538, 643).method_32098(-10.5F, -7.0F, 19.0F, 22.0F, 14.0F, 3.0F, new class_5605(0F)).method_32101(1024, 536).method_32098(-6.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new class_5605(0F)).method_32101(1376, 127).method_32098(-8.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new class_5605(0F)).method_32101(1248, 441).method_32098(-6.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new class_5605(0F)).method_32101(1140, 536).method_32098(5.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new class_5605(0F)).method_32101(1248, 456).method_32098(5.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new class_5605(0F)).method_32101(1252, 499).method_32098(5.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new class_5605(0F)).method_32101(1252, 510).method_32098(-6.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new class_5605(0F)).method_32101(1446, 127).method_32098(7.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new class_5605(0F)).method_32101(1474, 168).method_32098(-13.5F, -1.5F, -18.0F, 28.0F, 3.0F, 3.0F, new class_5605(0F)), class_5603.method_32090(-10.0F, 93.0F, -61.0F));

		// Tilted 0.3491 about x; its two children bone and bone2 turn with it.
		class_5610 roll_weight = main_roll.method_32117("roll_weight", class_5606.method_32108(), class_5603.method_32091(0.5F, 0.0F, -16.5F, 0.3491F, 0.0F, 0.0F));

		// bone and bone2 are built from the same two cuboid shapes listed in opposite order, with
		// different pivots and rotations.
		class_5610 bone = roll_weight.method_32117("bone", class_5606.method_32108().method_32101(1484, 604).method_32098(-4.5F, -12.5F, -11.5F, 9.0F, 16.0F, 23.0F, new class_5605(0F)).method_32101(1664, 637).method_32098(-4.5F, 3.5F, -8.5F, 9.0F, 2.0F, 17.0F, new class_5605(0F)), class_5603.method_32091(4.7451F, 94.8634F, -5.0F, 0.1062F, -0.294F, -0.9702F));

		class_5610 bone2 = roll_weight.method_32117("bone2", class_5606.method_32108().method_32101(1612, 637).method_32098(-4.5F, 3.5F, -8.5F, 9.0F, 2.0F, 17.0F, new class_5605(0F)).method_32101(1548, 604).method_32098(-4.5F, -12.5F, -11.5F, 9.0F, 16.0F, 23.0F, new class_5605(0F)), class_5603.method_32091(8.9843F, 84.0389F, -28.0F, -0.0436F, -0.2618F, -1.1345F));

		// Holds the four wheels and both walls; method_2819 finds the wheels by going through this
		// "cart" node.
		class_5610 cart = parts.method_32117("cart", class_5606.method_32108().method_32101(0, 200).method_32098(-27.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new class_5605(0F)).method_32101(0, 92).method_32098(22.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new class_5605(0F)).method_32101(0, 0).method_32098(-25.0F, -5.4F, -44.7F, 49.0F, 3.0F, 89.0F, new class_5605(0F)).method_32101(208, 92).method_32098(16.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0F)).method_32101(208, 182).method_32098(8.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0F)).method_32101(208, 272).method_32098(0.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0F)).method_32101(276, 0).method_32098(-7.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0F)).method_32101(0, 308).method_32098(-15.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0F)).method_32101(192, 362).method_32098(-23.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0F)).method_32101(400, 282).method_32098(-29.0F, -2.4F, -36.7F, 58.0F, 9.0F, 7.0F, new class_5605(0F)).method_32101(400, 298).method_32098(-29.0F, -2.4F, 30.3F, 58.0F, 9.0F, 7.0F, new class_5605(0F)), class_5603.method_32090(20.9203F, -13.8F, 21.7797F));

		// Each wheel is a small hub cuboid plus a 5×10×25 box, with three more boxes turned about
		// x by -0.7854, -1.5708 and -2.3562, steps of 0.7854. method_2819 overwrites field_3654 on
		// the wheel node itself, and its three children turn with it.
		class_5610 wheel_r2 = cart.method_32117("wheel_r2", class_5606.method_32108().method_32101(0, 0).method_32098(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0F)).method_32101(548, 317).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32090(-31.7273F, 4.6771F, 33.3691F));

		class_5610 cube_r18 = wheel_r2.method_32117("cube_r18", class_5606.method_32108().method_32101(552, 528).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		class_5610 cube_r19 = wheel_r2.method_32117("cube_r19", class_5606.method_32108().method_32101(552, 493).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		class_5610 cube_r20 = wheel_r2.method_32117("cube_r20", class_5606.method_32108().method_32101(552, 458).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Same pattern as wheel_r2 with the two cuboids listed in reverse order; its pivot z is
		// -33.6309 against 33.3691, 67 units apart.
		class_5610 wheel_r1 = cart.method_32117("wheel_r1", class_5606.method_32108().method_32101(180, 548).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0F)).method_32101(0, 0).method_32098(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0F)), class_5603.method_32090(-31.7273F, 4.6771F, -33.6309F));

		class_5610 cube_r21 = wheel_r1.method_32117("cube_r21", class_5606.method_32108().method_32101(300, 548).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		class_5610 cube_r22 = wheel_r1.method_32117("cube_r22", class_5606.method_32108().method_32101(548, 282).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		class_5610 cube_r23 = wheel_r1.method_32117("cube_r23", class_5606.method_32108().method_32101(240, 548).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Left-side twin of wheel_r2: pivot x is 31.2727 against -31.7273, and the hub cuboid
		// starts at x 2.0 instead of -3.0, on the positive-x side.
		class_5610 wheel_l2 = cart.method_32117("wheel_l2", class_5606.method_32108().method_32101(60, 529).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0F)).method_32101(0, 0).method_32098(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0F)), class_5603.method_32090(31.2727F, 4.6771F, 33.3691F));

		class_5610 cube_r24 = wheel_l2.method_32117("cube_r24", class_5606.method_32108().method_32101(542, 35).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		class_5610 cube_r25 = wheel_l2.method_32117("cube_r25", class_5606.method_32108().method_32101(542, 0).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		class_5610 cube_r26 = wheel_l2.method_32117("cube_r26", class_5606.method_32108().method_32101(120, 529).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Unlike the other three wheels, this one is defined with an x rotation of 1.5272 in its
		// pivot.
		class_5610 wheel_l1 = cart.method_32117("wheel_l1", class_5606.method_32108().method_32101(0, 494).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0F)).method_32101(0, 0).method_32098(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0F)), class_5603.method_32091(31.2727F, 4.6771F, -33.6309F, 1.5272F, 0.0F, 0.0F));

		class_5610 cube_r27 = wheel_l1.method_32117("cube_r27", class_5606.method_32108().method_32101(0, 529).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		class_5610 cube_r28 = wheel_l1.method_32117("cube_r28", class_5606.method_32108().method_32101(120, 494).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		class_5610 cube_r29 = wheel_l1.method_32117("cube_r29", class_5606.method_32108().method_32101(60, 494).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Three 91-long horizontal boards at y -14, -8 and -2 and four 28-tall posts at z -86,
		// -60, -26 and 0.
		class_5610 rightWall = cart.method_32117("rightWall", class_5606.method_32108().method_32101(322, 583).method_32098(-1.0F, -15.0F, -86.0F, 3.0F, 28.0F, 5.0F, new class_5605(0F)).method_32101(384, 362).method_32098(-2.0F, -14.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0F)).method_32101(0, 398).method_32098(-2.0F, -8.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0F)).method_32101(400, 90).method_32098(-2.0F, -2.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0F)).method_32101(306, 583).method_32098(-1.0F, -15.0F, -26.0F, 3.0F, 28.0F, 5.0F, new class_5605(0F)).method_32101(192, 308).method_32098(-1.0F, -15.0F, 0.0F, 3.0F, 28.0F, 5.0F, new class_5605(0F)).method_32101(290, 583).method_32098(-1.0F, -15.0F, -60.0F, 3.0F, 28.0F, 5.0F, new class_5605(0F)), class_5603.method_32090(26.0F, -8.4F, 40.3F));

		// cube_r30 to cube_r35 form three crossed pairs. Each pair shares a pivot z (-10.6268,
		// -40.6268, -70.6268, 30 apart), sits 0.5 either side in x, and has opposite x rotations:
		// ±0.5236 for the 28-long pieces and ±0.4363 for the 36-long ones.
		class_5610 cube_r30 = rightWall.method_32117("cube_r30", class_5606.method_32108().method_32101(568, 352).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0F)), class_5603.method_32091(-0.5F, -4.0253F, -10.6268F, 0.5236F, 0.0F, 0.0F));

		class_5610 cube_r31 = rightWall.method_32117("cube_r31", class_5606.method_32108().method_32101(116, 564).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0F)), class_5603.method_32091(0.5F, -4.0253F, -10.6268F, -0.5236F, 0.0F, 0.0F));

		class_5610 cube_r32 = rightWall.method_32117("cube_r32", class_5606.method_32108().method_32101(468, 0).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0F)), class_5603.method_32091(-0.5F, -4.0253F, -40.6268F, 0.4363F, 0.0F, 0.0F));

		class_5610 cube_r33 = rightWall.method_32117("cube_r33", class_5606.method_32108().method_32101(400, 314).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0F)), class_5603.method_32091(0.5F, -4.0253F, -40.6268F, -0.4363F, 0.0F, 0.0F));

		class_5610 cube_r34 = rightWall.method_32117("cube_r34", class_5606.method_32108().method_32101(58, 564).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0F)), class_5603.method_32091(-0.5F, -4.0253F, -70.6268F, 0.5236F, 0.0F, 0.0F));

		class_5610 cube_r35 = rightWall.method_32117("cube_r35", class_5606.method_32108().method_32101(0, 564).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0F)), class_5603.method_32091(0.5F, -4.0253F, -70.6268F, -0.5236F, 0.0F, 0.0F));

		// Same board, post and brace layout as rightWall, turned 3.1416 about y and placed at x
		// -25.6923 instead of 26.0, which puts it on the opposite side of the cart.
		class_5610 rightWall2 = cart.method_32117("rightWall2", class_5606.method_32108().method_32101(338, 583).method_32098(-0.8077F, -11.5652F, -45.4415F, 3.0F, 28.0F, 5.0F, new class_5605(0F)).method_32101(400, 186).method_32098(-1.8077F, -10.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0F)).method_32101(184, 452).method_32098(-1.8077F, -4.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0F)).method_32101(368, 458).method_32098(-1.8077F, 1.4348F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0F)).method_32101(584, 70).method_32098(-0.8077F, -11.5652F, 14.5585F, 3.0F, 28.0F, 5.0F, new class_5605(0F)).method_32101(584, 103).method_32098(-0.8077F, -11.5652F, 40.5585F, 3.0F, 28.0F, 5.0F, new class_5605(0F)).method_32101(584, 136).method_32098(-0.8077F, -11.5652F, -19.4415F, 3.0F, 28.0F, 5.0F, new class_5605(0F)), class_5603.method_32091(-25.6923F, -11.8348F, -0.2585F, 0.0F, 3.1416F, 0.0F));

		// Its braces use the same three-pair layout, at pivot z 29.9317, -0.0683 and -30.0683,
		// again 30 apart.
		class_5610 cube_r36 = rightWall2.method_32117("cube_r36", class_5606.method_32108().method_32101(232, 583).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0F)), class_5603.method_32091(-0.3077F, -0.5905F, 29.9317F, 0.5236F, 0.0F, 0.0F));

		class_5610 cube_r37 = rightWall2.method_32117("cube_r37", class_5606.method_32108().method_32101(174, 583).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0F)), class_5603.method_32091(0.6923F, -0.5905F, 29.9317F, -0.5236F, 0.0F, 0.0F));

		class_5610 cube_r38 = rightWall2.method_32117("cube_r38", class_5606.method_32108().method_32101(474, 314).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0F)), class_5603.method_32091(-0.3077F, -0.5905F, -0.0683F, 0.4363F, 0.0F, 0.0F));

		class_5610 cube_r39 = rightWall2.method_32117("cube_r39", class_5606.method_32108().method_32101(468, 39).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0F)), class_5603.method_32091(0.6923F, -0.5905F, -0.0683F, -0.4363F, 0.0F, 0.0F));

		class_5610 cube_r40 = rightWall2.method_32117("cube_r40", class_5606.method_32108().method_32101(568, 414).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0F)), class_5603.method_32091(-0.3077F, -0.5905F, -30.0683F, 0.5236F, 0.0F, 0.0F));

		class_5610 cube_r41 = rightWall2.method_32117("cube_r41", class_5606.method_32108().method_32101(568, 383).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0F)), class_5603.method_32091(0.6923F, -0.5905F, -30.0683F, -0.5236F, 0.0F, 0.0F));

		// Packs the mesh with the two 2048 values. The method_32101 pairs used above reach at most
		// 1670 in the first number and 643 in the second.
		return class_5607.method_32110(meshdefinition, 2048, 2048);
	}

	@Override
	public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Draws only through parts, passing the pose, light, overlay and colour unchanged, so
		// tinting or alpha applies to the whole trebuchet.
		parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@NotNull
	public class_630 method_32008() {
		return parts;
	}

	@Override
	public void method_2819(TrebuchetsEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// 根据移动状态与速度更新车轮转角
		UUID entityId = entity.method_5667();
		// Creates a zeroed entry the first time a UUID is seen; that entry then persists until
		// clearUnusedEntities runs.
		WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());
		double velocityX = entity.method_18798().field_1352;
		double velocityZ = entity.method_18798().field_1350;
		// Horizontal speed only; vertical velocity is ignored. For example, x 0.03 and z 0.04 give
		// speedSq 0.0025, above the 1.0E-4 threshold, which is a speed of 0.01.
		double speedSq = velocityX * velocityX + velocityZ * velocityZ;
		double speedThreshold = 1.0E-4;
		float leftWheelRotationToAdd = 0F;
		float rightWheelRotationToAdd = 0F;
		// Uses wall-clock time, not ageInTicks. A call less than 10 ms after the last accepted
		// update still applies the stored angles below but adds nothing to them.
		long currentTime = System.currentTimeMillis();
		long timeDelta = currentTime - rotationData.lastUpdateTime;
		boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;
		if (shouldUpdate) {
			// The timestamp moves forward even when both increments end up zero, such as for a
			// stationary, aligned entity, so every accepted call opens a new 10 ms window.
			rotationData.lastUpdateTime = currentTime;
			// 移动中：车轮按速度滚动，转向时左右轮转速不同
			if (speedSq > speedThreshold) {
				// The sign of this wrapped difference between field_6283 and field_6220 decides
				// which side spins faster. Values within ±0.1 count as no turn.
				float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
				// Negative, and scaled by 35 from speed. For example, speed 0.05 gives -1.75
				// degrees per accepted update.
				float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35F;
				if (rotationDifference > 0.1) {
					// With a positive difference, left gets 1.25× and right 0.5×. At -1.75 that is
					// -2.1875 for left and -0.875 for right.
					leftWheelRotationToAdd = 1.25F * wheelRotationSpeed;
					rightWheelRotationToAdd = 0.5F * wheelRotationSpeed;
				} else if (rotationDifference < -0.1) {
					// The mirror case, with the faster side swapped.
					leftWheelRotationToAdd = 0.5F * wheelRotationSpeed;
					rightWheelRotationToAdd = 1.25F * wheelRotationSpeed;
				} else {
					// Driving straight: both sides get the same speed-based increment.
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			}
			// 静止时：原地转向，左右轮反向转动
			else {
				float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
				// The increment grows with the square root of the turn gap. A gap of 4 gives -2
				// and a gap of 100 gives -10, so large gaps do not spin the wheels wildly.
				float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference * 1F));
				if (rotationDifference > 0.1) {
					// Pivoting in place: the two sides get equal and opposite increments. A gap of
					// 4 gives left -2 and right +2.
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = -wheelRotationSpeed;
				} else if (rotationDifference < -0.1) {
					leftWheelRotationToAdd = -wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			}
			// Running totals in degrees, never wrapped, so they keep growing for as long as the
			// entity moves.
			rotationData.leftWheelRotation += leftWheelRotationToAdd;
			rotationData.rightWheelRotation += rightWheelRotationToAdd;
		}
		// Walks the part tree by name on every call. These names must match "cart", "wheel_l1",
		// "wheel_l2", "wheel_r1" and "wheel_r2" in createBodyLayer.
		class_630 wheelLeft1 = parts.method_32086("cart").method_32086("wheel_l1");
		class_630 wheelLeft2 = parts.method_32086("cart").method_32086("wheel_l2");
		class_630 wheelRight1 = parts.method_32086("cart").method_32086("wheel_r1");
		class_630 wheelRight2 = parts.method_32086("cart").method_32086("wheel_r2");
		// Multiplying by 0.0174533 converts degrees to radians, and the result is negated. Both
		// left wheels share one value and both right wheels another. The angle is assigned, not
		// added, so a running total of -90 always yields about 1.5708.
		wheelLeft1.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;
		wheelLeft2.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;
		wheelRight1.field_3654 = -rotationData.rightWheelRotation * 0.0174533F;
		wheelRight2.field_3654 = -rotationData.rightWheelRotation * 0.0174533F;
	}

	/**
	 * 清除所有实体的车轮旋转数据
	 */
	public static void clearUnusedEntities() {
		// Drops every entry, including those for entities that still exist. Those entities then
		// get fresh zeroed data on their next call, so their wheels jump back to angle 0.
		entityWheelRotations.clear();
	}
}
