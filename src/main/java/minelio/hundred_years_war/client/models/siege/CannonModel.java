/*
 * Builds the geometry of a wheeled cannon and animates its two wheels from the entity's movement.
 * createBodyLayer builds one mesh whose single top-level child, "parts", holds the barrel assembly
 * and both wheels; the constructor keeps that child, and rendering draws only it. Each setupAnim
 * call reads the entity's horizontal velocity and body-yaw change, then adds to a per-entity wheel
 * angle held in a static map keyed by UUID. Because that map is static, the angles persist across
 * frames and are shared by every instance of the model. clearUnusedEntities empties the map, after
 * which wheels restart from zero.
 */
package minelio.hundred_years_war.client.models.siege;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.geom.ModelPart;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.siege.CannonEntity;


/**
 * The part hierarchy is fixed once createBodyLayer has been baked; the only thing setupAnim
 * changes is the zRot of wheel_l and wheel_r.
 */
public class CannonModel extends HierarchicalModel<CannonEntity> {
    /**
     * Layer identifier (namespace hundred_years_war, path cannon, layer main) that pairs this
     * model with the definition built by createBodyLayer.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "cannon"), "main");
    /**
     * The "parts" child of the baked root. Every drawn cube and both animated wheels sit beneath
     * it, so it also serves as root() for the hierarchical model.
     */
    private final ModelPart parts;

        /**
         * Mutable per-entity wheel state in degrees. It must survive between frames because each
         * wheel angle is accumulated rather than computed from scratch on each call.
         */
        private static class WheelRotationData {
        public float leftWheelRotation = 0f;
        public float rightWheelRotation = 0f;
        /**
         * Wall-clock milliseconds of the last applied update. Starting at 0 makes the first
         * setupAnim call for an entity pass the interval check.
         */
        public long lastUpdateTime = 0;
    }

    /**
     * Static, so it is shared by all CannonModel instances and outlives them. An entry is added
     * the first time a UUID is seen and is removed only by clearUnusedEntities. It has no
     * synchronization of its own.
     */
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
    /**
     * Minimum wall-clock gap between two wheel updates for one entity; calls closer together than
     * 10 ms reuse the stored angles unchanged.
     */
    private static final long UPDATE_INTERVAL_MS = 10;

    /**
     * The root must contain a child named "parts", which createBodyLayer provides.
     */
    public CannonModel(ModelPart root) {
        this.parts = root.getChild("parts");
    }

