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

import minelio.hundred_years_war.entity.entities.siege.GreatBombardEntity;

/**
 * Client-only model of the great bombard on its cart. Only the wheel pitch is animated; all other
 * geometry is fixed at build time.
 */
@Environment(EnvType.CLIENT)
public class GreatBombardCartModel extends class_5597<GreatBombardEntity> {
    /**
     * Layer key under which createBodyLayer's mesh is registered and from which the root passed to
     * the constructor is baked.
     */
    public static final class_5601 LAYER_LOCATION = new class_5601(new class_2960("hundred_years_war", "great_bombard_cart"), "main");
    private final class_630 parts;

    /**
     * Per-entity wheel state is kept here, keyed by UUID, because the model instance is shared by
     * every cart being drawn. The map is static and is filled on first sight of each entity;
     * entries are removed only by clearUnusedEntities.
     */
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();

    /**
     * Holds running wheel angles in degrees for one entity, plus the wall-clock time of the last
     * update in milliseconds.
     */
    @Environment(EnvType.CLIENT)
    private static class WheelRotationData {
        public float leftWheelRotation = 0;
        public float rightWheelRotation = 0;
        public long lastUpdateTime = 0;
    }

    /**
     * Minimum wall-clock gap in milliseconds between two wheel updates for the same entity.
     */
    private static final long UPDATE_INTERVAL_MS = 10;

    /**
     * The root must contain a child named "parts"; every other part is reached through it.
     */
    public GreatBombardCartModel(class_630 root) {
        this.parts = root.method_32086("parts");
    }

    /**
     * Builds the static mesh. Each ring of the barrel is one box repeated under child parts
     * rotated about Z in steps of π/4 (0.7854, 1.5708, 2.3562, ±3.1416, -2.3562, -1.5708,
     * -0.7854), which approximates a round tube with eight flat sides.
     */
    public static class_5607 createBodyLayer() {
        class_5609 meshdefinition = new class_5609();
        class_5610 partdefinition = meshdefinition.method_32111();

        // The 24-unit Y pivot on the top part shifts the whole model so its base sits on the
        // entity's origin.
        class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(), class_5603.method_32090(0.0F, 24.0F, 0.0F));

        class_5610 bone24 = parts.method_32117("bone24", class_5606.method_32108(), class_5603.method_32090(-25.428F, -29.0219F, 16.5F));

