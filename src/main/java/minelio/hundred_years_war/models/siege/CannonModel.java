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

import minelio.hundred_years_war.entity.entities.siege.CannonEntity;


@Environment(EnvType.CLIENT)
public class CannonModel extends class_5597<CannonEntity> {
    public static final class_5601 LAYER_LOCATION = new class_5601(new class_2960("hundred_years_war", "cannon"), "main");
    private final class_630 parts;

    @Environment(EnvType.CLIENT)
    private static class WheelRotationData {
        public float leftWheelRotation = 0f;
        public float rightWheelRotation = 0f;
        public long lastUpdateTime = 0;
    }

    /**
     * One map shared by every cannon on the client, keyed by entity UUID. An entry is created the
     * first time a cannon is posed and is only removed by clearUnusedEntities, which drops all
     * entries at once. This HashMap has no synchronization, so it should only be touched from the
     * thread that poses models.
     */
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
    private static final long UPDATE_INTERVAL_MS = 10;

    public CannonModel(class_630 root) {
        // This child name must match the one created in createBodyLayer. All rendering and
        // animation work below this node.
        this.parts = root.method_32086("parts");
    }

    public static class_5607 createBodyLayer() {

        class_5609 meshdefinition = new class_5609();
        class_5610 partdefinition = meshdefinition.method_32111();

        // This root transform applies to both the cannon and the wheels. It lifts everything by 24
        // and turns it -1.5708 rad (about -90°) around Y. So x/z in the child boxes run sideways
        // relative to the final facing.
        class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(), class_5603.method_32091(0.0F, 24.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

        // The barrel assembly is tilted 0.1309 rad (about 7.5°) around Z. The wheels are siblings,
        // not children, so they stay level.
        class_5610 cannon = parts.method_32117("cannon", class_5606.method_32108().method_32101(0, 190).method_32098(-22.0F, -17.0F, -5.0F, 53.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(0, 190).method_32098(-22.0F, -17.0F, 4.0F, 53.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(0, 190).method_32098(-22.0F, -7.0F, 4.0F, 53.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(0, 190).method_32098(-22.0F, -7.0F, -5.0F, 53.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(0, 196).method_32098(31.0F, -18.0F, -6.0F, 17.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(0, 196).method_32098(31.0F, -7.0F, -6.0F, 17.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(0, 196).method_32098(31.0F, -18.0F, 5.0F, 17.0F, 1.0F, 1.0F, new class_5605(0.0F))
                .method_32101(0, 196).method_32098(31.0F, -7.0F, 5.0F, 17.0F, 1.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(-20.0F, -10.0F, 0.0F, 0.0F, 0.0F, 0.1309F));

        // belt1 and belt3 share identical geometry and only sit at x -11 versus 17. Edits to one
        // strap should be mirrored in the other.
        class_5610 belt1 = cannon.method_32117("belt1", class_5606.method_32108().method_32101(40, 122).method_32098(-1.0F, 0.0F, -11.0F, 2.0F, 1.0F, 8.0F, new class_5605(0.0F))
                .method_32101(118, 114).method_32098(-1.0F, 18.6F, -15.0F, 2.0F, 1.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32090(-11.0F, -19.0F, 7.0F));

        class_5610 bone2 = belt1.method_32117("bone2", class_5606.method_32108(), class_5603.method_32090(0.0F, 19.3F, -16.2F));

        bone2.method_32117("cube_r1", class_5606.method_32108().method_32101(157, 122).method_32098(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

        bone2.method_32117("cube_r2", class_5606.method_32108().method_32101(119, 134).method_32098(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

        bone2.method_32117("cube_r3", class_5606.method_32108().method_32101(44, 126).method_32098(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

        // bone3 is bone2's geometry turned 3.1416 rad (about 180°) around Y. This gives the other
        // half of the strap from the same boxes. The same holds for bone7 versus bone6.
        class_5610 bone3 = belt1.method_32117("bone3", class_5606.method_32108(), class_5603.method_32091(0.0F, 19.3F, 2.2F, 0.0F, 3.1416F, 0.0F));

        bone3.method_32117("cube_r4", class_5606.method_32108().method_32101(157, 122).method_32098(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

        bone3.method_32117("cube_r5", class_5606.method_32108().method_32101(119, 134).method_32098(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

        bone3.method_32117("cube_r6", class_5606.method_32108().method_32101(44, 126).method_32098(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

        class_5610 mount = cannon.method_32117("mount", class_5606.method_32108().method_32101(117, 53).method_32098(7.0F, 8.0F, -7.0F, 11.0F, 5.0F, 14.0F, new class_5605(0.0F))
                .method_32101(0, 83).method_32098(-57.0F, 9.0F, -13.0F, 9.0F, 7.0F, 26.0F, new class_5605(0.0F))
                .method_32101(0, 81).method_32098(11.0F, -8.0F, -2.0F, 5.0F, 24.0F, 4.0F, new class_5605(0.0F))
                .method_32101(2, 2).method_32098(-68.0F, 8.0F, -8.0F, 75.0F, 6.0F, 16.0F, new class_5605(0.0F))
                .method_32101(2, 118).method_32098(-5.0F, -6.0F, -5.0F, 5.0F, 14.0F, 10.0F, new class_5605(0.0F))
                .method_32101(70, 112).method_32098(0.0F, -1.0F, -8.0F, 7.0F, 9.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32090(53.0F, -14.0F, 0.0F));

        class_5610 mainTube = cannon.method_32117("mainTube", class_5606.method_32108().method_32101(4, 43).method_32098(-42.0F, -3.0F, -4.0F, 53.0F, 2.0F, 8.0F, new class_5605(0.0F))
                .method_32101(0, 68).method_32098(-42.0F, -12.0F, 4.0F, 53.0F, 9.0F, 2.0F, new class_5605(0.0F))
                .method_32101(4, 29).method_32098(-42.0F, -14.0F, -4.0F, 53.0F, 2.0F, 8.0F, new class_5605(0.0F))
                .method_32101(0, 53).method_32098(-42.0F, -12.0F, -6.0F, 53.0F, 9.0F, 2.0F, new class_5605(0.0F))
                .method_32101(70, 83).method_32098(11.0F, -13.0F, -7.0F, 17.0F, 10.0F, 14.0F, new class_5605(0.0F))
                .method_32101(0, 175).method_32098(11.0F, -15.0F, -5.0F, 17.0F, 2.0F, 10.0F, new class_5605(0.0F)), class_5603.method_32090(20.0F, -4.0F, 0.0F));

        class_5610 belt3 = cannon.method_32117("belt3", class_5606.method_32108().method_32101(40, 122).method_32098(-1.0F, 0.0F, -11.0F, 2.0F, 1.0F, 8.0F, new class_5605(0.0F))
                .method_32101(118, 114).method_32098(-1.0F, 18.6F, -15.0F, 2.0F, 1.0F, 16.0F, new class_5605(0.0F)), class_5603.method_32090(17.0F, -19.0F, 7.0F));

        class_5610 bone6 = belt3.method_32117("bone6", class_5606.method_32108(), class_5603.method_32090(0.0F, 19.3F, -16.2F));

        bone6.method_32117("cube_r7", class_5606.method_32108().method_32101(157, 122).method_32098(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

        bone6.method_32117("cube_r8", class_5606.method_32108().method_32101(119, 134).method_32098(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

        bone6.method_32117("cube_r9", class_5606.method_32108().method_32101(44, 126).method_32098(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

        class_5610 bone7 = belt3.method_32117("bone7", class_5606.method_32108(), class_5603.method_32091(0.0F, 19.3F, 2.2F, 0.0F, 3.1416F, 0.0F));

        bone7.method_32117("cube_r10", class_5606.method_32108().method_32101(157, 122).method_32098(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

        bone7.method_32117("cube_r11", class_5606.method_32108().method_32101(119, 134).method_32098(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new class_5605(0.0F)), class_5603.method_32091(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

        bone7.method_32117("cube_r12", class_5606.method_32108().method_32101(44, 126).method_32098(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

        // The wheel pivots sit at x -20, y -12, so zRot spins each wheel about its hub. Children
        // placed off this pivot would orbit instead of spinning.
        class_5610 wheel_l = parts.method_32117("wheel_l", class_5606.method_32108().method_32101(112, 157).method_32098(-2.0F, -2.0F, -2.5F, 4.0F, 4.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32090(-20.0F, -12.0F, -15.5F));

        // Offsetting by z 32.5 and then placing children at about -31 to -31.9 brings the rim and
        // spokes back near the hub plane. The main box is one of eight rim segments.
        class_5610 main = wheel_l.method_32117("main", class_5606.method_32108().method_32101(130, 44).method_32098(-5.0F, -12.0F, -34.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, 0.0F, 32.5F));

        // Eight spokes are spaced 0.7854 rad (45°) apart and offset by 0.3927 rad (22.5°), at
        // ±0.3927, ±1.1781, ±1.9635 and ±2.7489. This lets them fall between the rim segments.
        main.method_32117("cube_r13", class_5606.method_32108().method_32101(8, 161).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.1781F));

        main.method_32117("cube_r14", class_5606.method_32108().method_32101(0, 161).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.9635F));

        main.method_32117("cube_r15", class_5606.method_32108().method_32101(44, 158).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -2.7489F));

        main.method_32117("cube_r16", class_5606.method_32108().method_32101(36, 158).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 2.7489F));

        main.method_32117("cube_r17", class_5606.method_32108().method_32101(28, 158).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.9635F));

        main.method_32117("cube_r18", class_5606.method_32108().method_32101(156, 157).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.1781F));

        main.method_32117("cube_r19", class_5606.method_32108().method_32101(148, 157).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 0.3927F));

        main.method_32117("cube_r20", class_5606.method_32108().method_32101(76, 157).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -0.3927F));

        // The rim segments repeat every 0.7854 rad (45°). Together with the unrotated box on
        // "main", they close the circle with eight pieces.
        main.method_32117("cube_r21", class_5606.method_32108().method_32101(146, 131).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -0.7854F));

        main.method_32117("cube_r22", class_5606.method_32108().method_32101(28, 146).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -1.5708F));

        main.method_32117("cube_r23", class_5606.method_32108().method_32101(142, 145).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -2.3562F));

        main.method_32117("cube_r24", class_5606.method_32108().method_32101(114, 145).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -3.1416F));

        main.method_32117("cube_r25", class_5606.method_32108().method_32101(0, 143).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 2.3562F));

        main.method_32117("cube_r26", class_5606.method_32108().method_32101(132, 106).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 1.5708F));

        main.method_32117("cube_r27", class_5606.method_32108().method_32101(132, 100).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 0.7854F));

        // The right hub box starts at z -1.5 rather than -2.5, so it extends outward on its own
        // side. Its children mirror the left wheel.
        class_5610 wheel_r = parts.method_32117("wheel_r", class_5606.method_32108().method_32101(130, 157).method_32098(-2.0F, -2.0F, -1.5F, 4.0F, 4.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32090(-20.0F, -12.0F, 14.5F));

        class_5610 main2 = wheel_r.method_32117("main2", class_5606.method_32108().method_32101(146, 137).method_32098(-5.0F, -12.0F, -34.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, 0.0F, 32.5F));

        main2.method_32117("cube_r28", class_5606.method_32108().method_32101(52, 166).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.1781F));

        main2.method_32117("cube_r29", class_5606.method_32108().method_32101(164, 157).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.9635F));

        main2.method_32117("cube_r30", class_5606.method_32108().method_32101(162, 86).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -2.7489F));

        main2.method_32117("cube_r31", class_5606.method_32108().method_32101(162, 72).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 2.7489F));

        main2.method_32117("cube_r32", class_5606.method_32108().method_32101(100, 161).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.9635F));

        main2.method_32117("cube_r33", class_5606.method_32108().method_32101(92, 161).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.1781F));

        main2.method_32117("cube_r34", class_5606.method_32108().method_32101(84, 161).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 0.3927F));

        main2.method_32117("cube_r35", class_5606.method_32108().method_32101(16, 161).method_32098(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -0.3927F));

        main2.method_32117("cube_r36", class_5606.method_32108().method_32101(84, 155).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -0.7854F));

        main2.method_32117("cube_r37", class_5606.method_32108().method_32101(0, 155).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -1.5708F));

        main2.method_32117("cube_r38", class_5606.method_32108().method_32101(28, 152).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -2.3562F));

        main2.method_32117("cube_r39", class_5606.method_32108().method_32101(142, 151).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -3.1416F));

        main2.method_32117("cube_r40", class_5606.method_32108().method_32101(114, 151).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 2.3562F));

        main2.method_32117("cube_r41", class_5606.method_32108().method_32101(56, 151).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 1.5708F));

        main2.method_32117("cube_r42", class_5606.method_32108().method_32101(0, 149).method_32098(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 0.7854F));

        // All texture offsets above assume a 256×256 sheet. Changing the size would misplace every
        // UV.
        return class_5607.method_32110(meshdefinition, 256, 256);
    }

    @Override
    public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Only the "parts" subtree is drawn, so geometry added outside it would never render.
        parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Exposes "parts" rather than the full mesh root, which matches what is drawn.
     */
    @NotNull
    public class_630 method_32008() {
        return parts;
    }


    @Override
    public void method_2819(CannonEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        UUID entityId = entity.method_5667();
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

        double velocityX = entity.method_18798().field_1352;
        double velocityZ = entity.method_18798().field_1350;
        // Only horizontal velocity counts, so falling or rising alone never rolls the wheels.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        double speedThreshold = 0.0001;

        float leftWheelRotationToAdd = 0f;
        float rightWheelRotationToAdd = 0f;

        long currentTime = System.currentTimeMillis();
        long timeDelta = currentTime - rotationData.lastUpdateTime;
        // Accumulation is gated by wall-clock time, not by ageInTicks. A new entry has
        // lastUpdateTime 0, so its first call always updates. Each update adds a fixed step that
        // is not scaled by timeDelta, so spin speed depends on how often this runs once frames are
        // more than 10 ms apart.
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        if (shouldUpdate) {
            rotationData.lastUpdateTime = currentTime;

            // The threshold is compared with squared speed, so it matches a speed of 0.01 per
            // tick. For example, velocity (0.2, 0) gives speedSq 0.04, which counts as moving.
            if (speedSq > speedThreshold) {
                // Moving: roll both wheels, the outer wheel faster while turning
                float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
                // The sign is negative so that forward motion rolls the wheels the same way as the
                // model's rotation axis. For example, speed 0.2 gives a step of -7 degrees per
                // update.
                float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35f;

                // The turn direction comes from the difference between the two yaw fields. The
                // wheel on the outer side of the turn gets 1.25 times the step and the inner wheel
                // gets 0.5 times. For example, -7 becomes -8.75 on the left and -3.5 on the right.
                // Between -0.1 and 0.1, both wheels get the same step.
                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = wheelRotationSpeed * 1.25f;
                    rightWheelRotationToAdd = wheelRotationSpeed * 0.5f;
                } else if (rotationDifference < -0.1) {
                    leftWheelRotationToAdd = wheelRotationSpeed * 0.5f;
                    rightWheelRotationToAdd = wheelRotationSpeed * 1.25f;
                } else {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            } else {
                // Turning in place: spin the wheels in opposite directions
                float rotationDifference = class_3532.method_15393(entity.field_6283 - entity.field_6220);
                // The square root damps large yaw changes. For example, a difference of 4 gives a
                // step of -2, and a difference of 16 gives -4.
                float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference * 1.0f));

                // The wheels turn in opposite directions, so the carriage appears to pivot in
                // place. Any difference between -0.5 and 0.5 adds nothing, so a cannon at rest
                // stays still.
                if (rotationDifference > 0.5) {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                } else if (rotationDifference < -0.5) {
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            }

            rotationData.leftWheelRotation += leftWheelRotationToAdd;
            rotationData.rightWheelRotation += rightWheelRotationToAdd;
        }

        // These names must match the children added to "parts" in createBodyLayer. They are looked
        // up on every call, so renaming them there would make these lookups fail.
        class_630 wheelLeft = parts.method_32086("wheel_l");
        class_630 wheelRight = parts.method_32086("wheel_r");

        // Degrees to radians
        wheelLeft.field_3674 = rotationData.leftWheelRotation * 0.0174533F;
        wheelRight.field_3674 = rotationData.rightWheelRotation * 0.0174533F;
    }

    /**
     * Clears every cannon's state, not just stale ones. Each cannon's wheel angle then starts
     * again from 0, so visible wheels snap back to their rest pose.
     */
    public static void clearUnusedEntities() {
        entityWheelRotations.clear();
    }


}