    /**
     * Builds the mesh on a 256 by 256 texture. Each addBox takes origin x, y, z followed by size
     * x, y, z. Each PartPose places a child relative to its parent, so moving a parent moves its
     * whole subtree. Parts named cube_r* exist only to carry a rotation for their box.
     */
    public static LayerDefinition createBodyLayer() {

        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Top-level group, lifted 24 units and turned -1.5708 radians (about -90 degrees) about Y,
        // so the X-aligned layout below is rotated a quarter turn about the vertical axis.
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

        // Barrel assembly, pitched 0.1309 radians (about 7.5 degrees) about Z. The belts, mount
        // and mainTube are its children and tilt with it. Its own boxes are four 53-long rails at
        // y -17 and -7, z -5 and 4, plus four 17-long rails starting at x 31.
        PartDefinition cannon = parts.addOrReplaceChild("cannon", CubeListBuilder.create().texOffs(0, 190).addBox(-22.0F, -17.0F, -5.0F, 53.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(0, 190).addBox(-22.0F, -17.0F, 4.0F, 53.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(0, 190).addBox(-22.0F, -7.0F, 4.0F, 53.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(0, 190).addBox(-22.0F, -7.0F, -5.0F, 53.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(0, 196).addBox(31.0F, -18.0F, -6.0F, 17.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(0, 196).addBox(31.0F, -7.0F, -6.0F, 17.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(0, 196).addBox(31.0F, -18.0F, 5.0F, 17.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(0, 196).addBox(31.0F, -7.0F, 5.0F, 17.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-20.0F, -10.0F, 0.0F, 0.0F, 0.0F, 0.1309F));

        // First strap, placed at x -11 along the barrel. Its two boxes, together with bone2 at z
        // -16.2 and bone3 at z 2.2, form the strap's two sides.
        PartDefinition belt1 = cannon.addOrReplaceChild("belt1", CubeListBuilder.create().texOffs(40, 122).addBox(-1.0F, 0.0F, -11.0F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(118, 114).addBox(-1.0F, 18.6F, -15.0F, 2.0F, 1.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offset(-11.0F, -19.0F, 7.0F));

        // Holds three rotated strips. The same three children appear under bone3, which is turned
        // 3.1416 radians (half a turn) about Y so that its strips face the opposite way.
        PartDefinition bone2 = belt1.addOrReplaceChild("bone2", CubeListBuilder.create(), PartPose.offset(0.0F, 19.3F, -16.2F));

        bone2.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(157, 122).addBox(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

        bone2.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(119, 134).addBox(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

        bone2.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(44, 126).addBox(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

        PartDefinition bone3 = belt1.addOrReplaceChild("bone3", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 19.3F, 2.2F, 0.0F, 3.1416F, 0.0F));

        bone3.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(157, 122).addBox(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

        bone3.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(119, 134).addBox(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

        bone3.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(44, 126).addBox(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

        // Carriage under the barrel, offset to x 53. Its longest box runs 75 units starting from x
        // -68, so the frame reaches back along the barrel.
        PartDefinition mount = cannon.addOrReplaceChild("mount", CubeListBuilder.create().texOffs(117, 53).addBox(7.0F, 8.0F, -7.0F, 11.0F, 5.0F, 14.0F, new CubeDeformation(0.0F))
                .texOffs(0, 83).addBox(-57.0F, 9.0F, -13.0F, 9.0F, 7.0F, 26.0F, new CubeDeformation(0.0F))
                .texOffs(0, 81).addBox(11.0F, -8.0F, -2.0F, 5.0F, 24.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(2, 2).addBox(-68.0F, 8.0F, -8.0F, 75.0F, 6.0F, 16.0F, new CubeDeformation(0.0F))
                .texOffs(2, 118).addBox(-5.0F, -6.0F, -5.0F, 5.0F, 14.0F, 10.0F, new CubeDeformation(0.0F))
                .texOffs(70, 112).addBox(0.0F, -1.0F, -8.0F, 7.0F, 9.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offset(53.0F, -14.0F, 0.0F));

        // Main tube: four 53-long walls (top, bottom and two sides) surround an open core from y
        // -12 to -3 and z -4 to 4. Two 17-long boxes starting at x 11 form a wider block at one
        // end.
        PartDefinition mainTube = cannon.addOrReplaceChild("mainTube", CubeListBuilder.create().texOffs(4, 43).addBox(-42.0F, -3.0F, -4.0F, 53.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(0, 68).addBox(-42.0F, -12.0F, 4.0F, 53.0F, 9.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(4, 29).addBox(-42.0F, -14.0F, -4.0F, 53.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(0, 53).addBox(-42.0F, -12.0F, -6.0F, 53.0F, 9.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(70, 83).addBox(11.0F, -13.0F, -7.0F, 17.0F, 10.0F, 14.0F, new CubeDeformation(0.0F))
                .texOffs(0, 175).addBox(11.0F, -15.0F, -5.0F, 17.0F, 2.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offset(20.0F, -4.0F, 0.0F));

        // Second strap, identical in shape to belt1 and shifted 28 units along x (17 instead of
        // -11). bone6 and bone7 repeat bone2 and bone3.
        PartDefinition belt3 = cannon.addOrReplaceChild("belt3", CubeListBuilder.create().texOffs(40, 122).addBox(-1.0F, 0.0F, -11.0F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(118, 114).addBox(-1.0F, 18.6F, -15.0F, 2.0F, 1.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offset(17.0F, -19.0F, 7.0F));

        PartDefinition bone6 = belt3.addOrReplaceChild("bone6", CubeListBuilder.create(), PartPose.offset(0.0F, 19.3F, -16.2F));

        bone6.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(157, 122).addBox(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

        bone6.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(119, 134).addBox(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

        bone6.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(44, 126).addBox(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

        PartDefinition bone7 = belt3.addOrReplaceChild("bone7", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 19.3F, 2.2F, 0.0F, 3.1416F, 0.0F));

        bone7.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(157, 122).addBox(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

        bone7.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(119, 134).addBox(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

        bone7.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(44, 126).addBox(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

        // Left wheel pivot at x -20, y -12, z -15.5. It hangs under "parts" rather than under the
        // barrel, so it does not take the barrel tilt. setupAnim sets its zRot, and the hub box
        // spans z -2.5 to 2.5 around the pivot.
        PartDefinition wheel_l = parts.addOrReplaceChild("wheel_l", CubeListBuilder.create().texOffs(112, 157).addBox(-2.0F, -2.0F, -2.5F, 4.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(-20.0F, -12.0F, -15.5F));

        // The 32.5 z offset is cancelled by the children's -31.8889 and -31 offsets, which brings
        // them back near the pivot; for example, 32.5 - 31.8889 = 0.6111 for the spokes. main's
        // own box, at z -34 to -30, is the unrotated rim segment, spanning -1.5 to 2.5 from the
        // pivot.
        PartDefinition main = wheel_l.addOrReplaceChild("main", CubeListBuilder.create().texOffs(130, 44).addBox(-5.0F, -12.0F, -34.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 32.5F));

        // Eight spokes, each running from y 1 to -11 out of the hub centre, at Z angles ±0.3927,
        // ±1.1781, ±1.9635 and ±2.7489 radians. That puts them evenly 0.7854 (an eighth turn)
        // apart, offset half a step from the rim segments.
        main.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(8, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.1781F));

        main.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(0, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.9635F));

        main.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(44, 158).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -2.7489F));

        main.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(36, 158).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 2.7489F));

        main.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(28, 158).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.9635F));

        main.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(156, 157).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.1781F));

        main.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(148, 157).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 0.3927F));

        main.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(76, 157).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -0.3927F));

        // Seven rim segments rotated by multiples of 0.7854 radians, together with main's
        // unrotated box, close an eight-sided rim lying 10 to 12 units from the hub.
        main.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(146, 131).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -0.7854F));

        main.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(28, 146).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -1.5708F));

        main.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(142, 145).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -2.3562F));

        main.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(114, 145).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -3.1416F));

        main.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(0, 143).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 2.3562F));

        main.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(132, 106).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 1.5708F));

        main.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(132, 100).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 0.7854F));

        // Right wheel, mirroring the left at z 14.5, with the same spoke and rim layout under
        // main2. Its hub box spans z -1.5 to 3.5 instead of -2.5 to 2.5.
        PartDefinition wheel_r = parts.addOrReplaceChild("wheel_r", CubeListBuilder.create().texOffs(130, 157).addBox(-2.0F, -2.0F, -1.5F, 4.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(-20.0F, -12.0F, 14.5F));

        PartDefinition main2 = wheel_r.addOrReplaceChild("main2", CubeListBuilder.create().texOffs(146, 137).addBox(-5.0F, -12.0F, -34.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 32.5F));

        main2.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(52, 166).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.1781F));

        main2.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(164, 157).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.9635F));

        main2.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(162, 86).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -2.7489F));

        main2.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(162, 72).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 2.7489F));

        main2.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(100, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.9635F));

        main2.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(92, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.1781F));

        main2.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(84, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 0.3927F));

        main2.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(16, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -0.3927F));

        main2.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(84, 155).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -0.7854F));

        main2.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(0, 155).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -1.5708F));

        main2.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(28, 152).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -2.3562F));

        main2.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(142, 151).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -3.1416F));

        main2.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(114, 151).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 2.3562F));

        main2.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(56, 151).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 1.5708F));

        main2.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(0, 149).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 0.7854F));

        // The texOffs values above are read against this 256 by 256 texture size.
        return LayerDefinition.create(meshdefinition, 256, 256);
    }

    /**
     * Draws only the "parts" subtree with the given light, overlay and colour. Wheel angles set in
     * setupAnim show up here because they live on children of parts.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }

    /**
     * Returns the same part that renderToBuffer draws, so HierarchicalModel helpers that walk down
     * from root() see the whole cannon.
     */
    @NotNull
    public ModelPart root() {
        return parts;
    }


    /**
     * Converts movement into accumulated wheel angles. A moving cannon rolls both wheels in
     * proportion to horizontal speed, favouring one wheel while turning. A still cannon spins its
     * wheels in opposite directions in proportion to the yaw change. limbSwing, ageInTicks and the
     * head angles are not read. Each applied update adds a step that does not scale with the time
     * elapsed since the previous one.
     */
    @Override
    public void setupAnim(CannonEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        UUID entityId = entity.getUUID();
        // The first call for a UUID creates zeroed state; later calls for that entity reuse the
        // same entry.
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

        double velocityX = entity.getDeltaMovement().x;
        double velocityZ = entity.getDeltaMovement().z;
        // Squared horizontal speed. Vertical motion is ignored, so falling or bouncing does not
        // roll the wheels.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        // Compared against the squared speed, so it corresponds to a speed of 0.01 blocks per
        // tick; anything slower is handled as turning in place.
        double speedThreshold = 0.0001;

        float leftWheelRotationToAdd = 0f;
        float rightWheelRotationToAdd = 0f;

        long currentTime = System.currentTimeMillis();
        long timeDelta = currentTime - rotationData.lastUpdateTime;
        // Throttle: when timeDelta is below 10 ms nothing is added, but the stored angles are
        // still applied to the parts further down.
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        if (shouldUpdate) {
            rotationData.lastUpdateTime = currentTime;

            // Example: a velocity of (0.2, 0) gives speedSq 0.04, which exceeds 0.0001, so this
            // branch is taken.
            if (speedSq > speedThreshold) {
                // Moving: roll both wheels, the outer wheel faster while turning
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Negative, so motion rolls the wheels one fixed way. At speed 0.2 the step is
                // -0.2 * 35 = -7 degrees per update, and the turning factors below make it -8.75
                // and -3.5.
                float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35f;

                // rotationDifference is the body-yaw change since the previous tick, wrapped into
                // -180..180 degrees. Above 0.1 degree the left wheel travels 2.5 times as far as
                // the right; below -0.1 the reverse applies. Anything within 0.1 counts as
                // straight.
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
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Spin grows with the square root of the yaw change: a 4 degree turn gives a step
                // of -2 degrees, and a 16 degree turn gives -4.
                float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference * 1.0f));

                // A dead zone of 0.5 degrees either way leaves both additions at 0, so a still,
                // non-turning cannon keeps its last wheel angles. Otherwise the wheels turn by
                // equal and opposite steps.
                if (rotationDifference > 0.5) {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                } else if (rotationDifference < -0.5) {
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            }

            // Angles accumulate without wrapping, so their magnitude keeps growing while the
            // cannon moves. They return to zero only after clearUnusedEntities.
            rotationData.leftWheelRotation += leftWheelRotationToAdd;
            rotationData.rightWheelRotation += rightWheelRotationToAdd;
        }

        // Looked up by name on each call; these names must match the children created in
        // createBodyLayer.
        ModelPart wheelLeft = parts.getChild("wheel_l");
        ModelPart wheelRight = parts.getChild("wheel_r");

        // Degrees to radians
        wheelLeft.zRot = rotationData.leftWheelRotation * 0.0174533F;
        // Rotating about Z turns each wheel in its own plane, because the spokes and rim are
        // arranged by Z rotations around the same pivot. As an example, 90 accumulated degrees
        // times 0.0174533 gives about 1.5708.
        wheelRight.zRot = rotationData.rightWheelRotation * 0.0174533F;
    }

    /**
     * Empties the whole map regardless of which entities still exist. Every cannon's wheels then
     * start again from angle 0, with a fresh first update on the next setupAnim call.
     */
    public static void clearUnusedEntities() {
        entityWheelRotations.clear();
    }


}
