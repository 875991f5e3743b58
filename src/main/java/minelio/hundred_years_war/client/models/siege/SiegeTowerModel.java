/*
 * Builds the siege tower's client-side geometry and poses it each frame. createBodyLayer puts a
 * single child named parts on the mesh root, and under it the wheel ring, armour panels, bridge,
 * frame, two axle assemblies and ladder. The constructor takes that parts child from the baked
 * ModelPart, and rendering and animation both work only below it. Each frame setupAnim restores
 * the initial pose, layers the deploy and undeploy keyframe animations on top, then spins
 * wheel_front and wheel_rear about x. That wheel angle is kept per entity UUID in a static map,
 * advanced at most once per 10 ms, and skipped during preview rendering.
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

import minelio.hundred_years_war.client.models.animation.SiegeTowerAnimation;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;

/**
 * Extends HierarchicalModel so that animate can drive parts by name, searching below whatever
 * root() returns. Here root() returns the parts subtree rather than the mesh root. The mesh root
 * itself is therefore never drawn or animated, and parts is the top of everything this model
 * touches.
 */
public class SiegeTowerModel extends HierarchicalModel<SiegeTowerEntity> {
    /**
     * Key made of the namespace hundred_years_war, the path siege_tower and the layer name main.
     * The code that registers createBodyLayer and the code that bakes the ModelPart handed to the
     * constructor must both use this same key, so that the tree built below is the one the
     * constructor receives.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "siege_tower"), "main");
    /**
     * Set once in the constructor to the baked child named parts. render, root, animate and the
     * wheel code all reach parts only through this field. Any part added directly to the mesh root
     * in createBodyLayer, instead of under parts, would be neither rendered nor animated.
     */
    private final ModelPart parts;
    
    /**
     * Wheel angles are stored per entity UUID, so every tower keeps its own angle however many
     * towers are posed through one model object. The map is static, so separate SiegeTowerModel
     * instances also read and write the same entries. setupAnim creates entries lazily on first
     * use, except during preview rendering, which returns before reaching the map.
     */
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
    /**
     * Minimum number of milliseconds between two advances of a wheel angle, which caps updates at
     * 100 per second. At 144 frames per second, frames arrive about 6.9 ms apart. The first frame
     * after an update then sees a delta below 10 and skips, and the next sees about 13.9 and
     * advances, so roughly every other frame moves the wheels.
     */
    private static final long UPDATE_INTERVAL_MS = 10;

    /**
     * Mutable per-entity record, held only in entityWheelRotations and changed only inside
     * setupAnim. setupAnim reads the angle back every frame, but the angle grows only on frames
     * where the update interval has passed.
     */
    private static class WheelRotationData {
        /**
         * Accumulated wheel angle in degrees; setupAnim converts it to radians before assigning
         * xRot. Every increment added to it is zero or negative, so it only ever stays the same or
         * decreases. It is never wrapped back into a fixed range.
         */
        public float wheelRotation = 0.0f;
        /**
         * Wall-clock time in milliseconds, from System.currentTimeMillis, of the last accepted
         * update. Starting at 0 makes the very first setupAnim call for an entity see a huge
         * delta, so that call always passes the interval check and stamps the real time.
         */
        public long lastUpdateTime = 0;
    }

    /**
     * Expects the ModelPart baked from createBodyLayer's mesh, whose root carries a child named
     * parts. The getChild lookup fails if that child is missing, so renaming parts in
     * createBodyLayer requires changing this string too.
     */
    public SiegeTowerModel(ModelPart root) {
        this.parts = root.getChild("parts");
    }

