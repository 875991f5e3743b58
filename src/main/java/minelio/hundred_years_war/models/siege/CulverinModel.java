/*
 * Defines the culverin's geometry as a tree of named parts and animates its two wheels from the
 * entity's motion. createBodyLayer builds the part tree and its texture size. The constructor
 * receives the built root and keeps its "parts" child, which method_2828 draws and method_32008
 * returns. method_2819 looks up per-entity wheel state in a static map keyed by the entity's UUID,
 * adds a rotation step at most once every UPDATE_INTERVAL_MS, and writes the accumulated angles
 * onto the "wheel_l" and "wheel_r" children. The map is shared by every instance of the model, and
 * only clearUnusedEntities empties it.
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

import minelio.hundred_years_war.entity.entities.siege.CulverinEntity;

/**
 * Client-side model for the {@link minelio.hundred_years_war.entity.entities.siege.CulverinEntity}.
 * <p>
 * This class handles the visual representation of the culverin, including its modular parts (like wheels and support)
 * and their animations (like wheel rotation).
 */
@Environment(EnvType.CLIENT)
public class CulverinModel extends class_5597<CulverinEntity> {

    /** Resource location identifier for this model layer definition. */
    public static final class_5601 LAYER_LOCATION = new class_5601(new class_2960("hundred_years_war", "culverin"), "main");
    /** The root part of the model. */
    private final class_630 parts;

    /**
     * Inner class to store wheel rotation data for each entity.
     */
    @Environment(EnvType.CLIENT)
    private static class WheelRotationData {
        /**
         * Accumulated left-wheel angle in degrees. It is never wrapped, so it keeps growing as the
         * entity moves, and it only becomes radians when copied onto the part.
         */
        public float leftWheelRotation = 0f;
        /**
         * Accumulated right-wheel angle in degrees. It is negated relative to the left wheel only
         * when applied, not when stored.
         */
        public float rightWheelRotation = 0f;
        /**
         * Wall-clock time in milliseconds of the last accepted update. Starting at 0 makes the
         * first call's timeDelta far larger than UPDATE_INTERVAL_MS, so a new entity's first frame
         * always takes a step.
         */
        public long lastUpdateTime = 0L;
    }

    // Map to store rotation data for each entity
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();

    // Interval for wheel rotation changes (10 milliseconds)
    private static final long UPDATE_INTERVAL_MS = 10L;

    /**
     * The root passed in must contain a child named "parts", as built by createBodyLayer, or this
     * lookup has nothing to return. Every other part is reached through that child.
     */
    public CulverinModel(class_630 root) {

        this.parts = root.method_32086("parts");
    }

    /**
     * Creates the model's mesh definition.
     * <p>
     * It defines the complete structure, texture size, and positioning of all model parts.
     *
     * @return The complete {@link class_5607} for the culverin.
     */
    public static class_5607 createBodyLayer() {
        // Builds the whole part hierarchy from scratch on each call. It holds no state, so calling
        // it again yields an equivalent definition.
        class_5609 meshdefinition = new class_5609();
        class_5610 partdefinition = meshdefinition.method_32111();

        // Every other part hangs under this empty "parts" node, so its pivot (0, 24, 0) offsets
        // the whole culverin. The render and animation code only reach children through it.
        class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(), class_5603.method_32090(0.0F, 24.0F, 0.0F));

