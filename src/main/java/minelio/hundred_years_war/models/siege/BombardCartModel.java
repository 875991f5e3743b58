/*
 * Builds the client-side entity model for a wheeled bombard: a fixed mesh of barrel, mount and
 * cart boxes, plus wheel spin driven by each entity's motion. createBodyLayer builds the part tree
 * once and packs it with a 1024×1024 texture size, and the layer is keyed by LAYER_LOCATION. The
 * constructor receives the baked root and keeps its "parts" child, which render and getPart both
 * use. In the usual entity-model cycle the angle method runs before rendering. It reads the
 * entity's horizontal velocity and body-yaw change, advances two accumulated wheel angles held per
 * entity UUID in a static map shared by all instances, and writes them as X rotations onto the
 * four wheel parts. clearUnusedEntities empties that map, which resets every wheel angle.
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

import minelio.hundred_years_war.entity.entities.siege.BombardEntity;

/**
 * Single-root model for the bombard entity: all geometry hangs below one "parts" child, and only
 * the four cart wheels are ever posed by code.
 */
@Environment(value= EnvType.CLIENT)
public class BombardCartModel extends class_5597<BombardEntity> {
    /**
     * Layer key built from the mod namespace path and the "main" layer name; the layer built by
     * createBodyLayer and the root baked for the constructor must both use this same key.
     */
    public static final class_5601 LAYER_LOCATION = new class_5601(new class_2960("hundred_years_war", "bombard_cart"), "main");
    /**
     * The "parts" child of the baked root; every drawn box and all four wheels sit below it, so
     * rendering and wheel lookups both start here.
     */
    private final class_630 parts;

    /**
     * Wheel state per entity UUID, held in a static map so it survives from frame to frame and is
     * shared by every model instance; an entry is created the first time an entity is animated and
     * stays until clearUnusedEntities empties the whole map.
     */
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
    /**
     * Minimum wall-clock gap in milliseconds between two wheel-angle advances, so there are at
     * most about 100 advances per second however often the model is animated.
     */
    private static final long UPDATE_INTERVAL_MS = 10;

    /**
     * Mutable record for one entity; the two angles are in degrees and accumulate without
     * wrapping, and the timestamp is the System.currentTimeMillis value of the last advance.
     */
    @Environment(value = EnvType.CLIENT)
    private static class WheelRotationData {
        public float leftWheelRotation = 0.0F;
        public float rightWheelRotation = 0.0F;
        /**
         * A start of zero means the first animation of a new record always passes the interval
         * check, since any current time is far more than 10 ms later.
         */
        public long lastUpdateTime = 0;
    }
    /**
     * Takes the root baked from the tree that createBodyLayer builds; the lookup below needs a
     * child named "parts" to exist there, so renaming it in only one of the two places breaks
     * construction.
     */
    public BombardCartModel(net.minecraft.class_630 root) {
        this.parts = root.method_32086("parts");
    }
    /**
     * Builds the full part tree. Each child is added with a name, a list of boxes given as texture
     * offset, then start corner and size, and a pose giving its pivot and optional pitch, yaw and
     * roll in radians relative to its parent. Units are 1/16 of a block. Only "parts", "cart" and
     * the four wheel names are looked up later. Other names only need to be unique among siblings,
     * because a repeated name would replace the earlier child.
     */
    public static class_5607 createBodyLayer() {
        // Mesh container whose root receives the single "parts" child; it is packed together with
        // the texture size at the end.
        class_5609 meshdefinition = new class_5609();
        class_5610 partdefinition = meshdefinition.method_32111();

        // The 24-unit pivot is the usual entity-model convention that puts this origin at ground
        // level, since model Y grows downward; every other pose below is relative to it.
        class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(), class_5603.method_32090(0.0F, 24.0F, 0.0F));

        // Groups the barrel ("cannon") and its "mount", so moving this pose moves both; the
        // animation never touches it.
        class_5610 bombard = parts.method_32117("bombard", class_5606.method_32108(), class_5603.method_32090(7.0F, -18.0F, 0.0F));

