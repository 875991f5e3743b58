/*
 * Builds and animates a client-side model for MangonelsEntity. createBodyLayer declares a tree of
 * named nodes: a "cart" with four "wheel_*" nodes, and a "mangonels" group above it. The
 * constructor keeps the node called "parts" from the root it is given, and method_2828 passes its
 * arguments straight to that node's method_22699. method_2819 spins the four wheel nodes on each
 * call. Wheel angles are summed per entity UUID in a static map that every instance of the model
 * shares, so they persist across calls and instances until clearUnusedEntities empties it.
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

import minelio.hundred_years_war.entity.entities.siege.MangonelsEntity;

/**
 * Only the client loads this class, per the Fabric annotation. Only the node named "parts" is read
 * at construction, and every other node is reached through it by name, so the strings in
 * createBodyLayer and method_2819 must stay in step.
 */
@Environment(EnvType.CLIENT)
public class MangonelsCartModel extends class_5597<MangonelsEntity> {
	// This layer location should be baked with EntityRendererProvider.Context in
	// the entity renderer and passed into this model's constructor
	public static final class_5601 LAYER_LOCATION = new class_5601(
		new class_2960("hundred_years_war", "mangonels_cart"), "main");
	/**
	 * Root of everything this model draws; set once in the constructor and used both for drawing
	 * and for the wheel lookups in method_2819.
	 */
	private final class_630 parts;

	/**
	 * Each update adds a fixed step, not one scaled by elapsed time, so this caps the wheel steps
	 * at 100 per second per entity; calls that come less than 10 ms after the last update leave
	 * the angles unchanged.
	 */
	private static final long UPDATE_INTERVAL_MS = 10; // 更新间隔（毫秒）

	// 使用实体ID来存储旋转数据，避免冲突
	private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();

	/**
	 * Mutable per-entity state: two running wheel angles in degrees and the wall-clock time of
	 * their last change.
	 */
	@Environment(EnvType.CLIENT)
	private static class WheelRotationData {
		/**
		 * Running total with no wraparound; each update adds the step chosen in method_2819.
		 */
		public float leftWheelRotation = 0.0f;
		public float rightWheelRotation = 0.0f;
		/**
		 * Starts at 0, so the first call for a new entity always passes the 10 ms check and
		 * updates at once.
		 */
		public long lastUpdateTime = 0;
	}

	/**
	 * Expects a root that has a child named "parts", such as one baked from the layer returned by
	 * createBodyLayer; the other nodes are not cached here but fetched with method_32086 on each
	 * method_2819 call.
	 */
	public MangonelsCartModel(class_630 root) {
		this.parts = root.method_32086("parts");
	}

	/**
	 * Declares the full node tree in one pass and returns it through class_5607.method_32110 with
	 * 1024 and 1024. Each method_32117 call names a child, gives it a chain of method_32101 /
	 * method_32098 pairs and a class_5603 placement, and returns the child so later calls can nest
	 * under it. The names "parts", "cart" and the four "wheel_*" strings are looked up elsewhere,
	 * so renaming any of them here needs the same change there.
	 */
	public static class_5607 createBodyLayer() {
		class_5609 meshdefinition = new class_5609();
		class_5610 partdefinition = meshdefinition.method_32111();

		// No method_32098 call follows method_32108 here, so this node only groups the "mangonels"
		// and "cart" subtrees beneath it.
		class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(),
			class_5603.method_32090(0.0F, 1.0F, 0.0F));

		// Second grouping node with no cubes, placed at y -43; left_support, roll1, roll2, other
		// and top_support all hang from it, while right_support hangs from cart instead.
		class_5610 mangonels = parts.method_32117("mangonels", class_5606.method_32108(),
			class_5603.method_32090(0.0F, -43.0F, 0.0F));

		// Three cubes, each 3 in the first size value, with z starts -7, 33 and 46 and lengths 40,
		// 13 and 21, so they butt end to end from -7 to 67. right_support at the end of the method
		// repeats the same method_32098 arguments.
		mangonels.method_32117("left_support", 
			class_5606.method_32108().method_32101(0, 821)
			.method_32098(1.0F, -13.0F, -7.0F, 3.0F, 13.0F, 40.0F, new class_5605(0.0F)).
			method_32101(68, 886)
			.method_32098(1.0F, -9.0F, 33.0F, 3.0F, 9.0F, 13.0F, new class_5605(0.0F)).method_32101(108, 776)
			.method_32098(1.0F, -15.0F, 46.0F, 3.0F, 15.0F, 21.0F, new class_5605(0.0F)),

			class_5603.method_32091(-6.0F, 44.0F, -32.0F, 0.0F, 0.0F, -0.6981F));