        // The cannon is a single child whose boxes make up the barrel, cradle and breech, pivoted
        // at (0, -19, -8) relative to "parts". It has no animation and is never looked up by name
        // after this.
        class_5610 cannon = parts.method_32117("cannon", class_5606.method_32108().method_32101(0, 0)
                .method_32098(-3.0F, -6.0F, -54.0F, 6.0F, 1.0F, 95.0F, new class_5605(0.0F))
                .method_32101(0, 0).method_32098(-3.0F, -7.0F, -54.0F, 6.0F, 1.0F, 95.0F, new class_5605(0.0F))
                .method_32101(0, 192).method_32098(-3.0F, -13.0F, -54.0F, 6.0F, 1.0F, 95.0F, new class_5605(0.0F))
                .method_32101(0, 192).method_32098(-3.0F, -12.0F, -54.0F, 6.0F, 1.0F, 95.0F, new class_5605(0.0F))
                .method_32101(344, 430).method_32098(-3.0F, -12.0F, 41.0F, 6.0F, 6.0F, 10.0F, new class_5605(0.0F))
                .method_32101(172, 326).method_32098(-5.0F, -14.0F, 51.0F, 10.0F, 9.0F, 5.0F, new class_5605(0.0F))
                .method_32101(202, 96).method_32098(-6.0F, -5.0F, -27.0F, 12.0F, 4.0F, 84.0F, new class_5605(0.0F))
                .method_32101(202, 184).method_32098(3.0F, -6.0F, -27.0F, 3.0F, 1.0F, 84.0F, new class_5605(0.0F))
                .method_32101(0, 288).method_32098(4.0F, -7.0F, -27.0F, 2.0F, 1.0F, 84.0F, new class_5605(0.0F))
                .method_32101(172, 354).method_32098(-6.0F, -7.0F, -27.0F, 2.0F, 1.0F, 84.0F, new class_5605(0.0F))
                .method_32101(202, 269).method_32098(-6.0F, -6.0F, -27.0F, 3.0F, 1.0F, 84.0F, new class_5605(0.0F))
                .method_32101(344, 354).method_32098(-6.0F, -1.0F, -20.0F, 12.0F, 3.0F, 55.0F, new class_5605(0.0F))
                .method_32101(394, 96).method_32098(-5.0F, -7.0F, 57.0F, 10.0F, 5.0F, 11.0F, new class_5605(0.0F))
                .method_32101(376, 346).method_32098(-4.0F, -7.0F, 68.0F, 8.0F, 5.0F, 2.0F, new class_5605(0.0F))
                .method_32101(172, 288).method_32098(-1.0F, -16.0F, 60.0F, 2.0F, 32.0F, 4.0F, new class_5605(0.0F))
                .method_32101(124, 373).method_32098(6.0F, -12.0F, -7.0F, 5.0F, 16.0F, 12.0F, new class_5605(0.0F))
                .method_32101(376, 327).method_32098(-6.0F, 2.0F, -7.0F, 12.0F, 2.0F, 12.0F, new class_5605(0.0F))
                .method_32101(376, 299).method_32098(-11.0F, -12.0F, -7.0F, 5.0F, 16.0F, 12.0F, new class_5605(0.0F))
        , class_5603.method_32090(0.0F, -19.0F, -8.0F));

