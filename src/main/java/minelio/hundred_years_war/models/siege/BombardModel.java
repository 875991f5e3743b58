/*
 * Defines the client-side look of a bombard entity as a fixed tree of named, textured boxes and
 * draws that tree. createBodyLayer builds the whole tree once, placing each child by a pivot and
 * rotation relative to its parent, and returns it with a 256 by 256 texture size. The constructor
 * takes a root baked from such a definition and keeps only its "parts" child. Rendering and the
 * part getter both use that one stored part, and the pose hook sets no angles, so this class
 * applies no per-frame movement.
 */
package minelio.hundred_years_war.models.siege;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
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

import minelio.hundred_years_war.entity.entities.siege.BombardEntity;

/**
 * The Fabric environment annotation limits this class to the client, so server-only code must not
 * reference it.
 */
@Environment(EnvType.CLIENT)
public class BombardModel extends class_5597<BombardEntity> {
	/**
	 * The key pairs the namespace and path identifier with the layer name "main". The root passed
	 * to the constructor has to come from a definition with the same child names as
	 * createBodyLayer.
	 */
	public static final class_5601 LAYER_LOCATION = new class_5601(new class_2960("hundred_years_war","bombard"), "main");
	/**
	 * This is the single subtree that is both rendered and returned as the model's part. Every box
	 * hangs below it.
	 */
	private final class_630 parts;
	/**
	 * The child name must match the "parts" name given in createBodyLayer exactly. Without a child
	 * of that name the lookup fails, so renaming one side alone breaks construction.
	 */
	public BombardModel(class_630 root) {
		this.parts = root.method_32086("parts");
	}

	/**
	 * Builds the full geometry as data only. Nothing here touches a ModelPart, so it can run
	 * before any entity exists. Pivots and boxes are in model units, and the last three values of
	 * each six-argument transform are rotations in radians about x, y and z.
	 */
	public static class_5607 createBodyLayer() {
		class_5609 meshdefinition = new class_5609();
		class_5610 partdefinition = meshdefinition.method_32111();

		// The pivot's y of 24.0 shifts every descendant down 24 units in entity model space, where
		// y grows downward. For example, cannon's y offset of -8.0718 ends up at 24 - 8.0718 =
		// 15.9282 before rotation.
		class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(), class_5603.method_32090(0.0F, 24.0F, 0.0F));