		// Parent of the busket subtree. Two cubes run along z, from -4.4779 to 39.5221 and on to
		// 45.5221. A 36-long bar runs from x -18 to 18, capped by 2-wide blocks at -20..-18 and
		// 18..20.
		class_5610 roll1 = mangonels.method_32117("roll1",
			class_5606.method_32108().method_32101(6, 774)
				.method_32098(-2.0F, -5.0342F, -4.4779F, 4.0F, 3.0F, 44.0F, new class_5605(0.0F)).
				method_32101(48, 823)
					.method_32098(-2.0F, -5.0342F, 39.5221F, 4.0F, 3.0F, 6.0F, new class_5605(0.0F)).method_32101(108,
					768)
				.method_32098(-18.0F, -2.0F, -2.0F, 36.0F, 4.0F, 4.0F, new class_5605(0.0F)).
				method_32101(76, 908)
					.method_32098(-3.0F, -6.0F, -3.0F, 6.0F, 5.0F, 6.0F, new class_5605(0.0F)).
				method_32101(84, 919)
					.method_32098(18.0F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new class_5605(0.0F)).
				method_32101(0, 920)
					.method_32098(-20.0F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new class_5605(0.0F)),

			class_5603.method_32091(2.0F, 33.8342F, -11.5221F, 0.151F, -0.022F, 0.3056F));

		// busket's own 6x4x1 slab at z -9.5 is the zero step of eight evenly stepped copies.
		// cube_r1 to cube_r7 repeat the slab at -7.5 from a pivot two units back (net -9.5), with
		// the fifth placement value stepping by 0.7854.
		class_5610 busket = roll1.method_32117("busket",
			class_5606.method_32108().method_32101(0, 932)
				.method_32098(-3.0F, -2.0F, -9.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32090(0.0F, -3.0342F, 55.0221F));

		// First of the seven stepped copies. The sequence 0.7854, 1.5708, 2.3562, 3.1416, -2.3562,
		// -1.5708, -0.7854 covers every step except 0, which busket's own cube already supplies.
		busket.method_32117("cube_r1",
			class_5606.method_32108().method_32101(166, 917)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.7854F, 0.0F));

