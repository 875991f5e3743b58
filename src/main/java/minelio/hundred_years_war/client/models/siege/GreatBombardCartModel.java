/*
 * Builds the geometry of a four-wheeled cart carrying a long octagonal tube and side frames, and
 * turns the cart's wheels as the entity moves or turns. createBodyLayer describes the whole part
 * tree once, on a 2046 by 2048 texture, and the baked root is handed to the constructor, which
 * keeps only the "parts" child. On each call, setupAnim reads the entity's horizontal velocity and
 * its change in body yaw. It adds to wheel angles kept per entity in a static map keyed by UUID,
 * then writes them into the four wheel parts' xRot for renderToBuffer to draw. clearUnusedEntities
 * empties that shared map, which sends every entity's wheels back to zero.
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

import minelio.hundred_years_war.main.entity.entities.siege.GreatBombardEntity;

/**
 * Model state is split in two: the ModelPart tree is owned by one instance, while wheel angles
 * live in a static map shared by every instance of this class. So two model instances drawing the
 * same entity UUID read and advance the same wheel angles.
 */
public class GreatBombardCartModel extends HierarchicalModel<GreatBombardEntity> {
    /**
     * Key for this model's layer, made from namespace "hundred_years_war", path
     * "great_bombard_cart" and layer name "main". The root that reaches the constructor has to be
     * baked from createBodyLayer, because the constructor and setupAnim look children up by the
     * exact names defined there.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "great_bombard_cart"), "main");
    /**
     * Subtree under the mesh root named "parts". Every draw and every wheel lookup starts from
     * here, so the constructor must receive a root that has that child.
     */
    private final ModelPart parts;

    /**
     * Wheel angles and update times per entity UUID, created on demand in setupAnim. Entries are
     * never removed one by one; clearUnusedEntities is the only thing that drops them, and it
     * drops all at once. While an entry exists, an entity's wheel angle carries over between
     * frames and between model instances.
     */
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();

        /**
         * Mutable per-entity record of accumulated wheel angles in degrees and the wall-clock time
         * of the last accumulation. A fresh record starts at zero angles, so a new entity's wheels
         * begin at their un-rotated pose.
         */
        private static class WheelRotationData {
        /**
         * Running totals in degrees for the left and right wheel pairs. They are never wrapped
         * into a range, so they keep growing or shrinking as the entity travels. setupAnim negates
         * them and converts them to radians only when writing xRot.
         */
        public float leftWheelRotation = 0;
        public float rightWheelRotation = 0;
        /**
         * Milliseconds since the epoch of the last call that added to the angles. Starting at 0
         * makes the first timeDelta huge, so a new record always updates on its first setupAnim.
         */
        public long lastUpdateTime = 0;
    }

    /**
     * Minimum gap between two accumulations for one entity, which caps additions at 100 per
     * second. Calls that arrive sooner still write xRot, but they reuse the stored angles
     * unchanged.
     */
    private static final long UPDATE_INTERVAL_MS = 10;

    /**
     * Takes a root baked from createBodyLayer and keeps its "parts" child. getChild fails if that
     * name is missing, so a root from a different layer definition is rejected here instead of at
     * draw time.
     */
    public GreatBombardCartModel(ModelPart root) {
        this.parts = root.getChild("parts");
    }