		// Each texture-offset call sets where the next box reads from the 256 by 256 texture, and
		// each box call gives an origin and then a width, height and depth. The twenty small boxes
		// come in pairs: a 3x1x3 with a 1x1x1 one unit further in on x and z, set on both sides at
		// x 6.85 and -10.15. The transform's x rotation of -0.1745 rad tilts the cannon and every
		// child below it together.
		class_5610 cannon = parts.method_32117("cannon", class_5606.method_32108().method_32101(136, 57).method_32098(6.85F, 2.4248F, 28.3972F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(24, 122).method_32098(7.85F, 1.4248F, 29.3972F, 1.0F, 1.0F, 1.0F, new class_5605(0.0F))
		.method_32101(124, 57).method_32098(6.85F, 2.4248F, 14.3972F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(68, 122).method_32098(7.85F, 1.4248F, 15.3972F, 1.0F, 1.0F, 1.0F, new class_5605(0.0F))
		.method_32101(140, 73).method_32098(6.85F, 2.4248F, -1.6028F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(18, 146).method_32098(7.85F, 1.4248F, -0.6028F, 1.0F, 1.0F, 1.0F, new class_5605(0.0F))
		.method_32101(106, 153).method_32098(6.85F, 2.4248F, -14.6028F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(148, 57).method_32098(7.85F, 1.4248F, -13.6028F, 1.0F, 1.0F, 1.0F, new class_5605(0.0F))
		.method_32101(118, 153).method_32098(6.85F, 2.4248F, -27.6028F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(68, 149).method_32098(7.85F, 1.4248F, -26.6028F, 1.0F, 1.0F, 1.0F, new class_5605(0.0F))
		.method_32101(92, 154).method_32098(-9.15F, 1.4248F, 29.3972F, 1.0F, 1.0F, 1.0F, new class_5605(0.0F))
		.method_32101(128, 75).method_32098(-10.15F, 2.4248F, 14.3972F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(14, 155).method_32098(-9.15F, 1.4248F, 15.3972F, 1.0F, 1.0F, 1.0F, new class_5605(0.0F))
		.method_32101(68, 154).method_32098(-10.15F, 2.4248F, -1.6028F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(60, 163).method_32098(-9.15F, 1.4248F, -0.6028F, 1.0F, 1.0F, 1.0F, new class_5605(0.0F))
		.method_32101(80, 154).method_32098(-10.15F, 2.4248F, -14.6028F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(64, 163).method_32098(-9.15F, 1.4248F, -13.6028F, 1.0F, 1.0F, 1.0F, new class_5605(0.0F))
		.method_32101(154, 152).method_32098(-10.15F, 2.4248F, -27.6028F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(68, 163).method_32098(-9.15F, 1.4248F, -26.6028F, 1.0F, 1.0F, 1.0F, new class_5605(0.0F))
		.method_32101(130, 153).method_32098(-10.15F, 2.4248F, 28.3972F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F))
		, class_5603.method_32091(0.15F, -8.0718F, 0.4234F, -0.1745F, 0.0F, 0.0F));

		// The y rotation of -1.5708 rad, a quarter turn, lays the box's 73-unit x length along z.
		// Most barrel pieces and ring pieces below use this turn.
		cannon.method_32117("cube_r1", class_5606.method_32108().method_32101(0, 0).method_32098(-22.7389F, -10.944F, -7.0F, 73.0F, 5.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(0.85F, 10.8944F, -9.2555F, 0.0F, -1.5708F, 0.0F));

		// Same quarter turn as cube_r1. The pivot's x of -0.15 against cube_r1's 0.85 shifts this
		// thin 44x1x8 strip one unit across.
		cannon.method_32117("cube_r2", class_5606.method_32108().method_32101(0, 70).method_32098(-33.7389F, -11.944F, -4.0F, 44.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(-0.15F, 11.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		// Two 44-long slabs share one pivot. Their y origins of -11.944 and -21.944 put them 10
		// units apart, with the 10-wide one below the 8-wide one.
		cannon.method_32117("cube_r3", class_5606.method_32108().method_32101(0, 50).method_32098(-33.7389F, -11.944F, -5.0F, 44.0F, 1.0F, 10.0F, new class_5605(0.0F))
		.method_32101(0, 61).method_32098(-33.7389F, -21.944F, -4.0F, 44.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(-0.15F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		// The two boxes stack: the 2-high one spans y -23.944 to -21.944, and the 13-high one
		// starts where it ends. The pivot's z of -4.2555 sits 3 units off the -1.2555 that the
		// barrel slabs share.
		cannon.method_32117("cube_r4", class_5606.method_32108().method_32101(104, 61).method_32098(13.2611F, -23.944F, -5.0F, 14.0F, 2.0F, 10.0F, new class_5605(0.0F))
		.method_32101(108, 21).method_32098(13.2611F, -21.944F, -7.0F, 14.0F, 13.0F, 14.0F, new class_5605(0.0F)), class_5603.method_32091(-0.15F, 10.8944F, -4.2555F, 0.0F, -1.5708F, 0.0F));

		// This slab and cube_r7 are 9-high, 1-thick side walls. Their pivots differ by 2 on x, at
		// -1.15 and 0.85, and their z origins differ, at -6.0 and 5.0.
		cannon.method_32117("cube_r5", class_5606.method_32108().method_32101(0, 89).method_32098(-33.7389F, -20.944F, -6.0F, 44.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(-1.15F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		// Unlike its siblings, this box has no rotation, so its 17-unit depth already runs along
		// z. The pivot's z of 30.7445 places it at one end of the barrel.
		cannon.method_32117("cube_r6", class_5606.method_32108().method_32101(90, 79).method_32098(-7.0F, -18.944F, -7.7389F, 14.0F, 14.0F, 17.0F, new class_5605(0.0F)), class_5603.method_32091(-0.15F, 4.8944F, 30.7445F, 0.0F, 0.0F, 0.0F));

		cannon.method_32117("cube_r7", class_5606.method_32108().method_32101(0, 79).method_32098(-33.7389F, -20.944F, 5.0F, 44.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.85F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		// The ring groups carry no boxes of their own; each is just a pivot that moves its
		// children together. The z pivots are 6.7445, -1.2555, -19.2555, -33.2555 and -39.2555 for
		// rings 2, 1, 3, 4 and 5, so moving a ring means changing only this value.
		class_5610 ring1 = cannon.method_32117("ring1", class_5606.method_32108(), class_5603.method_32090(-11.15F, 10.8944F, -1.2555F));

		// Every ring child copies the quarter turn about y, so the box's x size becomes the ring's
		// extent along the barrel. That is 6 for ring1, 4 for ring2, 11 for ring3, 6 for ring4 and
		// 5 for ring5.
		ring1.method_32117("cube_r8", class_5606.method_32108().method_32101(152, 57).method_32098(-1.7389F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// The pivot offsets of x 1 and y -1 move this 1x1 strip up and inward from cube_r8.
		// cube_r11 mirrors it at x 10, so the pair frames the inner edges.
		ring1.method_32117("cube_r9", class_5606.method_32108().method_32101(152, 107).method_32098(-1.7389F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// The pivot's x of 11.0 carries this 8-wide top piece across to the far side of the ring.
		ring1.method_32117("cube_r10", class_5606.method_32108().method_32101(0, 113).method_32098(-1.7389F, -21.944F, -4.0F, 6.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring1.method_32117("cube_r11", class_5606.method_32108().method_32101(72, 108).method_32098(-1.7389F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// This wall repeats cube_r8 at x 11, giving the ring's second 9-high side.
		ring1.method_32117("cube_r12", class_5606.method_32108().method_32101(54, 149).method_32098(-1.7389F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// ring2 has seven children, where the other rings have five. cube_r16 and cube_r17 add
		// 14-long strips offset 14 on z.
		class_5610 ring2 = cannon.method_32117("ring2", class_5606.method_32108(), class_5603.method_32090(-11.15F, 10.8944F, 6.7445F));

		ring2.method_32117("cube_r13", class_5606.method_32108().method_32101(96, 153).method_32098(-1.7389F, -20.944F, -6.0F, 4.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring2.method_32117("cube_r14", class_5606.method_32108().method_32101(160, 141).method_32098(-1.7389F, -20.944F, -6.0F, 4.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring2.method_32117("cube_r15", class_5606.method_32108().method_32101(144, 143).method_32098(-1.7389F, -21.944F, -4.0F, 4.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// The x origin of -11.7389 and the pivot's z of 14.0 push this 14-long strip past the
		// ring's 4-unit width.
		ring2.method_32117("cube_r16", class_5606.method_32108().method_32101(5, 170).method_32098(-11.7389F, -20.944F, -6.0F, 14.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(11.0F, -2.0F, 14.0F, 0.0F, -1.5708F, 0.0F));

		// Repeats cube_r16 at pivot x 0 instead of 11, so the two strips sit on opposite sides.
		ring2.method_32117("cube_r17", class_5606.method_32108().method_32101(87, 170).method_32098(-11.7389F, -20.944F, -6.0F, 14.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -2.0F, 14.0F, 0.0F, -1.5708F, 0.0F));

		ring2.method_32117("cube_r18", class_5606.method_32108().method_32101(130, 73).method_32098(-1.7389F, -20.944F, -6.0F, 4.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring2.method_32117("cube_r19", class_5606.method_32108().method_32101(144, 152).method_32098(-1.7389F, -20.944F, -6.0F, 4.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// ring3 has the widest boxes of the rings, 11 units in each child.
		class_5610 ring3 = cannon.method_32117("ring3", class_5606.method_32108(), class_5603.method_32090(-11.15F, 10.8944F, -19.2555F));

		ring3.method_32117("cube_r20", class_5606.method_32108().method_32101(120, 143).method_32098(-1.7389F, -20.944F, -6.0F, 11.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.method_32117("cube_r21", class_5606.method_32108().method_32101(104, 77).method_32098(-1.7389F, -20.944F, -6.0F, 11.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.method_32117("cube_r22", class_5606.method_32108().method_32101(108, 48).method_32098(-1.7389F, -21.944F, -4.0F, 11.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.method_32117("cube_r23", class_5606.method_32108().method_32101(104, 75).method_32098(-1.7389F, -20.944F, -6.0F, 11.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.method_32117("cube_r24", class_5606.method_32108().method_32101(96, 143).method_32098(-1.7389F, -20.944F, -6.0F, 11.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// ring4 and ring5 use an x origin of 4.2611 instead of -1.7389. After the quarter turn
		// this moves their boxes 6 units along the barrel from their pivots.
		class_5610 ring4 = cannon.method_32117("ring4", class_5606.method_32108(), class_5603.method_32090(-11.15F, 10.8944F, -33.2555F));

		ring4.method_32117("cube_r25", class_5606.method_32108().method_32101(152, 77).method_32098(4.2611F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.method_32117("cube_r26", class_5606.method_32108().method_32101(154, 156).method_32098(4.2611F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.method_32117("cube_r27", class_5606.method_32108().method_32101(112, 110).method_32098(4.2611F, -21.944F, -4.0F, 6.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.method_32117("cube_r28", class_5606.method_32108().method_32101(0, 155).method_32098(4.2611F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.method_32117("cube_r29", class_5606.method_32108().method_32101(152, 67).method_32098(4.2611F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		class_5610 ring5 = cannon.method_32117("ring5", class_5606.method_32108(), class_5603.method_32090(-11.15F, 10.8944F, -39.2555F));

		ring5.method_32117("cube_r30", class_5606.method_32108().method_32101(152, 97).method_32098(4.2611F, -20.944F, -6.0F, 5.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.method_32117("cube_r31", class_5606.method_32108().method_32101(160, 139).method_32098(4.2611F, -20.944F, -6.0F, 5.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.method_32117("cube_r32", class_5606.method_32108().method_32101(140, 110).method_32098(4.2611F, -21.944F, -4.0F, 5.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.method_32117("cube_r33", class_5606.method_32108().method_32101(140, 77).method_32098(4.2611F, -20.944F, -6.0F, 5.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.method_32117("cube_r34", class_5606.method_32108().method_32101(152, 87).method_32098(4.2611F, -20.944F, -6.0F, 5.0F, 9.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// This is the first of three identical belt groups, on belt6, belt2 and belt5. They differ
		// only in their pivot z values of -32.9555, -19.9555 and -6.9555, which are 13 units
		// apart. The two 1x1x3 boxes sit 16.8 apart on x, at -2.6 and -19.4. Editing one group
		// without the others makes them stop matching.
		class_5610 belt6 = cannon.method_32117("belt6", class_5606.method_32108().method_32101(146, 162).method_32098(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(40, 163).method_32098(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(10.35F, 2.9944F, -32.9555F));

		// The strap child is turned a quarter turn about y like the barrel. Its 8-long box then
		// runs across x, and its children inherit that turn.
		class_5610 belt7 = belt6.method_32117("belt7", class_5606.method_32108().method_32101(18, 149).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

		// The bone groups are pivot-only. Each holds three boxes whose x rotations are 1.5708 (a
		// quarter turn), 1.3788 and 0.7854 (an eighth turn), which bend the pieces into a
		// hook-like curve.
		class_5610 bone10 = belt7.method_32117("bone10", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

		bone10.method_32117("cube_r35", class_5606.method_32108().method_32101(106, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone10.method_32117("cube_r36", class_5606.method_32108().method_32101(112, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone10.method_32117("cube_r37", class_5606.method_32108().method_32101(106, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// The pivot's y rotation of 3.1416 rad, a half turn, together with z 9.2 against bone10's
		// -9.2, makes this a mirrored copy of bone10 on the opposite end.
		class_5610 bone11 = belt7.method_32117("bone11", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone11.method_32117("cube_r38", class_5606.method_32108().method_32101(126, 162).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone11.method_32117("cube_r39", class_5606.method_32108().method_32101(72, 142).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone11.method_32117("cube_r40", class_5606.method_32108().method_32101(116, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// belt8 copies belt7 with the same texture regions. Only the pivot's z changes, 4.4
		// instead of 8.4, which sets the two straps 4 units apart.
		class_5610 belt8 = belt6.method_32117("belt8", class_5606.method_32108().method_32101(52, 113).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

		class_5610 bone12 = belt8.method_32117("bone12", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

		bone12.method_32117("cube_r41", class_5606.method_32108().method_32101(126, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone12.method_32117("cube_r42", class_5606.method_32108().method_32101(24, 125).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone12.method_32117("cube_r43", class_5606.method_32108().method_32101(116, 157).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// As with bone11, a half turn about y mirrors bone12's three pieces to the strap's other
		// end.
		class_5610 bone13 = belt8.method_32117("bone13", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone13.method_32117("cube_r44", class_5606.method_32108().method_32101(30, 163).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone13.method_32117("cube_r45", class_5606.method_32108().method_32101(136, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone13.method_32117("cube_r46", class_5606.method_32108().method_32101(20, 163).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// belt2 is an identical copy of belt6 and its children, moved to pivot z -19.9555.
		class_5610 belt2 = cannon.method_32117("belt2", class_5606.method_32108().method_32101(146, 162).method_32098(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(40, 163).method_32098(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(10.35F, 2.9944F, -19.9555F));

		// The texture offsets match belt7's, so both straps draw from the same texture region.
		class_5610 belt3 = belt2.method_32117("belt3", class_5606.method_32108().method_32101(18, 149).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

		class_5610 bone2 = belt3.method_32117("bone2", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

		bone2.method_32117("cube_r47", class_5606.method_32108().method_32101(106, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone2.method_32117("cube_r48", class_5606.method_32108().method_32101(112, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone2.method_32117("cube_r49", class_5606.method_32108().method_32101(106, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		class_5610 bone3 = belt3.method_32117("bone3", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone3.method_32117("cube_r50", class_5606.method_32108().method_32101(126, 162).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone3.method_32117("cube_r51", class_5606.method_32108().method_32101(72, 142).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone3.method_32117("cube_r52", class_5606.method_32108().method_32101(116, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Matches belt8, with the pivot 4 units closer on z than belt3.
		class_5610 belt4 = belt2.method_32117("belt4", class_5606.method_32108().method_32101(52, 113).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

		class_5610 bone4 = belt4.method_32117("bone4", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

		bone4.method_32117("cube_r53", class_5606.method_32108().method_32101(126, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone4.method_32117("cube_r54", class_5606.method_32108().method_32101(24, 125).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone4.method_32117("cube_r55", class_5606.method_32108().method_32101(116, 157).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		class_5610 bone5 = belt4.method_32117("bone5", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone5.method_32117("cube_r56", class_5606.method_32108().method_32101(30, 163).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone5.method_32117("cube_r57", class_5606.method_32108().method_32101(136, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone5.method_32117("cube_r58", class_5606.method_32108().method_32101(20, 163).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// belt5 is the third copy of belt6, at pivot z -6.9555.
		class_5610 belt5 = cannon.method_32117("belt5", class_5606.method_32108().method_32101(146, 162).method_32098(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F))
		.method_32101(40, 163).method_32098(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(10.35F, 2.9944F, -6.9555F));

		// From here down to bone9, the children repeat belt6's subtree under new names, with the
		// same texture offsets, boxes and transforms.
		class_5610 belt9 = belt5.method_32117("belt9", class_5606.method_32108().method_32101(18, 149).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

		class_5610 bone6 = belt9.method_32117("bone6", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

		bone6.method_32117("cube_r59", class_5606.method_32108().method_32101(106, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone6.method_32117("cube_r60", class_5606.method_32108().method_32101(112, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone6.method_32117("cube_r61", class_5606.method_32108().method_32101(106, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		class_5610 bone7 = belt9.method_32117("bone7", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone7.method_32117("cube_r62", class_5606.method_32108().method_32101(126, 162).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone7.method_32117("cube_r63", class_5606.method_32108().method_32101(72, 142).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone7.method_32117("cube_r64", class_5606.method_32108().method_32101(116, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Repeats belt8 within this group.
		class_5610 belt10 = belt5.method_32117("belt10", class_5606.method_32108().method_32101(52, 113).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F)), class_5603.method_32091(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

		class_5610 bone8 = belt10.method_32117("bone8", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

		bone8.method_32117("cube_r65", class_5606.method_32108().method_32101(126, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone8.method_32117("cube_r66", class_5606.method_32108().method_32101(24, 125).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone8.method_32117("cube_r67", class_5606.method_32108().method_32101(116, 157).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// The last mirrored half-turn bone of the third belt group.
		class_5610 bone9 = belt10.method_32117("bone9", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone9.method_32117("cube_r68", class_5606.method_32108().method_32101(30, 163).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone9.method_32117("cube_r69", class_5606.method_32108().method_32101(136, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone9.method_32117("cube_r70", class_5606.method_32108().method_32101(20, 163).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// The mount is a child of parts, not of cannon, so cannon's -0.1745 rad tilt does not
		// apply to it. With pivot z -19.9, its 45x22x5 box starts at z 57.9 - 19.9 = 38.0 relative
		// to parts. Two 25-high posts sit behind it at x -1 and 22.
		parts.method_32117("mount", class_5606.method_32108().method_32101(2, 21).method_32098(-9.0F, -13.0F, 57.9F, 45.0F, 22.0F, 5.0F, new class_5605(0.0F))
		.method_32101(72, 110).method_32098(-1.0F, -16.0F, 62.9F, 5.0F, 25.0F, 5.0F, new class_5605(0.0F))
		.method_32101(92, 110).method_32098(22.0F, -16.0F, 62.9F, 5.0F, 25.0F, 5.0F, new class_5605(0.0F))
		.method_32101(0, 99).method_32098(-2.0F, 1.0F, -5.1F, 30.0F, 8.0F, 6.0F, new class_5605(0.0F))
		.method_32101(108, 57).method_32098(20.0F, 0.0F, -3.1F, 6.0F, 1.0F, 2.0F, new class_5605(0.0F))
		.method_32101(52, 122).method_32098(0.0F, 0.0F, -3.1F, 6.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(-13.0F, -9.0F, -19.9F));

		// The 256 by 256 size must match the texture actually used, because every texture offset
		// above is read against it. The farthest ones reach v 170, so a smaller size would push
		// boxes off the texture.
		return class_5607.method_32110(meshdefinition, 256, 256);
	}

	/**
	 * No part's angles are changed here, so the pose stays the one built in createBodyLayer. All
	 * six arguments are ignored.
	 */
	@Override
	public void method_2819(BombardEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float headYaw, float headPitch) {

	}

	@Override
	public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Passes every argument through unchanged to the stored part, which draws its whole
		// subtree. The pose stack's current transform therefore places the complete bombard,
		// including the mount.
		parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Returns the same part that render draws, so code walking the model from here sees the whole
	 * tree under "parts".
	 */
	@NotNull
	public class_630 method_32008() {
		return parts;
	}
}
