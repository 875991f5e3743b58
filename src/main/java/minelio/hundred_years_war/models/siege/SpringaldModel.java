/*
 * Client-side entity model for the springald siege engine: it defines a 512x512-textured box mesh
 * and poses it each frame from the entity's state. createBodyLayer builds the part tree, the
 * constructor keeps the "parts" child of the baked root, and method_2828 draws that subtree. Each
 * frame, method_2819 resets the parts, shows or hides the loaded bullet, runs the attack
 * animation, then turns the four wheels. Wheel angles build up across frames in a static map keyed
 * by entity UUID, shared by every instance of this model, and kept until clearUnusedEntities
 * empties it.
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

import minelio.hundred_years_war.entity.entities.siege.SpringaldEntity;
import minelio.hundred_years_war.models.animation.SpringaldAnimation;

@Environment(value= EnvType.CLIENT)
public class SpringaldModel extends class_5597<SpringaldEntity> {
    /**
     * Layer key made of the identifier ("modid", "springald") and the layer name "main".
     */
    public static final class_5601 LAYER_LOCATION = new class_5601(new class_2960("modid", "springald"), "main");

    /**
     * Every box hangs below this child, so each name lookup in method_2819 starts here rather than
     * at the root passed to the constructor.
     */
    private final class_630 parts;

    @Environment(EnvType.CLIENT)
    private static class WheelRotationData {
        /**
         * Degrees, not radians; method_2819 converts them only when it writes them to the parts.
         */
        public float leftWheelRotation = 0.0F;
        public float rightWheelRotation = 0.0F;
        public long lastUpdateTime = 0L;
    }

    // Карта для отслеживания состояния вращения колес для каждой сущности
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();


    // Интервал обновления вращения в миллисекундах
    private static final long UPDATE_INTERVAL_MS = 10;

    /**
     * The root must contain a child named "parts", as the one createBodyLayer adds.
     */
    public SpringaldModel(class_630 root) {
        this.parts = root.method_32086("parts");
    }

    /**
     * Builds the whole mesh in one pass: method_32101 sets a texture offset and each method_32098
     * call after it adds a box (origin x, y, z, then size), all inside the 512x512 sheet declared
     * at the end. Child offsets are relative to their parent's pivot. The names given here are the
     * ones method_2819 later looks up, so renaming a part means changing both places.
     */
    public static class_5607 createBodyLayer() {
        class_5609 meshdefinition = new class_5609();
        class_5610 partdefinition = meshdefinition.method_32111();

        // A holder with no boxes of its own, only a pivot. The Y of 7.4 here is cancelled by the
        // -7.4 given to roll2.
        class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(), class_5603.method_32090(0.0F, 7.4F, 0.7F));

        // One builder chain gives the frame's posts, beams and side rails. Each box passes a
        // class_5605 built with 0.0F, as does every box below.
        class_5610 support = parts.method_32117("support", class_5606.method_32108().method_32101(248, 348).method_32098(2.0F, -14.0F, 7.0F, 4.0F, 24.0F, 2.0F, new class_5605(0.0F))
                .method_32101(260, 348).method_32098(2.0F, -14.0F, 18.0F, 4.0F, 24.0F, 2.0F, new class_5605(0.0F))
                .method_32101(136, 409).method_32098(38.0F, -14.0F, 7.0F, 4.0F, 24.0F, 2.0F, new class_5605(0.0F))
                .method_32101(124, 409).method_32098(38.0F, -14.0F, 18.0F, 4.0F, 24.0F, 2.0F, new class_5605(0.0F))
                .method_32101(272, 291).method_32098(-11.0F, 2.4F, 41.7F, 66.0F, 6.0F, 4.0F, new class_5605(0.0F))
                .method_32101(274, 317).method_32098(-2.0F, -10.6F, 26.7F, 48.0F, 3.0F, 3.0F, new class_5605(0.0F))
                .method_32101(334, 212).method_32098(3.0F, 1.4F, -44.3F, 38.0F, 2.0F, 5.0F, new class_5605(0.0F))
                .method_32101(274, 309).method_32098(-5.0F, 3.0F, 25.0F, 54.0F, 4.0F, 4.0F, new class_5605(0.0F))
                .method_32101(274, 301).method_32098(-5.0F, 3.0F, -27.0F, 54.0F, 4.0F, 4.0F, new class_5605(0.0F))
                .method_32101(196, 301).method_32098(-1.0F, -12.0F, -2.0F, 4.0F, 12.0F, 35.0F, new class_5605(0.0F))
                .method_32101(118, 298).method_32098(41.0F, -12.0F, -2.0F, 4.0F, 12.0F, 35.0F, new class_5605(0.0F))
                .method_32101(0, 103).method_32098(41.0F, 0.0F, -47.0F, 4.0F, 8.0F, 95.0F, new class_5605(0.0F))
                .method_32101(0, 0).method_32098(-1.0F, 0.0F, -47.0F, 4.0F, 8.0F, 95.0F, new class_5605(0.0F))
                .method_32101(168, 210).method_32098(-1.0F, -2.0F, -1.0F, 2.0F, 2.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(-22.0F, -0.4F, -0.7F));

        // Two braces tilted by -0.3054 on the first rotation argument, placed at (15, 0, -12) from
        // the support pivot.
        support.method_32117("cube_r1", class_5606.method_32108().method_32101(404, 129).method_32098(-1.0F, -21.0F, -4.0F, 2.0F, 25.0F,
                6.0F, new class_5605(0.0F)).method_32101(402, 98).method_32098(13.0F, -21.0F, -4.0F, 2.0F, 25.0F, 6.0F, new class_5605(0.0F)),
                class_5603.method_32091(15.0F, 0.0F, -12.0F, -0.3054F, 0.0F, 0.0F));

        // Each wheel is a 2x4x4 hub plus a 6x10x25 box. Three children repeat that box at
        // rotations of -0.7854, -1.5708 and -2.3562, which are equal steps. The right wheels sit
        // at X -28.7273 and the left ones at 28.2727; Z 26.3691 is one axle and -25.6309 the
        // other.
        class_5610 wheel_r2 = parts.method_32117("wheel_r2", class_5606.method_32108().method_32101(396, 201).method_32098(-3.0F, -2.0F, -2.0F, 2.0F, 4.0F, 4.0F,
                new class_5605(0.0F)).method_32101(334, 177).method_32098(-2.5F, -5.0F, -12.5F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32090(-28.7273F, 4.6771F, 26.3691F));

        wheel_r2.method_32117("cube_r2", class_5606.method_32108().method_32101(336, 339).method_32098(-2.5F, -7.8284F, -9.6716F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_r2.method_32117("cube_r3", class_5606.method_32108().method_32101(0, 376).method_32098(-2.5F, -5.0F, -8.5F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_r2.method_32117("cube_r4", class_5606.method_32108().method_32101(274, 339).method_32098(-2.5F, -2.1716F, -9.6716F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        class_5610 wheel_r1 = parts.method_32117("wheel_r1", class_5606.method_32108().method_32101(340, 0).method_32098(-2.5F, -5.0F, -12.5F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)).method_32101(398, 357).method_32098(-3.0F, -2.0F, -2.0F, 2.0F, 4.0F, 4.0F,
                new class_5605(0.0F)), class_5603.method_32090(-28.7273F, 4.6771F, -25.6309F));

        wheel_r1.method_32117("cube_r5", class_5606.method_32108().method_32101(340, 105).method_32098(-2.5F, -7.8284F, -9.6716F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_r1.method_32117("cube_r6", class_5606.method_32108().method_32101(340, 70).method_32098(-2.5F, -5.0F, -8.5F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_r1.method_32117("cube_r7", class_5606.method_32108().method_32101(340, 35).method_32098(-2.5F, -2.1716F, -9.6716F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // The left wheels shift their boxes by -1 in X (-3.5 instead of -2.5) and put the hub on
        // the other face, mirroring the right side.
        class_5610 wheel_l2 = parts.method_32117("wheel_l2", class_5606.method_32108().method_32101(0, 341).method_32098(-3.5F, -5.0F, -12.5F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)).method_32101(398, 365).method_32098(1.0F, -2.0F, -2.0F, 2.0F, 4.0F, 4.0F,
                new class_5605(0.0F)), class_5603.method_32090(28.2727F, 4.6771F, 26.3691F));

        wheel_l2.method_32117("cube_r8", class_5606.method_32108().method_32101(124, 345).method_32098(-3.5F, -7.8284F, -9.6716F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_l2.method_32117("cube_r9", class_5606.method_32108().method_32101(62, 380).method_32098(-3.5F, -5.0F, -8.5F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_l2.method_32117("cube_r10", class_5606.method_32108().method_32101(62, 345).method_32098(-3.5F, -2.1716F, -9.6716F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Unlike its three siblings, this wheel is built with a first rotation argument of 1.5272.
        class_5610 wheel_l1 = parts.method_32117("wheel_l1", class_5606.method_32108().method_32101(186, 348).method_32098(-3.5F, -5.0F, -12.5F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)).method_32101(404, 160).method_32098(1.0F, -2.0F, -2.0F, 2.0F, 4.0F, 4.0F,
                new class_5605(0.0F)), class_5603.method_32091(28.2727F, 4.6771F, -25.6309F, 1.5272F, 0.0F, 0.0F));

        wheel_l1.method_32117("cube_r11", class_5606.method_32108().method_32101(372, 374).method_32098(-3.5F, -7.8284F, -9.6716F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_l1.method_32117("cube_r12", class_5606.method_32108().method_32101(310, 374).method_32098(-3.5F, -5.0F, -8.5F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_l1.method_32117("cube_r13", class_5606.method_32108().method_32101(248, 374).method_32098(-3.5F, -2.1716F, -9.6716F, 6.0F, 10.0F, 25.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Two long runners with cross bars. The bullet planes below are children of it, so their
        // offsets are measured from this pivot at (4.7, 0.1, 40.3).
        class_5610 rail = parts.method_32117("rail", class_5606.method_32108().method_32101(274, 323).method_32098(-25.7F, 0.5F, -58.0F, 42.0F, 2.0F, 6.0F,
                new class_5605(0.0F)).method_32101(198, 0).method_32098(-15.2F, -1.5F, -63.0F, 2.0F, 4.0F, 69.0F,
                new class_5605(0.0F)).method_32101(274, 331).method_32098(-25.7F, 0.5F, -25.0F, 42.0F, 2.0F, 6.0F,
                new class_5605(0.0F)).method_32101(198, 73).method_32098(3.8F, -1.5F, -63.0F, 2.0F, 4.0F, 69.0F,
                new class_5605(0.0F)), class_5603.method_32090(4.7F, 0.1F, 40.3F));

        rail.method_32117("cube_r14", class_5606.method_32108().method_32101(136, 219).method_32098(-0.5F, 3.2F, -33.5F, 1.0F, 6.0F, 67.0F,
                new class_5605(0.0F)), class_5603.method_32091(-4.7F, 0.5F, -28.5F, 0.0F, 0.0F, -1.5708F));

        rail.method_32117("cube_r15", class_5606.method_32108().method_32101(0, 206).method_32098(-0.5F, 3.2F, -33.5F, 1.0F, 6.0F, 67.0F,
                new class_5605(0.0F)).method_32101(198, 146).method_32098(-0.5F, -3.0F, -33.5F, 1.0F, 6.0F, 67.0F,
                new class_5605(0.0F)), class_5603.method_32091(-4.7F, 0.5F, -28.5F, 0.0F, 0.0F, 1.5708F));

        // A bullet is a plane 13 by 59 with zero height. Its child repeats the same plane, turned
        // by 1.5708 on the last rotation argument, so each bullet is two crossing planes. All
        // bullet planes use texture offset (427, 0) and so show the same region.
        class_5610 display_bullet = rail.method_32117("display_bullet", class_5606.method_32108().method_32101(427, 0).method_32098(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F,
                new class_5605(0.0F)), class_5603.method_32091(-4.7F, -1.5F, -17.0F, -3.098F, 0.0F, 0.0F));

        display_bullet.method_32117("cube_r16", class_5606.method_32108().method_32101(427, 0).method_32098(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        // Same as display_bullet, but shifted to X -10.7; display_bullet3 sits at 1.3. method_2819
        // never touches any of these three.
        class_5610 display_bullet2 = rail.method_32117("display_bullet2", class_5606.method_32108().method_32101(427, 0).method_32098(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F,
                59.0F, new class_5605(0.0F)), class_5603.method_32091(-10.7F, -1.5F, -17.0F, -3.098F, 0.0F, 0.0F));

        display_bullet2.method_32117("cube_r17", class_5606.method_32108().method_32101(427, 0).method_32098(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 display_bullet3 = rail.method_32117("display_bullet3", class_5606.method_32108().method_32101(427, 0).method_32098(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F,
                59.0F, new class_5605(0.0F)), class_5603.method_32091(1.3F, -1.5F, -17.0F, -3.098F, 0.0F, 0.0F));

        display_bullet3.method_32117("cube_r18", class_5606.method_32108().method_32101(427, 0).method_32098(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        // An axle built from four collinear boxes along X, spanning -36 to 36. Its children
        // cube_r19 and cube_r20 add spokes at +0.7854 and -0.7854.
        class_5610 roll2 = parts.method_32117("roll2", class_5606.method_32108().method_32101(118, 292).method_32098(-29.0F, -1.5F, -1.5F, 58.0F, 3.0F, 3.0F,
                new class_5605(0.0F)).method_32101(390, 259).method_32098(29.0F, -2.5F, -2.5F, 7.0F, 5.0F, 5.0F,
                new class_5605(0.0F)).method_32101(370, 323).method_32098(-16.0F, -2.5F, -2.5F, 32.0F, 5.0F, 5.0F,
                new class_5605(0.0F)).method_32101(390, 269).method_32098(-36.0F, -2.5F, -2.5F, 7.0F, 5.0F, 5.0F,
                new class_5605(0.0F)), class_5603.method_32090(0.0F, -7.4F, 13.3F));

        roll2.method_32117("cube_r19", class_5606.method_32108().method_32101(402, 49).method_32098(-1.0F, -23.5F, -1.0F, 2.0F, 47.0F, 2.0F,
                new class_5605(0.0F)).method_32101(240, 383).method_32098(-67.0F, -23.5F, -1.0F, 2.0F, 47.0F, 2.0F,
                new class_5605(0.0F)), class_5603.method_32091(33.0F, 0.0465F, -0.0465F, 0.7854F, 0.0F, 0.0F));

        roll2.method_32117("cube_r20", class_5606.method_32108().method_32101(402, 0).method_32098(-1.0F, -23.5F, -1.0F, 2.0F, 47.0F, 2.0F,
                new class_5605(0.0F)).method_32101(232, 383).method_32098(65.0F, -23.5F, -1.0F, 2.0F, 47.0F, 2.0F,
                new class_5605(0.0F)), class_5603.method_32091(-33.0F, -0.0536F, -0.0535F, -0.7854F, 0.0F, 0.0F));

        // The launching arm, tilted by -0.1745 on the first rotation argument. The bullet is its
        // child, so the bullet follows the arm when the attack animation moves it.
        class_5610 turret = parts.method_32117("turret", class_5606.method_32108().method_32101(0, 279).method_32098(-6.0F, -1.95F, -53.0F, 2.0F, 5.0F, 57.0F,
                new class_5605(0.0F)).method_32101(272, 219).method_32098(4.0F, -1.95F, -53.0F, 2.0F, 5.0F, 57.0F,
                new class_5605(0.0F)).method_32101(176, 206).method_32098(4.0F, -1.95F, 4.0F, 2.0F, 4.0F, 6.0F,
                new class_5605(0.0F)).method_32101(118, 279).method_32098(-6.0F, -1.95F, 4.0F, 2.0F, 4.0F, 6.0F,
                new class_5605(0.0F)).method_32101(124, 380).method_32098(-6.0F, -1.95F, -78.0F, 2.0F, 4.0F, 25.0F,
                new class_5605(0.0F)).method_32101(178, 383).method_32098(4.0F, -1.95F, -78.0F, 2.0F, 4.0F, 25.0F,
                new class_5605(0.0F)).method_32101(240, 292).method_32098(-7.0F, -0.95F, -76.0F, 14.0F, 2.0F, 2.0F,
                new class_5605(0.0F)).method_32101(340, 140).method_32098(-7.0F, -0.95F, -62.0F, 14.0F, 2.0F, 2.0F,
                new class_5605(0.0F)).method_32101(240, 296).method_32098(-7.0F, -0.95F, -3.0F, 14.0F, 2.0F, 2.0F,
                new class_5605(0.0F)).method_32101(136, 210).method_32098(-7.0F, -3.95F, -67.0F, 14.0F, 5.0F, 2.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -12.389F, 26.0774F, -0.1745F, 0.0F, 0.0F));

        // method_2819 reaches this part through the path "turret" then "bullet". Its visibility is
        // the only thing toggled per entity.
        class_5610 bullet = turret.method_32117("bullet", class_5606.method_32108().method_32101(427, 0).method_32098(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F,
                new class_5605(0.0F)), class_5603.method_32090(0.0F, -2.011F, -61.7774F));

        bullet.method_32117("cube_r21", class_5606.method_32108().method_32101(427, 0).method_32098(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        // left_cover and right_cover mirror each other: X pivots of 12 and -12, and rotations of
        // -0.829 and 0.829 on the second rotation argument.
        parts.method_32117("left_cover", class_5606.method_32108().method_32101(390, 219).method_32098(-10.0F, 0.0F, -1.0F, 28.0F, 18.0F, 2.0F,
                new class_5605(0.0F)).method_32101(398, 333).method_32098(-8.0F, -22.0F, -1.0F, 23.0F, 22.0F, 2.0F,
                new class_5605(0.0F)).method_32101(400, 301).method_32098(15.0F, -19.0F, -1.0F, 3.0F, 19.0F, 2.0F,
                new class_5605(0.0F)), class_5603.method_32091(12.0F, -18.0F, -15.0F, 0.0F, -0.829F, 0.0F));

        parts.method_32117("right_cover", class_5606.method_32108().method_32101(390, 301).method_32098(-18.0F, -19.0F, -1.0F, 3.0F, 19.0F, 2.0F,
                new class_5605(0.0F)).method_32101(390, 239).method_32098(-18.0F, 0.0F, -1.0F, 28.0F, 18.0F, 2.0F,
                new class_5605(0.0F)).method_32101(396, 177).method_32098(-15.0F, -22.0F, -1.0F, 23.0F, 22.0F, 2.0F,
                new class_5605(0.0F)), class_5603.method_32091(-12.0F, -18.0F, -15.0F, 0.0F, 0.829F, 0.0F));

        // A bar with a handle, tilted 0.3491. The two rope boxes are mirrored at X ±1.5 at the
        // handle's far end (Z 28.5).
        class_5610 trigger = parts.method_32117("trigger", class_5606.method_32108().method_32101(136, 206).method_32098(-9.0F, -1.0F, -1.0F, 18.0F, 2.0F, 2.0F,
                new class_5605(0.0F)).method_32101(334, 146).method_32098(-3.0F, -1.0F, 1.0F, 6.0F, 2.0F, 29.0F,
                new class_5605(0.0F)), class_5603.method_32091(0.0F, -2.4F, -12.7F, 0.3491F, 0.0F, 0.0F));

        trigger.method_32117("rope1", class_5606.method_32108().method_32101(192, 206).method_32098(-0.5F, -0.5F, -0.5F, 1.0F, 3.0F, 1.0F,
                new class_5605(0.0F)), class_5603.method_32090(1.5F, 1.0F, 28.5F));

        trigger.method_32117("rope2", class_5606.method_32108().method_32101(192, 208).method_32098(-0.5F, -0.5F, -0.5F, 1.0F, 3.0F, 1.0F,
                new class_5605(0.0F)), class_5603.method_32090(-1.5F, 1.0F, 28.5F));
        // The texture size 512 by 512 has to cover every texture offset used above; the largest,
        // (427, 0) and (404, 160), fit inside it.
        return class_5607.method_32110(meshdefinition, 512, 512);
    }


    @Override
    public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {

        // The whole model is drawn through the "parts" subtree, so the root's other children, if
        // any, are never rendered.
        parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    public @NotNull class_630 method_32008() {
        return parts;
    }

    @Override
    public void method_2819(SpringaldEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Applies method_41923 to every part that method_32088 yields from "parts". Each frame
        // then starts from the layout set in createBodyLayer instead of the previous frame's pose.
        this.method_32008().method_32088().forEach(class_630::method_41923);
        // Follows the nesting from createBodyLayer. A missing or renamed child here would fail on
        // every frame.
        class_630 bullets = this.parts.method_32086("turret").method_32086("bullet");
        bullets.field_3665 = entity.shouldShowBullets();
        // The attack keyframes are driven by the entity's attackAnimationState and ageInTicks. The
        // walking parameters are not used anywhere in this method.
        this.method_43781(entity.attackAnimationState, SpringaldAnimation.ATTACK, ageInTicks);

        // Entries are keyed by UUID, so two models drawing the same entity share one accumulated
        // angle. Entries stay until clearUnusedEntities is called.
        UUID entityId = entity.method_5667();
        // Получаем или создаем данные о вращении для данной сущности
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

        // Only X and Z velocity count, so vertical motion such as falling does not spin the
        // wheels.
        double velocityX = entity.method_18798().field_1352;
        double velocityZ = entity.method_18798().field_1350;
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        // This is compared with the squared speed. It therefore means a horizontal speed above
        // 0.01 per tick.
        double speedThreshold = 0.0001; // Порог для определения, что сущность двигается
        // Добавляем значения по умолчанию
        float leftWheelRotationToAdd = 0.0F;
        float rightWheelRotationToAdd = 0.0F;

        // Проверяем, прошло ли достаточно времени с последнего обновления
        long currentTime = System.currentTimeMillis();
        // On an entity's first frame, lastUpdateTime is 0, so the delta equals the current epoch
        // milliseconds and the update always runs.
        long timeDelta = currentTime - rotationData.lastUpdateTime;
        // Updates are limited by wall-clock time, at most one per 10 ms. Frames in between reapply
        // the stored angle unchanged, so the wheel speed on screen depends on how often updates
        // land, not directly on frame rate.
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        if (shouldUpdate) {
            // The time is stamped whenever an update is due, even if the entity then adds zero
            // rotation.
            rotationData.lastUpdateTime = currentTime;

            if (speedSq > speedThreshold) {
                // Разница между текущим и прошлым поворотом корпуса
                float rotationDifference = class_3532.method_15393((float) (entity.field_6283 - entity.field_6220));

                // Скорость вращения колес, которую мы будем добавлять
                float wheelRotationSpeed = (float) -Math.sqrt(speedSq) * 35.0F;

                // При положительной разнице поворота левые колеса крутятся быстрее правых
                if (rotationDifference > 0.1) {
                    // Turning toward a positive yaw difference: with the -3.5 example, the left
                    // side gains -4.375 and the right side -1.75.
                    leftWheelRotationToAdd = wheelRotationSpeed * 1.25F;
                    rightWheelRotationToAdd = wheelRotationSpeed * 0.5F;
                }
                // При отрицательной разнице поворота правые колеса крутятся быстрее левых
                else if (rotationDifference < -0.1) {
                    // The mirror case: with the same -3.5, the left side gains -1.75 and the right
                    // side -4.375.
                    leftWheelRotationToAdd = wheelRotationSpeed * 0.5F;
                    rightWheelRotationToAdd = wheelRotationSpeed * 1.25F;
                }
                // Если движемся прямо, вращаем обе стороны одинаково
                else {
                    // Differences within ±0.1 count as straight, so small yaw noise does not split
                    // the two sides.
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }

            } else {
                // Если сущность не двигается, вычисляем скорость вращения для поворотов на месте
                float rotationDifference = class_3532.method_15393((float) (entity.field_6283 - entity.field_6220));

                // Скорость вращения колес при повороте на месте
                float wheelRotationSpeed = (float) -Math.sqrt(Math.abs(rotationDifference * 1.0F));

                // При повороте на месте левые и правые колеса вращаются в разные стороны
                if (rotationDifference > 0.1) {
                    // The sides get opposite signs. With a difference of 4, the left side gains -2
                    // and the right side +2; a difference of -4 reverses these.
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                }
                else if (rotationDifference < -0.1) {
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
                // Иначе колеса не вращаются
            }

            // Обновляем накопленное вращение колес
            rotationData.leftWheelRotation += leftWheelRotationToAdd;
            // The totals are never wrapped, so they keep growing as long as the entity moves.
            rotationData.rightWheelRotation += rightWheelRotationToAdd;
        }

        // Получаем части модели для каждого из колес
        class_630 wheelLeft1 = this.parts.method_32086("wheel_l1");
        class_630 wheelLeft2 = this.parts.method_32086("wheel_l2");
        class_630 wheelRight1 = this.parts.method_32086("wheel_r1");
        class_630 wheelRight2 = this.parts.method_32086("wheel_r2");

        // Устанавливаем накопленное вращение колес (градусы в радианы) для соответствующих сторон
        wheelLeft1.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;
        wheelLeft2.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;
        wheelRight1.field_3654 = -rotationData.rightWheelRotation * 0.0174533F;
        wheelRight2.field_3654 = -rotationData.rightWheelRotation * 0.0174533F;
    }

    // Сбрасывает накопленные данные вращения колес всех сущностей
    public static void clearUnusedEntities() {
        entityWheelRotations.clear();
    }
}