    /**
     * Declares the full part tree in model units. Each addOrReplaceChild gives a part its cubes
     * and a pose relative to its parent, so a child's position and rotation compound with every
     * ancestor's. Many named locals are never read again; only their names inside the mesh matter.
     * The names "parts", "cart", "wheel_l1", "wheel_l2", "wheel_r1" and "wheel_r2" must stay
     * unchanged, because the constructor and setupAnim fetch those parts by name.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Top group with no cubes of its own, shifted 24 units along model y, where y grows
        // downward. Every part below, including the cart and its wheels, is placed relative to
        // this pivot.
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

        // Empty pivot group. Its offset positions the whole bone22 assembly; moving it moves every
        // cube beneath it as one unit.
        PartDefinition bone24 = parts.addOrReplaceChild("bone24", CubeListBuilder.create(), PartPose.offset(-25.428F, -29.0219F, 16.5F));

        // Three boxes: a wide 30 by 1 by 47 slab with a 30-long bar along each of its two z edges.
        // The group's +50.7 x offset is undone by cube_r2's -50.7, so the two sets of bars land
        // 50.7 units apart.
        PartDefinition bone22 = bone24.addOrReplaceChild("bone22", CubeListBuilder.create().texOffs(14, 805).addBox(-40.3192F, -25.0297F, -48.5F, 30.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(0, 609).addBox(-40.272F, -24.9781F, -47.5F, 30.0F, 1.0F, 47.0F, new CubeDeformation(0.0F))
                .texOffs(12, 836).addBox(-40.3192F, -25.0297F, -0.5F, 30.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offset(50.7F, 0.0F, 0.0F));

        // A rotation of 1.5708 radians (a quarter turn) about z swings each 19-long bar from the x
        // axis onto the y axis, so these become upright posts at the two z ends. cube_r2 repeats
        // the same pair at x 0 relative to bone24.
        PartDefinition cube_r1 = bone22.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(12, 836).addBox(-9.5F, -0.5F, -0.5F, 19.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(14, 805).addBox(-9.5F, -0.5F, -48.5F, 19.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r2 = bone22.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(12, 836).addBox(-9.5F, -0.5F, -0.5F, 19.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(14, 805).addBox(-9.5F, -0.5F, -48.5F, 19.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-50.7F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        // Tilted -0.9599 radians (about 55 degrees) about z, with a matching +0.9599 in cube_r4
        // and cube_r5. The two slabs and their edge bars therefore lean toward each other from
        // opposite sides of the flat slab.
        PartDefinition cube_r3 = bone22.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(12, 836).addBox(-27.0F, -1.0F, 14.0F, 19.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(0, 723).addBox(-19.0F, -1.0F, -33.0F, 11.0F, 1.0F, 47.0F, new CubeDeformation(0.0F))
                .texOffs(14, 805).addBox(-27.0F, -1.0F, -34.0F, 19.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-34.872F, -30.9781F, -14.5F, 0.0F, 0.0F, -0.9599F));

        PartDefinition cube_r4 = bone22.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(12, 836).addBox(-27.0F, -1.0F, 14.0F, 19.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(14, 805).addBox(-27.0F, -1.0F, -34.0F, 19.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.328F, -2.3781F, -14.5F, 0.0F, 0.0F, 0.9599F));

        PartDefinition cube_r5 = bone22.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(169, 628).addBox(-19.0F, -1.0F, -32.0F, 11.0F, 1.0F, 47.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.272F, -8.9781F, -15.5F, 0.0F, 0.0F, 0.9599F));

        // Empty group placed 90 units along x, holding both the tube (main_tube) and the side-beam
        // assembly (other). Moving it moves all of those parts together.
        PartDefinition great_bombard5 = parts.addOrReplaceChild("great_bombard5", CubeListBuilder.create(), PartPose.offset(90.0F, -23.0F, 0.0F));

        // Empty group that lowers the tube by 2 and moves it 9 back in z. Both tube halves,
        // rear_tube2 and front_tube, take their position from here.
        PartDefinition main_tube = great_bombard5.addOrReplaceChild("main_tube", CubeListBuilder.create(), PartPose.offset(0.0F, 2.0F, -9.0F));

        // The -90 x offset cancels great_bombard5's +90. The rotation of -1.5708 about x and
        // 3.1416 about z turns this half end over relative to front_tube, so its rings, built with
        // the same local layout, point the opposite way.
        PartDefinition rear_tube2 = main_tube.addOrReplaceChild("rear_tube2", CubeListBuilder.create(), PartPose.offsetAndRotation(-90.0F, 1.0F, 22.0F, -1.5708F, 0.0F, 3.1416F));

        // A pattern used by every ring group in both tube halves: the group holds one box sitting
        // 9 to 14 units off its pivot along y, and seven children with the same box rotated about
        // z by ±0.7854, ±1.5708, ±2.3562 and 3.1416. Those are the seven other multiples of a
        // 45-degree step, so together the eight boxes form an octagonal band around the tube axis.
        PartDefinition great_bombard3 = rear_tube2.addOrReplaceChild("great_bombard3", CubeListBuilder.create().texOffs(24, 407).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 23.0F));

        PartDefinition cube_r6 = great_bombard3.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(410, 132).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r7 = great_bombard3.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(410, 125).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r8 = great_bombard3.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(410, 118).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r9 = great_bombard3.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(408, 355).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r10 = great_bombard3.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(408, 348).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r11 = great_bombard3.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(408, 341).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r12 = great_bombard3.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(384, 264).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        // Same eight-way ring, but here the children are offset -2 in z and their boxes start at z
        // -3. That sums to the parent box's z of -5, so all eight pieces share one z span.
        PartDefinition bone4 = rear_tube2.addOrReplaceChild("bone4", CubeListBuilder.create().texOffs(404, 82).addBox(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 51.0F));

        PartDefinition cube_r13 = bone4.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(372, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r14 = bone4.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(342, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r15 = bone4.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(312, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r16 = bone4.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(404, 109).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r17 = bone4.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(404, 100).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r18 = bone4.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(404, 91).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r19 = bone4.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(404, 73).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // Long wall staves, 10 by 3 by 24, placed 9 units off the axis. The children's -2 z offset
        // plus box z 27 equals the parent's z 25, so the eight staves line up into one continuous
        // octagonal tube section.
        PartDefinition bone5 = rear_tube2.addOrReplaceChild("bone5", CubeListBuilder.create().texOffs(312, 117).addBox(-5.0F, 9.0F, 25.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -3.0F));

        PartDefinition cube_r20 = bone5.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(0, 329).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r21 = bone5.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(312, 63).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r22 = bone5.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(312, 36).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r23 = bone5.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(312, 9).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r24 = bone5.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(324, 314).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r25 = bone5.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(256, 314).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r26 = bone5.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(312, 90).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        PartDefinition bone6 = rear_tube2.addOrReplaceChild("bone6", CubeListBuilder.create().texOffs(384, 185).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 18.0F));

        PartDefinition cube_r27 = bone6.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(384, 245).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r28 = bone6.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(384, 235).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r29 = bone6.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(384, 225).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r30 = bone6.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(384, 215).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r31 = bone6.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(384, 205).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r32 = bone6.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(384, 195).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r33 = bone6.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(384, 175).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        PartDefinition great_bombard4 = rear_tube2.addOrReplaceChild("great_bombard4", CubeListBuilder.create().texOffs(380, 137).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 15.0F));

        PartDefinition cube_r34 = great_bombard4.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(30, 382).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r35 = great_bombard4.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(0, 382).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r36 = great_bombard4.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(158, 381).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r37 = great_bombard4.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(128, 381).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r38 = great_bombard4.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(98, 381).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r39 = great_bombard4.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(68, 381).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r40 = great_bombard4.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(380, 121).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        // The group is shifted -38 in x, and each child adds +38 back and sets its box x to -5.
        // Relative to the pivot that gives x 33, matching the parent box. Likewise z 27 plus the
        // child's 10 equals the parent's 37, so all eight staves still close one ring.
        PartDefinition bone7 = rear_tube2.addOrReplaceChild("bone7", CubeListBuilder.create().texOffs(136, 329).addBox(33.0F, 5.0F, 37.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offset(-38.0F, -17.0F, -3.0F));

        PartDefinition cube_r41 = bone7.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(0, 356).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r42 = bone7.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(136, 355).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r43 = bone7.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(68, 355).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r44 = bone7.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(340, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r45 = bone7.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(272, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r46 = bone7.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(204, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r47 = bone7.addOrReplaceChild("cube_r47", CubeListBuilder.create().texOffs(68, 329).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 0.7854F));

        // A thin band, 1 unit thick, at radius 12. Its children pivot 0.5 in x and -2 in z off the
        // group and use box origins that differ for each angle. A change to one child's origin or
        // offset moves that segment out of line with the rest of the band.
        PartDefinition bone16 = rear_tube2.addOrReplaceChild("bone16", CubeListBuilder.create().texOffs(416, 181).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 38.0F));

        PartDefinition cube_r48 = bone16.addOrReplaceChild("cube_r48", CubeListBuilder.create().texOffs(416, 217).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r49 = bone16.addOrReplaceChild("cube_r49", CubeListBuilder.create().texOffs(416, 211).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r50 = bone16.addOrReplaceChild("cube_r50", CubeListBuilder.create().texOffs(416, 205).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r51 = bone16.addOrReplaceChild("cube_r51", CubeListBuilder.create().texOffs(416, 199).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r52 = bone16.addOrReplaceChild("cube_r52", CubeListBuilder.create().texOffs(416, 193).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r53 = bone16.addOrReplaceChild("cube_r53", CubeListBuilder.create().texOffs(416, 187).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r54 = bone16.addOrReplaceChild("cube_r54", CubeListBuilder.create().texOffs(416, 175).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // Second tube half. It has the same -90 x offset as rear_tube2 but no rotation, so its
        // ring groups keep their local orientation. Their z offsets lay rings and staves out along
        // the tube's length.
        PartDefinition front_tube = main_tube.addOrReplaceChild("front_tube", CubeListBuilder.create(), PartPose.offset(-90.0F, 0.0F, -31.0F));

        PartDefinition great_bombard2 = front_tube.addOrReplaceChild("great_bombard2", CubeListBuilder.create().texOffs(0, 398).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -7.0F));

        PartDefinition cube_r55 = great_bombard2.addOrReplaceChild("cube_r55", CubeListBuilder.create().texOffs(402, 403).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r56 = great_bombard2.addOrReplaceChild("cube_r56", CubeListBuilder.create().texOffs(402, 394).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r57 = great_bombard2.addOrReplaceChild("cube_r57", CubeListBuilder.create().texOffs(282, 402).addBox(-6.0F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r58 = great_bombard2.addOrReplaceChild("cube_r58", CubeListBuilder.create().texOffs(252, 402).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r59 = great_bombard2.addOrReplaceChild("cube_r59", CubeListBuilder.create().texOffs(398, 305).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r60 = great_bombard2.addOrReplaceChild("cube_r60", CubeListBuilder.create().texOffs(30, 398).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r61 = great_bombard2.addOrReplaceChild("cube_r61", CubeListBuilder.create().texOffs(150, 397).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        PartDefinition bone3 = front_tube.addOrReplaceChild("bone3", CubeListBuilder.create().texOffs(372, 395).addBox(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 51.0F));

        PartDefinition cube_r62 = bone3.addOrReplaceChild("cube_r62", CubeListBuilder.create().texOffs(120, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r63 = bone3.addOrReplaceChild("cube_r63", CubeListBuilder.create().texOffs(90, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r64 = bone3.addOrReplaceChild("cube_r64", CubeListBuilder.create().texOffs(60, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r65 = bone3.addOrReplaceChild("cube_r65", CubeListBuilder.create().texOffs(396, 385).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r66 = bone3.addOrReplaceChild("cube_r66", CubeListBuilder.create().texOffs(396, 376).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r67 = bone3.addOrReplaceChild("cube_r67", CubeListBuilder.create().texOffs(396, 367).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r68 = bone3.addOrReplaceChild("cube_r68", CubeListBuilder.create().texOffs(342, 395).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // The longest staves, 54 units along z. The children's -2 offset plus box z -3 equals the
        // parent's -5, so the eight staves start and end together and make the main body of this
        // half.
        PartDefinition bone2 = front_tube.addOrReplaceChild("bone2", CubeListBuilder.create().texOffs(128, 158).addBox(-5.0F, 9.0F, -5.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -3.0F));

        PartDefinition cube_r69 = bone2.addOrReplaceChild("cube_r69", CubeListBuilder.create().texOffs(128, 272).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r70 = bone2.addOrReplaceChild("cube_r70", CubeListBuilder.create().texOffs(0, 272).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r71 = bone2.addOrReplaceChild("cube_r71", CubeListBuilder.create().texOffs(256, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r72 = bone2.addOrReplaceChild("cube_r72", CubeListBuilder.create().texOffs(256, 158).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r73 = bone2.addOrReplaceChild("cube_r73", CubeListBuilder.create().texOffs(128, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r74 = bone2.addOrReplaceChild("cube_r74", CubeListBuilder.create().texOffs(0, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r75 = bone2.addOrReplaceChild("cube_r75", CubeListBuilder.create().texOffs(0, 158).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        PartDefinition bone = front_tube.addOrReplaceChild("bone", CubeListBuilder.create().texOffs(204, 329).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -12.0F));

        PartDefinition cube_r76 = bone.addOrReplaceChild("cube_r76", CubeListBuilder.create().texOffs(384, 164).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r77 = bone.addOrReplaceChild("cube_r77", CubeListBuilder.create().texOffs(384, 153).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r78 = bone.addOrReplaceChild("cube_r78", CubeListBuilder.create().texOffs(382, 294).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r79 = bone.addOrReplaceChild("cube_r79", CubeListBuilder.create().texOffs(382, 283).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r80 = bone.addOrReplaceChild("cube_r80", CubeListBuilder.create().texOffs(382, 272).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r81 = bone.addOrReplaceChild("cube_r81", CubeListBuilder.create().texOffs(346, 144).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r82 = bone.addOrReplaceChild("cube_r82", CubeListBuilder.create().texOffs(312, 144).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        PartDefinition great_bombard = front_tube.addOrReplaceChild("great_bombard", CubeListBuilder.create().texOffs(384, 255).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -15.0F));

        PartDefinition cube_r83 = great_bombard.addOrReplaceChild("cube_r83", CubeListBuilder.create().texOffs(312, 395).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r84 = great_bombard.addOrReplaceChild("cube_r84", CubeListBuilder.create().texOffs(282, 393).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r85 = great_bombard.addOrReplaceChild("cube_r85", CubeListBuilder.create().texOffs(252, 393).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r86 = great_bombard.addOrReplaceChild("cube_r86", CubeListBuilder.create().texOffs(392, 332).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r87 = great_bombard.addOrReplaceChild("cube_r87", CubeListBuilder.create().texOffs(392, 323).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r88 = great_bombard.addOrReplaceChild("cube_r88", CubeListBuilder.create().texOffs(392, 314).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r89 = great_bombard.addOrReplaceChild("cube_r89", CubeListBuilder.create().texOffs(368, 305).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        PartDefinition bone8 = front_tube.addOrReplaceChild("bone8", CubeListBuilder.create().texOffs(410, 145).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 9.0F));

        PartDefinition cube_r90 = bone8.addOrReplaceChild("cube_r90", CubeListBuilder.create().texOffs(412, 55).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r91 = bone8.addOrReplaceChild("cube_r91", CubeListBuilder.create().texOffs(412, 49).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r92 = bone8.addOrReplaceChild("cube_r92", CubeListBuilder.create().texOffs(412, 43).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r93 = bone8.addOrReplaceChild("cube_r93", CubeListBuilder.create().texOffs(412, 37).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r94 = bone8.addOrReplaceChild("cube_r94", CubeListBuilder.create().texOffs(278, 411).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r95 = bone8.addOrReplaceChild("cube_r95", CubeListBuilder.create().texOffs(252, 411).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r96 = bone8.addOrReplaceChild("cube_r96", CubeListBuilder.create().texOffs(410, 139).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        PartDefinition bone9 = front_tube.addOrReplaceChild("bone9", CubeListBuilder.create().texOffs(412, 67).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 19.0F));

        PartDefinition cube_r97 = bone9.addOrReplaceChild("cube_r97", CubeListBuilder.create().texOffs(414, 0).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r98 = bone9.addOrReplaceChild("cube_r98", CubeListBuilder.create().texOffs(356, 413).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r99 = bone9.addOrReplaceChild("cube_r99", CubeListBuilder.create().texOffs(330, 413).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r100 = bone9.addOrReplaceChild("cube_r100", CubeListBuilder.create().texOffs(304, 413).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r101 = bone9.addOrReplaceChild("cube_r101", CubeListBuilder.create().texOffs(402, 412).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r102 = bone9.addOrReplaceChild("cube_r102", CubeListBuilder.create().texOffs(412, 264).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r103 = bone9.addOrReplaceChild("cube_r103", CubeListBuilder.create().texOffs(412, 61).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        PartDefinition bone10 = front_tube.addOrReplaceChild("bone10", CubeListBuilder.create().texOffs(414, 12).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 29.0F));

        PartDefinition cube_r104 = bone10.addOrReplaceChild("cube_r104", CubeListBuilder.create().texOffs(414, 255).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r105 = bone10.addOrReplaceChild("cube_r105", CubeListBuilder.create().texOffs(174, 414).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r106 = bone10.addOrReplaceChild("cube_r106", CubeListBuilder.create().texOffs(414, 30).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r107 = bone10.addOrReplaceChild("cube_r107", CubeListBuilder.create().texOffs(414, 24).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r108 = bone10.addOrReplaceChild("cube_r108", CubeListBuilder.create().texOffs(24, 414).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r109 = bone10.addOrReplaceChild("cube_r109", CubeListBuilder.create().texOffs(414, 18).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r110 = bone10.addOrReplaceChild("cube_r110", CubeListBuilder.create().texOffs(414, 6).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // Group with zero offset under great_bombard5. It holds the side-beam assemblies and the
        // bone18 block, and everything in it moves with the tube's parent but not with main_tube.
        PartDefinition other = great_bombard5.addOrReplaceChild("other", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

        PartDefinition bone11 = other.addOrReplaceChild("bone11", CubeListBuilder.create(), PartPose.offset(0.0F, -40.0F, -13.0F));

        // Long 73-unit beams and two kinds of upright blocks, each tilted -0.0436 radians (about
        // 2.5 degrees) about x. Because each child carries the same tilt, the set leans as one
        // piece while their offsets space them along z.
        PartDefinition bone20 = bone11.addOrReplaceChild("bone20", CubeListBuilder.create(), PartPose.offset(-67.0F, 39.0F, -19.0F));

        PartDefinition cube_r111 = bone20.addOrReplaceChild("cube_r111", CubeListBuilder.create().texOffs(0, 0).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r112 = bone20.addOrReplaceChild("cube_r112", CubeListBuilder.create().texOffs(180, 397).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -5.0F, 15.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r113 = bone20.addOrReplaceChild("cube_r113", CubeListBuilder.create().texOffs(60, 406).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 43.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r114 = bone20.addOrReplaceChild("cube_r114", CubeListBuilder.create().texOffs(0, 79).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.0F, 0.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r115 = bone20.addOrReplaceChild("cube_r115", CubeListBuilder.create().texOffs(252, 367).addBox(-6.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.0F, 1.0F, -0.0436F, 0.0F, 0.0F));

        // Mirror of the bone20 set, placed 41 units further along -x with its own y and z offsets.
        // Its children carry the same -0.0436 tilt, so both beam sets lean the same way.
        PartDefinition bone19 = bone11.addOrReplaceChild("bone19", CubeListBuilder.create(), PartPose.offset(-108.0F, 34.0F, -4.0F));

        PartDefinition cube_r116 = bone19.addOrReplaceChild("cube_r116", CubeListBuilder.create().texOffs(82, 406).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r117 = bone19.addOrReplaceChild("cube_r117", CubeListBuilder.create().texOffs(104, 406).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.0F, 28.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r118 = bone19.addOrReplaceChild("cube_r118", CubeListBuilder.create().texOffs(156, 0).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 5.0F, -15.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r119 = bone19.addOrReplaceChild("cube_r119", CubeListBuilder.create().texOffs(156, 79).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.0F, -15.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r120 = bone19.addOrReplaceChild("cube_r120", CubeListBuilder.create().texOffs(290, 367).addBox(-6.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.0F, -14.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition bone14 = other.addOrReplaceChild("bone14", CubeListBuilder.create(), PartPose.offset(0.0F, -51.0F, -15.0F));

        PartDefinition bone15 = other.addOrReplaceChild("bone15", CubeListBuilder.create(), PartPose.offset(-2.0F, -51.0F, -15.0F));

        PartDefinition bone17 = other.addOrReplaceChild("bone17", CubeListBuilder.create(), PartPose.offset(-0.5F, -26.0F, -13.5F));

        PartDefinition bone12 = other.addOrReplaceChild("bone12", CubeListBuilder.create(), PartPose.offset(21.0F, -52.0F, -13.0F));

        PartDefinition bone18 = other.addOrReplaceChild("bone18", CubeListBuilder.create(), PartPose.offset(-9.0F, -1.0F, 53.0F));

        // Six boxes turned a quarter turn about x (1.5708) and then 0.7854 radians about y. The
        // long 54-unit boxes therefore run diagonally in the horizontal plane rather than along an
        // axis.
        PartDefinition bone21 = bone18.addOrReplaceChild("bone21", CubeListBuilder.create().texOffs(256, 289).addBox(-41.0F, -14.0F, -11.0F, 54.0F, 6.0F, 9.0F, new CubeDeformation(0.0F))
                .texOffs(256, 272).addBox(-41.0F, -7.0F, -11.0F, 54.0F, 8.0F, 9.0F, new CubeDeformation(0.0F))
                .texOffs(380, 9).addBox(-28.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F, new CubeDeformation(0.0F))
                .texOffs(380, 73).addBox(1.0F, -17.0F, -1.0F, 6.0F, 18.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(380, 97).addBox(-34.0F, -17.0F, -1.0F, 6.0F, 18.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(362, 367).addBox(-5.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-65.0F, -10.0F, -26.0F, 1.5708F, 0.7854F, 0.0F));

        PartDefinition bone13 = other.addOrReplaceChild("bone13", CubeListBuilder.create(), PartPose.offset(-23.0F, -52.0F, -13.0F));

        // Cart body hung from "parts": two 99-long side rails, a floor slab, six 7-wide deck
        // planks spaced 8 apart in x from -23.5 to 16.5, and two cross beams near each z end. The
        // texture offsets of 1420 and up rely on the 2046-wide texture declared at the end.
        PartDefinition cart = parts.addOrReplaceChild("cart", CubeListBuilder.create().texOffs(1420, 200).addBox(-27.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new CubeDeformation(0.0F))
                .texOffs(1420, 92).addBox(22.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F, new CubeDeformation(0.0F))
                .texOffs(1420, 0).addBox(-25.0F, -5.4F, -44.7F, 49.0F, 3.0F, 89.0F, new CubeDeformation(0.0F))
                .texOffs(1628, 92).addBox(16.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                .texOffs(1628, 182).addBox(8.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                .texOffs(1628, 272).addBox(0.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                .texOffs(1696, 0).addBox(-7.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                .texOffs(1420, 308).addBox(-15.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                .texOffs(1612, 362).addBox(-23.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                .texOffs(1820, 282).addBox(-29.0F, -2.4F, -36.7F, 58.0F, 9.0F, 7.0F, new CubeDeformation(0.0F))
                .texOffs(1820, 298).addBox(-29.0F, -2.4F, 30.3F, 58.0F, 9.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -16.6F, 0.7F));

        // Wheel group. Its offset is the axle point that setupAnim spins about, since xRot turns a
        // part around its own pivot. The 5 by 10 by 25 plank is centred on that pivot, and the 1
        // by 4 by 4 hub sits at x -3 to -2, on the outer side for wheels at negative x.
        PartDefinition wheel_r2 = cart.addOrReplaceChild("wheel_r2", CubeListBuilder.create().texOffs(1420, 0).addBox(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(1968, 317).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offset(-31.7273F, 4.6771F, 33.3691F));

        // The three children are turned -0.7854, -1.5708 and -2.3562 about x with adjusted
        // origins, so together with the centred plank they form four planks at 45-degree steps.
        // Being children, they spin with the wheel group's xRot.
        PartDefinition cube_r121 = wheel_r2.addOrReplaceChild("cube_r121", CubeListBuilder.create().texOffs(1972, 528).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r122 = wheel_r2.addOrReplaceChild("cube_r122", CubeListBuilder.create().texOffs(1972, 493).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r123 = wheel_r2.addOrReplaceChild("cube_r123", CubeListBuilder.create().texOffs(1972, 458).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        PartDefinition wheel_r1 = cart.addOrReplaceChild("wheel_r1", CubeListBuilder.create().texOffs(1600, 548).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
                .texOffs(1420, 0).addBox(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-31.7273F, 4.6771F, -33.6309F));

        PartDefinition cube_r124 = wheel_r1.addOrReplaceChild("cube_r124", CubeListBuilder.create().texOffs(1720, 548).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r125 = wheel_r1.addOrReplaceChild("cube_r125", CubeListBuilder.create().texOffs(1968, 282).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r126 = wheel_r1.addOrReplaceChild("cube_r126", CubeListBuilder.create().texOffs(1660, 548).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        PartDefinition wheel_l2 = cart.addOrReplaceChild("wheel_l2", CubeListBuilder.create().texOffs(1480, 529).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
                .texOffs(1420, 0).addBox(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(31.2727F, 4.6771F, 33.3691F));

        PartDefinition cube_r127 = wheel_l2.addOrReplaceChild("cube_r127", CubeListBuilder.create().texOffs(1962, 35).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r128 = wheel_l2.addOrReplaceChild("cube_r128", CubeListBuilder.create().texOffs(1962, 0).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r129 = wheel_l2.addOrReplaceChild("cube_r129", CubeListBuilder.create().texOffs(1540, 529).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // The only wheel with a built-in x rotation, 1.5272 radians (about 87.5 degrees).
        // setupAnim assigns xRot outright, not adding to it, so that pose shows only until the
        // first setupAnim call. The hub sits at x +2 to +3, the outer side for wheels at positive
        // x.
        PartDefinition wheel_l1 = cart.addOrReplaceChild("wheel_l1", CubeListBuilder.create().texOffs(1420, 494).addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
                .texOffs(1420, 0).addBox(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(31.2727F, 4.6771F, -33.6309F, 1.5272F, 0.0F, 0.0F));

        PartDefinition cube_r130 = wheel_l1.addOrReplaceChild("cube_r130", CubeListBuilder.create().texOffs(1420, 529).addBox(-2.5F, -7.8284F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r131 = wheel_l1.addOrReplaceChild("cube_r131", CubeListBuilder.create().texOffs(1540, 494).addBox(-2.5F, -5.0F, -8.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r132 = wheel_l1.addOrReplaceChild("cube_r132", CubeListBuilder.create().texOffs(1480, 494).addBox(-2.5F, -2.1716F, -9.6716F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Side frame at x 26: four upright posts, 3 by 28 by 5, spaced along z, and three
        // horizontal planks, 1 by 5 by 91, stacked 6 apart in y. The group offset of z 40.3 with
        // box z starting at -86 centres the 91-long planks near the cart's middle.
        PartDefinition rightWall = cart.addOrReplaceChild("rightWall", CubeListBuilder.create().texOffs(1742, 583).addBox(-1.0F, -15.0F, -86.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(1804, 362).addBox(-2.0F, -14.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
                .texOffs(1420, 398).addBox(-2.0F, -8.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
                .texOffs(1820, 90).addBox(-2.0F, -2.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
                .texOffs(1726, 583).addBox(-1.0F, -15.0F, -26.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(1612, 308).addBox(-1.0F, -15.0F, 0.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(1710, 583).addBox(-1.0F, -15.0F, -60.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(26.0F, -8.4F, 40.3F));

        // Braces come in pairs with equal and opposite x tilt, ±0.5236 (30 degrees) or ±0.4363 (25
        // degrees), and share a z centre. Each pair crosses into an X between two posts, with the
        // two members 1 unit apart in x so they sit side by side.
        PartDefinition cube_r133 = rightWall.addOrReplaceChild("cube_r133", CubeListBuilder.create().texOffs(1988, 352).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -10.6268F, 0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r134 = rightWall.addOrReplaceChild("cube_r134", CubeListBuilder.create().texOffs(1536, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -10.6268F, -0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r135 = rightWall.addOrReplaceChild("cube_r135", CubeListBuilder.create().texOffs(1888, 0).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -40.6268F, 0.4363F, 0.0F, 0.0F));

        PartDefinition cube_r136 = rightWall.addOrReplaceChild("cube_r136", CubeListBuilder.create().texOffs(1820, 314).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -40.6268F, -0.4363F, 0.0F, 0.0F));

        PartDefinition cube_r137 = rightWall.addOrReplaceChild("cube_r137", CubeListBuilder.create().texOffs(1478, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, -4.0253F, -70.6268F, 0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r138 = rightWall.addOrReplaceChild("cube_r138", CubeListBuilder.create().texOffs(1420, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -4.0253F, -70.6268F, -0.5236F, 0.0F, 0.0F));

        // Copy of the side frame turned 3.1416 radians about y. The half turn mirrors it to x ≈
        // -25.7 and reverses its z direction, which is why its box and brace z values are laid out
        // differently from rightWall's.
        PartDefinition rightWall2 = cart.addOrReplaceChild("rightWall2", CubeListBuilder.create().texOffs(1758, 583).addBox(-0.8077F, -11.5652F, -45.4415F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(1820, 186).addBox(-1.8077F, -10.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
                .texOffs(1604, 452).addBox(-1.8077F, -4.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
                .texOffs(1788, 458).addBox(-1.8077F, 1.4348F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
                .texOffs(2004, 70).addBox(-0.8077F, -11.5652F, 14.5585F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(2004, 103).addBox(-0.8077F, -11.5652F, 40.5585F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(2004, 136).addBox(-0.8077F, -11.5652F, -19.4415F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-25.6923F, -11.8348F, -0.2585F, 0.0F, 3.1416F, 0.0F));

        PartDefinition cube_r139 = rightWall2.addOrReplaceChild("cube_r139", CubeListBuilder.create().texOffs(1652, 583).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, 29.9317F, 0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r140 = rightWall2.addOrReplaceChild("cube_r140", CubeListBuilder.create().texOffs(1594, 583).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, 29.9317F, -0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r141 = rightWall2.addOrReplaceChild("cube_r141", CubeListBuilder.create().texOffs(1894, 314).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, -0.0683F, 0.4363F, 0.0F, 0.0F));

        PartDefinition cube_r142 = rightWall2.addOrReplaceChild("cube_r142", CubeListBuilder.create().texOffs(1888, 39).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, -0.0683F, -0.4363F, 0.0F, 0.0F));

        PartDefinition cube_r143 = rightWall2.addOrReplaceChild("cube_r143", CubeListBuilder.create().texOffs(1988, 414).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.3077F, -0.5905F, -30.0683F, 0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r144 = rightWall2.addOrReplaceChild("cube_r144", CubeListBuilder.create().texOffs(1988, 383).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.6923F, -0.5905F, -30.0683F, -0.5236F, 0.0F, 0.0F));

        // The two numbers are the texture width and height that the texOffs values refer to. Any
        // texOffs plus its box's texture footprint has to fit inside 2046 by 2048 for the UVs to
        // land on the texture.
        return LayerDefinition.create(meshdefinition, 2046, 2048);
    }

    /**
     * Draws the whole tree from the "parts" root with the given light, overlay and tint; wheel
     * angles set in setupAnim take effect here.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }


    /**
     * Returns the "parts" subtree, not the mesh root. Any HierarchicalModel lookups by name
     * through root() therefore search only below "parts".
     */
    @NotNull
    public ModelPart root() {
        return this.parts;
    }