        // Twenty small boxes in two rows, at x around 7 and around -10. At each of five z
        // positions from about -27.6 to 29.4, a row holds a 3×1×3 plate with a 1×1×1 nub stacked
        // on it. Every box has its own texture offset on the shared sheet, and the zero dilation
        // keeps each box exactly its listed size.
        class_5610 cannon = bombard.method_32117("cannon", class_5606.method_32108().method_32101(136, 57).method_32098(6.85F, 2.4248F, 28.3972F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F))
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
                .method_32101(130, 153).method_32098(-10.15F, 2.4248F, 28.3972F, 3.0F, 1.0F, 3.0F, new class_5605(0.0F)),
                class_5603.method_32090(-5.85F, -10.0718F, 0.4234F));

        // Largest barrel block, 73×5×16; the -1.5708 (π/2) yaw turns its 73-unit length from X
        // onto Z, the cart's long axis, as it does for the later slabs that share this rotation.
        cannon.method_32117("cube_r1", class_5606.method_32108().method_32101(0, 0).method_32098(-22.7389F, -10.944F, -7.0F, 73.0F, 5.0F, 16.0F, new class_5605(0.0F))
                        , class_5603.method_32091(0.85F, 10.8944F, -9.2555F, 0.0F, -1.5708F, 0.0F));//大炮

        // The 44-long slabs in cube_r2, r3, r5 and r7 sit at slightly different pivots and heights
        // and together form the barrel's layers and sides; after the same quarter-turn yaw, their
        // 44 units run along Z.
        cannon.method_32117("cube_r2", class_5606.method_32108().method_32101(0, 70).method_32098(-33.7389F, -11.944F, -4.0F, 44.0F, 1.0F, 8.0F, new class_5605(0.0F))
                        , class_5603.method_32091(-0.15F, 11.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));//大炮

        // Two slabs share one pose: a 44×1×10 layer and, ten units higher, a 44×1×8 layer.
        cannon.method_32117("cube_r3", class_5606.method_32108().method_32101(0, 50).method_32098(-33.7389F, -11.944F, -5.0F, 44.0F, 1.0F, 10.0F, new class_5605(0.0F))
                        .method_32101(0, 61).method_32098(-33.7389F, -21.944F, -4.0F, 44.0F, 1.0F, 8.0F, new class_5605(0.0F))
                        , class_5603.method_32091(-0.15F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));//大炮

        // Breech end: a 14×2×10 cap on a 14×13×14 block, both starting 13.26 along the box's own
        // X, which the yaw turns into the barrel's length.
        cannon.method_32117("cube_r4", class_5606.method_32108().method_32101(104, 61).method_32098(13.2611F, -23.944F, -5.0F, 14.0F, 2.0F, 10.0F, new class_5605(0.0F))
                        .method_32101(108, 21).method_32098(13.2611F, -21.944F, -7.0F, 14.0F, 13.0F, 14.0F, new class_5605(0.0F))
                        , class_5603.method_32091(-17.15F, 14.8944F, -6.2555F, 0.0F, -1.5708F, 0.0F));//大炮

        // Upright 44×9×1 wall; cube_r7 repeats it with z 5 instead of -6 and a pivot two units
        // further along X, giving the opposite side.
        cannon.method_32117("cube_r5", class_5606.method_32108().method_32101(0, 89).method_32098(-33.7389F, -20.944F, -6.0F, 44.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(-1.15F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));//大炮

        // Only barrel box with no rotation: a 14×14×17 block whose 17-unit depth already lies
        // along Z.
        cannon.method_32117("cube_r6", class_5606.method_32108().method_32101(90, 79).method_32098(-7.0F, -18.944F, -7.7389F, 14.0F, 14.0F, 17.0F, new class_5605(0.0F))
                        , class_5603.method_32091(-0.15F, 4.8944F, 21.7445F, 0.0F, 0.0F, 0.0F));//大炮

        cannon.method_32117("cube_r7", class_5606.method_32108().method_32101(0, 79).method_32098(-33.7389F, -20.944F, 5.0F, 44.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(0.85F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));//大炮

        // Bands around the barrel: ring1 to ring5 share their x and y pivot and differ in z
        // (-1.26, 6.74, -19.26, -33.26, -39.26) and in band length (6, 4, 11, 6, 5). Each ring has
        // two 9-tall side plates, a top plate and two 1×1 edge strips, all with the same
        // quarter-turn yaw so their length runs along Z.
        class_5610 ring1 = cannon.method_32117("ring1", class_5606.method_32108(), class_5603.method_32090(-11.15F, 10.8944F, -1.2555F));

        // Within a ring, the first box sits at the ring's pivot and the others at offsets 1, 10
        // and 11 along the ring's X with y 0 or -1, which sets the spacing of the plates and
        // strips.
        ring1.method_32117("cube_r8", class_5606.method_32108().method_32101(152, 57).method_32098(-1.7389F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring1.method_32117("cube_r9", class_5606.method_32108().method_32101(152, 107).method_32098(-1.7389F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring1.method_32117("cube_r10", class_5606.method_32108().method_32101(0, 113).method_32098(-1.7389F, -21.944F, -4.0F, 6.0F, 1.0F, 8.0F, new class_5605(0.0F))
                        , class_5603.method_32091(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring1.method_32117("cube_r11", class_5606.method_32108().method_32101(72, 108).method_32098(-1.7389F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring1.method_32117("cube_r12", class_5606.method_32108().method_32101(54, 149).method_32098(-1.7389F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        // Besides the five boxes every ring has, ring2 adds two 14-long strips (cube_r16,
        // cube_r17) at x -6 and -17, twelve units further along z.
        class_5610 ring2 = cannon.method_32117("ring2", class_5606.method_32108(), class_5603.method_32090(-11.15F, 10.8944F, 6.7445F));

        ring2.method_32117("cube_r13", class_5606.method_32108().method_32101(96, 153).method_32098(-1.7389F, -20.944F, -6.0F, 4.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring2.method_32117("cube_r14", class_5606.method_32108().method_32101(160, 141).method_32098(-1.7389F, -20.944F, -6.0F, 4.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring2.method_32117("cube_r15", class_5606.method_32108().method_32101(144, 143).method_32098(-1.7389F, -21.944F, -4.0F, 4.0F, 1.0F, 8.0F, new class_5605(0.0F))
                        , class_5603.method_32091(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring2.method_32117("cube_r16", class_5606.method_32108().method_32101(5, 170).method_32098(-11.7389F, -20.944F, -6.0F, 14.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(-6.0F, 2.0F, 12.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring2.method_32117("cube_r17", class_5606.method_32108().method_32101(87, 170).method_32098(-11.7389F, -20.944F, -6.0F, 14.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(-17.0F, 2.0F, 12.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring2.method_32117("cube_r18", class_5606.method_32108().method_32101(130, 73).method_32098(-1.7389F, -20.944F, -6.0F, 4.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring2.method_32117("cube_r19", class_5606.method_32108().method_32101(144, 152).method_32098(-1.7389F, -20.944F, -6.0F, 4.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        // Longest band, 11 units, repeating ring1's layout.
        class_5610 ring3 = cannon.method_32117("ring3", class_5606.method_32108(), class_5603.method_32090(-11.15F, 10.8944F, -19.2555F));

        ring3.method_32117("cube_r20", class_5606.method_32108().method_32101(120, 143).method_32098(-1.7389F, -20.944F, -6.0F, 11.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring3.method_32117("cube_r21", class_5606.method_32108().method_32101(104, 77).method_32098(-1.7389F, -20.944F, -6.0F, 11.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring3.method_32117("cube_r22", class_5606.method_32108().method_32101(108, 48).method_32098(-1.7389F, -21.944F, -4.0F, 11.0F, 1.0F, 8.0F, new class_5605(0.0F))
                        , class_5603.method_32091(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring3.method_32117("cube_r23", class_5606.method_32108().method_32101(104, 75).method_32098(-1.7389F, -20.944F, -6.0F, 11.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring3.method_32117("cube_r24", class_5606.method_32108().method_32101(96, 143).method_32098(-1.7389F, -20.944F, -6.0F, 11.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        // ring4 and ring5 start their boxes at 4.26 along their own X instead of -1.74, which
        // shifts the band six units relative to the ring pivot.
        class_5610 ring4 = cannon.method_32117("ring4", class_5606.method_32108(), class_5603.method_32090(-11.15F, 10.8944F, -33.2555F));

        ring4.method_32117("cube_r25", class_5606.method_32108().method_32101(152, 77).method_32098(4.2611F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring4.method_32117("cube_r26", class_5606.method_32108().method_32101(154, 156).method_32098(4.2611F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring4.method_32117("cube_r27", class_5606.method_32108().method_32101(112, 110).method_32098(4.2611F, -21.944F, -4.0F, 6.0F, 1.0F, 8.0F, new class_5605(0.0F))
                        , class_5603.method_32091(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring4.method_32117("cube_r28", class_5606.method_32108().method_32101(0, 155).method_32098(4.2611F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring4.method_32117("cube_r29", class_5606.method_32108().method_32101(152, 67).method_32098(4.2611F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        class_5610 ring5 = cannon.method_32117("ring5", class_5606.method_32108(), class_5603.method_32090(-11.15F, 10.8944F, -39.2555F));

        ring5.method_32117("cube_r30", class_5606.method_32108().method_32101(152, 97).method_32098(4.2611F, -20.944F, -6.0F, 5.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring5.method_32117("cube_r31", class_5606.method_32108().method_32101(160, 139).method_32098(4.2611F, -20.944F, -6.0F, 5.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring5.method_32117("cube_r32", class_5606.method_32108().method_32101(140, 110).method_32098(4.2611F, -21.944F, -4.0F, 5.0F, 1.0F, 8.0F, new class_5605(0.0F))
                        , class_5603.method_32091(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring5.method_32117("cube_r33", class_5606.method_32108().method_32101(140, 77).method_32098(4.2611F, -20.944F, -6.0F, 5.0F, 1.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        ring5.method_32117("cube_r34", class_5606.method_32108().method_32101(152, 87).method_32098(4.2611F, -20.944F, -6.0F, 5.0F, 9.0F, 1.0F, new class_5605(0.0F))
                        , class_5603.method_32091(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));//大炮

        // Three identical strap assemblies, belt6, belt2 and belt5, sit at z -32.96, -19.96 and
        // -6.96, thirteen units apart, and reuse the same texture offsets. Each holds two 1×1×3
        // feet at x -2.6 and -19.4 and two 8-long cross bars (here belt7 and belt8, at z 8.4 and
        // 4.4), and each cross bar carries a pair of mirrored bone groups.
        class_5610 belt6 = cannon.method_32117("belt6", class_5606.method_32108().method_32101(146, 162).method_32098(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F))
                .method_32101(40, 163).method_32098(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(10.35F, 2.9944F, -32.9555F));

        // Cross bar given a quarter-turn yaw; its two bone children sit 9.2 units either side of
        // it along its own Z.
        class_5610 belt7 = belt6.method_32117("belt7", class_5606.method_32108().method_32101(18, 149).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F))
                , class_5603.method_32091(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

        // Each bone holds three 1-wide strips pitched about X at π/2 (90°), 1.3788 rad (about 79°)
        // and π/4 (45°), forming one curved side of the strap.
        class_5610 bone10 = belt7.method_32117("bone10", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

        bone10.method_32117("cube_r35", class_5606.method_32108().method_32101(106, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone10.method_32117("cube_r36", class_5606.method_32108().method_32101(112, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone10.method_32117("cube_r37", class_5606.method_32108().method_32101(106, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        // Same three strips as bone10, but yawed by π (180°), so this group mirrors the first on
        // the far side of the cross bar.
        class_5610 bone11 = belt7.method_32117("bone11", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

        bone11.method_32117("cube_r38", class_5606.method_32108().method_32101(126, 162).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone11.method_32117("cube_r39", class_5606.method_32108().method_32101(72, 142).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone11.method_32117("cube_r40", class_5606.method_32108().method_32101(116, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        // Second cross bar, identical to belt7 except for z 4.4 and its texture offsets.
        class_5610 belt8 = belt6.method_32117("belt8", class_5606.method_32108().method_32101(52, 113).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F))
                , class_5603.method_32091(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

        class_5610 bone12 = belt8.method_32117("bone12", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

        bone12.method_32117("cube_r41", class_5606.method_32108().method_32101(126, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone12.method_32117("cube_r42", class_5606.method_32108().method_32101(24, 125).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone12.method_32117("cube_r43", class_5606.method_32108().method_32101(116, 157).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        class_5610 bone13 = belt8.method_32117("bone13", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

        bone13.method_32117("cube_r44", class_5606.method_32108().method_32101(30, 163).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone13.method_32117("cube_r45", class_5606.method_32108().method_32101(136, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone13.method_32117("cube_r46", class_5606.method_32108().method_32101(20, 163).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        // Copy of belt6 thirteen units further along z; any change to the strap geometry has to be
        // repeated in all three assemblies.
        class_5610 belt2 = cannon.method_32117("belt2", class_5606.method_32108().method_32101(146, 162).method_32098(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F))
                .method_32101(40, 163).method_32098(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(10.35F, 2.9944F, -19.9555F));

        class_5610 belt3 = belt2.method_32117("belt3", class_5606.method_32108().method_32101(18, 149).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F))
                , class_5603.method_32091(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

        class_5610 bone2 = belt3.method_32117("bone2", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

        bone2.method_32117("cube_r47", class_5606.method_32108().method_32101(106, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone2.method_32117("cube_r48", class_5606.method_32108().method_32101(112, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone2.method_32117("cube_r49", class_5606.method_32108().method_32101(106, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        class_5610 bone3 = belt3.method_32117("bone3", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

        bone3.method_32117("cube_r50", class_5606.method_32108().method_32101(126, 162).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone3.method_32117("cube_r51", class_5606.method_32108().method_32101(72, 142).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone3.method_32117("cube_r52", class_5606.method_32108().method_32101(116, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        class_5610 belt4 = belt2.method_32117("belt4", class_5606.method_32108().method_32101(52, 113).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F))
                , class_5603.method_32091(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

        class_5610 bone4 = belt4.method_32117("bone4", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

        bone4.method_32117("cube_r53", class_5606.method_32108().method_32101(126, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone4.method_32117("cube_r54", class_5606.method_32108().method_32101(24, 125).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone4.method_32117("cube_r55", class_5606.method_32108().method_32101(116, 157).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        class_5610 bone5 = belt4.method_32117("bone5", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

        bone5.method_32117("cube_r56", class_5606.method_32108().method_32101(30, 163).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone5.method_32117("cube_r57", class_5606.method_32108().method_32101(136, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone5.method_32117("cube_r58", class_5606.method_32108().method_32101(20, 163).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        // Third strap assembly, again thirteen units on from belt2.
        class_5610 belt5 = cannon.method_32117("belt5", class_5606.method_32108().method_32101(146, 162).method_32098(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F))
                .method_32101(40, 163).method_32098(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(10.35F, 2.9944F, -6.9555F));

        class_5610 belt9 = belt5.method_32117("belt9", class_5606.method_32108().method_32101(18, 149).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F))
                , class_5603.method_32091(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

        class_5610 bone6 = belt9.method_32117("bone6", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

        bone6.method_32117("cube_r59", class_5606.method_32108().method_32101(106, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone6.method_32117("cube_r60", class_5606.method_32108().method_32101(112, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone6.method_32117("cube_r61", class_5606.method_32108().method_32101(106, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        class_5610 bone7 = belt9.method_32117("bone7", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

        bone7.method_32117("cube_r62", class_5606.method_32108().method_32101(126, 162).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone7.method_32117("cube_r63", class_5606.method_32108().method_32101(72, 142).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone7.method_32117("cube_r64", class_5606.method_32108().method_32101(116, 162).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        class_5610 belt10 = belt5.method_32117("belt10", class_5606.method_32108().method_32101(52, 113).method_32098(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new class_5605(0.0F))
                , class_5603.method_32091(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

        class_5610 bone8 = belt10.method_32117("bone8", class_5606.method_32108(), class_5603.method_32090(0.0F, 9.15F, -9.2F));

        bone8.method_32117("cube_r65", class_5606.method_32108().method_32101(126, 157).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone8.method_32117("cube_r66", class_5606.method_32108().method_32101(24, 125).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone8.method_32117("cube_r67", class_5606.method_32108().method_32101(116, 157).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        class_5610 bone9 = belt10.method_32117("bone9", class_5606.method_32108(), class_5603.method_32091(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

        bone9.method_32117("cube_r68", class_5606.method_32108().method_32101(30, 163).method_32098(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));//大炮

        bone9.method_32117("cube_r69", class_5606.method_32108().method_32101(136, 119).method_32098(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new class_5605(0.0F))
                , class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));//大炮

        bone9.method_32117("cube_r70", class_5606.method_32108().method_32101(20, 163).method_32098(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));//大炮

        // Supports under the barrel, posed relative to bombard rather than cannon, so a change to
        // the cannon pose does not carry over to them.
        class_5610 mount = bombard.method_32117("mount", class_5606.method_32108(), class_5603.method_32090(-13.0F, -9.0F, -19.9F));

        // Two 5×25×5 posts 23 units apart with a 45×22×5 plate between them, yawed -π/2 so the
        // 45-unit length runs along Z.
        mount.method_32117("bone", class_5606.method_32108().method_32101(92, 110).method_32098(21.0F, -20.0F, -1.0F, 5.0F, 25.0F, 5.0F, new class_5605(0.0F))
                .method_32101(2, 21).method_32098(-10.0F, -17.0F, -6.0F, 45.0F, 22.0F, 5.0F, new class_5605(0.0F)).method_32101(72, 110).method_32098(-2.0F, -20.0F, -1.0F, 5.0F, 25.0F, 5.0F, new class_5605(0.0F)),
                class_5603.method_32091(21.0F, 4.0F, 7.9F, 0.0F, -1.5708F, 0.0F));

        // A 30×8×6 beam with two 6×1×2 pads on top near its ends, yawed +π/2, the opposite turn
        // from the posts.
        mount.method_32117("bone14", class_5606.method_32108().method_32101(0, 99).method_32098(-2.0F, 0.0F, -4.1F, 30.0F, 8.0F, 6.0F, new class_5605(0.0F))
                .method_32101(108, 57).method_32098(20.0F, -1.0F, -2.1F, 6.0F, 1.0F, 2.0F, new class_5605(0.0F))
                .method_32101(52, 122).method_32098(0.0F, -1.0F, -2.1F, 6.0F, 1.0F, 2.0F, new class_5605(0.0F))
                , class_5603.method_32091(-9.0F, -4.0F, 22.0F, 0.0F, 1.5708F, 0.0F));


        // Cart body directly under "parts": two 5×9×99 side rails at x -27 and 22, a 49×3×89
        // floor, six 7×1×89 planks at 8-unit steps from x 16.5 to -23.5, and two 58×9×7 crossbeams
        // at z -36.7 and 30.3. The cart's texture offsets run past u 980 and v 580, which needs
        // the large sheet. The animation looks up the name "cart" to reach the wheels.
        class_5610 cart = parts.method_32117("cart", class_5606.method_32108().method_32101(398, 200).method_32098(-27.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new class_5605(0.0F))
                .method_32101(398, 92).method_32098(22.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new class_5605(0.0F))
                .method_32101(398, 0).method_32098(-25.0F, -5.4F, -44.7F, 49.0F, 3.0F, 89.0F, new class_5605(0.0F))
                .method_32101(606, 92).method_32098(16.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(606, 182).method_32098(8.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(606, 272).method_32098(0.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(674, 0).method_32098(-7.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(398, 308).method_32098(-15.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(590, 362).method_32098(-23.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(798, 282).method_32098(-29.0F, -2.4F, -36.7F, 58.0F, 9.0F, 7.0F, new class_5605(0.0F))
                .method_32101(798, 298).method_32098(-29.0F, -2.4F, 30.3F, 58.0F, 9.0F, 7.0F, new class_5605(0.0F))
                , class_5603.method_32090(0.0F, -16.6F, 0.7F));

        // All four wheels use one build: a 5×10×25 bar centered on the pivot, a 1×4×4 hub on the
        // outer face, and three more bars pitched -π/4, -π/2 and -3π/4, so four bars 45° apart
        // radiate from the axle. Wheels named r sit at x -31.73 and l at x 31.27; 1 and 2 sit at z
        // -33.63 and 33.37. The animation sets only the X rotation of these four parts, and the
        // child bars turn with them.
        class_5610 wheel_r2 = cart.method_32117("wheel_r2", class_5606.method_32108().method_32101(946, 317).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                .method_32101(0, 0).method_32098(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32090(-31.7273F, 4.6771F, 33.3691F));

        // The children are pivoted 4 units up, and each box start is chosen so the rotated bar
        // lands back on the axle; at -3π/4 the start moves to y -7.83, z -9.67.
        wheel_r2.method_32117("cube_r71", class_5606.method_32108().method_32101(950, 528).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));//车

        // Example: this box's center is y 0, z 4; a -π/2 pitch turns that into y 4, z 0, and the
        // -4 pivot brings it to the axle at y 0.
        wheel_r2.method_32117("cube_r72", class_5606.method_32108().method_32101(950, 493).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));//车

        // The same rule holds at -π/4: center (2.83, 2.83) in y,z turns to (4, 0) and again lands
        // on the axle after the -4 pivot.
        wheel_r2.method_32117("cube_r73", class_5606.method_32108().method_32101(950, 458).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));//车

        // Same build as wheel_r2 at z -33.63, with its own texture offsets.
        class_5610 wheel_r1 = cart.method_32117("wheel_r1", class_5606.method_32108().method_32101(578, 548).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                .method_32101(0, 0).method_32098(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32090(-31.7273F, 4.6771F, -33.6309F));

        wheel_r1.method_32117("cube_r74", class_5606.method_32108().method_32101(698, 548).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));//车

        wheel_r1.method_32117("cube_r75", class_5606.method_32108().method_32101(946, 282).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));//车

        wheel_r1.method_32117("cube_r76", class_5606.method_32108().method_32101(638, 548).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));//车

        // Left-side wheels mirror the right at x 31.27; their hub box starts at x 2, on the outer
        // face, where the right wheels' hub starts at x -3.
        class_5610 wheel_l2 = cart.method_32117("wheel_l2", class_5606.method_32108().method_32101(458, 529).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                .method_32101(0, 0).method_32098(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32090(31.2727F, 4.6771F, 33.3691F));

        wheel_l2.method_32117("cube_r77", class_5606.method_32108().method_32101(940, 35).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));//车

        wheel_l2.method_32117("cube_r78", class_5606.method_32108().method_32101(940, 0).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));//车

        wheel_l2.method_32117("cube_r79", class_5606.method_32108().method_32101(518, 529).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));//车

        // Same build as wheel_l2 at z -33.63.
        class_5610 wheel_l1 = cart.method_32117("wheel_l1", class_5606.method_32108().method_32101(398, 494).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                .method_32101(0, 0).method_32098(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F))
                , class_5603.method_32090(31.2727F, 4.6771F, -33.6309F));

        wheel_l1.method_32117("cube_r80", class_5606.method_32108().method_32101(398, 529).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));//车

        wheel_l1.method_32117("cube_r81", class_5606.method_32108().method_32101(518, 494).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));//车

        wheel_l1.method_32117("cube_r82", class_5606.method_32108().method_32101(458, 494).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));//车

        // Side fence at x 26: four 3×28×5 posts at z -86, -60, -26 and 0 on its own axis and three
        // 1×5×91 rails at y -14, -8 and -2; the pivot at z 40.3 places the run along the cart's
        // length.
        class_5610 rightWall = cart.method_32117("rightWall", class_5606.method_32108().method_32101(720, 583).method_32098(-1.0F, -15.0F, -86.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(782, 362).method_32098(-2.0F, -14.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(398, 398).method_32098(-2.0F, -8.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(798, 90).method_32098(-2.0F, -2.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(704, 583).method_32098(-1.0F, -15.0F, -26.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(590, 308).method_32098(-1.0F, -15.0F, 0.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(688, 583).method_32098(-1.0F, -15.0F, -60.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                , class_5603.method_32090(26.0F, -8.4F, 40.3F));

        // Diagonal braces come in crossing pairs split across x -0.5 and 0.5, one pitched +θ and
        // one -θ. The 28-long pairs at ±π/6 (30°) center at z -10.63 and -70.63, and a 36-long
        // pair at ±0.4363 rad (about 25°) centers at z -40.63.
        rightWall.method_32117("cube_r83", class_5606.method_32108().method_32101(966, 352).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F))
                , class_5603.method_32091(-0.5F, -4.0253F, -10.6268F, 0.5236F, 0.0F, 0.0F));//车

        rightWall.method_32117("cube_r84", class_5606.method_32108().method_32101(514, 564).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.5F, -4.0253F, -10.6268F, -0.5236F, 0.0F, 0.0F));//车

        rightWall.method_32117("cube_r85", class_5606.method_32108().method_32101(866, 0).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F))
                , class_5603.method_32091(-0.5F, -4.0253F, -40.6268F, 0.4363F, 0.0F, 0.0F));//车

        rightWall.method_32117("cube_r86", class_5606.method_32108().method_32101(798, 314).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.5F, -4.0253F, -40.6268F, -0.4363F, 0.0F, 0.0F));//车

        rightWall.method_32117("cube_r87", class_5606.method_32108().method_32101(456, 564).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F))
                , class_5603.method_32091(-0.5F, -4.0253F, -70.6268F, 0.5236F, 0.0F, 0.0F));//车

        rightWall.method_32117("cube_r88", class_5606.method_32108().method_32101(398, 564).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.5F, -4.0253F, -70.6268F, -0.5236F, 0.0F, 0.0F));//车

        // Opposite fence at x -25.69, built like rightWall but yawed by π so it faces the other
        // way. Its pivot sits near the fence's middle, so the post and rail offsets (-45.44 to
        // 40.56) are written into the box coordinates instead of the pivot.
        class_5610 rightWall2 = cart.method_32117("rightWall2", class_5606.method_32108().method_32101(736, 583).method_32098(-0.8077F, -11.5652F, -45.4415F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(798, 186).method_32098(-1.8077F, -10.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(582, 452).method_32098(-1.8077F, -4.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(766, 458).method_32098(-1.8077F, 1.4348F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(982, 70).method_32098(-0.8077F, -11.5652F, 14.5585F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(982, 103).method_32098(-0.8077F, -11.5652F, 40.5585F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(982, 136).method_32098(-0.8077F, -11.5652F, -19.4415F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                , class_5603.method_32091(-25.6923F, -11.8348F, -0.2585F, 0.0F, 3.1416F, 0.0F));


        // Braces mirror rightWall's: ±π/6 pairs at z 29.93 and -30.07 and a ±25° pair at -0.07,
        // each pair split across x -0.31 and 0.69.
        rightWall2.method_32117("cube_r89", class_5606.method_32108().method_32101(630, 583).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F))
                , class_5603.method_32091(-0.3077F, -0.5905F, 29.9317F, 0.5236F, 0.0F, 0.0F));//车

        rightWall2.method_32117("cube_r90", class_5606.method_32108().method_32101(572, 583).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.6923F, -0.5905F, 29.9317F, -0.5236F, 0.0F, 0.0F));//车

        rightWall2.method_32117("cube_r91", class_5606.method_32108().method_32101(872, 314).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F))
                , class_5603.method_32091(-0.3077F, -0.5905F, -0.0683F, 0.4363F, 0.0F, 0.0F));//车

        rightWall2.method_32117("cube_r92", class_5606.method_32108().method_32101(866, 39).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.6923F, -0.5905F, -0.0683F, -0.4363F, 0.0F, 0.0F));//车

        rightWall2.method_32117("cube_r93", class_5606.method_32108().method_32101(966, 414).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F))
                , class_5603.method_32091(-0.3077F, -0.5905F, -30.0683F, 0.5236F, 0.0F, 0.0F));//车

        rightWall2.method_32117("cube_r94", class_5606.method_32108().method_32101(966, 383).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F))
                , class_5603.method_32091(0.6923F, -0.5905F, -30.0683F, -0.5236F, 0.0F, 0.0F));//车

        // Packs the tree with a 1024×1024 texture size; the pixel offsets above are divided by
        // these sizes, so they line up only with a texture laid out at that size.
        return class_5607.method_32110(meshdefinition, 1024, 1024);
    }

    /**
     * Draws the whole tree through the "parts" child with the given light, overlay and color
     * multipliers; positioning the pose stack is left to the caller.
     */
    @Override
    public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, red, green,
                blue, alpha);
    }

    /**
     * Root used by the single-part base model; returning parts keeps it the same tree that render
     * draws.
     */
    @NotNull
    public class_630 method_32008() {
        return parts;
    }

    /**
     * Advances and applies wheel spin, reading only the entity's UUID, velocity and body yaw; the
     * limb, age, head-yaw and pitch arguments are ignored. While moving, spin is horizontal speed
     * times 35 degrees per advance, split 1.25 to 0.5 between the sides while the body yaw is
     * changing. While nearly still, spin follows the square root of the yaw change, with the sides
     * opposite. Both wheels on a side get one angle, converted to radians and negated.
     */
    @Override
    public void method_2819(BombardEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        UUID entityId = entity.method_5667();

        // Finds or creates the entity's record; because the map is static, every model instance
        // that animates the same entity shares this one record.
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

        // Only X and Z velocity count, so vertical motion such as falling never turns the wheels.
        double velocityX = entity.method_18798().field_1352;
        double velocityZ = entity.method_18798().field_1350;
        // Squared horizontal speed; e.g. velocity (0.3, 0.4) gives 0.25.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;

        // Compared with the squared speed, so the cutoff is a speed of 0.01 (0.01² = 0.0001);
        // anything slower takes the in-place turning branch.
        double speedThreshold = 0.0001;

        // These stay zero unless a branch below sets them, so an advance with nothing to do adds
        // nothing.
        float leftWheelRotationToAdd = 0.0F;
        float rightWheelRotationToAdd = 0.0F;

        // Wall-clock time rather than game ticks, so the advance rate depends on real time and on
        // how often this method runs.
        long currentTime = System.currentTimeMillis();
        long timeDelta = currentTime - rotationData.lastUpdateTime;

        // Wheel angles advance at most once per update interval
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        if (shouldUpdate) {
            // The timestamp moves only when an advance happens, so calls within 10 ms add nothing
            // and do not push the next advance back.
            rotationData.lastUpdateTime = currentTime;

            if (speedSq > speedThreshold) {
                // Body-yaw change since the previous tick, wrapped into -180..180 degrees so
                // crossing the 0/360 boundary reads as a small step: 359 to 1 gives -358, which
                // wraps to +2.
                float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
                // Negative magnitude scaled by 35, e.g. speed 0.5 gives -17.5 degrees per advance;
                // only the magnitude is used, so the sense of spin is the same in any direction of
                // travel.
                float wheelRotationSpeed = -(float)Math.sqrt(speedSq) * 35.0F;

                // A yaw change above 0.1 degrees counts as turning; at -17.5 the left side gets
                // -21.875 and the right -8.75, so the left wheels turn 2.5 times as far.
                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = 1.25F * wheelRotationSpeed;
                    rightWheelRotationToAdd = 0.5F * wheelRotationSpeed;
                } else if (rotationDifference < -0.1) {
                    // Mirror case for a negative yaw change: at speed 0.5 the left gets -8.75 and
                    // the right -21.875.
                    leftWheelRotationToAdd = 0.5F * wheelRotationSpeed;
                    rightWheelRotationToAdd = 1.25F * wheelRotationSpeed;
                } else {
                    // Within ±0.1 degrees, both sides take the plain speed.
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            } else {
                // Turning in place: the two sides spin in opposite directions
                float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
                // Spin grows with the square root of the absolute yaw change; e.g. a change of 9
                // degrees gives -3.
                float wheelRotationSpeed = -(float)Math.sqrt(Math.abs(rotationDifference * 1.0F));

                // With a change of +9, the left adds -3 and the right +3; with -9 the signs swap.
                // A change within ±0.1 leaves both at zero, so a still cart that is not turning
                // keeps its wheel angles.
                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                } else if (rotationDifference < -0.1) {
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            }

            // Accumulated in degrees; the sums carry over to every later frame of this entity.
            rotationData.leftWheelRotation += leftWheelRotationToAdd;
            rotationData.rightWheelRotation += rightWheelRotationToAdd;
        }

        // Children are looked up by name on every call, so these names must match those given in
        // createBodyLayer.
        class_630 wheelLeft1 = parts.method_32086("cart").method_32086("wheel_l1");
        class_630 wheelLeft2 = parts.method_32086("cart").method_32086("wheel_l2");
        class_630 wheelRight1 = parts.method_32086("cart").method_32086("wheel_r1");
        class_630 wheelRight2 = parts.method_32086("cart").method_32086("wheel_r2");

        // Degrees become radians through π/180 and are negated; e.g. a stored -17.5 gives an X
        // rotation of about 0.3054 rad. The rotation is assigned on every call, even without an
        // advance, so the pose always comes from the stored angle alone.
        wheelLeft1.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;
        wheelLeft2.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;
        wheelRight1.field_3654 = -rotationData.rightWheelRotation * 0.0174533F;
        wheelRight2.field_3654 = -rotationData.rightWheelRotation * 0.0174533F;
    }

    /**
     * Clears every entry, not only those of absent entities, so each entity's wheels restart at
     * angle 0; a fresh record gets an immediate advance on its next animation.
     */
    public static void clearUnusedEntities() {
        entityWheelRotations.clear();
    }

}
