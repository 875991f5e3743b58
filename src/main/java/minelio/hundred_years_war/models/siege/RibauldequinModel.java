/*
 * Builds the client-side mesh of a wheeled, five-tube gun carriage and animates its two wheels
 * from each entity's motion. createBodyLayer defines the part tree once under a root child named
 * parts. The constructor keeps that child, and each call to method_2819 looks up wheel_l and
 * wheel_r by name and sets their pitch. Wheel angles build up in degrees in a static map keyed by
 * entity UUID, which every instance of this model shares, and they advance at most once per 10 ms
 * of wall-clock time. clearUnusedEntities empties that map, so every wheel starts again from zero
 * on its next frame.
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

import minelio.hundred_years_war.entity.entities.siege.RibauldequinEntity;

/**
 * Client-only model for RibauldequinEntity; all geometry sits under the single parts child, which
 * both rendering and method_32008 hand out.
 */
@Environment(EnvType.CLIENT)
public class RibauldequinModel extends class_5597<RibauldequinEntity> {
    public static final class_5601 LAYER_LOCATION = new class_5601(
        new class_2960("hundred_years_war", "ribauldequin"), 
        "main"
    );
    /**
     * Child named parts; every other part descends from it, so rendering it draws the whole mesh,
     * and the wheel lookups start from it.
     */
    private final class_630 parts;
    
    // 车轮旋转的数据
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
    /**
     * Minimum wall-clock gap between wheel updates for one entity; the angle added per update is
     * fixed and not scaled by elapsed time, so this gap limits how often the angles advance.
     */
    private static final long UPDATE_INTERVAL_MS = 10L; // 更新间隔10ms
    
    /**
     * Per-entity wheel state; the angles are cumulative degrees and are never wrapped, so they
     * keep growing while the entity moves.
     */
    @Environment(EnvType.CLIENT)
    private static class WheelRotationData {
        public float leftWheelRotation = 0.0f;
        public float rightWheelRotation = 0.0f;
        /**
         * Starts at 0, so the first method_2819 call for a new entity always passes the 10 ms
         * gate.
         */
        public long lastUpdateTime = 0;
    }

	/**
	 * Expects a root whose tree was built by createBodyLayer, since it keeps only the child named
	 * parts.
	 */
	public RibauldequinModel(class_630 root) {
		this.parts = root.method_32086("parts");
	}

	/**
	 * Builds the mesh on a 512 by 512 texture: a parts root offset 24 units down, two wheels, a
	 * support frame, a block holding five tubes, and a handle. Each method_32117 call adds a named
	 * child with its boxes and pivot, and method_32101 sets the texture offset for the boxes that
	 * follow it. The names wheel_l and wheel_r are looked up again in method_2819 and must stay in
	 * step with it.
	 */
	public static class_5607 createBodyLayer() {
		class_5609 meshdefinition = new class_5609();
		class_5610 partdefinition = meshdefinition.method_32111();

		class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(), class_5603.method_32090(0.0F, 24.0F, 0.0F));