    /**
     * Ignores limbSwing, ageInTicks and the head angles. All motion comes from the entity's delta
     * movement and body yaw. Each call writes absolute xRot values into the four wheels, and
     * renderToBuffer draws those values.
     */
    @Override
    public void setupAnim(GreatBombardEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        UUID entityId = entity.getUUID();
        // Looks up the entity's record and creates a zeroed one the first time a UUID is seen. It
        // also recreates the record after clearUnusedEntities, which is why wheels then restart
        // from zero.
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

        double velocityX = entity.getDeltaMovement().x;
        double velocityZ = entity.getDeltaMovement().z;
        // Squared horizontal speed, with y ignored so falling or rising alone never turns the
        // wheels. For a delta of (0.3, y, 0.4) this gives 0.25.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;

        // speedSq above 0.0001 means a horizontal speed above 0.01 per tick. Anything slower is
        // treated as standing still, where only yaw changes turn the wheels.
        double speedThreshold = 0.0001;

        float leftWheelRotationToAdd = 0;
        float rightWheelRotationToAdd = 0;

        // Wall-clock time, not game ticks, decides whether to accumulate. A fixed amount is added
        // per passing call and not scaled by timeDelta, so spin per second depends on how many
        // calls pass the 10 ms gate. At 60 calls a second (16.7 ms apart) every call adds; at 200
        // a second (5 ms apart) only every other one does.
        long currentTime = System.currentTimeMillis();
        long timeDelta = currentTime - rotationData.lastUpdateTime;
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        if (shouldUpdate) {
            rotationData.lastUpdateTime = currentTime;

            // Driving branch: both wheel pairs turn in the same direction at a rate taken from
            // speed, and one side is weighted more when the body yaw changed by more than 0.1
            // degree.
            if (speedSq > speedThreshold) {
                // wrapDegrees brings the yaw step into the -180 to 180 range, so crossing the seam
                // reads as a small turn. For example, yaw going from 179 to -179 gives -358, which
                // wraps to +2, not a full spin.
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Degrees to add per update, negative for forward rolling. At speedSq 0.25 the
                // speed is 0.5, so 0.5 × 35 = 17.5 and the value is -17.5. After the negation and
                // conversion below, that becomes about +0.305 radians of xRot per update.
                float wheelRotationSpeed = -(float)Math.sqrt(speedSq) * 35;

                // When the yaw grows by more than 0.1 degree, the left pair turns 1.25 times and
                // the right pair 0.5 times the base amount; the opposite case swaps the factors.
                // With the -17.5 example, a left-turn step adds -21.875 to the left and -8.75 to
                // the right. Within ±0.1, both sides add -17.5.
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
                // Standing-still branch: wheels turn only while the body yaw is changing, and the
                // two sides turn in opposite directions like a pivot turn. A yaw step within ±0.1
                // degree leaves both additions at zero, so the wheels hold their angle.
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Magnitude grows with the square root of the yaw step, so large turns are damped.
                // A 4-degree step gives sqrt(4) = 2, which adds -2 to the left and +2 to the
                // right, or the reverse for a -4 step. That is about ±0.035 radians of xRot per
                // update.
                float wheelRotationSpeed = -(float)Math.sqrt(Math.abs(rotationDifference * 1.0f));

                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                } else if (rotationDifference < -0.1) {
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            }

            // Only calls that pass the time gate reach this addition. Between passing calls, the
            // totals and therefore the written xRot stay the same.
            rotationData.leftWheelRotation += leftWheelRotationToAdd;
            rotationData.rightWheelRotation += rightWheelRotationToAdd;
        }

        // Fetched by name on every call. Renaming "cart" or any "wheel_*" part in createBodyLayer
        // without changing these strings makes getChild fail here.
        ModelPart wheelLeft1 = this.parts.getChild("cart").getChild("wheel_l1");
        ModelPart wheelLeft2 = this.parts.getChild("cart").getChild("wheel_l2");
        ModelPart wheelRight1 = this.parts.getChild("cart").getChild("wheel_r1");
        ModelPart wheelRight2 = this.parts.getChild("cart").getChild("wheel_r2");

        // Negates the stored degrees and multiplies by 0.0174533 (π/180) to get radians. Both
        // parts of a side receive the same angle, so front and rear wheels on one side always turn
        // together.
        wheelLeft1.xRot = -rotationData.leftWheelRotation * 0.0174533F;
        wheelLeft2.xRot = -rotationData.leftWheelRotation * 0.0174533F;
        wheelRight1.xRot = -rotationData.rightWheelRotation * 0.0174533F;
        wheelRight2.xRot = -rotationData.rightWheelRotation * 0.0174533F;
    }

    /**
     * Removes every entity's record, not only those that are gone, because the map is keyed only
     * by UUID and holds nothing to tell active entities apart. Any entity drawn afterwards starts
     * from zero angles on its next setupAnim, so its wheels jump back to their base pose once.
     */
    public static void clearUnusedEntities() {
        entityWheelRotations.clear();
    }
}
