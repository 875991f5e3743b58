/*
 * Defines the geometry of a wheeled gun carriage, made of a long barrel body, two spoked wheels
 * and a tilted support frame, and animates only the two wheels. createBodyLayer builds the mesh
 * once on a 512 by 512 texture, and the constructor keeps the baked "parts" child, which both
 * renderToBuffer and root use. Each frame, setupAnim reads the entity's horizontal motion and its
 * change in body yaw. It adds a wheel angle in degrees to a per-UUID record in a static map that
 * every model instance shares, then writes the totals to the wheels as radians. Preview rendering
 * skips this and zeroes the wheels, and clearUnusedEntities wipes every record.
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
import minelio.hundred_years_war.main.entity.entities.siege.CulverinEntity;

public class CulverinModel extends HierarchicalModel<CulverinEntity> {
    public static final ModelLayerLocation LAYER_LOCATION =
        new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "culverin"), "main");
    /**
     * The single child under the mesh root; every visible piece, including both animated wheels,
     * hangs below it, so rendering this one part draws the whole model.
     */
    private final ModelPart parts;

    // Данные о вращении колес для каждого Culverin
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
    /**
     * Minimum wall-clock gap between two angle increments for the same entity; calls that arrive
     * sooner reuse the stored totals. The step size does not depend on the elapsed time, so frames
     * 16 ms apart each add one step, while frames 5 ms apart add a step only on every other frame.
     */
    private static final long UPDATE_INTERVAL_MS = 10L; // Интервал обновления: каждые 10мс

    // Внутренний класс для хранения данных о вращении колес каждой пушки
    private static class WheelRotationData {
        /**
         * Running total in degrees that is never wrapped; setupAnim converts it to radians only
         * when posing the wheel.
         */
        public float leftWheelRotation = 0.0f;
        /**
         * Right-wheel counterpart, also in degrees; it drifts apart from the left total while the
         * body turns.
         */
        public float rightWheelRotation = 0.0f;
        /**
         * Starts at 0, so the first setupAnim call for a new UUID sees a huge timeDelta and
         * updates at once.
         */
        public long lastUpdateTime = 0L;
    }

    /**
     * Expects the baked root of the layer that createBodyLayer describes; ModelPart.getChild
     * throws if no child named "parts" exists.
     */
    public CulverinModel(ModelPart root) {
        this.parts = root.getChild("parts");
    }

    /**
     * The "parts" pivot sits at y 24, and the cannon and both wheels are lifted 19 above it with a
     * shared z of -8. The wheel pivots at x 17.5 and -17.5 therefore lie on one axle line level
     * with the cannon's pivot.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(),
            PartPose.offset(0.0F, 24.0F, 0.0F));

        // Static barrel and carriage body with no animation; the 95-long slabs at y -7..-5 and
        // -13..-11 form the bottom and top of a box whose side walls come from cube_r1 to cube_r4.
        PartDefinition cannon = parts.addOrReplaceChild("cannon",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.0F, -6.0F, -54.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F))
                        .texOffs(0, 0).addBox(-3.0F, -7.0F, -54.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F))
                        .texOffs(0, 192).addBox(-3.0F, -13.0F, -54.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F))
                        .texOffs(0, 192).addBox(-3.0F, -12.0F, -54.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F))
                        .texOffs(344, 430).addBox(-3.0F, -12.0F, 41.0F, 6.0F, 6.0F, 10.0F, new CubeDeformation(0.0F))
                        .texOffs(172, 326).addBox(-5.0F, -14.0F, 51.0F, 10.0F, 9.0F, 5.0F, new CubeDeformation(0.0F))
                        .texOffs(202, 96).addBox(-6.0F, -5.0F, -27.0F, 12.0F, 4.0F, 84.0F, new CubeDeformation(0.0F))
                        .texOffs(202, 184).addBox(3.0F, -6.0F, -27.0F, 3.0F, 1.0F, 84.0F, new CubeDeformation(0.0F))
                        .texOffs(0, 288).addBox(4.0F, -7.0F, -27.0F, 2.0F, 1.0F, 84.0F, new CubeDeformation(0.0F))
                        .texOffs(172, 354).addBox(-6.0F, -7.0F, -27.0F, 2.0F, 1.0F, 84.0F, new CubeDeformation(0.0F))
                        .texOffs(202, 269).addBox(-6.0F, -6.0F, -27.0F, 3.0F, 1.0F, 84.0F, new CubeDeformation(0.0F))
                        .texOffs(344, 354).addBox(-6.0F, -1.0F, -20.0F, 12.0F, 3.0F, 55.0F, new CubeDeformation(0.0F))
                        .texOffs(394, 96).addBox(-5.0F, -7.0F, 57.0F, 10.0F, 5.0F, 11.0F, new CubeDeformation(0.0F))
                        .texOffs(376, 346).addBox(-4.0F, -7.0F, 68.0F, 8.0F, 5.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(172, 288).addBox(-1.0F, -16.0F, 60.0F, 2.0F, 32.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(124, 373).addBox(6.0F, -12.0F, -7.0F, 5.0F, 16.0F, 12.0F, new CubeDeformation(0.0F))
                        .texOffs(376, 327).addBox(-6.0F, 2.0F, -7.0F, 12.0F, 2.0F, 12.0F, new CubeDeformation(0.0F))
                        .texOffs(376, 299).addBox(-11.0F, -12.0F, -7.0F, 5.0F, 16.0F, 12.0F, new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, -19.0F, -8.0F));

        // Each of cube_r1 to cube_r4 reuses one 6 by 1 by 95 box turned a quarter turn about z,
        // which stands it on edge. With offset x -2, its local y range -1..0 becomes x -3..-2 and
        // its width becomes y -12..-6, while z 21 plus -75..20 gives -54..41, the same span as the
        // flat slabs. The four offsets give walls at x -4..-2 and 2..4.
        cannon.addOrReplaceChild("cube_r1",
                CubeListBuilder.create()
                        .texOffs(202, 0).addBox(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-2.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        cannon.addOrReplaceChild("cube_r2",
                CubeListBuilder.create()
                        .texOffs(202, 0).addBox(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-3.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        cannon.addOrReplaceChild("cube_r3",
                CubeListBuilder.create()
                        .texOffs(0, 96).addBox(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(3.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        cannon.addOrReplaceChild("cube_r4",
                CubeListBuilder.create()
                        .texOffs(0, 96).addBox(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(4.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        // The left wheel's own pivot is the hub centre, so the xRot that setupAnim sets on this
        // part spins the hub, spokes and rim together; the unrotated first box is the rim segment
        // at angle zero.
        PartDefinition wheel_l = parts.addOrReplaceChild("wheel_l",
                CubeListBuilder.create()
                        .texOffs(394, 112).addBox(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
                        .texOffs(172, 340).addBox(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)),
                PartPose.offset(17.5F, -19.0F, -8.0F));

        // The eight spokes, cube_r5 to cube_r12, share one box and differ only in x rotation. The
        // angles ±0.3927, ±1.1781, ±1.9635 and ±2.7489 radians are the odd multiples of 22.5
        // degrees, which spaces the spokes 45 degrees apart.
        wheel_l.addOrReplaceChild("cube_r5",
                CubeListBuilder.create()
                        .texOffs(434, 133).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r6",
                CubeListBuilder.create()
                        .texOffs(434, 112).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r7",
                CubeListBuilder.create()
                        .texOffs(406, 430).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r8",
                CubeListBuilder.create()
                        .texOffs(396, 430).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r9",
                CubeListBuilder.create()
                        .texOffs(386, 430).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r10",
                CubeListBuilder.create()
                        .texOffs(376, 430).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r11",
                CubeListBuilder.create()
                        .texOffs(158, 373).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r12",
                CubeListBuilder.create()
                        .texOffs(184, 288).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

        // cube_r13 to cube_r19 repeat a 16-long rim segment at 45, 90, 135, 180, -135, -90 and -45
        // degrees. The x offset of -1.5 moves the box's x -1..3 to -2.5..1.5, matching the
        // unrotated segment, so the eight segments close a ring at radius 17 to 19.
        wheel_l.addOrReplaceChild("cube_r13",
                CubeListBuilder.create()
                        .texOffs(404, 36).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r14",
                CubeListBuilder.create()
                        .texOffs(404, 18).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r15",
                CubeListBuilder.create()
                        .texOffs(404, 0).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r16",
                CubeListBuilder.create()
                        .texOffs(124, 401).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r17",
                CubeListBuilder.create()
                        .texOffs(394, 166).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r18",
                CubeListBuilder.create()
                        .texOffs(394, 148).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_l.addOrReplaceChild("cube_r19",
                CubeListBuilder.create()
                        .texOffs(394, 130).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // правое
        PartDefinition wheel_r = parts.addOrReplaceChild("wheel_r",
                CubeListBuilder.create()
                        .texOffs(404, 54).addBox(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
                        .texOffs(428, 340).addBox(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-17.5F, -19.0F, -8.0F, 0.0F, 3.1416F, 0.0F));

        // The right wheel repeats the left wheel's layout with other texture offsets; its pivot
        // mirrors the left at x -17.5 and the part carries a half-turn yaw of 3.1416, which
        // setupAnim's sign choice accounts for.
        wheel_r.addOrReplaceChild("cube_r20",
                CubeListBuilder.create()
                        .texOffs(20, 437).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r21",
                CubeListBuilder.create()
                        .texOffs(10, 437).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r22",
                CubeListBuilder.create()
                        .texOffs(0, 437).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r23",
                CubeListBuilder.create()
                        .texOffs(436, 435).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r24",
                CubeListBuilder.create()
                        .texOffs(436, 90).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r25",
                CubeListBuilder.create()
                        .texOffs(426, 435).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r26",
                CubeListBuilder.create()
                        .texOffs(416, 435).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r27",
                CubeListBuilder.create()
                        .texOffs(434, 154).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r28",
                CubeListBuilder.create()
                        .texOffs(124, 419).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r29",
                CubeListBuilder.create()
                        .texOffs(416, 273).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r30",
                CubeListBuilder.create()
                        .texOffs(416, 255).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r31",
                CubeListBuilder.create()
                        .texOffs(384, 412).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r32",
                CubeListBuilder.create()
                        .texOffs(344, 412).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r33",
                CubeListBuilder.create()
                        .texOffs(410, 299).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_r.addOrReplaceChild("cube_r34",
                CubeListBuilder.create()
                        .texOffs(404, 72).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Static frame of two rails at x -26..-24 and -2..0 joined by two 22-wide crossbars; with
        // the pivot at x 13, the frame spans x -13..13 overall.
        PartDefinition support = parts.addOrReplaceChild("support",
                CubeListBuilder.create()
                        .texOffs(376, 341).addBox(-24.0F, -3.5F, -7.0F, 22.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(376, 248).addBox(-24.0F, -2.0F, 9.0F, 22.0F, 1.0F, 6.0F, new CubeDeformation(0.0F))
                        .texOffs(376, 277).addBox(-26.0F, -4.0F, 0.0F, 2.0F, 4.0F, 18.0F, new CubeDeformation(0.0F))
                        .texOffs(376, 255).addBox(-2.0F, -4.0F, 0.0F, 2.0F, 4.0F, 18.0F, new CubeDeformation(0.0F)),
                PartPose.offset(13.0F, -0.5F, 54.0F));

        // Adds two uprights and two 59-long beams tilted by -0.2618 radians, or -15 degrees, about
        // x. The offset of x -28 moves boxes at x 1..4 and 26..29 to x -27..-24 and -2..1 in the
        // support's space, next to its rails.
        support.addOrReplaceChild("cube_r35",
                CubeListBuilder.create()
                        .texOffs(424, 412).addBox(1.0F, -7.0F, -12.0F, 3.0F, 10.0F, 13.0F, new CubeDeformation(0.0F))
                        .texOffs(424, 317).addBox(26.0F, -7.0F, -12.0F, 3.0F, 10.0F, 13.0F, new CubeDeformation(0.0F))
                        .texOffs(376, 184).addBox(1.0F, -5.0F, 1.0F, 3.0F, 5.0F, 59.0F, new CubeDeformation(0.0F))
                        .texOffs(0, 373).addBox(26.0F, -5.0F, 1.0F, 3.0F, 5.0F, 59.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-28.0F, -15.5F, -58.0F, -0.2618F, 0.0F, 0.0F));

        // The texOffs pixel coordinates above are divided by this declared size to form UVs, so it
        // has to equal the texture image's dimensions for them to land correctly.
        return LayerDefinition.create(meshdefinition, 512, 512);
    }

    /**
     * Draws the whole hierarchy through the single "parts" node with the caller's light, overlay
     * and colour; the wheel angles from setupAnim take effect because each ModelPart applies its
     * own rotation while rendering.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }

    /**
     * Part lookups made through the base class start from this node, so they search "parts" and
     * its descendants rather than the bare mesh root.
     */
    @Override
    public @NotNull ModelPart root() {
        return parts;
    }

    /**
     * Changes only xRot on the two wheel parts, so it must run before renderToBuffer in a frame
     * for the new angles to show.
     */
    @Override
    public void setupAnim(CulverinEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Анимация вращения происходит только для реального рендеринга в мире
        // При рендеринге в инвентаре или предпросмотра колеса остаются неподвижными
        if (RenderingEntityTracker.isPreviewRendering()) {
            // Если это рендеринг в инвентаре/предпросмотра, не анимируем колеса
            parts.getChild("wheel_l").xRot = 0.0f;
            parts.getChild("wheel_r").xRot = 0.0f;
            // Returning here leaves the entity's stored totals and timestamp untouched; the next
            // in-world call rewrites xRot from them, so the wheels return to their accumulated
            // angle.
            return;
        }

        // The UUID keys the map, so the angle follows the entity across model instances; only
        // clearUnusedEntities removes entries.
        UUID entityId = entity.getUUID();

        // Получаем или создаем данные о вращении для этой конкретной пушки
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

        // Определяем скорость движения на основе дельты движения
        double velocityX = entity.getDeltaMovement().x;
        // Only horizontal motion counts, so vertical velocity from falling or jumping never spins
        // the wheels.
        double velocityZ = entity.getDeltaMovement().z;
        // Kept squared so the threshold test needs no square root; the root is taken only in the
        // rolling branch.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        // A squared threshold of 0.0001 means a horizontal speed above 0.01 blocks per tick counts
        // as rolling.
        double speedThreshold = 0.0001; // Порог для определения движения

        // Both stay 0 unless a branch below assigns them, so a culverin that is neither moving nor
        // turning adds nothing.
        float leftWheelRotationToAdd = 0.0f;
        float rightWheelRotationToAdd = 0.0f;

        // Проверяем, прошло ли достаточно времени с последнего обновления
        long currentTime = System.currentTimeMillis();
        // Wall-clock milliseconds, not game ticks or partial ticks, drive the throttle.
        long timeDelta = currentTime - rotationData.lastUpdateTime;

        // Обновляем вращение только каждые UPDATE_INTERVAL_MS миллисекунд
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        // The timestamp is refreshed only when an increment happens, so skipped calls do not push
        // the next update further away.
        if (shouldUpdate) {
            // Обновляем lastUpdateTime
            rotationData.lastUpdateTime = currentTime;

            if (speedSq > speedThreshold) {
                // Рассчитываем направление поворота на основе изменения yBodyRot
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // The negative sign sets the rolling direction; at a horizontal speed of 0.1 the
                // step is -0.1 times 35, or -3.5 degrees per update.
                float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35.0f;

                // Поворот корпуса определяет вращение колес
                if (rotationDifference > 0.1) { // Поворот вправо
                    // With that -3.5 step and a yaw change above 0.1 degrees, the left total gains
                    // -4.375 and the right -1.75; the left-turn branch swaps the factors, and a
                    // change within ±0.1 degrees gives both wheels the full step.
                    leftWheelRotationToAdd = 1.25f * wheelRotationSpeed;  // Левое колесо быстрее
                    rightWheelRotationToAdd = 0.5f * wheelRotationSpeed;  // Правое колесо медленнее
                } else if (rotationDifference < -0.1) { // Поворот влево
                    leftWheelRotationToAdd = 0.5f * wheelRotationSpeed;   // Левое колесо медленнее
                    rightWheelRotationToAdd = 1.25f * wheelRotationSpeed; // Правое колесо быстрее
                } else {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            } else {
                // Если пушка стоит на месте, но поворачивается
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Turning in place: the step grows with the square root of the yaw change, so a
                // 4-degree turn gives -2.
                float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference * 1.0f));
                // Here the wheels get opposite signs: for that 4-degree turn, left adds -2 and
                // right adds +2, while changes within ±0.5 degrees add nothing.
                if (rotationDifference > 0.5) { // Поворот вправо при стоянии
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                } else if (rotationDifference < -0.5) { // Поворот влево при стоянии
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            }

            // Накапливаем вращение для этой конкретной пушки
            rotationData.leftWheelRotation += leftWheelRotationToAdd;
            rotationData.rightWheelRotation += rightWheelRotationToAdd;
        }
        // Если shouldUpdate = false, используем уже накопленные значения rotationData.leftWheelRotation и rotationData.rightWheelRotation

        ModelPart wheelLeft = parts.getChild("wheel_l");
        ModelPart wheelRight = parts.getChild("wheel_r");

        // Устанавливаем уникальные углы вращения для каждой пушки (градусы в радианы)
        wheelLeft.xRot = -rotationData.leftWheelRotation * 0.0174533F;
        // The signs differ because wheel_r's half-turn yaw reverses its local x axis. With equal
        // totals, the negated left angle and the positive right angle turn both wheels the same
        // way in world space.
        wheelRight.xRot = rotationData.rightWheelRotation * 0.0174533F;
    }

    // Очищает данные о вращении колес всех пушек
    public static void clearUnusedEntities() {
        // Removes every record, not only those of despawned entities; each culverin drawn
        // afterwards restarts from angle zero with a zero timestamp, so its first call updates at
        // once.
        entityWheelRotations.clear();
    }
}