		// The left wheel pivots at x 22.5; its own boxes are one rim segment at angle zero and the
		// hub, and a change to this pivot's pitch turns every child below it.
		class_5610 wheel_l = parts.method_32117("wheel_l", class_5606.method_32108().method_32101(0, 323).method_32098(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
		.method_32101(40, 323).method_32098(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new class_5605(0.0F)), class_5603.method_32090(22.5F, -19.0F, -8.0F));

		// Spokes: eight 1x17x4 bars around the pivot at odd multiples of pi/8 (0.3927, 1.1781,
		// 1.9635, 2.7489 and their negatives), so each sits between two rim segments.
		wheel_l.method_32117("cube_r1", class_5606.method_32108().method_32101(90, 365).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r2", class_5606.method_32108().method_32101(80, 365).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r3", class_5606.method_32108().method_32101(220, 362).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r4", class_5606.method_32108().method_32101(210, 362).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r5", class_5606.method_32108().method_32101(200, 362).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r6", class_5606.method_32108().method_32101(338, 355).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r7", class_5606.method_32108().method_32101(328, 355).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r8", class_5606.method_32108().method_32101(318, 355).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

		// Rim: seven 4x2x16 segments at multiples of pi/4, from 0.7854 through 3.1416 round to
		// -0.7854, shifted 1.5 on x; with the zero-angle segment in the parent they close an
		// eight-sided ring 19 units from the pivot.
		wheel_l.method_32117("cube_r9", class_5606.method_32108().method_32101(0, 341).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r10", class_5606.method_32108().method_32101(308, 337).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r11", class_5606.method_32108().method_32101(268, 337).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r12", class_5606.method_32108().method_32101(40, 337).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r13", class_5606.method_32108().method_32101(156, 329).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r14", class_5606.method_32108().method_32101(116, 329).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_l.method_32117("cube_r15", class_5606.method_32108().method_32101(228, 326).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Mirror of wheel_l at x -22.5 with a half-turn yaw of 3.1416, so its local axes face the
		// other way; its spokes and rim repeat the same angles.
		class_5610 wheel_r = parts.method_32117("wheel_r", class_5606.method_32108().method_32101(196, 344).method_32098(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
		.method_32101(196, 329).method_32098(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new class_5605(0.0F)), class_5603.method_32091(-22.5F, -19.0F, -8.0F, 0.0F, 3.1416F, 0.0F));

		wheel_r.method_32117("cube_r16", class_5606.method_32108().method_32101(170, 367).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r17", class_5606.method_32108().method_32101(160, 367).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r18", class_5606.method_32108().method_32101(150, 365).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r19", class_5606.method_32108().method_32101(140, 365).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r20", class_5606.method_32108().method_32101(130, 365).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r21", class_5606.method_32108().method_32101(120, 365).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r22", class_5606.method_32108().method_32101(110, 365).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r23", class_5606.method_32108().method_32101(100, 365).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r24", class_5606.method_32108().method_32101(236, 355).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r25", class_5606.method_32108().method_32101(40, 355).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r26", class_5606.method_32108().method_32101(348, 353).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r27", class_5606.method_32108().method_32101(348, 335).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r28", class_5606.method_32108().method_32101(348, 317).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r29", class_5606.method_32108().method_32101(120, 347).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_r.method_32117("cube_r30", class_5606.method_32108().method_32101(80, 347).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32091(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Support frame: six boxes on one pivot 23 units up, followed by four angled children
		// tilted by small negative pitches.
		class_5610 support = parts.method_32117("support", class_5606.method_32108().method_32101(300, 194).method_32098(5.0F, 0.0F, -19.0F, 11.0F, 8.0F, 36.0F, new class_5605(0.0F))
		.method_32101(300, 282).method_32098(-5.0F, 0.0F, -13.0F, 10.0F, 8.0F, 27.0F, new class_5605(0.0F))
		.method_32101(0, 359).method_32098(-5.0F, 1.0F, 24.0F, 10.0F, 4.0F, 10.0F, new class_5605(0.0F))
		.method_32101(300, 148).method_32098(4.9F, 5.6F, -23.0F, 7.0F, 5.0F, 41.0F, new class_5605(0.0F))
		.method_32101(300, 102).method_32098(-11.9F, 5.6F, -23.0F, 7.0F, 5.0F, 41.0F, new class_5605(0.0F))
		.method_32101(300, 238).method_32098(-16.0F, 0.0F, -19.0F, 11.0F, 8.0F, 36.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -23.0F, 0.0F));

		support.method_32117("cube_r31", class_5606.method_32108().method_32101(160, 362).method_32098(-8.0F, 2.0F, 8.0F, 16.0F, 1.0F, 4.0F, new class_5605(0.0F))
		.method_32101(268, 317).method_32098(-9.8F, 1.0F, -3.0F, 3.0F, 3.0F, 17.0F, new class_5605(0.0F))
		.method_32101(308, 317).method_32098(7.0F, 1.0F, -3.0F, 3.0F, 3.0F, 17.0F, new class_5605(0.0F)), class_5603.method_32091(-0.1F, 18.0F, 46.0F, -0.0436F, 0.0F, 0.0F));

		support.method_32117("cube_r32", class_5606.method_32108().method_32101(76, 317).method_32098(-16.0F, 0.0F, -3.0F, 5.0F, 5.0F, 15.0F, new class_5605(0.0F))
		.method_32101(228, 306).method_32098(0.8F, 0.0F, -3.0F, 5.0F, 5.0F, 15.0F, new class_5605(0.0F)), class_5603.method_32091(5.1F, 7.6F, 19.0F, -0.5236F, 0.0F, 0.0F));

		support.method_32117("cube_r33", class_5606.method_32108().method_32101(136, 306).method_32098(-15.0F, 0.0F, -3.0F, 4.0F, 4.0F, 19.0F, new class_5605(0.0F))
		.method_32101(182, 306).method_32098(1.8F, 0.0F, -3.0F, 4.0F, 4.0F, 19.0F, new class_5605(0.0F)), class_5603.method_32091(4.6F, 14.0F, 30.0F, -0.3054F, 0.0F, 0.0F));

		support.method_32117("cube_r34", class_5606.method_32108().method_32101(276, 355).method_32098(-5.0F, 0.0F, 0.0F, 10.0F, 5.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 14.0F, -0.0873F, 0.0F, 0.0F));

		// Tube block at z -23 and 27 units up; its five tube children spread out by yaw from this
		// shared pivot.
		class_5610 tubes = parts.method_32117("tubes", class_5606.method_32108().method_32101(0, 306).method_32098(-14.0F, -3.0F, 24.0F, 28.0F, 7.0F, 10.0F, new class_5605(0.0F))
		.method_32101(76, 306).method_32098(-13.0F, -3.0F, 20.0F, 26.0F, 7.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -27.0F, -23.0F));

		// Each tube is four 1x2x49 strips: two side strips here and two children turned a quarter
		// turn (-1.5708) about z, which close the top and bottom.
		class_5610 tube = tubes.method_32117("tube", class_5606.method_32108().method_32101(100, 0).method_32098(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F))
		.method_32101(0, 0).method_32098(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, 0.0F, 20.0F));

		tube.method_32117("cube_r35", class_5606.method_32108().method_32101(100, 51).method_32098(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		tube.method_32117("cube_r36", class_5606.method_32108().method_32101(0, 51).method_32098(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		// The side tubes yaw by ±0.1309 here and by ±0.2182 for tube4 and tube5, mirrored in x, so
		// the five barrels fan outward from the centre one.
		class_5610 tube2 = tubes.method_32117("tube2", class_5606.method_32108().method_32101(100, 102).method_32098(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F))
		.method_32101(100, 153).method_32098(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(-6.0F, 0.0F, 21.0F, 0.0F, 0.1309F, 0.0F));

		tube2.method_32117("cube_r37", class_5606.method_32108().method_32101(0, 153).method_32098(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		tube2.method_32117("cube_r38", class_5606.method_32108().method_32101(0, 102).method_32098(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		class_5610 tube3 = tubes.method_32117("tube3", class_5606.method_32108().method_32101(200, 51).method_32098(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F))
		.method_32101(200, 153).method_32098(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(6.0F, 0.0F, 21.0F, 0.0F, -0.1309F, 0.0F));

		tube3.method_32117("cube_r39", class_5606.method_32108().method_32101(200, 102).method_32098(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		tube3.method_32117("cube_r40", class_5606.method_32108().method_32101(200, 0).method_32098(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		class_5610 tube4 = tubes.method_32117("tube4", class_5606.method_32108().method_32101(100, 204).method_32098(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F))
		.method_32101(0, 255).method_32098(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(-12.0F, 0.0F, 23.0F, 0.0F, 0.2182F, 0.0F));

		tube4.method_32117("cube_r41", class_5606.method_32108().method_32101(200, 204).method_32098(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		tube4.method_32117("cube_r42", class_5606.method_32108().method_32101(0, 204).method_32098(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		class_5610 tube5 = tubes.method_32117("tube5", class_5606.method_32108().method_32101(200, 255).method_32098(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F))
		.method_32101(300, 51).method_32098(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(12.0F, 0.0F, 23.0F, 0.0F, -0.2182F, 0.0F));

		tube5.method_32117("cube_r43", class_5606.method_32108().method_32101(300, 0).method_32098(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		tube5.method_32117("cube_r44", class_5606.method_32108().method_32101(100, 255).method_32098(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

		// Handle at z 30: two upright posts, plus two children that add more posts and crossbars
		// tilted up and down by 0.3491.
		class_5610 handle = parts.method_32117("handle", class_5606.method_32108().method_32101(116, 317).method_32098(-1.0F, -8.0F, -2.0F, 1.0F, 8.0F, 2.0F, new class_5605(0.0F))
		.method_32101(122, 317).method_32098(-12.0F, -8.0F, -2.0F, 1.0F, 8.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(6.0F, -16.0F, 30.0F));

		handle.method_32117("cube_r45", class_5606.method_32108().method_32101(268, 309).method_32098(-12.0F, 6.0F, -2.0F, 12.0F, 1.0F, 2.0F, new class_5605(0.0F))
		.method_32101(86, 337).method_32098(-1.0F, 0.0F, -2.0F, 1.0F, 6.0F, 2.0F, new class_5605(0.0F))
		.method_32101(80, 337).method_32098(-12.0F, 0.0F, -2.0F, 1.0F, 6.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -0.3491F, 0.0F, 0.0F));

		handle.method_32117("cube_r46", class_5606.method_32108().method_32101(68, 323).method_32098(-1.0F, -6.0F, -2.0F, 1.0F, 6.0F, 2.0F, new class_5605(0.0F))
		.method_32101(128, 317).method_32098(-12.0F, -6.0F, -2.0F, 1.0F, 6.0F, 2.0F, new class_5605(0.0F))
		.method_32101(268, 306).method_32098(-12.0F, -7.0F, -2.0F, 12.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -8.0F, 0.0F, 0.3491F, 0.0F, 0.0F));
		// The 512 by 512 size must match the texture the offsets above were laid out on.
		return class_5607.method_32110(meshdefinition, 512, 512);
	}

	/**
	 * Advances this entity's stored wheel angles at most once per 10 ms, then writes them to the
	 * wheel pitches on every call, so frames between updates still show the last angles. A moving
	 * entity spins both wheels by its speed, and turning splits the rate between them. A
	 * near-still entity spins them in opposite directions only while its body angle changes by
	 * more than 0.5. Only velocity x and z count, so vertical motion never turns the wheels.
	 */
	@Override
	public void method_2819(RibauldequinEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		UUID entityId = entity.method_5667();
		// The entry is created the first time an entity is seen and kept until clearUnusedEntities
		// runs; because the map is static, any model instance that renders the same UUID shares
		// and advances the same state.
		WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());
		
		// 获取实体的速度
		double velocityX = entity.method_18798().field_1352;
		double velocityZ = entity.method_18798().field_1350;
		// 计算水平速度大小的平方
		double speedSq = velocityX * velocityX + velocityZ * velocityZ;
		
		// 设置静止判定阈值，略大于0以过滤微小浮点误差
		double speedThreshold = 0.0001;
		
		// Both default to zero, so a near-still entity whose body angle changes by 0.5 or less
		// adds nothing.
		float leftWheelRotationToAdd = 0.0f;
		float rightWheelRotationToAdd = 0.0f;
		
		// 检查是否到达更新时间
		long currentTime = System.currentTimeMillis();
		// Based on wall-clock time, so the gate does not depend on tick rate; if the clock steps
		// backward, timeDelta goes negative and updates are skipped until the time passes
		// lastUpdateTime plus 10.
		long timeDelta = currentTime - rotationData.lastUpdateTime;
		
		// 只有在间隔超过UPDATE_INTERVAL_MS毫秒时才更新车轮旋转
		boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;
		
		// Example: velocity (0.1, 0, 0) gives speedSq 0.01, above the 0.0001 threshold (a speed of
		// 0.01), so wheelRotationSpeed is -sqrt(0.01)*35 = -3.5 degrees; going straight, both
		// wheels add -3.5, while a rotationDifference above 0.1 makes the left add -4.375 and the
		// right add -1.75.
		if (shouldUpdate) {
			// 更新上次更新时间
			rotationData.lastUpdateTime = currentTime;
			
			// 如果有明显移动
			if (speedSq > speedThreshold) {
				// 获取车身朝向相对上一刻的变化量，计算转向情况
				float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
				
				// 车轮旋转的速度基于移动速度
				float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35.0F;
				
				// 根据转向改变两侧车轮旋转速度
				if (rotationDifference > 0.1) { // 向右转
					// 左侧车轮转得更快,右侧车轮转的更慢
					leftWheelRotationToAdd = wheelRotationSpeed * 1.25F;
					rightWheelRotationToAdd = wheelRotationSpeed * 0.5F;
				} else if (rotationDifference < -0.1) { // 向左转
					// 右侧车轮转得更快,左侧车轮转的更慢
					leftWheelRotationToAdd = wheelRotationSpeed * 0.5F;
					// Mirror of the right-turn case; the 1.25 and 0.5 factors scale the same
					// negative base, so both wheels still turn the same way, only at different
					// rates.
					rightWheelRotationToAdd = wheelRotationSpeed * 1.25F;
				} else { // 直线行驶
					// 两侧车轮转速相同
					leftWheelRotationToAdd = wheelRotationSpeed;
					// A rotationDifference within ±0.1, inclusive, counts as straight.
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			} 
			// 如果处于静止状态，但身体朝向发生变化（原地转向）
			else {
				// 获取身体转向角度
				float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
				
				// 设置一个基础的转向速度
				float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference*1.0f)); // 使用转向角度作为车轮旋转速度基础
				
				// The base is never positive, so the sign flips below choose the direction.
				// Example: standing still with rotationDifference 4 gives a base of -sqrt(4) = -2,
				// so the left adds -2 and the right adds +2; a difference of 0.3 lies within ±0.5
				// and both adds stay 0.
				if (rotationDifference > 0.5) { // 向右转
					// 左侧车轮向前旋转，右侧车轮向后旋转
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = -wheelRotationSpeed;
				} else if (rotationDifference < -0.5) { // 向左转
					// 左侧车轮向后旋转，右侧车轮向前旋转
					leftWheelRotationToAdd = -wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
				// 如果转向角度很小，不改变车轮旋转
			}
			
			// Reached only after the gate passes, so the increment is added once however many
			// milliseconds beyond 10 have gone by.
			rotationData.leftWheelRotation += leftWheelRotationToAdd;
			rotationData.rightWheelRotation += rightWheelRotationToAdd;
		}
		
		// 应用累积的车轮旋转量（无论是否更新都应用）
		class_630 wheelLeft = this.parts.method_32086("wheel_l");
		// Looked up by name on every call; these names must match the ones given in
		// createBodyLayer.
		class_630 wheelRight = this.parts.method_32086("wheel_r");
		
		// 角度转弧度，左轮取负值反转旋转方向
		wheelLeft.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;
		// 0.0174533 is pi/180, so stored degrees become radians; for example, 90 degrees becomes
		// about 1.5708. The opposite signs on the two wheels offset the half-turn yaw built into
		// wheel_r's pivot.
		wheelRight.field_3654 = rotationData.rightWheelRotation * 0.0174533F;
	}

	/**
	 * Returns the parts child as this model's root part; it is the same object the constructor
	 * kept, so pitches set in method_2819 show wherever this root is used.
	 */
	public class_630 method_32008() {
		return parts;
	}

	@Override
	public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Draws the whole tree from parts in one call and passes the colour and alpha values
		// through unchanged; the wheel pitches set earlier in method_2819 apply here.
		parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
	
	/**
	 * 清空所有实体的车轮旋转数据
	 */
	public static void clearUnusedEntities() {
		// Removes every entry, whether or not its entity is still rendered, so any wheel still on
		// screen restarts from angle zero with a fresh entry on its next method_2819 call.
		entityWheelRotations.clear();
	}
}