        // The four cube_r children of the cannon are identical 6×1×95 boxes turned -1.5708 rad (a
        // quarter turn) about Z. They are placed at x = -2, -3, 3 and 4 to stand as vertical side
        // plates next to the flat ones above.
        cannon.method_32117("cube_r1", class_5606.method_32108().method_32101(202, 0).method_32098(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new class_5605(0.0F))
        , class_5603.method_32091(-2.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        cannon.method_32117("cube_r2", class_5606.method_32108().method_32101(202, 0).method_32098(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new class_5605(0.0F))
        , class_5603.method_32091(-3.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        cannon.method_32117("cube_r3", class_5606.method_32108().method_32101(0, 96).method_32098(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new class_5605(0.0F))
        , class_5603.method_32091(3.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        cannon.method_32117("cube_r4", class_5606.method_32108().method_32101(0, 96).method_32098(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new class_5605(0.0F))
        , class_5603.method_32091(4.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        // wheel_l is the part that method_2819 spins about X, so its pivot (17.5, -19, -8) is the
        // axle point. The box at y -19 is the rim segment at angle 0, and the 8×6×6 box is the
        // hub.
        class_5610 wheel_l = parts.method_32117("wheel_l", class_5606.method_32108().method_32101(394, 112).method_32098(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        .method_32101(172, 340).method_32098(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new class_5605(0.0F))
        , class_5603.method_32090(17.5F, -19.0F, -8.0F));

        // Spokes cube_r5 to cube_r12 share one box shape and differ only in X rotation: ±0.3927,
        // ±1.1781, ±1.9635 and ±2.7489 rad, which are odd multiples of π/8. That gives eight
        // spokes spaced π/4 apart.
        wheel_l.method_32117("cube_r5", class_5606.method_32108().method_32101(434, 133).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r6", class_5606.method_32108().method_32101(434, 112).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r7", class_5606.method_32108().method_32101(406, 430).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r8", class_5606.method_32108().method_32101(396, 430).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r9", class_5606.method_32108().method_32101(386, 430).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r10", class_5606.method_32108().method_32101(376, 430).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r11", class_5606.method_32108().method_32101(158, 373).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r12", class_5606.method_32108().method_32101(184, 288).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

        // Rim segments cube_r13 to cube_r19 use π/4 steps (0.7854, 1.5708, 2.3562, 3.1416 and
        // their negatives). Together with the angle-0 segment on wheel_l itself, they close a ring
        // of eight pieces around the axle.
        wheel_l.method_32117("cube_r13", class_5606.method_32108().method_32101(404, 36).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r14", class_5606.method_32108().method_32101(404, 18).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r15", class_5606.method_32108().method_32101(404, 0).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r16", class_5606.method_32108().method_32101(124, 401).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r17", class_5606.method_32108().method_32101(394, 166).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r18", class_5606.method_32108().method_32101(394, 148).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_l.method_32117("cube_r19", class_5606.method_32108().method_32101(394, 130).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // wheel_r mirrors wheel_l at x -17.5 and is turned 3.1416 rad about Y. That half turn
        // reverses its local X axis, which is why method_2819 applies the opposite sign to the
        // right wheel's angle.
        class_5610 wheel_r = parts.method_32117("wheel_r", class_5606.method_32108().method_32101(404, 54).method_32098(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        .method_32101(428, 340).method_32098(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new class_5605(0.0F))
        , class_5603.method_32091(-17.5F, -19.0F, -8.0F, 0.0F, 3.1416F, 0.0F));

        // Same spoke and rim layout as wheel_l (cube_r20 to cube_r34), with the same angles, so
        // both wheels look alike once mirrored.
        wheel_r.method_32117("cube_r20", class_5606.method_32108().method_32101(20, 437).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r21", class_5606.method_32108().method_32101(10, 437).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r22", class_5606.method_32108().method_32101(0, 437).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r23", class_5606.method_32108().method_32101(436, 435).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r24", class_5606.method_32108().method_32101(436, 90).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r25", class_5606.method_32108().method_32101(426, 435).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r26", class_5606.method_32108().method_32101(416, 435).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r27", class_5606.method_32108().method_32101(434, 154).method_32098(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new class_5605(0.0F))
        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r28", class_5606.method_32108().method_32101(124, 419).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r29", class_5606.method_32108().method_32101(416, 273).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r30", class_5606.method_32108().method_32101(416, 255).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r31", class_5606.method_32108().method_32101(384, 412).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r32", class_5606.method_32108().method_32101(344, 412).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r33", class_5606.method_32108().method_32101(410, 299).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_r.method_32117("cube_r34", class_5606.method_32108().method_32101(404, 72).method_32098(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new class_5605(0.0F))
        , class_5603.method_32091(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // The support frame is a static child pivoted at (13, -0.5, 54) that holds two side rails
        // and two cross pieces. It is never animated.
        class_5610 support = parts.method_32117("support", class_5606.method_32108().method_32101(376, 341).method_32098(-24.0F, -3.5F, -7.0F, 22.0F, 1.0F, 4.0F, new class_5605(0.0F))
        .method_32101(376, 248).method_32098(-24.0F, -2.0F, 9.0F, 22.0F, 1.0F, 6.0F, new class_5605(0.0F))
        .method_32101(376, 277).method_32098(-26.0F, -4.0F, 0.0F, 2.0F, 4.0F, 18.0F, new class_5605(0.0F))
        .method_32101(376, 255).method_32098(-2.0F, -4.0F, 0.0F, 2.0F, 4.0F, 18.0F, new class_5605(0.0F))
        , class_5603.method_32090(13.0F, -0.5F, 54.0F));

        // cube_r35 groups the long tilted legs and their end blocks. Its -0.2618 rad X rotation
        // (about -15°) slopes them, and its offset (-28, -15.5, -58) moves the group back toward
        // the frame's origin.
        support.method_32117("cube_r35", class_5606.method_32108().method_32101(424, 412).method_32098(1.0F, -7.0F, -12.0F, 3.0F, 10.0F, 13.0F, new class_5605(0.0F))
        .method_32101(424, 317).method_32098(26.0F, -7.0F, -12.0F, 3.0F, 10.0F, 13.0F, new class_5605(0.0F))
        .method_32101(376, 184).method_32098(1.0F, -5.0F, 1.0F, 3.0F, 5.0F, 59.0F, new class_5605(0.0F))
        .method_32101(0, 373).method_32098(26.0F, -5.0F, 1.0F, 3.0F, 5.0F, 59.0F, new class_5605(0.0F))
        , class_5603.method_32091(-28.0F, -15.5F, -58.0F, -0.2618F, 0.0F, 0.0F));

        // Texture size is 512×512, large enough for the UV offsets used above, which reach into
        // the 430s.
        return class_5607.method_32110(meshdefinition, 512, 512);
    }

    /**
     * Drawing the "parts" node renders the whole tree through it, with the wheel angles last set
     * by method_2819.
     */
    @Override
    public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Passes the pose stack, light, overlay and color unchanged, so any tint applies to every
        // part.
        parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Returns the root model part.
     *
     * @return The root {@link class_630}.
     */
    @NotNull
    public class_630 method_32008() {
        // Returns the same "parts" node kept by the constructor, not a copy, so changes made to it
        // through this result show up in rendering.
        return this.parts;
    }

    /**
     * Sets up the model's animations for a given entity and frame.
     * Wheel rotation is accumulated per entity in locally stored data and driven by the entity's
     * horizontal velocity and body yaw change.
     * Key features:
     * - The wheel rotation can be changed only every {@code UPDATE_INTERVAL_MS} milliseconds.
     * - Rotation values are determined based on {@code entity.field_6220} and {@code entity.field_6283} differences.
     *
     * @param entity     The {@link CulverinEntity} being animated.
     * @param limbSwing  The limb swing amount.
     * @param limbSwingAmount The limb swing amount multiplier.
     * @param ageInTicks The entity's current age in ticks.
     * @param netHeadYaw The head's yaw rotation.
     * @param headPitch  The head's pitch rotation.
     */
    @Override
    public void method_2819(CulverinEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Retrieve rotation data for this entity
        UUID entityId = entity.method_5667();
        // The first call for a UUID creates a zeroed entry. Entries are never removed one by one,
        // so state outlives the entity until clearUnusedEntities runs.
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

        // Calculate horizontal movement speed
        double velocityX = entity.method_18798().field_1352;
        // Only X and Z of the velocity are used, so falling or climbing never turns the wheels.
        double velocityZ = entity.method_18798().field_1350;
        // The squared speed is compared against the squared threshold to avoid a square root on
        // every frame. 1e-4 corresponds to a horizontal speed of 0.01.
        double speedSq = (velocityX * velocityX + velocityZ * velocityZ);
        double speedThreshold = 1e-4;

        // Zero defaults mean a branch that picks no case, such as a small turn while stationary,
        // leaves both wheels where they are.
        float leftWheelRotationToAdd = 0f;
        float rightWheelRotationToAdd = 0f;

        // Current time in milliseconds
        long currentTime = System.currentTimeMillis();
        // Measured with wall-clock time rather than ageInTicks. The step added below is fixed and
        // not scaled by timeDelta, so a gap of 12 ms and one of 50 ms add the same amount.
        long timeDelta = currentTime - rotationData.lastUpdateTime;

        // Update rotation only if UPDATE_INTERVAL_MS has elapsed
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        // When fewer than UPDATE_INTERVAL_MS have passed, the stored angles are still reapplied
        // below, so the wheels hold their last pose instead of resetting.
        if (shouldUpdate) {
            // Reset update timer
            rotationData.lastUpdateTime = currentTime;

            // If moving (horizontal velocity above threshold)
            if (speedSq > speedThreshold) {
                // Positive means field_6283 is ahead of field_6220 after class_3532.method_15393.
                // A gap inside ±0.1 counts as driving straight.
                float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
                // The step grows linearly with horizontal speed and is negative. For example,
                // velocity (0.1, 0) gives speedSq 0.01 and a step of -(0.1 × 35) = -3.5 degrees.
                float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35.0f;

                // Yaw diff > 0 means turning right, so we boost (accelerate) the left wheel and slow down the right wheel
                if (rotationDifference > 0.1) {
                    // Turning one way makes the outer wheel turn faster than the inner one. With a
                    // step of -3.5, the left wheel gets -4.375 and the right gets -1.75.
                    leftWheelRotationToAdd = wheelRotationSpeed * 1.25f;
                    rightWheelRotationToAdd = wheelRotationSpeed * 0.5f;
                }
                // Yaw diff < 0 means turning left
                else if (rotationDifference < -0.1) {
                    // Mirror of the case above: the left wheel gets half the step and the right
                    // gets 1.25 times it.
                    leftWheelRotationToAdd = wheelRotationSpeed * 0.5f;
                    rightWheelRotationToAdd = wheelRotationSpeed * 1.25f;
                }
                // Moving straight
                else {
                    // Both wheels get the full step, so they stay in sync while driving straight.
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }

            } else {
                // Rotation handling for turning in place
                float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
                // When stationary, the step comes only from the yaw gap and is damped by the
                // square root. A gap of 4 degrees gives -2, and a gap of 0.25 gives -0.5.
                float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference * 1.0f));

                // Rotate right
                if (rotationDifference > 0.5) {
                    // Opposite signs make the wheels counter-rotate for a pivot in place. With a
                    // gap of 4, the left wheel gets -2 and the right gets +2. Gaps within ±0.5 add
                    // nothing.
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                }
                // Rotate left
                else if (rotationDifference < -0.5) {
                    // Mirror of the case above: the left wheel gets +|step| and the right gets
                    // -|step|.
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            }

            // Accumulate this entity's wheel rotation values
            rotationData.leftWheelRotation += leftWheelRotationToAdd;
            // Steps are only added, so the angle reflects the whole movement history since the
            // entry was created or last cleared.
            rotationData.rightWheelRotation += rightWheelRotationToAdd;
        }

        // Apply rotations (degrees to radians) to model parts
        class_630 wheelLeft = parts.method_32086("wheel_l");
        // Both wheels are looked up by name on every call. Renaming "wheel_l" or "wheel_r" in
        // createBodyLayer would break these lookups.
        class_630 wheelRight = parts.method_32086("wheel_r");

        // 0.0174533 converts degrees to radians. The left angle is negated, so a stored -3.5
        // becomes about +0.061 rad.
        wheelLeft.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;
        // Not negated, because wheel_r's half turn about Y already flips its X axis. The same
        // stored value therefore rolls both wheels the same way in the world.
        wheelRight.field_3654 = rotationData.rightWheelRotation * 0.0174533F;
    }

    /**
     * Clears the stored wheel rotation data for all entities.
     */
    public static void clearUnusedEntities() {
        // Drops the state of every entity, not just unused ones. Any culverin still in view
        // restarts from angle 0 on its next frame, so its wheels jump back to their rest pose.
        entityWheelRotations.clear();
    }
}