        class_5610 bone22 = bone24.method_32117("bone22", class_5606.method_32108().method_32101(14, 805).method_32098(-40.3192F, -25.0297F, -48.5F, 30.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(0, 609).method_32098(-40.272F, -24.9781F, -47.5F, 30.0F, 1.0F, 47.0F, new class_5605(0.0F))
                .method_32101(12, 836).method_32098(-40.3192F, -25.0297F, -0.5F, 30.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32090(50.7F, 0.0F, 0.0F));

        // Rotation 1.5708 radians about Z is a quarter turn, standing this box upright.
        class_5610 cube_r1 = bone22.method_32117("cube_r1", class_5606.method_32108().method_32101(12, 836).method_32098(-9.5F, -0.5F, -0.5F, 19.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(14, 805).method_32098(-9.5F, -0.5F, -48.5F, 19.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r2 = bone22.method_32117("cube_r2", class_5606.method_32108().method_32101(12, 836).method_32098(-9.5F, -0.5F, -0.5F, 19.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(14, 805).method_32098(-9.5F, -0.5F, -48.5F, 19.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(-50.7F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r3 = bone22.method_32117("cube_r3", class_5606.method_32108().method_32101(12, 836).method_32098(-27.0F, -1.0F, 14.0F, 19.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(0, 723).method_32098(-19.0F, -1.0F, -33.0F, 11.0F, 1.0F, 47.0F, new class_5605(0.0F))
                .method_32101(14, 805).method_32098(-27.0F, -1.0F, -34.0F, 19.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(-34.872F, -30.9781F, -14.5F, 0.0F, 0.0F, -0.9599F));

        class_5610 cube_r4 = bone22.method_32117("cube_r4", class_5606.method_32108().method_32101(12, 836).method_32098(-27.0F, -1.0F, 14.0F, 19.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(14, 805).method_32098(-27.0F, -1.0F, -34.0F, 19.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(4.328F, -2.3781F, -14.5F, 0.0F, 0.0F, 0.9599F));

        class_5610 cube_r5 = bone22.method_32117("cube_r5", class_5606.method_32108().method_32101(169, 628).method_32098(-19.0F, -1.0F, -32.0F, 11.0F, 1.0F, 47.0F, new class_5605(0.0F)), class_5603.method_32091(-0.272F, -8.9781F, -15.5F, 0.0F, 0.0F, 0.9599F));

        class_5610 great_bombard5 = parts.method_32117("great_bombard5", class_5606.method_32108(), class_5603.method_32090(90.0F, -23.0F, 0.0F));

        class_5610 main_tube = great_bombard5.method_32117("main_tube", class_5606.method_32108(), class_5603.method_32090(0.0F, 2.0F, -9.0F));

        // The rear tube is pitched a quarter turn back and rolled a half turn so it faces the
        // opposite way along the barrel axis from the front tube.
        class_5610 rear_tube2 = main_tube.method_32117("rear_tube2", class_5606.method_32108(), class_5603.method_32091(-90.0F, 1.0F, 22.0F, -1.5708F, 0.0F, 3.1416F));

        class_5610 great_bombard3 = rear_tube2.method_32117("great_bombard3", class_5606.method_32108().method_32101(24, 407).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 23.0F));

        class_5610 cube_r6 = great_bombard3.method_32117("cube_r6", class_5606.method_32108().method_32101(410, 132).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r7 = great_bombard3.method_32117("cube_r7", class_5606.method_32108().method_32101(410, 125).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r8 = great_bombard3.method_32117("cube_r8", class_5606.method_32108().method_32101(410, 118).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r9 = great_bombard3.method_32117("cube_r9", class_5606.method_32108().method_32101(408, 355).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r10 = great_bombard3.method_32117("cube_r10", class_5606.method_32108().method_32101(408, 348).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r11 = great_bombard3.method_32117("cube_r11", class_5606.method_32108().method_32101(408, 341).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r12 = great_bombard3.method_32117("cube_r12", class_5606.method_32108().method_32101(384, 264).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 bone4 = rear_tube2.method_32117("bone4", class_5606.method_32108().method_32101(404, 82).method_32098(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 51.0F));

        class_5610 cube_r13 = bone4.method_32117("cube_r13", class_5606.method_32108().method_32101(372, 404).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r14 = bone4.method_32117("cube_r14", class_5606.method_32108().method_32101(342, 404).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r15 = bone4.method_32117("cube_r15", class_5606.method_32108().method_32101(312, 404).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r16 = bone4.method_32117("cube_r16", class_5606.method_32108().method_32101(404, 109).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r17 = bone4.method_32117("cube_r17", class_5606.method_32108().method_32101(404, 100).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r18 = bone4.method_32117("cube_r18", class_5606.method_32108().method_32101(404, 91).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r19 = bone4.method_32117("cube_r19", class_5606.method_32108().method_32101(404, 73).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 bone5 = rear_tube2.method_32117("bone5", class_5606.method_32108().method_32101(312, 117).method_32098(-5.0F, 9.0F, 25.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -3.0F));

        class_5610 cube_r20 = bone5.method_32117("cube_r20", class_5606.method_32108().method_32101(0, 329).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r21 = bone5.method_32117("cube_r21", class_5606.method_32108().method_32101(312, 63).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r22 = bone5.method_32117("cube_r22", class_5606.method_32108().method_32101(312, 36).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r23 = bone5.method_32117("cube_r23", class_5606.method_32108().method_32101(312, 9).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r24 = bone5.method_32117("cube_r24", class_5606.method_32108().method_32101(324, 314).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r25 = bone5.method_32117("cube_r25", class_5606.method_32108().method_32101(256, 314).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r26 = bone5.method_32117("cube_r26", class_5606.method_32108().method_32101(312, 90).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 bone6 = rear_tube2.method_32117("bone6", class_5606.method_32108().method_32101(384, 185).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 18.0F));

        class_5610 cube_r27 = bone6.method_32117("cube_r27", class_5606.method_32108().method_32101(384, 245).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r28 = bone6.method_32117("cube_r28", class_5606.method_32108().method_32101(384, 235).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r29 = bone6.method_32117("cube_r29", class_5606.method_32108().method_32101(384, 225).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r30 = bone6.method_32117("cube_r30", class_5606.method_32108().method_32101(384, 215).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r31 = bone6.method_32117("cube_r31", class_5606.method_32108().method_32101(384, 205).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r32 = bone6.method_32117("cube_r32", class_5606.method_32108().method_32101(384, 195).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r33 = bone6.method_32117("cube_r33", class_5606.method_32108().method_32101(384, 175).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 great_bombard4 = rear_tube2.method_32117("great_bombard4", class_5606.method_32108().method_32101(380, 137).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 15.0F));

        class_5610 cube_r34 = great_bombard4.method_32117("cube_r34", class_5606.method_32108().method_32101(30, 382).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r35 = great_bombard4.method_32117("cube_r35", class_5606.method_32108().method_32101(0, 382).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r36 = great_bombard4.method_32117("cube_r36", class_5606.method_32108().method_32101(158, 381).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r37 = great_bombard4.method_32117("cube_r37", class_5606.method_32108().method_32101(128, 381).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r38 = great_bombard4.method_32117("cube_r38", class_5606.method_32108().method_32101(98, 381).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r39 = great_bombard4.method_32117("cube_r39", class_5606.method_32108().method_32101(68, 381).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r40 = great_bombard4.method_32117("cube_r40", class_5606.method_32108().method_32101(380, 121).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 bone7 = rear_tube2.method_32117("bone7", class_5606.method_32108().method_32101(136, 329).method_32098(33.0F, 5.0F, 37.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32090(-38.0F, -17.0F, -3.0F));

        class_5610 cube_r41 = bone7.method_32117("cube_r41", class_5606.method_32108().method_32101(0, 356).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r42 = bone7.method_32117("cube_r42", class_5606.method_32108().method_32101(136, 355).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r43 = bone7.method_32117("cube_r43", class_5606.method_32108().method_32101(68, 355).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r44 = bone7.method_32117("cube_r44", class_5606.method_32108().method_32101(340, 341).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r45 = bone7.method_32117("cube_r45", class_5606.method_32108().method_32101(272, 341).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r46 = bone7.method_32117("cube_r46", class_5606.method_32108().method_32101(204, 341).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r47 = bone7.method_32117("cube_r47", class_5606.method_32108().method_32101(68, 329).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 bone16 = rear_tube2.method_32117("bone16", class_5606.method_32108().method_32101(416, 181).method_32098(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 38.0F));

        class_5610 cube_r48 = bone16.method_32117("cube_r48", class_5606.method_32108().method_32101(416, 217).method_32098(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        // The fractional offsets such as 5.1464 and 12.3536 differ from 5.5 and 12.0 by about
        // 0.3536, half of √2 / 2, recentring these one-unit bands on the diagonal (π/4 step)
        // faces.
        class_5610 cube_r49 = bone16.method_32117("cube_r49", class_5606.method_32108().method_32101(416, 211).method_32098(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r50 = bone16.method_32117("cube_r50", class_5606.method_32108().method_32101(416, 205).method_32098(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r51 = bone16.method_32117("cube_r51", class_5606.method_32108().method_32101(416, 199).method_32098(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r52 = bone16.method_32117("cube_r52", class_5606.method_32108().method_32101(416, 193).method_32098(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r53 = bone16.method_32117("cube_r53", class_5606.method_32108().method_32101(416, 187).method_32098(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r54 = bone16.method_32117("cube_r54", class_5606.method_32108().method_32101(416, 175).method_32098(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 front_tube = main_tube.method_32117("front_tube", class_5606.method_32108(), class_5603.method_32090(-90.0F, 0.0F, -31.0F));

        class_5610 great_bombard2 = front_tube.method_32117("great_bombard2", class_5606.method_32108().method_32101(0, 398).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -7.0F));

        class_5610 cube_r55 = great_bombard2.method_32117("cube_r55", class_5606.method_32108().method_32101(402, 403).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r56 = great_bombard2.method_32117("cube_r56", class_5606.method_32108().method_32101(402, 394).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r57 = great_bombard2.method_32117("cube_r57", class_5606.method_32108().method_32101(282, 402).method_32098(-6.0F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r58 = great_bombard2.method_32117("cube_r58", class_5606.method_32108().method_32101(252, 402).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r59 = great_bombard2.method_32117("cube_r59", class_5606.method_32108().method_32101(398, 305).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r60 = great_bombard2.method_32117("cube_r60", class_5606.method_32108().method_32101(30, 398).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r61 = great_bombard2.method_32117("cube_r61", class_5606.method_32108().method_32101(150, 397).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 bone3 = front_tube.method_32117("bone3", class_5606.method_32108().method_32101(372, 395).method_32098(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 51.0F));

        class_5610 cube_r62 = bone3.method_32117("cube_r62", class_5606.method_32108().method_32101(120, 397).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r63 = bone3.method_32117("cube_r63", class_5606.method_32108().method_32101(90, 397).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r64 = bone3.method_32117("cube_r64", class_5606.method_32108().method_32101(60, 397).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r65 = bone3.method_32117("cube_r65", class_5606.method_32108().method_32101(396, 385).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r66 = bone3.method_32117("cube_r66", class_5606.method_32108().method_32101(396, 376).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r67 = bone3.method_32117("cube_r67", class_5606.method_32108().method_32101(396, 367).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r68 = bone3.method_32117("cube_r68", class_5606.method_32108().method_32101(342, 395).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 bone2 = front_tube.method_32117("bone2", class_5606.method_32108().method_32101(128, 158).method_32098(-5.0F, 9.0F, -5.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -3.0F));

        class_5610 cube_r69 = bone2.method_32117("cube_r69", class_5606.method_32108().method_32101(128, 272).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r70 = bone2.method_32117("cube_r70", class_5606.method_32108().method_32101(0, 272).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r71 = bone2.method_32117("cube_r71", class_5606.method_32108().method_32101(256, 215).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r72 = bone2.method_32117("cube_r72", class_5606.method_32108().method_32101(256, 158).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r73 = bone2.method_32117("cube_r73", class_5606.method_32108().method_32101(128, 215).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r74 = bone2.method_32117("cube_r74", class_5606.method_32108().method_32101(0, 215).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r75 = bone2.method_32117("cube_r75", class_5606.method_32108().method_32101(0, 158).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 bone = front_tube.method_32117("bone", class_5606.method_32108().method_32101(204, 329).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -12.0F));

        class_5610 cube_r76 = bone.method_32117("cube_r76", class_5606.method_32108().method_32101(384, 164).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r77 = bone.method_32117("cube_r77", class_5606.method_32108().method_32101(384, 153).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r78 = bone.method_32117("cube_r78", class_5606.method_32108().method_32101(382, 294).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r79 = bone.method_32117("cube_r79", class_5606.method_32108().method_32101(382, 283).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r80 = bone.method_32117("cube_r80", class_5606.method_32108().method_32101(382, 272).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r81 = bone.method_32117("cube_r81", class_5606.method_32108().method_32101(346, 144).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r82 = bone.method_32117("cube_r82", class_5606.method_32108().method_32101(312, 144).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 great_bombard = front_tube.method_32117("great_bombard", class_5606.method_32108().method_32101(384, 255).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -15.0F));

        class_5610 cube_r83 = great_bombard.method_32117("cube_r83", class_5606.method_32108().method_32101(312, 395).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r84 = great_bombard.method_32117("cube_r84", class_5606.method_32108().method_32101(282, 393).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r85 = great_bombard.method_32117("cube_r85", class_5606.method_32108().method_32101(252, 393).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r86 = great_bombard.method_32117("cube_r86", class_5606.method_32108().method_32101(392, 332).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r87 = great_bombard.method_32117("cube_r87", class_5606.method_32108().method_32101(392, 323).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r88 = great_bombard.method_32117("cube_r88", class_5606.method_32108().method_32101(392, 314).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r89 = great_bombard.method_32117("cube_r89", class_5606.method_32108().method_32101(368, 305).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 bone8 = front_tube.method_32117("bone8", class_5606.method_32108().method_32101(410, 145).method_32098(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 9.0F));

        class_5610 cube_r90 = bone8.method_32117("cube_r90", class_5606.method_32108().method_32101(412, 55).method_32098(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r91 = bone8.method_32117("cube_r91", class_5606.method_32108().method_32101(412, 49).method_32098(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r92 = bone8.method_32117("cube_r92", class_5606.method_32108().method_32101(412, 43).method_32098(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r93 = bone8.method_32117("cube_r93", class_5606.method_32108().method_32101(412, 37).method_32098(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r94 = bone8.method_32117("cube_r94", class_5606.method_32108().method_32101(278, 411).method_32098(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r95 = bone8.method_32117("cube_r95", class_5606.method_32108().method_32101(252, 411).method_32098(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r96 = bone8.method_32117("cube_r96", class_5606.method_32108().method_32101(410, 139).method_32098(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 bone9 = front_tube.method_32117("bone9", class_5606.method_32108().method_32101(412, 67).method_32098(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 19.0F));

        class_5610 cube_r97 = bone9.method_32117("cube_r97", class_5606.method_32108().method_32101(414, 0).method_32098(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r98 = bone9.method_32117("cube_r98", class_5606.method_32108().method_32101(356, 413).method_32098(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r99 = bone9.method_32117("cube_r99", class_5606.method_32108().method_32101(330, 413).method_32098(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r100 = bone9.method_32117("cube_r100", class_5606.method_32108().method_32101(304, 413).method_32098(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r101 = bone9.method_32117("cube_r101", class_5606.method_32108().method_32101(402, 412).method_32098(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r102 = bone9.method_32117("cube_r102", class_5606.method_32108().method_32101(412, 264).method_32098(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r103 = bone9.method_32117("cube_r103", class_5606.method_32108().method_32101(412, 61).method_32098(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        class_5610 bone10 = front_tube.method_32117("bone10", class_5606.method_32108().method_32101(414, 12).method_32098(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 29.0F));

        class_5610 cube_r104 = bone10.method_32117("cube_r104", class_5606.method_32108().method_32101(414, 255).method_32098(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        class_5610 cube_r105 = bone10.method_32117("cube_r105", class_5606.method_32108().method_32101(174, 414).method_32098(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        class_5610 cube_r106 = bone10.method_32117("cube_r106", class_5606.method_32108().method_32101(414, 30).method_32098(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        class_5610 cube_r107 = bone10.method_32117("cube_r107", class_5606.method_32108().method_32101(414, 24).method_32098(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        class_5610 cube_r108 = bone10.method_32117("cube_r108", class_5606.method_32108().method_32101(24, 414).method_32098(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        class_5610 cube_r109 = bone10.method_32117("cube_r109", class_5606.method_32108().method_32101(414, 18).method_32098(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        class_5610 cube_r110 = bone10.method_32117("cube_r110", class_5606.method_32108().method_32101(414, 6).method_32098(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // The parts under "other" with no boxes serve only as pivots for their children, or carry
        // nothing.
        class_5610 other = great_bombard5.method_32117("other", class_5606.method_32108(), class_5603.method_32090(0.0F, 0.0F, 0.0F));

        class_5610 bone11 = other.method_32117("bone11", class_5606.method_32108(), class_5603.method_32090(0.0F, -40.0F, -13.0F));

        class_5610 bone20 = bone11.method_32117("bone20", class_5606.method_32108(), class_5603.method_32090(-67.0F, 39.0F, -19.0F));

        class_5610 cube_r111 = bone20.method_32117("cube_r111", class_5606.method_32108().method_32101(0, 0).method_32098(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -0.0436F, 0.0F, 0.0F));

        class_5610 cube_r112 = bone20.method_32117("cube_r112", class_5606.method_32108().method_32101(180, 397).method_32098(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -5.0F, 15.0F, -0.0436F, 0.0F, 0.0F));

        class_5610 cube_r113 = bone20.method_32117("cube_r113", class_5606.method_32108().method_32101(60, 406).method_32098(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 43.0F, -0.0436F, 0.0F, 0.0F));

        class_5610 cube_r114 = bone20.method_32117("cube_r114", class_5606.method_32108().method_32101(0, 79).method_32098(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -6.0F, 0.0F, -0.0436F, 0.0F, 0.0F));

        class_5610 cube_r115 = bone20.method_32117("cube_r115", class_5606.method_32108().method_32101(252, 367).method_32098(-6.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -6.0F, 1.0F, -0.0436F, 0.0F, 0.0F));

        class_5610 bone19 = bone11.method_32117("bone19", class_5606.method_32108(), class_5603.method_32090(-108.0F, 34.0F, -4.0F));

        class_5610 cube_r116 = bone19.method_32117("cube_r116", class_5606.method_32108().method_32101(82, 406).method_32098(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -0.0436F, 0.0F, 0.0F));

        class_5610 cube_r117 = bone19.method_32117("cube_r117", class_5606.method_32108().method_32101(104, 406).method_32098(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 1.0F, 28.0F, -0.0436F, 0.0F, 0.0F));

        class_5610 cube_r118 = bone19.method_32117("cube_r118", class_5606.method_32108().method_32101(156, 0).method_32098(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 5.0F, -15.0F, -0.0436F, 0.0F, 0.0F));

        class_5610 cube_r119 = bone19.method_32117("cube_r119", class_5606.method_32108().method_32101(156, 79).method_32098(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -1.0F, -15.0F, -0.0436F, 0.0F, 0.0F));

        class_5610 cube_r120 = bone19.method_32117("cube_r120", class_5606.method_32108().method_32101(290, 367).method_32098(-6.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -1.0F, -14.0F, -0.0436F, 0.0F, 0.0F));

        class_5610 bone14 = other.method_32117("bone14", class_5606.method_32108(), class_5603.method_32090(0.0F, -51.0F, -15.0F));

        class_5610 bone15 = other.method_32117("bone15", class_5606.method_32108(), class_5603.method_32090(-2.0F, -51.0F, -15.0F));

        class_5610 bone17 = other.method_32117("bone17", class_5606.method_32108(), class_5603.method_32090(-0.5F, -26.0F, -13.5F));

        class_5610 bone12 = other.method_32117("bone12", class_5606.method_32108(), class_5603.method_32090(21.0F, -52.0F, -13.0F));

        class_5610 bone18 = other.method_32117("bone18", class_5606.method_32108(), class_5603.method_32090(-9.0F, -1.0F, 53.0F));

        // The pitch of 1.5708 and yaw of 0.7854 lay this block flat and then swing it an eighth
        // turn.
        class_5610 bone21 = bone18.method_32117("bone21", class_5606.method_32108().method_32101(256, 289).method_32098(-41.0F, -14.0F, -11.0F, 54.0F, 6.0F, 9.0F, new class_5605(0.0F))
                .method_32101(256, 272).method_32098(-41.0F, -7.0F, -11.0F, 54.0F, 8.0F, 9.0F, new class_5605(0.0F))
                .method_32101(380, 9).method_32098(-28.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F, new class_5605(0.0F))
                .method_32101(380, 73).method_32098(1.0F, -17.0F, -1.0F, 6.0F, 18.0F, 6.0F, new class_5605(0.0F))
                .method_32101(380, 97).method_32098(-34.0F, -17.0F, -1.0F, 6.0F, 18.0F, 6.0F, new class_5605(0.0F))
                .method_32101(362, 367).method_32098(-5.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32091(-65.0F, -10.0F, -26.0F, 1.5708F, 0.7854F, 0.0F));

        class_5610 bone13 = other.method_32117("bone13", class_5606.method_32108(), class_5603.method_32090(-23.0F, -52.0F, -13.0F));

        // The cart part and everything under it carry texture offsets past 1400, so the texture
        // size set at the end must stay large enough to contain them.
        class_5610 cart = parts.method_32117("cart", class_5606.method_32108().method_32101(1420, 200).method_32098(-27.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new class_5605(0.0F))
                .method_32101(1420, 92).method_32098(22.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new class_5605(0.0F))
                .method_32101(1420, 0).method_32098(-25.0F, -5.4F, -44.7F, 49.0F, 3.0F, 89.0F, new class_5605(0.0F))
                .method_32101(1628, 92).method_32098(16.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(1628, 182).method_32098(8.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(1628, 272).method_32098(0.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(1696, 0).method_32098(-7.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(1420, 308).method_32098(-15.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(1612, 362).method_32098(-23.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new class_5605(0.0F))
                .method_32101(1820, 282).method_32098(-29.0F, -2.4F, -36.7F, 58.0F, 9.0F, 7.0F, new class_5605(0.0F))
                .method_32101(1820, 298).method_32098(-29.0F, -2.4F, 30.3F, 58.0F, 9.0F, 7.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -16.6F, 0.7F));

        // Each wheel is a hub plus four 5×10×25 slabs at 0, π/4, π/2 and 3π/4 about X, giving an
        // eight-spoke look. The wheel's own pitch set at animation time turns all four together
        // around the wheel's pivot.
        class_5610 wheel_r2 = cart.method_32117("wheel_r2", class_5606.method_32108().method_32101(1420, 0).method_32098(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F))
                .method_32101(1968, 317).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32090(-31.7273F, 4.6771F, 33.3691F));

        // The offsets -7.8284 and -2.1716 equal -5 ∓ 2.8284 (2√2), recentring the slabs rotated by
        // 3π/4 and π/4 on the same axle point.
        class_5610 cube_r121 = wheel_r2.method_32117("cube_r121", class_5606.method_32108().method_32101(1972, 528).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        class_5610 cube_r122 = wheel_r2.method_32117("cube_r122", class_5606.method_32108().method_32101(1972, 493).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        class_5610 cube_r123 = wheel_r2.method_32117("cube_r123", class_5606.method_32108().method_32101(1972, 458).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        class_5610 wheel_r1 = cart.method_32117("wheel_r1", class_5606.method_32108().method_32101(1600, 548).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                .method_32101(1420, 0).method_32098(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32090(-31.7273F, 4.6771F, -33.6309F));

        class_5610 cube_r124 = wheel_r1.method_32117("cube_r124", class_5606.method_32108().method_32101(1720, 548).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        class_5610 cube_r125 = wheel_r1.method_32117("cube_r125", class_5606.method_32108().method_32101(1968, 282).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        class_5610 cube_r126 = wheel_r1.method_32117("cube_r126", class_5606.method_32108().method_32101(1660, 548).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        class_5610 wheel_l2 = cart.method_32117("wheel_l2", class_5606.method_32108().method_32101(1480, 529).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                .method_32101(1420, 0).method_32098(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32090(31.2727F, 4.6771F, 33.3691F));

        class_5610 cube_r127 = wheel_l2.method_32117("cube_r127", class_5606.method_32108().method_32101(1962, 35).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        class_5610 cube_r128 = wheel_l2.method_32117("cube_r128", class_5606.method_32108().method_32101(1962, 0).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        class_5610 cube_r129 = wheel_l2.method_32117("cube_r129", class_5606.method_32108().method_32101(1540, 529).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        class_5610 wheel_l1 = cart.method_32117("wheel_l1", class_5606.method_32108().method_32101(1420, 494).method_32098(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F))
                .method_32101(1420, 0).method_32098(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(31.2727F, 4.6771F, -33.6309F, 1.5272F, 0.0F, 0.0F));

        class_5610 cube_r130 = wheel_l1.method_32117("cube_r130", class_5606.method_32108().method_32101(1420, 529).method_32098(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        class_5610 cube_r131 = wheel_l1.method_32117("cube_r131", class_5606.method_32108().method_32101(1540, 494).method_32098(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        class_5610 cube_r132 = wheel_l1.method_32117("cube_r132", class_5606.method_32108().method_32101(1480, 494).method_32098(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Each side wall is three long horizontal planks plus upright posts, with pairs of slats
        // tilted ± about 30 and 25 degrees (0.5236 and 0.4363 radians) forming crossed braces.
        class_5610 rightWall = cart.method_32117("rightWall", class_5606.method_32108().method_32101(1742, 583).method_32098(-1.0F, -15.0F, -86.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(1804, 362).method_32098(-2.0F, -14.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(1420, 398).method_32098(-2.0F, -8.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(1820, 90).method_32098(-2.0F, -2.0F, -86.0F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(1726, 583).method_32098(-1.0F, -15.0F, -26.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(1612, 308).method_32098(-1.0F, -15.0F, 0.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(1710, 583).method_32098(-1.0F, -15.0F, -60.0F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32090(26.0F, -8.4F, 40.3F));

        class_5610 cube_r133 = rightWall.method_32117("cube_r133", class_5606.method_32108().method_32101(1988, 352).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)), class_5603.method_32091(-0.5F, -4.0253F, -10.6268F, 0.5236F, 0.0F, 0.0F));

        class_5610 cube_r134 = rightWall.method_32117("cube_r134", class_5606.method_32108().method_32101(1536, 564).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, -4.0253F, -10.6268F, -0.5236F, 0.0F, 0.0F));

        class_5610 cube_r135 = rightWall.method_32117("cube_r135", class_5606.method_32108().method_32101(1888, 0).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F)), class_5603.method_32091(-0.5F, -4.0253F, -40.6268F, 0.4363F, 0.0F, 0.0F));

        class_5610 cube_r136 = rightWall.method_32117("cube_r136", class_5606.method_32108().method_32101(1820, 314).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, -4.0253F, -40.6268F, -0.4363F, 0.0F, 0.0F));

        class_5610 cube_r137 = rightWall.method_32117("cube_r137", class_5606.method_32108().method_32101(1478, 564).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)), class_5603.method_32091(-0.5F, -4.0253F, -70.6268F, 0.5236F, 0.0F, 0.0F));

        class_5610 cube_r138 = rightWall.method_32117("cube_r138", class_5606.method_32108().method_32101(1420, 564).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, -4.0253F, -70.6268F, -0.5236F, 0.0F, 0.0F));

        // The second wall is the first one turned a half turn about Y, which is why its box
        // coordinates are mirrored and shifted.
        class_5610 rightWall2 = cart.method_32117("rightWall2", class_5606.method_32108().method_32101(1758, 583).method_32098(-0.8077F, -11.5652F, -45.4415F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(1820, 186).method_32098(-1.8077F, -10.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(1604, 452).method_32098(-1.8077F, -4.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(1788, 458).method_32098(-1.8077F, 1.4348F, -45.4415F, 1.0F, 5.0F, 91.0F, new class_5605(0.0F))
                .method_32101(2004, 70).method_32098(-0.8077F, -11.5652F, 14.5585F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(2004, 103).method_32098(-0.8077F, -11.5652F, 40.5585F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F))
                .method_32101(2004, 136).method_32098(-0.8077F, -11.5652F, -19.4415F, 3.0F, 28.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(-25.6923F, -11.8348F, -0.2585F, 0.0F, 3.1416F, 0.0F));

        class_5610 cube_r139 = rightWall2.method_32117("cube_r139", class_5606.method_32108().method_32101(1652, 583).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)), class_5603.method_32091(-0.3077F, -0.5905F, 29.9317F, 0.5236F, 0.0F, 0.0F));

        class_5610 cube_r140 = rightWall2.method_32117("cube_r140", class_5606.method_32108().method_32101(1594, 583).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)), class_5603.method_32091(0.6923F, -0.5905F, 29.9317F, -0.5236F, 0.0F, 0.0F));

        class_5610 cube_r141 = rightWall2.method_32117("cube_r141", class_5606.method_32108().method_32101(1894, 314).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F)), class_5603.method_32091(-0.3077F, -0.5905F, -0.0683F, 0.4363F, 0.0F, 0.0F));

        class_5610 cube_r142 = rightWall2.method_32117("cube_r142", class_5606.method_32108().method_32101(1888, 39).method_32098(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new class_5605(0.0F)), class_5603.method_32091(0.6923F, -0.5905F, -0.0683F, -0.4363F, 0.0F, 0.0F));

        class_5610 cube_r143 = rightWall2.method_32117("cube_r143", class_5606.method_32108().method_32101(1988, 414).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)), class_5603.method_32091(-0.3077F, -0.5905F, -30.0683F, 0.5236F, 0.0F, 0.0F));

        class_5610 cube_r144 = rightWall2.method_32117("cube_r144", class_5606.method_32108().method_32101(1988, 383).method_32098(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new class_5605(0.0F)), class_5603.method_32091(0.6923F, -0.5905F, -30.0683F, -0.5236F, 0.0F, 0.0F));

        // Texture atlas size 2046 by 2048; every texture offset and box face used above must fall
        // inside it.
        return class_5607.method_32110(meshdefinition, 2046, 2048);
    }

    /**
     * Draws the whole tree from the "parts" root with the given light, overlay and tint; wheel
     * angles set in method_2819 take effect here.
     */
    @Override
    public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }


    /**
     * Returns the "parts" child rather than the baked root passed to the constructor.
     */
    @NotNull
    public class_630 method_32008() {
        return this.parts;
    }

    /**
     * Advances and applies wheel spin from the entity's horizontal velocity and its yaw change.
     * The limb, age and head arguments are not used.
     */
    @Override
    public void method_2819(GreatBombardEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        UUID entityId = entity.method_5667();
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

        double velocityX = entity.method_18798().field_1352;
        double velocityZ = entity.method_18798().field_1350;
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;

        double speedThreshold = 0.0001;

        float leftWheelRotationToAdd = 0;
        float rightWheelRotationToAdd = 0;

        // Wall-clock time, not ageInTicks, gates the update, so the wheels advance at most once
        // every UPDATE_INTERVAL_MS however often this is called per frame or per model pass. A
        // fresh entry has lastUpdateTime 0, so its first call always passes the gate.
        long currentTime = System.currentTimeMillis();
        long timeDelta = currentTime - rotationData.lastUpdateTime;
        // Calls that land inside the interval add nothing, but the wheel angles below are still
        // written from the stored totals, so the wheels hold their last pose instead of snapping
        // back to zero.
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        if (shouldUpdate) {
            rotationData.lastUpdateTime = currentTime;

            // Comparing squared speed avoids a square root on every call. 0.0001 squared-speed
            // equals a horizontal speed of 0.01 blocks per tick; at or below that the cart counts
            // as standing still and only turning is animated.
            if (speedSq > speedThreshold) {
                // The difference between the two yaw fields is wrapped into -180..180 degrees, so
                // a turn across the 180/-180 seam reads as a small step rather than a jump of
                // nearly 360.
                float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
                // Negative so forward motion spins the wheels the same way as the sign flip
                // applied when the angles are written. At 0.2 blocks per tick this gives -0.2 * 35
                // = -7 degrees per update.
                float wheelRotationSpeed = -(float)Math.sqrt(speedSq) * 35;

                // While moving and turning, one side gets 1.25 times and the other 0.5 times the
                // base amount, so the outer wheels visibly outrun the inner ones. A yaw change
                // within ±0.1 degrees counts as straight travel and both sides get the same
                // amount.
                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = 1.25f * wheelRotationSpeed;
                    rightWheelRotationToAdd = 0.5f * wheelRotationSpeed;
                } else if (rotationDifference < -0.1) {
                    leftWheelRotationToAdd = 0.5f * wheelRotationSpeed;
                    rightWheelRotationToAdd = 1.25f * wheelRotationSpeed;
                } else {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            } else {
                // When standing still, only a yaw change turns the wheels, in opposite directions
                // on each side as in a pivot on the spot.
                float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
                // The square root softens large yaw steps: a 16 degree change adds only 4 degrees
                // of wheel spin, a 1 degree change adds 1.
                float wheelRotationSpeed = -(float)Math.sqrt(Math.abs(rotationDifference * 1.0f));

                // A yaw change within ±0.1 degrees leaves both amounts at zero, so a parked cart
                // does not jitter.
                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                } else if (rotationDifference < -0.1) {
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            }

            // The totals only ever grow or shrink by adding; they are never wrapped, so over a
            // long drive they become large floats and lose fractional precision.
            rotationData.leftWheelRotation += leftWheelRotationToAdd;
            rotationData.rightWheelRotation += rightWheelRotationToAdd;
        }

        // The wheel parts are looked up by name on every call, so these names must match the ones
        // built in createBodyLayer exactly.
        class_630 wheelLeft1 = this.parts.method_32086("cart").method_32086("wheel_l1");
        class_630 wheelLeft2 = this.parts.method_32086("cart").method_32086("wheel_l2");
        class_630 wheelRight1 = this.parts.method_32086("cart").method_32086("wheel_r1");
        class_630 wheelRight2 = this.parts.method_32086("cart").method_32086("wheel_r2");

        // The stored totals are in degrees; multiplying by 0.0174533, about π/180, turns them into
        // radians, so 90 degrees becomes about 1.5708. The minus sign matches the negative spin
        // speed above so forward motion rolls the wheels forward.
        wheelLeft1.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;
        // Both wheels on one side always share one angle.
        wheelLeft2.field_3654 = -rotationData.leftWheelRotation * 0.0174533F;
        wheelRight1.field_3654 = -rotationData.rightWheelRotation * 0.0174533F;
        wheelRight2.field_3654 = -rotationData.rightWheelRotation * 0.0174533F;
    }

    /**
     * Drops the state of every entity at once, not only absent ones; any cart still shown starts
     * again from zero wheel angles and gets an update on its next call.
     */
    public static void clearUnusedEntities() {
        entityWheelRotations.clear();
    }
}