    /**
     * Declares the whole tower as a tree of PartDefinitions and returns it as a layer with a 1024
     * by 1024 texture. Offsets and box sizes are in model pixels, and rotations are in radians,
     * for example 1.5708 ≈ π/2 and 0.3927 ≈ π/8. Each child inherits its parent's offset and
     * rotation. addOrReplaceChild replaces an existing child with the same name, so every name
     * under one parent must stay unique. setupAnim finds wheel_front and wheel_rear by name, so
     * those two names must match exactly.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Every part below hangs from this pivot, placed 15.4 down the y axis and turned 3.1416 ≈
        // π about y. A half turn about y maps a point (x, z) to (−x, −z). A box authored at x = 19
        // therefore renders on the side written as x = −19, and a box at positive z ends up at
        // negative z.
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 15.4F, 0.0F, 0.0F, 3.1416F, 0.0F));

        // Empty group whose pivot, at (0, −24, 4) relative to parts, is the centre line of the
        // wheel ring. The axle cube_r1 and the groups wheel1, wheel2 and wheel3 all turn about
        // this point. Moving the offset moves the ring as a whole without breaking it apart.
        PartDefinition main_wheel = parts.addOrReplaceChild("main_wheel", CubeListBuilder.create(), PartPose.offset(0.0F, -24.0F, 4.0F));

        // A mirror() call before addBox and mirror(false) after it limit the flipped texture
        // mapping to that one box, leaving later boxes in the chain mapped normally. The 46-long
        // box runs from x −23 to 23 and is turned a quarter turn about x. That turn leaves its
        // extent along x unchanged, so it spans the ring from side to side.
        PartDefinition cube_r1 = main_wheel.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(320, 336).mirror().addBox(-23.0F, -1.5858F, -1.5F, 46.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(320, 336).addBox(-23.0F, -1.5858F, -1.5F, 46.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        // One rim segment: a 24 by 2 by 8 block lying 22 to 24 below wheel1's pivot. The fifteen
        // children that follow reuse the same box and differ only in their x rotation, each a
        // multiple of π/8 (22.5°) from −π to 7π/8. Together with this unrotated pair they close a
        // sixteen-sided ring around main_wheel's centre.
        PartDefinition wheel1 = main_wheel.addOrReplaceChild("wheel1", CubeListBuilder.create().texOffs(448, 175).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(448, 175).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offset(0.0F, 0.0F, 0.0F));

        // Every child of wheel1 has zero offset, so it rotates about wheel1's pivot, which is the
        // ring centre, and only the angle decides where the segment lands. For example, 2.7489 ≈
        // 7π/8 = 157.5°, which swings the block from below the centre to just past the top.
        // Changing the box of one segment without the others opens a gap in the ring.
        PartDefinition cube_r2 = wheel1.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(444, 370).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(444, 370).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r3 = wheel1.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(446, 286).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(446, 286).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r4 = wheel1.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(446, 296).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(446, 296).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r5 = wheel1.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(448, 185).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(448, 185).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r6 = wheel1.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(310, 448).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(310, 448).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r7 = wheel1.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(448, 165).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(448, 165).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r8 = wheel1.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(444, 360).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(444, 360).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r9 = wheel1.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(448, 135).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(448, 135).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r10 = wheel1.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(448, 145).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(448, 145).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r11 = wheel1.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(448, 155).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(448, 155).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

        PartDefinition cube_r12 = wheel1.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(398, 446).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(398, 446).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r13 = wheel1.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(444, 350).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(444, 350).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r14 = wheel1.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(446, 306).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(446, 306).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -3.1416F, 0.0F, 0.0F));

        PartDefinition cube_r15 = wheel1.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(246, 448).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(246, 448).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        PartDefinition cube_r16 = wheel1.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(132, 446).mirror().addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(132, 446).addBox(-12.0F, 22.0F, -4.0F, 24.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        // Side ring at positive x. wheel2's offset y −2 is cancelled by the y 2 in each child's
        // offset, so every segment turns about main_wheel's axle line at y 0, z 0. The own rim box
        // sits at x 23 to 24; with the −11 offset that is x 12 to 13 in main_wheel space. The
        // spoke stub at y 10 to 12 sits, after the −2 offset, at 8 to 10 from the axle, matching
        // the children's stubs at y 8 to 10.
        PartDefinition wheel2 = main_wheel.addOrReplaceChild("wheel2", CubeListBuilder.create().texOffs(0, 407).addBox(23.0F, 24.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F))
                .texOffs(74, 346).addBox(22.5F, 10.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offset(-11.0F, -2.0F, 0.0F));

        // Children cube_r17 to cube_r23 pivot at (23, 2, 0) and carry boxes starting at x 0 or
        // −0.5. That puts their rim pieces at x 23 to 24, like wheel2's own. Their angles are the
        // seven nonzero multiples of π/4, so with wheel2's unrotated boxes there are eight spoke
        // stubs spaced 45° apart.
        PartDefinition cube_r17 = wheel2.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(378, 530).addBox(-0.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(502, 201).addBox(0.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.0F, 2.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        // Besides the usual stub and rim piece, this part carries two 44-long bars from y −22 to
        // 22, spanning the full ring diameter. They are set at z −4 and z 2 on either side of the
        // ring's mid-plane. cube_r22 repeats them at −π/4, so the two pairs cross at right angles
        // through the axle.
        PartDefinition cube_r18 = wheel2.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(530, 0).addBox(-0.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(166, 178).addBox(0.0F, -22.0F, 2.0F, 1.0F, 44.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(114, 241).addBox(0.0F, -22.0F, -4.0F, 1.0F, 44.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(498, 268).addBox(0.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.0F, 2.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

        PartDefinition cube_r19 = wheel2.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(524, 199).addBox(-0.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(480, 201).addBox(0.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.0F, 2.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r20 = wheel2.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(524, 56).addBox(-0.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(476, 268).addBox(0.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.0F, 2.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r21 = wheel2.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(514, 422).addBox(-0.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(180, 424).addBox(0.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.0F, 2.0F, 0.0F, -3.1416F, 0.0F, 0.0F));

        PartDefinition cube_r22 = wheel2.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(504, 58).addBox(-0.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(154, 178).addBox(0.0F, -22.0F, -4.0F, 1.0F, 44.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(160, 178).addBox(0.0F, -22.0F, 2.0F, 1.0F, 44.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(158, 424).addBox(0.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.0F, 2.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        PartDefinition cube_r23 = wheel2.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(466, 320).addBox(-0.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(64, 423).addBox(0.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.0F, 2.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        // cube_r24 to cube_r31 pivot at x 0 but start their box at x 23, the reverse of the split
        // used above. Because these parts rotate only about x, the pivot's x has no effect on
        // where the box lands, so both forms give x 23 to 24. Their angles are the eight odd
        // multiples of π/8, filling the rim slots between the π/4 steps.
        PartDefinition cube_r24 = wheel2.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(512, 147).addBox(23.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r25 = wheel2.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(512, 134).addBox(23.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r26 = wheel2.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(510, 445).addBox(23.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r27 = wheel2.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(510, 432).addBox(23.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r28 = wheel2.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(510, 307).addBox(23.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r29 = wheel2.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(510, 294).addBox(23.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r30 = wheel2.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(510, 281).addBox(23.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r31 = wheel2.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(508, 0).addBox(23.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

        // Mirror of wheel2 across x 0. The offset is +11 instead of −11, and the boxes start at x
        // −24 instead of 23, so the rim spans −13 to −12 in main_wheel space against wheel2's 12
        // to 13. To keep both sides equal, any change to one ring must be repeated here with the x
        // signs flipped.
        PartDefinition wheel3 = main_wheel.addOrReplaceChild("wheel3", CubeListBuilder.create().texOffs(512, 160).addBox(-24.0F, 24.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F))
                .texOffs(398, 530).addBox(-24.5F, 10.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offset(11.0F, -2.0F, 0.0F));

        // This part pivots at x −23.5 with boxes from x −0.5 or −1, while the next six pivot at
        // −23 with boxes from −1 or −1.5. The sums agree: −23.5 + (−0.5) and −23 + (−1) both give
        // a rim piece starting at −24, the same as wheel3's own rim box.
        PartDefinition cube_r32 = wheel3.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(220, 460).addBox(-0.5F, -22.0F, 2.0F, 1.0F, 44.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(532, 432).addBox(-1.0F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(364, 458).addBox(-0.5F, -22.0F, -4.0F, 1.0F, 44.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(516, 186).addBox(-0.5F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-23.5F, 2.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

        PartDefinition cube_r33 = wheel3.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(532, 442).addBox(-1.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(516, 320).addBox(-1.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-23.0F, 2.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r34 = wheel3.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(532, 302).addBox(-1.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(514, 409).addBox(-1.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-23.0F, 2.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r35 = wheel3.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(532, 292).addBox(-1.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(514, 396).addBox(-1.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-23.0F, 2.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r36 = wheel3.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(532, 282).addBox(-1.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(512, 383).addBox(-1.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-23.0F, 2.0F, 0.0F, -3.1416F, 0.0F, 0.0F));

        PartDefinition cube_r37 = wheel3.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(532, 272).addBox(-1.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(214, 460).addBox(-1.0F, -22.0F, -4.0F, 1.0F, 44.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(114, 287).addBox(-1.0F, -22.0F, 2.0F, 1.0F, 44.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(512, 370).addBox(-1.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-23.0F, 2.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        PartDefinition cube_r38 = wheel3.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(170, 532).addBox(-1.5F, 8.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(512, 173).addBox(-1.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-23.0F, 2.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        // cube_r39 to cube_r46 mirror cube_r24 to cube_r31. They use the same eight odd multiples
        // of π/8, pivot at x 0, and carry their box at x −24 to −23. For a pure x rotation the
        // pivot's x does not matter.
        PartDefinition cube_r39 = wheel3.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(180, 519).addBox(-24.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r40 = wheel3.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(518, 240).addBox(-24.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r41 = wheel3.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(518, 227).addBox(-24.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r42 = wheel3.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(518, 214).addBox(-24.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r43 = wheel3.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(400, 517).addBox(-24.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r44 = wheel3.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(378, 517).addBox(-24.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r45 = wheel3.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(356, 517).addBox(-24.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r46 = wheel3.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(516, 333).addBox(-24.0F, 22.0F, -5.0F, 1.0F, 3.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

        // Group with zero offset and no boxes of its own. Its direct children are therefore placed
        // straight in parts space, and armor_right and armor_left add their own pivots on top.
        PartDefinition armor_layer = parts.addOrReplaceChild("armor_layer", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

        // Each PartPose here sets all three angles. The library combines them in a fixed z, y, x
        // order, so an angle cannot be edited as if the axes were independent. Changing yRot on a
        // part that also has a zRot moves the box differently than the same yRot alone would.
        PartDefinition cube_r47 = armor_layer.addOrReplaceChild("cube_r47", CubeListBuilder.create().texOffs(560, 1).addBox(-19.0F, -1.0F, 0.0F, 38.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -113.0F, -25.0F, -0.0496F, -0.0099F, -0.1308F));

        PartDefinition cube_r48 = armor_layer.addOrReplaceChild("cube_r48", CubeListBuilder.create().texOffs(74, 291).addBox(-0.5F, -23.0F, -4.5F, 1.0F, 47.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, -54.2754F, -36.4159F, -1.5708F, 1.1956F, -1.5708F));

        PartDefinition cube_r49 = armor_layer.addOrReplaceChild("cube_r49", CubeListBuilder.create().texOffs(558, 1).mirror().addBox(-21.0F, -1.0F, 0.0F, 42.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, -76.0F, -29.0F, -0.0504F, 0.0034F, 0.0F));

        PartDefinition cube_r50 = armor_layer.addOrReplaceChild("cube_r50", CubeListBuilder.create().texOffs(560, 1).addBox(-19.0F, -1.0F, 0.0F, 38.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -94.0F, -27.0F, -0.05F, -0.0078F, -0.0872F));

        PartDefinition cube_r51 = armor_layer.addOrReplaceChild("cube_r51", CubeListBuilder.create().texOffs(558, 1).addBox(-21.0F, -1.0F, 0.0F, 42.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -76.0F, -29.0F, -0.0504F, -0.0034F, 0.0F));

        PartDefinition cube_r52 = armor_layer.addOrReplaceChild("cube_r52", CubeListBuilder.create().texOffs(560, 1).addBox(-19.0F, -1.0F, 0.0F, 38.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -130.0F, -23.0F, -0.0436F, 0.0262F, 0.2607F));

        PartDefinition cube_r53 = armor_layer.addOrReplaceChild("cube_r53", CubeListBuilder.create().texOffs(122, 225).mirror().addBox(-0.5F, -44.5F, -18.0F, 1.0F, 73.0F, 36.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, -102.7503F, -25.1426F, -1.5708F, 1.4573F, -1.5708F));

        // cube_r54 and cube_r56 mirror each other across x 0. The offset x changes sign (−22.4 and
        // 22.4), the x angle stays (−2.7566), and the y and z angles change sign (0.5436 and
        // −2.8445 against −0.5436 and 2.8445). cube_r55 and cube_r59, cube_r57 and cube_r58, and
        // cube_r60 and cube_r61 follow the same rule, and it must be kept when either member of a
        // pair is edited.
        PartDefinition cube_r54 = armor_layer.addOrReplaceChild("cube_r54", CubeListBuilder.create().texOffs(354, 458).addBox(-0.5F, -22.0F, -1.5F, 1.0F, 46.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.4F, -55.7754F, -35.1159F, -2.7566F, 0.5436F, -2.8445F));

        PartDefinition cube_r55 = armor_layer.addOrReplaceChild("cube_r55", CubeListBuilder.create().texOffs(314, 458).addBox(-0.5F, -25.0F, -1.5F, 1.0F, 49.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(18.5F, -99.5754F, -23.5159F, -3.0141F, -0.5658F, 3.0381F));

        PartDefinition cube_r56 = armor_layer.addOrReplaceChild("cube_r56", CubeListBuilder.create().texOffs(344, 458).addBox(-0.5F, -22.0F, -1.5F, 1.0F, 46.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.4F, -55.7754F, -35.1159F, -2.7566F, -0.5436F, 2.8445F));

        PartDefinition cube_r57 = armor_layer.addOrReplaceChild("cube_r57", CubeListBuilder.create().texOffs(324, 458).addBox(-0.5F, -22.0F, -1.5F, 1.0F, 46.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(21.5F, -54.9754F, -32.9159F, -2.6805F, 0.7634F, -2.9013F));

        PartDefinition cube_r58 = armor_layer.addOrReplaceChild("cube_r58", CubeListBuilder.create().texOffs(334, 458).addBox(-0.5F, -22.0F, -1.5F, 1.0F, 46.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.5F, -54.9754F, -32.9159F, -2.6805F, -0.7634F, 2.9013F));

        PartDefinition cube_r59 = armor_layer.addOrReplaceChild("cube_r59", CubeListBuilder.create().texOffs(204, 446).addBox(-0.5F, -25.0F, -1.5F, 1.0F, 49.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.5F, -99.5754F, -23.5159F, -3.0141F, 0.5658F, -3.0381F));

        PartDefinition cube_r60 = armor_layer.addOrReplaceChild("cube_r60", CubeListBuilder.create().texOffs(278, 336).addBox(-0.5F, -23.0F, -10.5F, 1.0F, 46.0F, 20.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(12.0F, -54.1754F, -36.5159F, -1.4933F, 1.1956F, -1.5812F));

        PartDefinition cube_r61 = armor_layer.addOrReplaceChild("cube_r61", CubeListBuilder.create().texOffs(32, 291).addBox(-0.5F, -23.0F, -10.5F, 1.0F, 46.0F, 20.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-12.0F, -54.1754F, -36.5159F, -1.4933F, -1.1956F, 1.5812F));

        // cube_r62, cube_r65 and cube_r66 are 1 by 12 by 8 plates at the same height and depth,
        // with offsets x 14.6122, 0.3878 and −14.6122. A quarter turn about y swings their 8-long
        // z extent so it runs across x. The sign of that turn is paired with a box whose z range
        // is shifted by one, −3.5 to 4.5 or −4.5 to 3.5.
        PartDefinition cube_r62 = armor_layer.addOrReplaceChild("cube_r62", CubeListBuilder.create().texOffs(72, 488).addBox(-0.5F, -6.0F, -3.5F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(14.6122F, -154.2374F, 22.0417F, 0.0F, -1.5708F, 0.0436F));

        // cube_r63 and cube_r64 sit at x ±19.5 and reach the same z positions through different
        // splits. The four boxes here start at z −36, −24, −12 and −1; with the 16.1 offset they
        // cover −19.9 to −12.9, −7.9 to −0.9, 4.1 to 11.1 and 15.1 to 22.1. cube_r64 starts at −1,
        // 11, 23 and 34 with offset −18.9, which gives the same four ranges.
        PartDefinition cube_r63 = armor_layer.addOrReplaceChild("cube_r63", CubeListBuilder.create().texOffs(266, 525).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F))
                .texOffs(234, 525).addBox(-1.0F, -2.0F, -36.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F))
                .texOffs(202, 525).addBox(-1.0F, -2.0F, -24.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F))
                .texOffs(0, 525).addBox(-1.0F, -2.0F, -12.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(19.5F, -158.0F, 16.1F, 0.0F, 0.0F, 0.0873F));

        PartDefinition cube_r64 = armor_layer.addOrReplaceChild("cube_r64", CubeListBuilder.create().texOffs(250, 525).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F))
                .texOffs(218, 525).addBox(0.0F, -2.0F, 11.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F))
                .texOffs(32, 525).addBox(0.0F, -2.0F, 23.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F))
                .texOffs(16, 525).addBox(0.0F, -2.0F, 34.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-19.5F, -158.0F, -18.9F, 0.0F, 0.0F, -0.0873F));

        PartDefinition cube_r65 = armor_layer.addOrReplaceChild("cube_r65", CubeListBuilder.create().texOffs(54, 488).addBox(-0.5F, -6.0F, -4.5F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.3878F, -154.2374F, 22.0417F, 0.0F, 1.5708F, -0.0436F));

        PartDefinition cube_r66 = armor_layer.addOrReplaceChild("cube_r66", CubeListBuilder.create().texOffs(488, 18).addBox(-0.5F, -6.0F, -3.5F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-14.6122F, -154.2374F, 22.0417F, 0.0F, 1.5708F, -0.0436F));

        // Pivot for a wall of 1-thick planks, about 12 tall and 7 to 10 wide. They are laid in
        // rows whose offset y steps by roughly 12 (0, 12, 24, 36, 48, 60, 72), across columns at z
        // of about 0, 7.1, 14, 21, 28.2 and 35.3. Lower rows start at x 1, 2 or 3 instead of 0.
        // Nearly every plank carries a zRot of −0.0436 (about 2.5°), and some add small x turns.
        PartDefinition armor_right = armor_layer.addOrReplaceChild("armor_right", CubeListBuilder.create(), PartPose.offset(19.0F, -147.1F, -19.2F));

        PartDefinition cube_r67 = armor_right.addOrReplaceChild("cube_r67", CubeListBuilder.create().texOffs(36, 505).addBox(-1.0F, -2.0F, 0.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 48.1F, 35.3F, 0.0873F, 0.0F, -0.0436F));

        PartDefinition cube_r68 = armor_right.addOrReplaceChild("cube_r68", CubeListBuilder.create().texOffs(330, 528).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r69 = armor_right.addOrReplaceChild("cube_r69", CubeListBuilder.create().texOffs(314, 528).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.1F, 7.1F, -0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r70 = armor_right.addOrReplaceChild("cube_r70", CubeListBuilder.create().texOffs(154, 527).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, 14.0F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r71 = armor_right.addOrReplaceChild("cube_r71", CubeListBuilder.create().texOffs(138, 527).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.2F, 21.0F, -0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r72 = armor_right.addOrReplaceChild("cube_r72", CubeListBuilder.create().texOffs(122, 527).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.4F, 28.2F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r73 = armor_right.addOrReplaceChild("cube_r73", CubeListBuilder.create().texOffs(64, 527).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.1F, 35.3F, 0.0873F, 0.0F, -0.0436F));

        PartDefinition cube_r74 = armor_right.addOrReplaceChild("cube_r74", CubeListBuilder.create().texOffs(48, 527).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 12.1F, 35.3F, 0.0873F, 0.0F, -0.0436F));

        PartDefinition cube_r75 = armor_right.addOrReplaceChild("cube_r75", CubeListBuilder.create().texOffs(526, 112).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 11.4F, 28.2F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r76 = armor_right.addOrReplaceChild("cube_r76", CubeListBuilder.create().texOffs(106, 526).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 12.2F, 21.0F, 0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r77 = armor_right.addOrReplaceChild("cube_r77", CubeListBuilder.create().texOffs(526, 93).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 12.6F, 14.0F, 0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r78 = armor_right.addOrReplaceChild("cube_r78", CubeListBuilder.create().texOffs(90, 526).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 11.1F, 7.1F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r79 = armor_right.addOrReplaceChild("cube_r79", CubeListBuilder.create().texOffs(18, 505).addBox(-1.0F, -2.0F, -2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 12.0F, 0.0F, -0.0873F, 0.0F, -0.0436F));

        PartDefinition cube_r80 = armor_right.addOrReplaceChild("cube_r80", CubeListBuilder.create().texOffs(80, 467).addBox(-1.0F, -2.0F, -4.0F, 1.0F, 12.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, -0.0873F, 0.0F, -0.0436F));

        PartDefinition cube_r81 = armor_right.addOrReplaceChild("cube_r81", CubeListBuilder.create().texOffs(508, 482).addBox(-1.0F, -2.0F, -2.0F, 1.0F, 13.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 23.2F, 7.1F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r82 = armor_right.addOrReplaceChild("cube_r82", CubeListBuilder.create().texOffs(280, 505).addBox(-1.0F, -2.0F, -2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 24.5F, 14.0F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r83 = armor_right.addOrReplaceChild("cube_r83", CubeListBuilder.create().texOffs(362, 530).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F))
                .texOffs(508, 462).addBox(-1.0F, -2.0F, 6.2F, 1.0F, 13.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 24.2F, 21.0F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r84 = armor_right.addOrReplaceChild("cube_r84", CubeListBuilder.create().texOffs(262, 505).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 24.1F, 35.3F, 0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r85 = armor_right.addOrReplaceChild("cube_r85", CubeListBuilder.create().texOffs(0, 505).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 36.1F, 35.3F, 0.0873F, 0.0F, -0.0436F));

        PartDefinition cube_r86 = armor_right.addOrReplaceChild("cube_r86", CubeListBuilder.create().texOffs(526, 74).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 36.9F, 28.2F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r87 = armor_right.addOrReplaceChild("cube_r87", CubeListBuilder.create().texOffs(298, 525).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 36.2F, 21.0F, 0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r88 = armor_right.addOrReplaceChild("cube_r88", CubeListBuilder.create().texOffs(504, 502).addBox(-1.0F, -2.0F, -2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 35.5F, 14.0F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r89 = armor_right.addOrReplaceChild("cube_r89", CubeListBuilder.create().texOffs(442, 504).addBox(-1.0F, -2.0F, -3.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 36.1F, 7.1F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r90 = armor_right.addOrReplaceChild("cube_r90", CubeListBuilder.create().texOffs(450, 462).addBox(-1.0F, -2.0F, -6.0F, 1.0F, 12.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 36.0F, 0.0F, -0.0436F, 0.0F, -0.0436F));

        // cube_r91 is the only plank in this wall with a y angle (0.1308). It also uses slightly
        // different x and z angles (−0.044 and −0.0494). Its counterpart cube_r133 in armor_left
        // carries the same values with the y and z signs flipped.
        PartDefinition cube_r91 = armor_right.addOrReplaceChild("cube_r91", CubeListBuilder.create().texOffs(282, 464).addBox(-1.0F, -2.0F, -8.0F, 1.0F, 12.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 47.6F, 0.0F, -0.044F, 0.1308F, -0.0494F));

        PartDefinition cube_r92 = armor_right.addOrReplaceChild("cube_r92", CubeListBuilder.create().texOffs(504, 38).addBox(-1.0F, -2.0F, -6.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 48.1F, 7.1F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r93 = armor_right.addOrReplaceChild("cube_r93", CubeListBuilder.create().texOffs(262, 464).addBox(-1.0F, -2.0F, -4.0F, 1.0F, 12.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 47.8F, 14.0F, -0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r94 = armor_right.addOrReplaceChild("cube_r94", CubeListBuilder.create().texOffs(486, 502).addBox(-1.0F, -2.0F, -2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 48.4F, 21.0F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r95 = armor_right.addOrReplaceChild("cube_r95", CubeListBuilder.create().texOffs(282, 525).addBox(-1.0F, -2.0F, 0.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 47.7F, 28.2F, -0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r96 = armor_right.addOrReplaceChild("cube_r96", CubeListBuilder.create().texOffs(190, 499).addBox(-1.0F, -2.0F, 2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 60.1F, 35.3F, 0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r97 = armor_right.addOrReplaceChild("cube_r97", CubeListBuilder.create().texOffs(498, 320).addBox(-1.0F, -2.0F, 1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 60.4F, 28.2F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r98 = armor_right.addOrReplaceChild("cube_r98", CubeListBuilder.create().texOffs(424, 497).addBox(-1.0F, -2.0F, 0.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 60.1F, 21.0F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r99 = armor_right.addOrReplaceChild("cube_r99", CubeListBuilder.create().texOffs(406, 497).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 60.3F, 14.0F, 0.0F, 0.0F, -0.0873F));

        PartDefinition cube_r100 = armor_right.addOrReplaceChild("cube_r100", CubeListBuilder.create().texOffs(324, 508).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 13.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 59.7F, 7.1F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r101 = armor_right.addOrReplaceChild("cube_r101", CubeListBuilder.create().texOffs(388, 497).addBox(-1.0F, -2.0F, -2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 60.0F, 0.0F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r102 = armor_right.addOrReplaceChild("cube_r102", CubeListBuilder.create().texOffs(370, 497).addBox(-1.0F, -2.0F, -3.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7F, 59.7F, -7.0F, -0.0531F, 0.0454F, -0.085F));

        PartDefinition cube_r103 = armor_right.addOrReplaceChild("cube_r103", CubeListBuilder.create().texOffs(492, 436).addBox(-1.0F, -2.0F, -5.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0F, 72.0F, -7.0F, -0.087F, -0.0046F, -0.1483F));

        PartDefinition cube_r104 = armor_right.addOrReplaceChild("cube_r104", CubeListBuilder.create().texOffs(490, 482).addBox(-1.0F, -2.0F, -4.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0F, 72.0F, 0.0F, 0.0F, 0.0F, -0.0785F));

        PartDefinition cube_r105 = armor_right.addOrReplaceChild("cube_r105", CubeListBuilder.create().texOffs(490, 462).addBox(-1.0F, -2.0F, -3.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0F, 72.4F, 7.1F, 0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r106 = armor_right.addOrReplaceChild("cube_r106", CubeListBuilder.create().texOffs(172, 488).addBox(-1.0F, -2.0F, -1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0F, 72.5F, 13.7F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r107 = armor_right.addOrReplaceChild("cube_r107", CubeListBuilder.create().texOffs(154, 488).addBox(-1.0F, -2.0F, 0.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0F, 72.2F, 21.0F, 0.0436F, 0.0F, -0.0436F));

        PartDefinition cube_r108 = armor_right.addOrReplaceChild("cube_r108", CubeListBuilder.create().texOffs(136, 488).addBox(-1.0F, -2.0F, 1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0F, 71.8F, 28.2F, 0.0F, 0.0F, -0.0436F));

        PartDefinition cube_r109 = armor_right.addOrReplaceChild("cube_r109", CubeListBuilder.create().texOffs(242, 464).addBox(-1.0F, -2.0F, 3.0F, 1.0F, 12.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.0F, 72.1F, 34.6F, 0.0873F, 0.0F, -0.0436F));

        // Mirror of armor_right across x 0, one plank per counterpart. The pivot x changes from 19
        // to −19, each child's offset x changes sign, and boxes from x −1 to 0 become 0 to 1. The
        // y and z angles change sign while x angles and every y and z offset stay the same.
        // cube_r110 to cube_r152 correspond in order to cube_r67 to cube_r109, except that the row
        // at offset y 48 comes in a different order; order does not affect placement.
        PartDefinition armor_left = armor_layer.addOrReplaceChild("armor_left", CubeListBuilder.create(), PartPose.offset(-19.0F, -147.1F, -19.2F));

        PartDefinition cube_r110 = armor_left.addOrReplaceChild("cube_r110", CubeListBuilder.create().texOffs(522, 502).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r111 = armor_left.addOrReplaceChild("cube_r111", CubeListBuilder.create().texOffs(492, 522).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.1F, 7.1F, -0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r112 = armor_left.addOrReplaceChild("cube_r112", CubeListBuilder.create().texOffs(476, 522).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, 14.0F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r113 = armor_left.addOrReplaceChild("cube_r113", CubeListBuilder.create().texOffs(460, 522).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.2F, 21.0F, -0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r114 = armor_left.addOrReplaceChild("cube_r114", CubeListBuilder.create().texOffs(522, 37).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.4F, 28.2F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r115 = armor_left.addOrReplaceChild("cube_r115", CubeListBuilder.create().texOffs(422, 517).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.1F, 35.3F, 0.0873F, 0.0F, 0.0436F));

        PartDefinition cube_r116 = armor_left.addOrReplaceChild("cube_r116", CubeListBuilder.create().texOffs(438, 524).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 12.1F, 35.3F, 0.0873F, 0.0F, 0.0436F));

        PartDefinition cube_r117 = armor_left.addOrReplaceChild("cube_r117", CubeListBuilder.create().texOffs(524, 346).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 11.4F, 28.2F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r118 = armor_left.addOrReplaceChild("cube_r118", CubeListBuilder.create().texOffs(524, 253).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 12.2F, 21.0F, 0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r119 = armor_left.addOrReplaceChild("cube_r119", CubeListBuilder.create().texOffs(524, 13).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 12.6F, 14.0F, 0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r120 = armor_left.addOrReplaceChild("cube_r120", CubeListBuilder.create().texOffs(508, 522).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 11.1F, 7.1F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r121 = armor_left.addOrReplaceChild("cube_r121", CubeListBuilder.create().texOffs(94, 357).addBox(0.0F, -2.0F, -2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 12.0F, 0.0F, -0.0873F, 0.0F, 0.0436F));

        PartDefinition cube_r122 = armor_left.addOrReplaceChild("cube_r122", CubeListBuilder.create().texOffs(60, 467).addBox(0.0F, -2.0F, -4.0F, 1.0F, 12.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, -0.0873F, 0.0F, 0.0436F));

        PartDefinition cube_r123 = armor_left.addOrReplaceChild("cube_r123", CubeListBuilder.create().texOffs(340, 508).addBox(0.0F, -2.0F, -2.0F, 1.0F, 13.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 23.2F, 7.1F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r124 = armor_left.addOrReplaceChild("cube_r124", CubeListBuilder.create().texOffs(226, 505).addBox(0.0F, -2.0F, -2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 24.5F, 14.0F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r125 = armor_left.addOrReplaceChild("cube_r125", CubeListBuilder.create().texOffs(346, 530).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F))
                .texOffs(508, 350).addBox(0.0F, -2.0F, 6.2F, 1.0F, 13.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 24.2F, 21.0F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r126 = armor_left.addOrReplaceChild("cube_r126", CubeListBuilder.create().texOffs(244, 505).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 24.1F, 35.3F, 0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r127 = armor_left.addOrReplaceChild("cube_r127", CubeListBuilder.create().texOffs(136, 468).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 36.1F, 35.3F, 0.0873F, 0.0F, 0.0436F));

        PartDefinition cube_r128 = armor_left.addOrReplaceChild("cube_r128", CubeListBuilder.create().texOffs(524, 477).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 36.9F, 28.2F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r129 = armor_left.addOrReplaceChild("cube_r129", CubeListBuilder.create().texOffs(524, 458).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 36.2F, 21.0F, 0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r130 = armor_left.addOrReplaceChild("cube_r130", CubeListBuilder.create().texOffs(118, 467).addBox(0.0F, -2.0F, -2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 35.5F, 14.0F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r131 = armor_left.addOrReplaceChild("cube_r131", CubeListBuilder.create().texOffs(100, 467).addBox(0.0F, -2.0F, -3.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 36.1F, 7.1F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r132 = armor_left.addOrReplaceChild("cube_r132", CubeListBuilder.create().texOffs(246, 379).addBox(0.0F, -2.0F, -6.0F, 1.0F, 12.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 36.0F, 0.0F, -0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r133 = armor_left.addOrReplaceChild("cube_r133", CubeListBuilder.create().texOffs(0, 464).addBox(0.0F, -2.0F, -8.0F, 1.0F, 12.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 47.6F, 0.0F, -0.044F, -0.1308F, 0.0494F));

        PartDefinition cube_r134 = armor_left.addOrReplaceChild("cube_r134", CubeListBuilder.create().texOffs(154, 468).addBox(0.0F, -2.0F, -6.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 48.1F, 7.1F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r135 = armor_left.addOrReplaceChild("cube_r135", CubeListBuilder.create().texOffs(20, 464).addBox(0.0F, -2.0F, -4.0F, 1.0F, 12.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 47.8F, 14.0F, -0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r136 = armor_left.addOrReplaceChild("cube_r136", CubeListBuilder.create().texOffs(172, 468).addBox(0.0F, -2.0F, -2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 48.4F, 21.0F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r137 = armor_left.addOrReplaceChild("cube_r137", CubeListBuilder.create().texOffs(524, 521).addBox(0.0F, -2.0F, 0.0F, 1.0F, 12.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 47.7F, 28.2F, -0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r138 = armor_left.addOrReplaceChild("cube_r138", CubeListBuilder.create().texOffs(472, 462).addBox(0.0F, -2.0F, 0.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 48.1F, 35.3F, 0.0873F, 0.0F, 0.0436F));

        PartDefinition cube_r139 = armor_left.addOrReplaceChild("cube_r139", CubeListBuilder.create().texOffs(18, 485).addBox(0.0F, -2.0F, 2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 60.1F, 35.3F, 0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r140 = armor_left.addOrReplaceChild("cube_r140", CubeListBuilder.create().texOffs(0, 485).addBox(0.0F, -2.0F, 1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 60.4F, 28.2F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r141 = armor_left.addOrReplaceChild("cube_r141", CubeListBuilder.create().texOffs(450, 484).addBox(0.0F, -2.0F, 0.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 60.1F, 21.0F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r142 = armor_left.addOrReplaceChild("cube_r142", CubeListBuilder.create().texOffs(472, 482).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 60.3F, 14.0F, 0.0F, 0.0F, 0.0873F));

        PartDefinition cube_r143 = armor_left.addOrReplaceChild("cube_r143", CubeListBuilder.create().texOffs(298, 505).addBox(0.0F, -2.0F, -1.0F, 1.0F, 13.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 59.7F, 7.1F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r144 = armor_left.addOrReplaceChild("cube_r144", CubeListBuilder.create().texOffs(474, 436).addBox(0.0F, -2.0F, -2.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 60.0F, 0.0F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r145 = armor_left.addOrReplaceChild("cube_r145", CubeListBuilder.create().texOffs(100, 487).addBox(0.0F, -2.0F, -3.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7F, 59.7F, -7.0F, -0.0531F, -0.0454F, 0.085F));

        PartDefinition cube_r146 = armor_left.addOrReplaceChild("cube_r146", CubeListBuilder.create().texOffs(118, 487).addBox(0.0F, -2.0F, -5.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0F, 72.0F, -7.0F, -0.087F, 0.0046F, 0.1483F));

        PartDefinition cube_r147 = armor_left.addOrReplaceChild("cube_r147", CubeListBuilder.create().texOffs(36, 485).addBox(0.0F, -2.0F, -4.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0F, 72.0F, 0.0F, 0.0F, 0.0F, 0.0785F));

        PartDefinition cube_r148 = armor_left.addOrReplaceChild("cube_r148", CubeListBuilder.create().texOffs(242, 485).addBox(0.0F, -2.0F, -3.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0F, 72.4F, 7.1F, 0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r149 = armor_left.addOrReplaceChild("cube_r149", CubeListBuilder.create().texOffs(260, 485).addBox(0.0F, -2.0F, -1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0F, 72.5F, 13.7F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r150 = armor_left.addOrReplaceChild("cube_r150", CubeListBuilder.create().texOffs(278, 485).addBox(0.0F, -2.0F, 0.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0F, 72.2F, 21.0F, 0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r151 = armor_left.addOrReplaceChild("cube_r151", CubeListBuilder.create().texOffs(296, 485).addBox(0.0F, -2.0F, 1.0F, 1.0F, 12.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0F, 71.8F, 28.2F, 0.0F, 0.0F, 0.0436F));

        PartDefinition cube_r152 = armor_left.addOrReplaceChild("cube_r152", CubeListBuilder.create().texOffs(40, 464).addBox(0.0F, -2.0F, 3.0F, 1.0F, 12.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.0F, 72.1F, 34.6F, 0.0873F, 0.0F, 0.0436F));

        // The bridge is one part whose own boxes are two 39-long side rails, two small end caps
        // and a 39-wide crossbar. It is placed at (0, −106.6, 25) and turned π/2 about x.
        // setupAnim restores this initial pose every frame, so any other bridge angle can only
        // come from the keyframe animations applied after the reset, not from state left over from
        // a previous frame.
        PartDefinition bridge = parts.addOrReplaceChild("bridge", CubeListBuilder.create().texOffs(130, 217).addBox(-15.6F, -2.5F, 33.0F, 3.0F, 5.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(114, 334).addBox(13.1F, -2.0F, -3.0F, 2.0F, 4.0F, 39.0F, new CubeDeformation(0.0F))
                .texOffs(196, 336).addBox(-15.1F, -2.0F, -3.0F, 2.0F, 4.0F, 39.0F, new CubeDeformation(0.0F))
                .texOffs(130, 217).mirror().addBox(12.6F, -2.5F, 33.0F, 3.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(394, 282).addBox(-19.6F, -1.0F, -1.0F, 39.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -106.6F, 25.0F, 1.5708F, 0.0F, 0.0F));

        // The twelve planks come in pairs that share an offset z (1, 7, 13, 19, 25 and 31). One
        // member turns −π/2 about y with its box from x −3 to 2; the other turns +π/2 with its box
        // from −2 to 3 and mirrored texture mapping. Turning a box half a turn maps x −3..2 onto
        // −2..3, so both members cover the same space, and moving one without its partner leaves
        // them apart.
        PartDefinition cube_r153 = bridge.addOrReplaceChild("cube_r153", CubeListBuilder.create().texOffs(94, 412).addBox(-3.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.5F, 19.0F, 0.0F, -1.5708F, 0.0F));

        PartDefinition cube_r154 = bridge.addOrReplaceChild("cube_r154", CubeListBuilder.create().texOffs(374, 408).addBox(-3.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.5F, 13.0F, 0.0F, -1.5708F, 0.0F));

        PartDefinition cube_r155 = bridge.addOrReplaceChild("cube_r155", CubeListBuilder.create().texOffs(310, 408).addBox(-3.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.5F, 7.0F, 0.0F, -1.5708F, 0.0F));

        PartDefinition cube_r156 = bridge.addOrReplaceChild("cube_r156", CubeListBuilder.create().texOffs(424, 19).mirror().addBox(-2.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, -1.5F, 31.0F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r157 = bridge.addOrReplaceChild("cube_r157", CubeListBuilder.create().texOffs(0, 423).mirror().addBox(-2.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, -1.5F, 25.0F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r158 = bridge.addOrReplaceChild("cube_r158", CubeListBuilder.create().texOffs(246, 402).mirror().addBox(-2.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, -1.5F, 1.0F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r159 = bridge.addOrReplaceChild("cube_r159", CubeListBuilder.create().texOffs(94, 412).mirror().addBox(-2.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, -1.5F, 19.0F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r160 = bridge.addOrReplaceChild("cube_r160", CubeListBuilder.create().texOffs(374, 408).mirror().addBox(-2.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, -1.5F, 13.0F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r161 = bridge.addOrReplaceChild("cube_r161", CubeListBuilder.create().texOffs(310, 408).mirror().addBox(-2.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, -1.5F, 7.0F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r162 = bridge.addOrReplaceChild("cube_r162", CubeListBuilder.create().texOffs(424, 19).addBox(-3.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.5F, 31.0F, 0.0F, -1.5708F, 0.0F));

        PartDefinition cube_r163 = bridge.addOrReplaceChild("cube_r163", CubeListBuilder.create().texOffs(0, 423).addBox(-3.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.5F, 25.0F, 0.0F, -1.5708F, 0.0F));

        PartDefinition cube_r164 = bridge.addOrReplaceChild("cube_r164", CubeListBuilder.create().texOffs(246, 402).addBox(-3.0F, -0.5F, -13.5F, 5.0F, 1.0F, 27.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -1.5F, 1.0F, 0.0F, -1.5708F, 0.0F));

        // Two 41-long braces on the bridge, turned −3π/4 and −π/4 about y. That makes them 90°
        // apart, so they cross over the same centre point. Their offset y differs by 0.5 (2 and
        // 2.5), which places the crossing bars at slightly different heights.
        PartDefinition cube_r165 = bridge.addOrReplaceChild("cube_r165", CubeListBuilder.create().texOffs(298, 162).addBox(-1.5F, -0.5F, -20.5F, 3.0F, 1.0F, 41.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2492F, 2.0F, 17.5564F, 0.0F, -2.3562F, 0.0F));

        PartDefinition cube_r166 = bridge.addOrReplaceChild("cube_r166", CubeListBuilder.create().texOffs(292, 237).addBox(-1.5F, -0.5F, -20.5F, 3.0F, 1.0F, 41.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.2492F, 2.5F, 17.5564F, 0.0F, -0.7854F, 0.0F));

        // Pair of 1 by 5 by 1 posts at x −15.2 and 14.2 on the far end of the bridge, at z 33.4.
        // This places them next to the end caps at z 33 to 34 in the bridge's own boxes.
        PartDefinition roll1 = bridge.addOrReplaceChild("roll1", CubeListBuilder.create().texOffs(590, 51).addBox(-15.2F, -5.0F, -0.5F, 1.0F, 5.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(587, 51).addBox(14.2F, -5.0F, -0.5F, 1.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -1.5F, 33.4F));

        // Grid of nine plates in three columns and three rows. The children's offset x is 0,
        // 8.6629 or 17.3258, and this group's −8.6629 offset moves the columns to −8.6629, 0 and
        // 8.6629 in bridge space, centring the middle column. Rows sit at offset z 0, 12 and 24.
        // The left column turns +π/2 about z and the other two −π/2.
        PartDefinition armor_plates = bridge.addOrReplaceChild("armor_plates", CubeListBuilder.create(), PartPose.offset(-8.6629F, -0.5584F, 2.9372F));

        PartDefinition cube_r167 = armor_plates.addOrReplaceChild("cube_r167", CubeListBuilder.create().texOffs(126, 508).addBox(-0.5F, -6.0F, -4.0F, 1.0F, 11.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.5708F, 0.0F, 1.5708F));

        PartDefinition cube_r168 = armor_plates.addOrReplaceChild("cube_r168", CubeListBuilder.create().texOffs(162, 508).addBox(-0.5F, -6.0F, -4.0F, 1.0F, 11.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(17.3258F, 0.0F, 0.0F, -1.5708F, 0.0F, -1.5708F));

        PartDefinition cube_r169 = armor_plates.addOrReplaceChild("cube_r169", CubeListBuilder.create().texOffs(72, 508).addBox(-0.5F, -6.0F, -4.0F, 1.0F, 11.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(17.3258F, 0.0F, 12.0F, -1.5708F, 0.0F, -1.5708F));

        PartDefinition cube_r170 = armor_plates.addOrReplaceChild("cube_r170", CubeListBuilder.create().texOffs(54, 508).mirror().addBox(-0.4371F, -6.0F, -4.0F, 1.0F, 11.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(8.6629F, 0.0F, 0.0F, -1.5708F, 0.0F, -1.5708F));

        PartDefinition cube_r171 = armor_plates.addOrReplaceChild("cube_r171", CubeListBuilder.create().texOffs(54, 508).mirror().addBox(-0.4371F, -6.0F, -4.0F, 1.0F, 11.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(8.6629F, 0.0F, 12.0F, -1.5708F, 0.0F, -1.5708F));

        PartDefinition cube_r172 = armor_plates.addOrReplaceChild("cube_r172", CubeListBuilder.create().texOffs(108, 507).addBox(-0.5F, -6.0F, -4.0F, 1.0F, 11.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 12.0F, -1.5708F, 0.0F, 1.5708F));

        PartDefinition cube_r173 = armor_plates.addOrReplaceChild("cube_r173", CubeListBuilder.create().texOffs(506, 18).addBox(-0.5F, -6.0F, -4.0F, 1.0F, 11.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 24.0F, -1.5708F, 0.0F, 1.5708F));

        PartDefinition cube_r174 = armor_plates.addOrReplaceChild("cube_r174", CubeListBuilder.create().texOffs(90, 507).mirror().addBox(-0.4371F, -6.0F, -4.0F, 1.0F, 11.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(8.6629F, 0.0F, 24.0F, -1.5708F, 0.0F, -1.5708F));

        PartDefinition cube_r175 = armor_plates.addOrReplaceChild("cube_r175", CubeListBuilder.create().texOffs(208, 506).addBox(-0.5F, -6.0F, -4.0F, 1.0F, 11.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(17.3258F, 0.0F, 24.0F, -1.5708F, 0.0F, -1.5708F));

        // The frame's 21 own boxes are mostly left and right pairs mirrored across x 0; for
        // example, a box from x −23 to −18 pairs with one from 18 to 23. The side rails narrow
        // from level to level: the left rail starts at x −23 at y 80.3 and 44.3, then −20.6 at y
        // 14.3, −18.6 at −22.7 and −16.6 at −61.7, each with a mirrored counterpart on the right.
        PartDefinition frame = parts.addOrReplaceChild("frame", CubeListBuilder.create().texOffs(0, 0).addBox(-23.0F, 80.3F, -65.2F, 5.0F, 6.0F, 83.0F, new CubeDeformation(0.0F))
                .texOffs(176, 0).addBox(-23.0F, 44.3F, -65.2F, 5.0F, 5.0F, 76.0F, new CubeDeformation(0.0F))
                .texOffs(176, 162).addBox(-20.6F, 14.3F, -51.2F, 3.0F, 5.0F, 58.0F, new CubeDeformation(0.0F))
                .texOffs(196, 287).addBox(-18.6F, -22.7F, -41.2F, 3.0F, 5.0F, 44.0F, new CubeDeformation(0.0F))
                .texOffs(0, 241).addBox(-16.6F, -61.7F, -44.2F, 3.0F, 5.0F, 45.0F, new CubeDeformation(0.0F))
                .texOffs(362, 135).addBox(-22.0F, 62.3F, -24.7F, 3.0F, 18.0F, 9.0F, new CubeDeformation(0.0F))
                .texOffs(298, 204).addBox(-22.0F, 78.3F, 8.8F, 44.0F, 6.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(338, 135).addBox(19.0F, 62.3F, -24.7F, 3.0F, 18.0F, 9.0F, new CubeDeformation(0.0F))
                .texOffs(226, 460).addBox(-22.0F, 49.3F, -65.2F, 4.0F, 31.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(418, 462).addBox(-22.0F, 49.3F, -46.2F, 4.0F, 31.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(386, 462).addBox(-22.0F, 49.3F, 4.8F, 4.0F, 31.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(196, 237).addBox(13.6F, -61.7F, -44.2F, 3.0F, 5.0F, 45.0F, new CubeDeformation(0.0F))
                .texOffs(370, 462).addBox(18.0F, 49.3F, 4.8F, 4.0F, 31.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(402, 462).addBox(18.0F, 49.3F, -46.2F, 4.0F, 31.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(380, 256).addBox(-22.0F, 41.3F, -44.2F, 44.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(434, 462).addBox(18.0F, 49.3F, -65.2F, 4.0F, 31.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(0, 89).addBox(18.0F, 80.3F, -65.2F, 5.0F, 6.0F, 83.0F, new CubeDeformation(0.0F))
                .texOffs(176, 81).addBox(18.0F, 44.3F, -65.2F, 5.0F, 5.0F, 76.0F, new CubeDeformation(0.0F))
                .texOffs(0, 178).addBox(17.6F, 14.3F, -51.2F, 3.0F, 5.0F, 58.0F, new CubeDeformation(0.0F))
                .texOffs(290, 287).addBox(15.6F, -22.7F, -41.2F, 3.0F, 5.0F, 44.0F, new CubeDeformation(0.0F))
                .texOffs(380, 256).mirror().addBox(-22.0F, 41.3F, -44.2F, 44.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offset(0.0F, -86.3F, 24.2F));

        // A single part with two 4 by 5 by 1 blocks, at x 14.1 to 18.1 and −18.1 to −14.1, tilted
        // 1.6144 about x. Only the first block uses mirrored texture mapping, and mirror(false)
        // turns it off again before the second box.
        PartDefinition cube_r176 = frame.addOrReplaceChild("cube_r176", CubeListBuilder.create().texOffs(587, 51).mirror().addBox(14.1F, -2.5F, -0.5F, 4.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false).texOffs(587, 51).addBox(-18.1F, -2.5F, -0.5F, 4.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -53.6909F, -7.2819F, 1.6144F, 0.0F, 0.0F));

        // cube_r177 and cube_r180 form an X brace, with zRot −0.5672 and +0.5672. Their offset z
        // differs by 0.5 (9.8 and 9.3), so the crossing bars sit side by side instead of in one
        // plane. cube_r178 with cube_r179 (z 4.3 and 4.8) and cube_r250 with cube_r251 (z 0 and
        // 0.5) repeat this.
        PartDefinition cube_r177 = frame.addOrReplaceChild("cube_r177", CubeListBuilder.create().texOffs(292, 283).mirror().addBox(-25.0F, -2.0F, -1.0F, 50.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, 64.3F, 9.8F, 0.0F, 0.0F, -0.5672F));

        PartDefinition cube_r178 = frame.addOrReplaceChild("cube_r178", CubeListBuilder.create().texOffs(298, 215).mirror().addBox(-25.0F, -2.0F, -1.0F, 50.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, 32.0F, 4.3F, 0.0387F, -0.0201F, 0.4796F));

        PartDefinition cube_r179 = frame.addOrReplaceChild("cube_r179", CubeListBuilder.create().texOffs(298, 219).mirror().addBox(-25.0F, -2.0F, -1.0F, 50.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, 32.0F, 4.8F, 0.0387F, 0.0201F, -0.4796F));

        PartDefinition cube_r180 = frame.addOrReplaceChild("cube_r180", CubeListBuilder.create().texOffs(292, 279).mirror().addBox(-25.0F, -2.0F, -1.0F, 50.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, 64.3F, 9.3F, 0.0F, 0.0F, 0.5672F));

        // Tall 112-long corner post at x −21, with zRot 0.0611 (about 3.5°). Its twin cube_r200
        // sits at x 21 with the opposite angle and a box shifted from −2..3 to −3..2. Both posts
        // must change together to keep the tower symmetric.
        PartDefinition cube_r181 = frame.addOrReplaceChild("cube_r181", CubeListBuilder.create().texOffs(96, 241).addBox(-2.0F, -96.5F, -2.0F, 5.0F, 112.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.0F, 34.8F, -41.2F, 0.0F, 0.0F, 0.0611F));

        // cube_r182 to cube_r186 are five boards at x 19.5, with offset z stepping by 6 from
        // −34.7669 to −10.7669 and sharing one rotation. cube_r194 to cube_r198 are their mirrors
        // at x −19.5, with zRot 1.6319 instead of −1.6319 and box x −15.5..21.5 instead of
        // −21.5..15.5. They are declared in a different z order, which does not matter because
        // each part's place comes only from its own PartPose.
        PartDefinition cube_r182 = frame.addOrReplaceChild("cube_r182", CubeListBuilder.create().texOffs(432, 12).addBox(-21.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(19.5F, -4.564F, -34.7669F, -1.5708F, 0.0F, -1.6319F));

        PartDefinition cube_r183 = frame.addOrReplaceChild("cube_r183", CubeListBuilder.create().texOffs(432, 6).addBox(-21.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(19.5F, -4.564F, -28.7669F, -1.5708F, 0.0F, -1.6319F));

        PartDefinition cube_r184 = frame.addOrReplaceChild("cube_r184", CubeListBuilder.create().texOffs(432, 0).addBox(-21.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(19.5F, -4.564F, -22.7669F, -1.5708F, 0.0F, -1.6319F));

        PartDefinition cube_r185 = frame.addOrReplaceChild("cube_r185", CubeListBuilder.create().texOffs(428, 59).addBox(-21.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(19.5F, -4.564F, -16.7669F, -1.5708F, 0.0F, -1.6319F));

        PartDefinition cube_r186 = frame.addOrReplaceChild("cube_r186", CubeListBuilder.create().texOffs(424, 53).addBox(-21.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(19.5F, -4.564F, -10.7669F, -1.5708F, 0.0F, -1.6319F));

        PartDefinition cube_r187 = frame.addOrReplaceChild("cube_r187", CubeListBuilder.create().texOffs(558, 26).mirror().addBox(-25.0F, -1.5F, -0.5F, 52.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(23.4F, 33.8F, -21.2F, -1.5334F, -1.1341F, -1.6121F));

        // cube_r188 to cube_r192 and cube_r203 to cube_r207 are mirrored sets of five boards at x
        // −17.5 and 17.5, with z stepping by 6 from −36.1669 to −12.1669. They pair zRot 1.6144
        // with box x −16.5..22.5, and −1.6144 with −22.5..16.5.
        PartDefinition cube_r188 = frame.addOrReplaceChild("cube_r188", CubeListBuilder.create().texOffs(424, 47).mirror().addBox(-16.5F, -2.5F, -0.5F, 39.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-17.5F, -43.564F, -36.1669F, -1.5708F, 0.0F, 1.6144F));

        PartDefinition cube_r189 = frame.addOrReplaceChild("cube_r189", CubeListBuilder.create().texOffs(418, 332).mirror().addBox(-16.5F, -2.5F, -0.5F, 39.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-17.5F, -43.564F, -30.1669F, -1.5708F, 0.0F, 1.6144F));

        PartDefinition cube_r190 = frame.addOrReplaceChild("cube_r190", CubeListBuilder.create().texOffs(400, 213).mirror().addBox(-16.5F, -2.5F, -0.5F, 39.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-17.5F, -43.564F, -24.1669F, -1.5708F, 0.0F, 1.6144F));

        PartDefinition cube_r191 = frame.addOrReplaceChild("cube_r191", CubeListBuilder.create().texOffs(396, 207).mirror().addBox(-16.5F, -2.5F, -0.5F, 39.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-17.5F, -43.564F, -18.1669F, -1.5708F, 0.0F, 1.6144F));

        PartDefinition cube_r192 = frame.addOrReplaceChild("cube_r192", CubeListBuilder.create().texOffs(396, 201).mirror().addBox(-16.5F, -2.5F, -0.5F, 39.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-17.5F, -43.564F, -12.1669F, -1.5708F, 0.0F, 1.6144F));

        // A single 37-wide board, turned −π/2 about x and π about z. cube_r215 and cube_r218 use
        // the same rotation but hold five such boards each, in one part at box y 9.5, 3.5, −2.5,
        // −8.5 and −14.5, so a whole 30-high panel shares one pivot. cube_r219 adds one more board
        // at the −14.5 slot.
        PartDefinition cube_r193 = frame.addOrReplaceChild("cube_r193", CubeListBuilder.create().texOffs(322, 442).mirror().addBox(-18.5F, -14.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, -22.564F, -18.7669F, -1.5708F, 0.0F, 3.1416F));

        PartDefinition cube_r194 = frame.addOrReplaceChild("cube_r194", CubeListBuilder.create().texOffs(424, 53).mirror().addBox(-15.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-19.5F, -4.564F, -10.7669F, -1.5708F, 0.0F, 1.6319F));

        PartDefinition cube_r195 = frame.addOrReplaceChild("cube_r195", CubeListBuilder.create().texOffs(432, 6).mirror().addBox(-15.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-19.5F, -4.564F, -28.7669F, -1.5708F, 0.0F, 1.6319F));

        PartDefinition cube_r196 = frame.addOrReplaceChild("cube_r196", CubeListBuilder.create().texOffs(432, 12).mirror().addBox(-15.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-19.5F, -4.564F, -34.7669F, -1.5708F, 0.0F, 1.6319F));

        PartDefinition cube_r197 = frame.addOrReplaceChild("cube_r197", CubeListBuilder.create().texOffs(428, 59).mirror().addBox(-15.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-19.5F, -4.564F, -16.7669F, -1.5708F, 0.0F, 1.6319F));

        PartDefinition cube_r198 = frame.addOrReplaceChild("cube_r198", CubeListBuilder.create().texOffs(432, 0).mirror().addBox(-15.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-19.5F, -4.564F, -22.7669F, -1.5708F, 0.0F, 1.6319F));

        PartDefinition cube_r199 = frame.addOrReplaceChild("cube_r199", CubeListBuilder.create().texOffs(380, 260).mirror().addBox(-21.0F, -2.0F, -1.0F, 42.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)).mirror(false)
                .texOffs(380, 260).addBox(-21.0F, -2.0F, -1.0F, 42.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 13.0F, 1.5F, 0.0873F, 0.0F, 0.0F));

        PartDefinition cube_r200 = frame.addOrReplaceChild("cube_r200", CubeListBuilder.create().texOffs(96, 241).mirror().addBox(-3.0F, -96.5F, -2.0F, 5.0F, 112.0F, 4.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(21.0F, 34.8F, -41.2F, 0.0F, 0.0F, -0.0611F));

        // cube_r201, cube_r202, cube_r216 and cube_r217 are four 42 by 9 panels at offset x −11,
        // −1.7, 1.7 and 11. The left two turn +π/2 about y and −π/2 about z; the right two use the
        // opposite signs and boxes shifted from −24.5..17.5 to −17.5..24.5, so each side mirrors
        // the other.
        PartDefinition cube_r201 = frame.addOrReplaceChild("cube_r201", CubeListBuilder.create().texOffs(338, 49).addBox(-24.5F, -7.5F, -0.5F, 42.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-11.0F, -62.164F, -26.7669F, 0.0F, 1.5708F, -1.5708F));

        PartDefinition cube_r202 = frame.addOrReplaceChild("cube_r202", CubeListBuilder.create().texOffs(338, 29).addBox(-24.5F, -7.5F, -0.5F, 42.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.7F, -62.164F, -26.7669F, 0.0F, 1.5708F, -1.5708F));

        PartDefinition cube_r203 = frame.addOrReplaceChild("cube_r203", CubeListBuilder.create().texOffs(424, 47).addBox(-22.5F, -2.5F, -0.5F, 39.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(17.5F, -43.564F, -36.1669F, -1.5708F, 0.0F, -1.6144F));

        PartDefinition cube_r204 = frame.addOrReplaceChild("cube_r204", CubeListBuilder.create().texOffs(418, 332).addBox(-22.5F, -2.5F, -0.5F, 39.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(17.5F, -43.564F, -30.1669F, -1.5708F, 0.0F, -1.6144F));

        PartDefinition cube_r205 = frame.addOrReplaceChild("cube_r205", CubeListBuilder.create().texOffs(400, 213).addBox(-22.5F, -2.5F, -0.5F, 39.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(17.5F, -43.564F, -24.1669F, -1.5708F, 0.0F, -1.6144F));

        PartDefinition cube_r206 = frame.addOrReplaceChild("cube_r206", CubeListBuilder.create().texOffs(396, 207).addBox(-22.5F, -2.5F, -0.5F, 39.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(17.5F, -43.564F, -18.1669F, -1.5708F, 0.0F, -1.6144F));

        PartDefinition cube_r207 = frame.addOrReplaceChild("cube_r207", CubeListBuilder.create().texOffs(396, 201).addBox(-22.5F, -2.5F, -0.5F, 39.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(17.5F, -43.564F, -12.1669F, -1.5708F, 0.0F, -1.6144F));

        // Side boards at x 22, stepping z by −6 from −4.7669 to −34.7669. cube_r220 to cube_r224
        // and cube_r226 are their counterparts at x −22, with zRot 1.6581 against −1.6581 and box
        // x −14.5..16.5 against −16.5..14.5. cube_r214 with cube_r233, and cube_r225 with
        // cube_r231, extend the pattern lower down.
        PartDefinition cube_r208 = frame.addOrReplaceChild("cube_r208", CubeListBuilder.create().texOffs(136, 462).addBox(-16.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.0F, 31.436F, -4.7669F, -1.5708F, 0.0F, -1.6581F));

        PartDefinition cube_r209 = frame.addOrReplaceChild("cube_r209", CubeListBuilder.create().texOffs(462, 128).addBox(-16.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.0F, 31.436F, -10.7669F, -1.5708F, 0.0F, -1.6581F));

        PartDefinition cube_r210 = frame.addOrReplaceChild("cube_r210", CubeListBuilder.create().texOffs(462, 122).addBox(-16.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.0F, 31.436F, -16.7669F, -1.5708F, 0.0F, -1.6581F));

        PartDefinition cube_r211 = frame.addOrReplaceChild("cube_r211", CubeListBuilder.create().texOffs(462, 116).addBox(-16.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.0F, 31.436F, -22.7669F, -1.5708F, 0.0F, -1.6581F));

        PartDefinition cube_r212 = frame.addOrReplaceChild("cube_r212", CubeListBuilder.create().texOffs(462, 110).addBox(-16.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.0F, 31.436F, -28.7669F, -1.5708F, 0.0F, -1.6581F));

        PartDefinition cube_r213 = frame.addOrReplaceChild("cube_r213", CubeListBuilder.create().texOffs(462, 104).addBox(-16.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.0F, 31.436F, -34.7669F, -1.5708F, 0.0F, -1.6581F));

        PartDefinition cube_r214 = frame.addOrReplaceChild("cube_r214", CubeListBuilder.create().texOffs(462, 69).addBox(-16.5F, -2.5F, -0.5F, 33.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.0F, 31.436F, -52.7669F, -1.5708F, 0.0F, 1.6581F));

        PartDefinition cube_r215 = frame.addOrReplaceChild("cube_r215", CubeListBuilder.create().texOffs(442, 231).addBox(-18.5F, 9.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(442, 237).addBox(-18.5F, 3.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(442, 243).addBox(-18.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(246, 442).addBox(-18.5F, -8.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(442, 249).addBox(-18.5F, -14.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -22.564F, -24.7669F, -1.5708F, 0.0F, -3.1416F));

        PartDefinition cube_r216 = frame.addOrReplaceChild("cube_r216", CubeListBuilder.create().texOffs(338, 39).addBox(-17.5F, -7.5F, -0.5F, 42.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.7F, -62.164F, -26.7669F, 0.0F, -1.5708F, 1.5708F));

        PartDefinition cube_r217 = frame.addOrReplaceChild("cube_r217", CubeListBuilder.create().texOffs(338, 19).addBox(-17.5F, -7.5F, -0.5F, 42.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(11.0F, -62.164F, -26.7669F, 0.0F, -1.5708F, 1.5708F));

        PartDefinition cube_r218 = frame.addOrReplaceChild("cube_r218", CubeListBuilder.create().texOffs(438, 420).addBox(-18.5F, 9.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(438, 426).addBox(-18.5F, 3.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(64, 440).addBox(-18.5F, -2.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(140, 440).addBox(-18.5F, -8.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(442, 219).addBox(-18.5F, -14.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 13.436F, -24.7669F, -1.5708F, 0.0F, -3.1416F));

        PartDefinition cube_r219 = frame.addOrReplaceChild("cube_r219", CubeListBuilder.create().texOffs(442, 225).addBox(-18.5F, -14.5F, -0.5F, 37.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 13.436F, -18.7669F, -1.5708F, 0.0F, -3.1416F));

        PartDefinition cube_r220 = frame.addOrReplaceChild("cube_r220", CubeListBuilder.create().texOffs(462, 98).addBox(-14.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.0F, 31.436F, -34.7669F, -1.5708F, 0.0F, 1.6581F));

        PartDefinition cube_r221 = frame.addOrReplaceChild("cube_r221", CubeListBuilder.create().texOffs(462, 92).addBox(-14.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.0F, 31.436F, -28.7669F, -1.5708F, 0.0F, 1.6581F));

        PartDefinition cube_r222 = frame.addOrReplaceChild("cube_r222", CubeListBuilder.create().texOffs(462, 86).addBox(-14.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.0F, 31.436F, -22.7669F, -1.5708F, 0.0F, 1.6581F));

        PartDefinition cube_r223 = frame.addOrReplaceChild("cube_r223", CubeListBuilder.create().texOffs(462, 80).addBox(-14.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.0F, 31.436F, -16.7669F, -1.5708F, 0.0F, 1.6581F));

        PartDefinition cube_r224 = frame.addOrReplaceChild("cube_r224", CubeListBuilder.create().texOffs(462, 74).addBox(-14.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.0F, 31.436F, -10.7669F, -1.5708F, 0.0F, 1.6581F));

        PartDefinition cube_r225 = frame.addOrReplaceChild("cube_r225", CubeListBuilder.create().texOffs(0, 458).addBox(-16.5F, -2.5F, -0.5F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.0F, 31.436F, -46.7669F, -1.5708F, 0.0F, 1.6581F));

        PartDefinition cube_r226 = frame.addOrReplaceChild("cube_r226", CubeListBuilder.create().texOffs(246, 430).addBox(-14.5F, -2.5F, -0.5F, 31.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.0F, 31.436F, -4.7669F, -1.5708F, 0.0F, 1.6581F));

        // Vertical boards at y 32: cube_r227, cube_r241 and cube_r228 at x −16.5, −10.5 and −4.5,
        // and cube_r229, cube_r230 and cube_r234 at 4.5, 10.5 and 16.5, spaced 6 apart. The left
        // ones use yRot −0.0436 with zRot π/2 and box x −18..15; the right ones flip both angles
        // and use −15..18.
        PartDefinition cube_r227 = frame.addOrReplaceChild("cube_r227", CubeListBuilder.create().texOffs(442, 456).addBox(-18.0F, -4.0F, -1.0F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-16.5F, 32.0F, 2.8F, 0.0F, -0.0436F, 1.5708F));

        PartDefinition cube_r228 = frame.addOrReplaceChild("cube_r228", CubeListBuilder.create().texOffs(0, 452).addBox(-18.0F, -4.0F, -1.0F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.5F, 32.0F, 2.8F, 0.0F, -0.0436F, 1.5708F));

        PartDefinition cube_r229 = frame.addOrReplaceChild("cube_r229", CubeListBuilder.create().texOffs(68, 456).addBox(-15.0F, -4.0F, -1.0F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.5F, 32.0F, 2.8F, 0.0F, 0.0436F, -1.5708F));

        PartDefinition cube_r230 = frame.addOrReplaceChild("cube_r230", CubeListBuilder.create().texOffs(136, 456).addBox(-15.0F, -4.0F, -1.0F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.5F, 32.0F, 2.8F, 0.0F, 0.0436F, -1.5708F));

        PartDefinition cube_r231 = frame.addOrReplaceChild("cube_r231", CubeListBuilder.create().texOffs(246, 458).addBox(-16.5F, -2.5F, -0.5F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.0F, 31.436F, -46.7669F, -1.5708F, 0.0F, -1.6581F));

        PartDefinition cube_r232 = frame.addOrReplaceChild("cube_r232", CubeListBuilder.create().texOffs(158, 418).addBox(-16.5F, -2.5F, -0.5F, 28.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.4F, 30.436F, -56.7669F, -1.5764F, -0.349F, -1.6395F));

        PartDefinition cube_r233 = frame.addOrReplaceChild("cube_r233", CubeListBuilder.create().texOffs(68, 462).addBox(-16.5F, -2.5F, -0.5F, 33.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.0F, 31.436F, -52.7669F, -1.5708F, 0.0F, -1.6581F));

        PartDefinition cube_r234 = frame.addOrReplaceChild("cube_r234", CubeListBuilder.create().texOffs(374, 456).addBox(-15.0F, -4.0F, -1.0F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(16.5F, 32.0F, 2.8F, 0.0F, 0.0436F, -1.5708F));

        PartDefinition cube_r235 = frame.addOrReplaceChild("cube_r235", CubeListBuilder.create().texOffs(158, 412).addBox(-11.5F, -2.5F, -0.5F, 28.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.4F, 30.436F, -56.7669F, -1.5764F, 0.349F, 1.6395F));

        // A second row of vertical boards at y −4 and z −1.2, tilted 0.0873 (about 5°) about y
        // instead of 0.0436. They sit at x −13.5 and −7.5 on the left side and at 1.5, 7.5 and
        // 13.5 on the right, using the same per-side sign rules as the row at y 32.
        PartDefinition cube_r236 = frame.addOrReplaceChild("cube_r236", CubeListBuilder.create().texOffs(444, 380).addBox(-18.0F, -4.0F, -1.0F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-13.5F, -4.0F, -1.2F, 0.0F, -0.0873F, 1.5708F));

        PartDefinition cube_r237 = frame.addOrReplaceChild("cube_r237", CubeListBuilder.create().texOffs(444, 386).addBox(-18.0F, -4.0F, -1.0F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.5F, -4.0F, -1.2F, 0.0F, -0.0873F, 1.5708F));

        PartDefinition cube_r238 = frame.addOrReplaceChild("cube_r238", CubeListBuilder.create().texOffs(444, 398).addBox(-15.0F, -4.0F, -1.0F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(7.5F, -4.0F, -1.2F, 0.0F, 0.0873F, -1.5708F));

        PartDefinition cube_r239 = frame.addOrReplaceChild("cube_r239", CubeListBuilder.create().texOffs(444, 392).addBox(-15.0F, -4.0F, -1.0F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5F, -4.0F, -1.2F, 0.0F, 0.0873F, -1.5708F));

        PartDefinition cube_r240 = frame.addOrReplaceChild("cube_r240", CubeListBuilder.create().texOffs(64, 446).addBox(-15.0F, -4.0F, -1.0F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(13.5F, -4.0F, -1.2F, 0.0F, 0.0873F, -1.5708F));

        PartDefinition cube_r241 = frame.addOrReplaceChild("cube_r241", CubeListBuilder.create().texOffs(448, 195).addBox(-18.0F, -4.0F, -1.0F, 33.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.5F, 32.0F, 2.8F, 0.0F, -0.0436F, 1.5708F));

        // cube_r242 and cube_r244 are a mirrored pair of 35-tall posts at x ±21. cube_r243 and
        // cube_r252 are a mirrored pair of 77-tall posts at x ±19, whose box x is −2..1 on one
        // side and −1..2 on the other. Each pair keeps the sign rule: the x angle stays the same
        // while the y and z angles flip.
        PartDefinition cube_r242 = frame.addOrReplaceChild("cube_r242", CubeListBuilder.create().texOffs(138, 178).addBox(-2.0F, -19.5F, -2.0F, 4.0F, 35.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.0F, 34.8F, 1.8F, 0.0436F, 0.0F, 0.0436F));

        PartDefinition cube_r243 = frame.addOrReplaceChild("cube_r243", CubeListBuilder.create().texOffs(232, 379).addBox(-2.0F, -65.5F, -2.0F, 3.0F, 77.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(19.0F, 3.8F, -2.2F, 0.0872F, 0.0038F, -0.0435F));

        PartDefinition cube_r244 = frame.addOrReplaceChild("cube_r244", CubeListBuilder.create().texOffs(122, 178).addBox(-2.0F, -19.5F, -2.0F, 4.0F, 35.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(21.0F, 34.8F, 1.8F, 0.0436F, 0.0F, -0.0436F));

        // cube_r245, cube_r246 and cube_r249 are three slanted 35-long rails at x 23.5 sharing one
        // rotation. Their offset y and box y move in opposite directions: 61.8 with 2.5, 62.8 with
        // −1.5, and 60.8 with 6.5. cube_r255, cube_r258 and cube_r259 mirror them at x −23.5 with
        // the y and z angles negated.
        PartDefinition cube_r245 = frame.addOrReplaceChild("cube_r245", CubeListBuilder.create().texOffs(444, 346).addBox(-15.0F, 2.5F, -0.5F, 35.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.5F, 61.8F, -44.2F, -1.5708F, 0.5236F, -1.5708F));

        PartDefinition cube_r246 = frame.addOrReplaceChild("cube_r246", CubeListBuilder.create().texOffs(398, 442).addBox(-15.0F, -1.5F, -0.5F, 35.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.5F, 62.8F, -44.2F, -1.5708F, 0.5236F, -1.5708F));

        PartDefinition cube_r247 = frame.addOrReplaceChild("cube_r247", CubeListBuilder.create().texOffs(462, 264).addBox(-15.0F, -1.5F, -0.5F, 30.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.5F, 72.8F, -34.2F, 1.5708F, 1.1345F, 1.5708F));

        PartDefinition cube_r248 = frame.addOrReplaceChild("cube_r248", CubeListBuilder.create().texOffs(68, 452).addBox(-15.0F, -1.5F, -0.5F, 30.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.5F, 71.8F, -5.2F, -1.5708F, 1.1781F, -1.5708F));

        PartDefinition cube_r249 = frame.addOrReplaceChild("cube_r249", CubeListBuilder.create().texOffs(418, 338).addBox(-15.0F, 6.5F, -0.5F, 35.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.5F, 60.8F, -44.2F, -1.5708F, 0.5236F, -1.5708F));

        PartDefinition cube_r250 = frame.addOrReplaceChild("cube_r250", CubeListBuilder.create().texOffs(338, 7).addBox(-23.0F, -2.0F, -1.0F, 46.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0774F, 0.0403F, -0.4784F));

        PartDefinition cube_r251 = frame.addOrReplaceChild("cube_r251", CubeListBuilder.create().texOffs(338, 11).addBox(-23.0F, -2.0F, -1.0F, 46.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.5F, 0.0774F, -0.0403F, 0.4784F));

        PartDefinition cube_r252 = frame.addOrReplaceChild("cube_r252", CubeListBuilder.create().texOffs(218, 379).addBox(-1.0F, -65.5F, -2.0F, 3.0F, 77.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-19.0F, 3.8F, -2.2F, 0.0872F, -0.0038F, 0.0435F));

        // Three deck boards at y 79.8, with z stepping by 4.5 (−48.7, −53.2, −57.7). Each is
        // turned −π/2 about x so its 4-high side lies flat. cube_r253 is 3 thick and the other two
        // are 1 thick.
        PartDefinition cube_r253 = frame.addOrReplaceChild("cube_r253", CubeListBuilder.create().texOffs(338, 0).addBox(-22.0F, -2.0F, -2.5F, 44.0F, 4.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 79.8F, -48.7F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r254 = frame.addOrReplaceChild("cube_r254", CubeListBuilder.create().texOffs(558, 26).addBox(-27.0F, -1.5F, -0.5F, 52.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-23.4F, 33.8F, -21.2F, -1.5334F, 1.1341F, 1.6121F));

        PartDefinition cube_r255 = frame.addOrReplaceChild("cube_r255", CubeListBuilder.create().texOffs(428, 65).addBox(-20.0F, -1.5F, -0.5F, 35.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-23.5F, 62.8F, -44.2F, -1.5708F, -0.5236F, 1.5708F));

        PartDefinition cube_r256 = frame.addOrReplaceChild("cube_r256", CubeListBuilder.create().texOffs(338, 64).addBox(-22.0F, -2.0F, -0.5F, 44.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 79.8F, -53.2F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r257 = frame.addOrReplaceChild("cube_r257", CubeListBuilder.create().texOffs(338, 59).addBox(-22.0F, -2.0F, -0.5F, 44.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 79.8F, -57.7F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r258 = frame.addOrReplaceChild("cube_r258", CubeListBuilder.create().texOffs(444, 342).addBox(-20.0F, 6.5F, -0.5F, 35.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-23.5F, 60.8F, -44.2F, -1.5708F, -0.5236F, 1.5708F));

        PartDefinition cube_r259 = frame.addOrReplaceChild("cube_r259", CubeListBuilder.create().texOffs(438, 432).addBox(-20.0F, 2.5F, -0.5F, 35.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-23.5F, 61.8F, -44.2F, -1.5708F, -0.5236F, 1.5708F));

        PartDefinition cube_r260 = frame.addOrReplaceChild("cube_r260", CubeListBuilder.create().texOffs(446, 316).addBox(-15.0F, -1.5F, -0.5F, 30.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.5F, 72.8F, -34.2F, 1.5708F, -1.1345F, -1.5708F));

        PartDefinition cube_r261 = frame.addOrReplaceChild("cube_r261", CubeListBuilder.create().texOffs(444, 404).addBox(-15.0F, -1.5F, -0.5F, 30.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.5F, 71.8F, -5.2F, -1.5708F, -1.1781F, 1.5708F));

        // The axle spans x −34.0242 to 33.9758 and has an 8 by 10 by 23 hub block at each end. The
        // axle box is centred on this part's pivot in y and z, so the x rotation written by
        // setupAnim every frame spins the whole assembly in place about it. Every child added
        // under wheel_front spins with it.
        PartDefinition wheel_front = parts.addOrReplaceChild("wheel_front", CubeListBuilder.create().texOffs(338, 69).addBox(23.7758F, -5.0F, -11.5F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F))
                .texOffs(196, 225).addBox(-34.0242F, -1.5F, -1.5F, 68.0F, 3.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(320, 375).addBox(-31.7697F, -5.0F, -11.5F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offset(-0.003F, -2.9229F, 27.0691F));

        // Extra hub blocks at the same ends, turned −3π/4, −π/2 and −π/4 about x. In x they line
        // up with the unrotated hubs: −26.2697 + (−5.5) = −31.7697, and −26.2697 + 50.0455 =
        // 23.7758. Keeping that sum is what keeps the rotated blocks on the same two hubs.
        PartDefinition cube_r262 = wheel_front.addOrReplaceChild("cube_r262", CubeListBuilder.create().texOffs(380, 223).addBox(-5.5F, -7.8284F, -8.6716F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F))
                .texOffs(32, 357).addBox(50.0455F, -7.8284F, -8.6716F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-26.2697F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        // The pivot sits at y −4, yet each rotated block stays centred on the axle. This box is
        // centred at y 0, z 4; a −π/2 turn about x carries that centre to y 4, z 0, and the −4
        // offset brings it back to 0, 0. The −π/4 and −3π/4 boxes are built the same way, with
        // centres that also land on 4, 0 before the offset.
        PartDefinition cube_r263 = wheel_front.addOrReplaceChild("cube_r263", CubeListBuilder.create().texOffs(156, 379).addBox(-5.5F, -5.0F, -7.5F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F))
                .texOffs(320, 342).addBox(50.0455F, -5.0F, -7.5F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-26.2697F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r264 = wheel_front.addOrReplaceChild("cube_r264", CubeListBuilder.create().texOffs(94, 377).addBox(-5.5F, -2.1716F, -8.6716F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F))
                .texOffs(338, 102).addBox(50.0455F, -2.1716F, -8.6716F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-26.2697F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Same geometry as wheel_front: identical box sizes, child offsets and angles, and a
        // different texture offset on each box. Only the pivot's z differs, −18.9309 against
        // 27.0691, so the two axles are 46 apart. setupAnim writes one shared xRot to both, so
        // their geometry must stay in step for the wheels to look alike.
        PartDefinition wheel_rear = parts.addOrReplaceChild("wheel_rear", CubeListBuilder.create().texOffs(382, 342).addBox(23.7758F, -5.0F, -11.5F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F))
                .texOffs(196, 231).addBox(-34.0242F, -1.5F, -1.5F, 68.0F, 3.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(386, 168).addBox(-31.7697F, -5.0F, -11.5F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offset(-0.003F, -2.9229F, -18.9309F));

        PartDefinition cube_r265 = wheel_rear.addOrReplaceChild("cube_r265", CubeListBuilder.create().texOffs(400, 102).addBox(-5.5F, -7.8284F, -8.6716F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F))
                .texOffs(386, 135).addBox(50.0455F, -7.8284F, -8.6716F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-26.2697F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r266 = wheel_rear.addOrReplaceChild("cube_r266", CubeListBuilder.create().texOffs(400, 69).addBox(-5.5F, -5.0F, -7.5F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F))
                .texOffs(384, 287).addBox(50.0455F, -5.0F, -7.5F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-26.2697F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r267 = wheel_rear.addOrReplaceChild("cube_r267", CubeListBuilder.create().texOffs(32, 390).addBox(-5.5F, -2.1716F, -8.6716F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F))
                .texOffs(382, 375).addBox(50.0455F, -2.1716F, -8.6716F, 8.0F, 10.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-26.2697F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Two 111-long rails at x −7..−5 and 5..7 with eleven 16-wide rungs, which reach one unit
        // past each rail. The rungs are 10 apart, from y −50.8077 to 49.1923. The whole ladder is
        // tilted −0.1222 (about 7°) about x around its pivot at (5, −63.5923, −21).
        PartDefinition ladder = parts.addOrReplaceChild("ladder", CubeListBuilder.create().texOffs(16, 291).addBox(-7.0F, -53.8077F, -1.0F, 2.0F, 111.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(24, 291).addBox(5.0F, -53.8077F, -1.0F, 2.0F, 111.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(298, 223).addBox(-8.0F, 49.1923F, -0.5F, 16.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(338, 231).addBox(-8.0F, -0.8077F, -0.5F, 16.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(338, 229).addBox(-8.0F, 9.1923F, -0.5F, 16.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(338, 227).addBox(-8.0F, 19.1923F, -0.5F, 16.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(156, 377).addBox(-8.0F, -30.8077F, -0.5F, 16.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(338, 235).addBox(-8.0F, -20.8077F, -0.5F, 16.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(384, 334).addBox(-8.0F, -50.8077F, -0.5F, 16.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(384, 332).addBox(-8.0F, -40.8077F, -0.5F, 16.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(338, 233).addBox(-8.0F, -10.8077F, -0.5F, 16.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(332, 223).addBox(-8.0F, 39.1923F, -0.5F, 16.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(338, 225).addBox(-8.0F, 29.1923F, -0.5F, 16.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.0F, -63.5923F, -21.0F, -0.1222F, 0.0F, 0.0F));

        // The two 1024 values are the texture's width and height in pixels, and the texOffs
        // coordinates above are divided by them to get UVs. Every texOffs plus its box's unfolded
        // size must therefore fit inside 1024 by 1024, or faces sample outside the intended area.
        return LayerDefinition.create(meshdefinition, 1024, 1024);
    }

    /**
     * Draws only the parts subtree, with the light, overlay and colour passed in. Because
     * createBodyLayer puts everything under parts, this covers the whole tower. Any pose set by
     * setupAnim is used as it stands when this is called.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        this.parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }

    /**
     * Returning parts instead of the mesh root makes it the base for HierarchicalModel's name
     * lookups. Animation channels must therefore name parts below it, for example wheel_front or
     * bridge.
     */
    @Override
    @NotNull
    public ModelPart root() {
        return parts;
    }