		busket.method_32117("cube_r2",
			class_5606.method_32108().method_32101(166, 912)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 1.5708F, 0.0F));

		busket.method_32117("cube_r3",
			class_5606.method_32108().method_32101(166, 907)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 2.3562F, 0.0F));

		busket.method_32117("cube_r4",
			class_5606.method_32108().method_32101(166, 902)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 3.1416F, 0.0F));

		busket.method_32117("cube_r5",
			class_5606.method_32108().method_32101(56, 933)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, -2.3562F, 0.0F));

		busket.method_32117("cube_r6",
			class_5606.method_32108().method_32101(162, 932)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, -1.5708F, 0.0F));

		busket.method_32117("cube_r7",
			class_5606.method_32108().method_32101(148, 932)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, -0.7854F, 0.0F));

		// Empty grouping node at its parent's origin. Its children cube_r8 to cube_r15 repeat a
		// taller 6x6x1 slab with the same eight fifth-value steps, this time including 0, and all
		// share a fourth value of 0.4363.
		class_5610 busket2 = busket.method_32117("busket2", class_5606.method_32108(),
			class_5603.method_32090(0.0F, 0.0F, 0.0F));

		busket2.method_32117("cube_r8",
			class_5606.method_32108().method_32101(84, 931)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, 0.7854F, 0.0F));

		busket2.method_32117("cube_r9",
			class_5606.method_32108().method_32101(16, 930)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, 1.5708F, 0.0F));

		busket2.method_32117("cube_r10",
			class_5606.method_32108().method_32101(124, 928)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, 2.3562F, 0.0F));

		busket2.method_32117("cube_r11",
			class_5606.method_32108().method_32101(156, 804)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, 3.1416F, 0.0F));

		busket2.method_32117("cube_r12",
			class_5606.method_32108().method_32101(156, 797)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, -2.3562F, 0.0F));

		busket2.method_32117("cube_r13",
			class_5606.method_32108().method_32101(156, 790)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, -1.5708F, 0.0F));

		busket2.method_32117("cube_r14",
			class_5606.method_32108().method_32101(156, 783)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, -0.7854F, 0.0F));

		// The zero step of busket2's set, listed last; without it the eight evenly spaced copies
		// would have a gap.
		busket2.method_32117("cube_r15",
			class_5606.method_32108().method_32101(156, 776)
				.method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, 0.0F, 0.0F));

		// Another empty grouping node at the origin. cube_r16 to cube_r23 use a 5x6x1 slab
		// starting at x 0, a pivot at y -2, a fourth value of 1.5708 and the same eight
		// fifth-value steps.
		class_5610 busket3 = busket2.method_32117("busket3", class_5606.method_32108(),
			class_5603.method_32090(0.0F, 0.0F, 0.0F));

		busket3.method_32117("cube_r16",
			class_5606.method_32108().method_32101(160, 937)
				.method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, 0.7854F, 0.0F));

		busket3.method_32117("cube_r17",
			class_5606.method_32108().method_32101(148, 937)
				.method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, 1.5708F, 0.0F));

		busket3.method_32117("cube_r18",
			class_5606.method_32108().method_32101(12, 937)
				.method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, 2.3562F, 0.0F));

		busket3.method_32117("cube_r19",
			class_5606.method_32108().method_32101(0, 937)
				.method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, 3.1416F, 0.0F));

		busket3.method_32117("cube_r20",
			class_5606.method_32108().method_32101(124, 935)
				.method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, -2.3562F, 0.0F));

		busket3.method_32117("cube_r21",
			class_5606.method_32108().method_32101(42, 935)
				.method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, -1.5708F, 0.0F));

		busket3.method_32117("cube_r22",
			class_5606.method_32108().method_32101(30, 935)
				.method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, -0.7854F, 0.0F));

		busket3.method_32117("cube_r23",
			class_5606.method_32108().method_32101(166, 922)
				.method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, 0.0F, 0.0F));

		// A 46-long bar centred on its pivot, from x -23 to 23, with two children of 1x23x1 posts.
		class_5610 roll2 = mangonels.method_32117("roll2",
			class_5606.method_32108().method_32101(102, 874)
				.method_32098(-23.0F, -2.0F, -2.0F, 46.0F, 4.0F, 4.0F, new class_5605(0.0F)),

			class_5603.method_32091(4.0F, 34.6F, 16.0F, 0.0599F, 1.5578F, 0.0609F));

		// cube_r24 and cube_r25 each put one post at each end of the bar (x 21..22 and -22..-21 in
		// roll2's terms). One pivots about the +21.5 end and the other about -21.5, with fourth
		// values of 0.7854 and -0.7854.
		roll2.method_32117("cube_r24",
			class_5606.method_32108().method_32101(144, 918)
				.method_32098(-0.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new class_5605(0.0F)).method_32101(80, 919)
				.method_32098(-43.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(21.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		roll2.method_32117("cube_r25",
			class_5606.method_32108().method_32101(76, 919)
				.method_32098(-0.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new class_5605(0.0F)).method_32101(150, 902)
				.method_32098(42.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new class_5605(0.0F)),

			class_5603.method_32091(-21.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Empty grouping node. Its children's offsets pair with its own to give whole numbers; for
		// cube_r26, 25.5-19.5=6, 44.2929-1.2929=43 and 4.5-28.5=-24.
		class_5610 other = mangonels.method_32117("other", class_5606.method_32108(),
			class_5603.method_32090(-19.5F, -1.2929F, -28.5F));

		// cube_r26 and cube_r28 use the same 32x4x2 cube at x pivots 4 apart (25.5 and 29.5), with
		// fifth values 1.5272 and 1.5708. cube_r27 is a 36-long piece with 1.5708 in both of its
		// last two slots.
		other.method_32117("cube_r26",
			class_5606.method_32108().method_32101(0, 892)
				.method_32098(-16.0F, -4.0F, -1.0F, 32.0F, 4.0F, 2.0F, new class_5605(0.0F)),

			class_5603.method_32091(25.5F, 44.2929F, 4.5F, 0.0F, 1.5272F, 0.0F));

		other.method_32117("cube_r27",
			class_5606.method_32108().method_32101(108, 812)
				.method_32098(-18.0F, -1.5F, -1.0F, 36.0F, 3.0F, 2.0F, new class_5605(0.0F)),

			class_5603.method_32091(22.0738F, 43.184F, 7.5F, 0.0F, 1.5708F, 1.5708F));

		other.method_32117("cube_r28",
			class_5606.method_32108().method_32101(0, 886)
				.method_32098(-16.0F, -4.0F, -1.0F, 32.0F, 4.0F, 2.0F, new class_5605(0.0F)),

			class_5603.method_32091(29.5F, 44.2929F, 4.5F, 0.0F, 1.5708F, 0.0F));

		// Three cubes: a 44-long beam from x -31.1465 to 12.8535, and two 34-tall posts at x
		// 6.0535 and -27.3465.
		class_5610 top_support = mangonels.method_32117("top_support",
			class_5606.method_32108()
				.method_32101(32, 898)
				.method_32098(6.0535F, -10.8535F, -2.0F, 3.0F, 34.0F, 3.0F, new class_5605(0.0F)).
				method_32101(0, 874)
					.method_32098(-31.1465F, -9.8535F, -4.0F, 44.0F, 5.0F, 7.0F, new class_5605(0.0F)).
				method_32101(44, 898)
					.method_32098(-27.3465F, -10.8535F, -2.0F, 3.0F, 34.0F, 3.0F, new class_5605(0.0F)),

			class_5603.method_32091(16.1465F, 27.8535F, 6.0F, -1.3414F, -1.5262F, 2.3004F));

		// cube_r29 and cube_r31 are the same 4x20x2 brace at x 0 and -18 with opposite sixth
		// values, -0.7854 and 0.7854. cube_r30 adds two 2x22x3 uprights 34.2 apart, at x -1 and
		// 33.2.
		top_support.method_32117("cube_r29",
			class_5606.method_32108().method_32101(100, 918)
				.method_32098(-2.0F, -9.5F, -1.0F, 4.0F, 20.0F, 2.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, 0.0F, -0.1F, 0.0F, 0.0F, -0.7854F));

		top_support.method_32117("cube_r30",
			class_5606.method_32108().method_32101(66, 908)
				.method_32098(-1.0F, -11.5F, -2.0F, 2.0F, 22.0F, 3.0F, new class_5605(0.0F)).
				method_32101(56, 898)
					.method_32098(33.2F, -11.5F, -2.0F, 2.0F, 22.0F, 3.0F, new class_5605(0.0F)),

			class_5603.method_32091(-26.2465F, 4.6465F, -8.0F, -0.7854F, 0.0F, 0.0F));

		top_support.method_32117("cube_r31",
			class_5606.method_32108().method_32101(112, 918)
				.method_32098(-2.0F, -9.5F, -1.0F, 4.0F, 20.0F, 2.0F, new class_5605(0.0F)),

			class_5603.method_32091(-18.0F, 0.0F, -0.1F, 0.0F, 0.0F, 0.7854F));

		// Two 99-long side rails at x -27 and 22, a 49x3x89 deck, six 7-wide boards stepping by 8
		// in x from 16.5 down to -23.5, and two 58-wide cross pieces at z -36.7 and 30.3. The four
		// wheel nodes, both walls and right_support are its children, which is why method_2819
		// reaches the wheels through "cart".
		class_5610 cart = parts.method_32117("cart",
			class_5606.method_32108()
				.method_32101(0, 200)
				.method_32098(-27.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new class_5605(0.0F)).
				method_32101(0, 92)
					.method_32098(22.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new class_5605(0.0F)).
				method_32101(0, 0)
					.method_32098(-25.0F, -5.4F, -44.7F, 49.0F, 3.0F, 89.0F, new class_5605(0.0F)).
				method_32101(208, 92)
					.method_32098(16.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F)).method_32101(208,
					182)
					.method_32098(8.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F)).method_32101(208,
					272)
					.method_32098(0.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F)).method_32101(276,
					0)
					.method_32098(-7.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F)).method_32101(0,
					308)
					.method_32098(-15.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F)).method_32101(192,
					362)
					.method_32098(-23.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F)).method_32101(400,
					282)
					.method_32098(-29.0F, -2.4F, -36.7F, 58.0F, 9.0F, 7.0F, new class_5605(0.0F)).
				method_32101(400, 298)
					.method_32098(-29.0F, -2.4F, 30.3F, 58.0F, 9.0F, 7.0F, new class_5605(0.0F)),

			class_5603.method_32090(0.0F, 6.4F, 0.7F));

		// Every wheel node is built alike. It has a 5x10x25 block, plus three children with blocks
		// of the same size at pivot y -4 and first values -2.3562, -1.5708 and -0.7854. A 1x4x4
		// cube sits at x -3 on the right pair and x 2 on the left pair. Right wheels sit at x
		// -31.7273 and left ones at 31.2727; the *2 nodes use z 33.3691 and the *1 nodes -33.6309.
		class_5610 wheel_r2 = cart.method_32117("wheel_r2",
			class_5606.method_32108()
				.method_32101(0, 0)
				.method_32098(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F)).method_32101(548,
				317)
				.method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32090(-31.7273F, 4.6771F, 33.3691F));

		wheel_r2.method_32117("cube_r32",
			class_5606.method_32108().method_32101(552, 528)
				.method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_r2.method_32117("cube_r33",
			class_5606.method_32108().method_32101(552, 493)
				.method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_r2.method_32117("cube_r34",
			class_5606.method_32108().method_32101(552, 458)
				.method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Same layout as wheel_r2 at negative z; method_2819 sets its field_3654 from the
		// right-hand total, as for wheel_r2.
		class_5610 wheel_r1 = cart.method_32117("wheel_r1",
			class_5606.method_32108().method_32101(180, 548)
				.method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)).
				method_32101(0, 0)
					.method_32098(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F)),

			class_5603.method_32090(-31.7273F, 4.6771F, -33.6309F));

		wheel_r1.method_32117("cube_r35",
			class_5606.method_32108().method_32101(300, 548)
				.method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_r1.method_32117("cube_r36",
			class_5606.method_32108().method_32101(548, 282)
				.method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_r1.method_32117("cube_r37",
			class_5606.method_32108().method_32101(240, 548)
				.method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Same layout at positive x; this node and wheel_l1 take their field_3654 from the
		// left-hand total.
		class_5610 wheel_l2 = cart.method_32117("wheel_l2",
			class_5606.method_32108().method_32101(60, 529)
				.method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)).
				method_32101(0, 0)
					.method_32098(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F)),

			class_5603.method_32090(31.2727F, 4.6771F, 33.3691F));

		wheel_l2.method_32117("cube_r38",
			class_5606.method_32108().method_32101(542, 35)
				.method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_l2.method_32117("cube_r39",
			class_5606.method_32108().method_32101(542, 0)
				.method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_l2.method_32117("cube_r40",
			class_5606.method_32108().method_32101(120, 529)
				.method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Unlike the other three wheel nodes, this one gets a six-value placement with a first
		// value of 1.5272; the others use the three-value form.
		class_5610 wheel_l1 = cart.method_32117("wheel_l1",
			class_5606.method_32108().method_32101(0, 494)
				.method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)).
				method_32101(0, 0)
					.method_32098(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F)),

			class_5603.method_32091(31.2727F, 4.6771F, -33.6309F, 1.5272F, 0.0F, 0.0F));

		wheel_l1.method_32117("cube_r41",
			class_5606.method_32108().method_32101(0, 529)
				.method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_l1.method_32117("cube_r42",
			class_5606.method_32108().method_32101(120, 494)
				.method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_l1.method_32117("cube_r43",
			class_5606.method_32108().method_32101(60, 494)
				.method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)),
			class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Four 3x28x5 uprights at z -86, -60, -26 and 0, with gaps of 26, 34 and 26. Three 1x5x91
		// rails at y -14, -8 and -2 span z -86 to 5.
		class_5610 rightWall = cart.method_32117("rightWall",
			class_5606.method_32108().method_32101(322, 583)
				.method_32098(-1.0F, -15.0F, -86.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F)).method_32101(
				384, 362)
				.method_32098(-2.0F, -14.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F)).method_32101(0,
				398)
				.method_32098(-2.0F, -8.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F)).method_32101(400,
				90)
				.method_32098(-2.0F, -2.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F)).method_32101(306,
				583)
				.method_32098(-1.0F, -15.0F, -26.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F)).method_32101(192,
				308)
				.method_32098(-1.0F, -15.0F, 0.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F)).method_32101(290,
				583)
				.method_32098(-1.0F, -15.0F, -60.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F)),

			class_5603.method_32090(26.0F, -8.4F, 40.3F));

		// Three crossed pairs of 1x3 braces; each pair shares y and z, with x -0.5 and 0.5 and
		// opposite fourth values. The 28-long pairs use ±0.5236 and the 36-long middle pair
		// ±0.4363. The pairs are centred at z -10.6268, -40.6268 and -70.6268, 30 apart.
		rightWall.method_32117("cube_r44",
			class_5606.method_32108().method_32101(568, 352)
				.method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)),

			class_5603.method_32091(-0.5F, -4.0253F, -10.6268F, 0.5236F, 0.0F, 0.0F));

		rightWall.method_32117("cube_r45",
			class_5606.method_32108().method_32101(116, 564)
				.method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.5F, -4.0253F, -10.6268F, -0.5236F, 0.0F, 0.0F));

		rightWall.method_32117("cube_r46",
			class_5606.method_32108().method_32101(468, 0)
				.method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F)),

			class_5603.method_32091(-0.5F, -4.0253F, -40.6268F, 0.4363F, 0.0F, 0.0F));

		rightWall.method_32117("cube_r47",
			class_5606.method_32108().method_32101(400, 314)
				.method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.5F, -4.0253F, -40.6268F, -0.4363F, 0.0F, 0.0F));

		rightWall.method_32117("cube_r48",
			class_5606.method_32108().method_32101(58, 564)
				.method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)),

			class_5603.method_32091(-0.5F, -4.0253F, -70.6268F, 0.5236F, 0.0F, 0.0F));

		rightWall.method_32117("cube_r49",
			class_5606.method_32108().method_32101(0, 564)
				.method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.5F, -4.0253F, -70.6268F, -0.5236F, 0.0F, 0.0F));

		// Same upright spacing (26, 34, 26) and three rails as rightWall, shifted by fractions and
		// given a fifth placement value of 3.1416. Its braces cube_r50 to cube_r55 follow the same
		// crossed-pair pattern at z 29.9317, -0.0683 and -30.0683.
		class_5610 rightWall2 = cart.method_32117("rightWall2",
			class_5606.method_32108()
				.method_32101(338, 583)
				.method_32098(-0.8077F, -11.5652F, -45.4415F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F)).
				method_32101(400, 186)
					.method_32098(-1.8077F, -10.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F)).
				method_32101(184, 452)
					.method_32098(-1.8077F, -4.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F)).
				method_32101(368, 458)
					.method_32098(-1.8077F, 1.4348F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F)).
				method_32101(584, 70)
					.method_32098(-0.8077F, -11.5652F, 14.5585F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F)).
				method_32101(584, 103)
					.method_32098(-0.8077F, -11.5652F, 40.5585F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F)).
				method_32101(584, 136)
					.method_32098(-0.8077F, -11.5652F, -19.4415F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F)),

			class_5603.method_32091(-25.6923F, -11.8348F, -0.2585F, 0.0F, 3.1416F, 0.0F));

		rightWall2.method_32117("cube_r50",
			class_5606.method_32108().method_32101(232, 583)
				.method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)),

			class_5603.method_32091(-0.3077F, -0.5905F, 29.9317F, 0.5236F, 0.0F, 0.0F));

		rightWall2.method_32117("cube_r51",
			class_5606.method_32108().method_32101(174, 583)
				.method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)),
			class_5603.method_32091(0.6923F, -0.5905F, 29.9317F, -0.5236F, 0.0F, 0.0F));

		rightWall2.method_32117("cube_r52",
			class_5606.method_32108().method_32101(474, 314)
				.method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F)),

			class_5603.method_32091(-0.3077F, -0.5905F, -0.0683F, 0.4363F, 0.0F, 0.0F));

		rightWall2.method_32117("cube_r53",
			class_5606.method_32108().method_32101(468, 39)
				.method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.6923F, -0.5905F, -0.0683F, -0.4363F, 0.0F, 0.0F));

		rightWall2.method_32117("cube_r54",
			class_5606.method_32108().method_32101(568, 414)
				.method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)),

			class_5603.method_32091(-0.3077F, -0.5905F, -30.0683F, 0.5236F, 0.0F, 0.0F));

		rightWall2.method_32117("cube_r55",
			class_5606.method_32108().method_32101(568, 383)
				.method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)),

			class_5603.method_32091(0.6923F, -0.5905F, -30.0683F, -0.5236F, 0.0F, 0.0F));

		// Same three method_32098 cubes as left_support, but a child of cart rather than
		// mangonels, and with a sixth value of 0.2182 instead of -0.6981.
		cart.method_32117("right_support",
			class_5606.method_32108()
				.method_32101(86, 821)
				.method_32098(1.0F, -13.0F, -7.0F, 3.0F, 13.0F, 40.0F, new class_5605(0.0F)).
				method_32101(0, 898)
					.method_32098(1.0F, -9.0F, 33.0F, 3.0F, 9.0F, 13.0F, new class_5605(0.0F)).
				method_32101(102, 882)
					.method_32098(1.0F, -15.0F, 46.0F, 3.0F, 15.0F, 21.0F, new class_5605(0.0F)),

			class_5603.method_32091(-20.0F, -6.4F, -32.7F, 0.0F, 0.0F, 0.2182F));

		// Each call allocates and returns a fresh definition; nothing is kept in a field.
		return class_5607.method_32110(meshdefinition, 1024, 1024);
	}

	/**
	 * Draws the whole tree by passing every argument unchanged to the "parts" node's method_22699;
	 * the red, green, blue and alpha values are forwarded, not applied here.
	 */
	@Override
	public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Returns the node stored by the constructor, the same one method_2828 draws.
	 */
	@NotNull
	public class_630 method_32008() {
		return parts;
	}

	/**
	 * Spins the wheels only; limbSwing, limbSwingAmount, ageInTicks, netHeadYaw and headPitch are
	 * not read. At most once per UPDATE_INTERVAL_MS, a step picked from the speed and an angle
	 * difference is added to each side's total. On every call, both totals are converted to
	 * radians and written to the four wheel nodes, so the wheels hold their last angle between
	 * updates.
	 */
	@Override
	public void method_2819(MangonelsEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch) {

		// 获取或创建该实体的旋转数据
		UUID entityId = entity.method_5667();
		// computeIfAbsent keys by UUID, so each entity keeps its own totals across model
		// instances; entries are never removed one at a time, only all at once by
		// clearUnusedEntities.
		WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId,
				id -> new WheelRotationData());

		// 根据移动速度和转向控制车轮旋转
		double velocityX = entity.method_18798().field_1352;
		// Only these two components of method_18798() are read.
		double velocityZ = entity.method_18798().field_1350;
		// A squared speed is compared with a squared threshold, so no square root is taken unless
		// the entity is moving. For example, components 0.06 and 0.08 give 0.0036+0.0064=0.01,
		// well above 0.0001.
		double speedSq = velocityX * velocityX + velocityZ * velocityZ;

		// 速度阈值，用于判断是否在移动
		double speedThreshold = 0.0001; // 0.01的平方

		// 按固定时间间隔更新车轮旋转
		float leftWheelRotationToAdd = 0.0f;
		// Both steps stay 0 unless a branch below sets them, so a skipped update, or a tiny angle
		// difference while still, adds nothing.
		float rightWheelRotationToAdd = 0.0f;

		// Wall-clock time, not ageInTicks, drives the cadence, so the spin rate depends on real
		// time and on how often this method is called.
		long currentTime = System.currentTimeMillis();
		long timeDelta = currentTime - rotationData.lastUpdateTime;
		// With a 10 ms interval, calls every 16 ms all update, while calls every 5 ms update on
		// about every second call.
		boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

		if (shouldUpdate) {
			// The timestamp advances on every update, even when nothing is added below, so
			// standing still keeps resetting the 10 ms window.
			rotationData.lastUpdateTime = currentTime;

			// Moving branch: the base step is minus 35 times the speed; speedSq 0.01 gives sqrt
			// 0.1 and a base step of -3.5 degrees. The angle difference passes through
			// class_3532.method_15393 before it is compared with ±0.1.
			if (speedSq > speedThreshold) {
				// 获取实体的转向角度
				// 正数表示向右转，负数表示向左转
				float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);

				// 基础车轮旋转速度
				float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35.0f;

				// 根据转向角度调整车轮旋转
				if (rotationDifference > 0.1) { // 向右转
					// 右转时，左侧车轮旋转更快
					leftWheelRotationToAdd = wheelRotationSpeed * 1.25f;
					// Difference above 0.1 with base -3.5: the left total gets -4.375 and the
					// right -1.75, a 2.5 to 1 ratio.
					rightWheelRotationToAdd = wheelRotationSpeed * 0.5f;
				} else if (rotationDifference < -0.1) { // 向左转
					// 左转时，左侧车轮旋转更慢
					leftWheelRotationToAdd = wheelRotationSpeed * 0.5f;
					// Difference below -0.1, the mirror case: left gets -1.75 and right -4.375.
					rightWheelRotationToAdd = wheelRotationSpeed * 1.25f;
				} else { // 直线移动
					// 直线移动时，车轮以相同速度旋转
					leftWheelRotationToAdd = wheelRotationSpeed;
					// For a difference from -0.1 to 0.1 inclusive, both sides get the base step.
					// -3.5 becomes about 0.0611 radians per update once it is negated and scaled
					// at the end.
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			} else {
				// 静止时，根据车身旋转方向判断左右车轮旋转
				float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);

				// 静止时原地旋转的速度
				float rotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference) * 1);

				// Still branch: the step is minus the square root of the absolute difference, so 4
				// gives -2 and 0.25 gives -0.5. The two sides get opposite signs and spin against
				// each other; e.g. difference 4 gives left -2 and right +2.
				if (rotationDifference > 0.1) { // 向右转（顺时针）
					// 右转时，左侧车轮向前转，右侧车轮向后转
					leftWheelRotationToAdd = rotationSpeed;
					rightWheelRotationToAdd = -rotationSpeed;
				} else if (rotationDifference < -0.1) { // 向左转（逆时针）
					// 左转时，左侧车轮向后转，右侧车轮向前转
					leftWheelRotationToAdd = -rotationSpeed;
					// Difference -4 gives left +2 and right -2. A difference from -0.1 to 0.1 adds
					// nothing to either side.
					rightWheelRotationToAdd = rotationSpeed;
				}
				// 如果角度差太小，不旋转
			}

			// 累积车轮旋转
			rotationData.leftWheelRotation += leftWheelRotationToAdd;
			// Totals are summed rather than set, so the drawn angle is the sum of every step since
			// the entry was created or last cleared.
			rotationData.rightWheelRotation += rightWheelRotationToAdd;
		}

		// 获取车轮模型部分
		class_630 wheelLeft1 = parts.method_32086("cart").method_32086("wheel_l1");
		// Looked up by name through "cart" on every call, so these strings must match those in
		// createBodyLayer.
		class_630 wheelLeft2 = parts.method_32086("cart").method_32086("wheel_l2");
		class_630 wheelRight1 = parts.method_32086("cart").method_32086("wheel_r1");
		class_630 wheelRight2 = parts.method_32086("cart").method_32086("wheel_r2");

		// 将车轮旋转（角度转弧度）应用到X轴
		// 左侧车轮沿X轴旋转
		wheelLeft1.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;
		// Both left nodes get the same value. The total is negated and multiplied by 0.0174533, so
		// a left total of -3.5 becomes about 0.0611. field_3654 is overwritten on every call, not
		// added to.
		wheelLeft2.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;

		// 右侧车轮沿X轴旋转
		wheelRight1.field_3654 = -rotationData.rightWheelRotation * 0.0174533F;
		// Same conversion from the right total. After one right-turn update with base -3.5, this
		// side reads about 0.0305 and the left side 0.0764.
		wheelRight2.field_3654 = -rotationData.rightWheelRotation * 0.0174533F;
	}

	/**
	 * 清空所有实体的车轮旋转数据（用于内存管理）
	 */
	public static void clearUnusedEntities() {
		// Removes every entry in the map regardless of entity. The next method_2819 call for any
		// entity creates fresh data, so its wheels restart from 0 and update at once.
		entityWheelRotations.clear();
	}
}