    /**
     * The order matters. The reset comes first because keyframe animation adds its offsets to the
     * part's current pose, so without it the values would pile up frame after frame. The wheel
     * angle is written last, replacing any x rotation the animations put on wheel_front and
     * wheel_rear.
     */
    @Override
    public void setupAnim(SiegeTowerEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // getAllParts includes parts itself and every descendant. resetPose returns each to the
        // pose it had when baked from createBodyLayer, which clears whatever the previous frame,
        // possibly for another entity, left behind.
        root().getAllParts().forEach(ModelPart::resetPose);

        // Keyframe animation is applied only while the entity's deploy state has been started,
        // using that state's elapsed time measured against ageInTicks. When the state is stopped,
        // this call leaves the pose unchanged.
        this.animate(entity.deployAnimationState, SiegeTowerAnimation.DEPLOY, ageInTicks);
        // Applied after deploy on the same reset pose. If both states were running at once, their
        // offsets would add together on any part that both animations target.
        this.animate(entity.undeployAnimationState, SiegeTowerAnimation.UNDEPLOY, ageInTicks);

        // Preview rendering zeroes both wheel angles and returns before the map lookup. A preview
        // therefore neither creates a map entry nor moves lastUpdateTime, and any wheel x rotation
        // from the animations is discarded.
        if (RenderingEntityTracker.isPreviewRendering()) {
            this.parts.getChild("wheel_front").xRot = 0;
            this.parts.getChild("wheel_rear").xRot = 0;
            return;
        }

        UUID entityId = entity.getUUID();
        // computeIfAbsent creates a fresh record (angle 0, time 0) the first time an entity's UUID
        // is seen, and returns the same object afterwards. Because later changes go straight into
        // that object, nothing has to be written back into the map.
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

        double velocityX = entity.getDeltaMovement().x;
        double velocityZ = entity.getDeltaMovement().z;
        // Squared horizontal speed. Vertical motion is ignored, so falling or being lifted does
        // not turn the wheels. Comparing squares avoids a square root on frames where the entity
        // stands still.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        // Threshold on the squared speed: 0.0001 corresponds to a horizontal speed of 0.01 per
        // tick. At 0.005 per tick, speedSq is 0.000025, which falls below it and hands over to the
        // turning branch.
        double speedThreshold = 0.0001;

        // Stays 0 when neither the speed branch nor the turning branch fires. In that case the
        // update still runs but leaves the angle where it was.
        float wheelRotationToAdd = 0.0f;

        // Wheel rotation advances at most once per update interval, independent of frame rate
        long currentTime = System.currentTimeMillis();
        long timeDelta = currentTime - rotationData.lastUpdateTime;
        // A negative delta, which happens if the wall clock steps backwards, also counts as too
        // soon. The wheels then hold still until the clock passes the stored time by 10 ms.
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        if (shouldUpdate) {
            // The time is stored before deciding whether anything moved. The 10 ms interval is
            // therefore counted from the last check, not from the last time the wheels actually
            // turned.
            rotationData.lastUpdateTime = currentTime;
            
            if (speedSq > speedThreshold) {
                // Degrees added per update, proportional to horizontal speed. At 0.1 per tick,
                // speedSq is 0.01, whose square root is 0.1, and 0.1 × 30 gives −3°. The result is
                // negative whatever the direction of travel, and it does not scale with elapsed
                // time, so degrees per second grow with how often updates run, up to 100 per
                // second.
                float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 30.0f;
                wheelRotationToAdd = wheelRotationSpeed;
            }
            else {
                // Reached only when horizontal motion is below the threshold. It takes the change
                // in body yaw between the previous and current body rotation, wrapped into
                // −180..180. For example, a current yaw of 2 and a previous yaw of 358 give −356,
                // which wraps to 4.
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Dead zone of half a degree, so tiny yaw jitter while standing does not creep the
                // wheels.
                if (Math.abs(rotationDifference) > 0.5f) {
                    // The turn is square-root damped and always negative. A 4° yaw change gives √4
                    // = 2, and 2 × 1.5 makes −3°. A 16° change gives only −6°, so quick spins move
                    // the wheels far less than proportionally.
                    float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference * 1.0f)) * 1.5f;
                    wheelRotationToAdd = wheelRotationSpeed;
                }
            }
            
            // Applied only inside the interval check. On skipped frames the stored angle is
            // unchanged, but the wheels are still posed from it below.
            rotationData.wheelRotation += wheelRotationToAdd;
        }

        ModelPart wheelFront = this.parts.getChild("wheel_front");
        ModelPart wheelRear = this.parts.getChild("wheel_rear");
        // 0.0174533 ≈ π/180, converting the stored degrees to the radians that xRot expects. For
        // example, −300° becomes about −5.236.
        float rotationValue = rotationData.wheelRotation * 0.0174533F;
        // Both axles get the same angle every frame, including frames that skipped the update.
        // This keeps them posed after resetPose cleared their rotation.
        wheelFront.xRot = rotationValue;
        wheelRear.xRot = rotationValue;
    }
}
