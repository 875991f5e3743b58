/*
 * Client-side model for the springald siege entity. It builds the layer mesh as a static tree of
 * named parts under one "parts" node and renders that subtree. Each frame it resets poses, shows
 * or hides the turret's "bullet" part, plays the attack keyframe animation, and then spins the
 * four wheels. Wheel angles build up in a static map keyed by entity UUID that every instance of
 * this model shares. Each entry updates at most once per 10 ms of wall-clock time, and
 * clearUnusedEntities empties the map. Preview rendering skips that map and sets the wheels to
 * zero.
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

import minelio.hundred_years_war.client.models.animation.SpringaldAnimation;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.siege.SpringaldEntity;

/**
 * Everything this class touches goes through the "parts" node rather than the baked mesh root, so
 * root(), getAllParts and the named animation channels all act on the "parts" subtree.
 */
public class SpringaldModel extends HierarchicalModel<SpringaldEntity> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "springald"), "main");
    /**
     * The "parts" child of the baked root. Each getChild lookup in setupAnim starts from this
     * node, so the part names used there must be direct children of "parts" or, for "bullet", of
     * "turret".
     */
    private final ModelPart parts;

    /**
     * Static, so every SpringaldModel instance shares it. An entry is created the first time
     * setupAnim runs for an entity outside preview, and it only goes away when clearUnusedEntities
     * wipes the whole map.
     */
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
    /**
     * Minimum wall-clock gap between two wheel updates for the same entity. Calls that arrive
     * sooner redraw the stored angle, so at most 100 increments are added per second however high
     * the frame rate is.
     */
    private static final long UPDATE_INTERVAL_MS = 10;

    /**
     * Per-entity wheel state: accumulated angles in degrees for each side, never wrapped, plus the
     * time of the last applied update. Because lastUpdateTime starts at 0, the first setupAnim for
     * a new entry always passes the 10 ms check.
     */
    private static class WheelRotationData {
        public float leftWheelRotation = 0;
        public float rightWheelRotation = 0;
        public long lastUpdateTime = 0;
    }

    /**
     * Expects the part baked from createBodyLayer's mesh, and fails if it has no "parts" child.
     */
    public SpringaldModel(ModelPart root) {
        this.parts = root.getChild("parts");
    }

    /**
     * Offsets and rotations of each child are relative to its parent's pivot, so moving a parent
     * such as "turret" or "rail" carries all of its nested children with it.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Single container for every visible part, lifted 7.4 units on Y. The rest of the mesh
        // hangs from this node.
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 7.4F, 0.7F));

        // Fixed frame: posts, long side beams and cross beams. setupAnim never moves it directly.
        PartDefinition support = parts.addOrReplaceChild("support", CubeListBuilder.create().texOffs(248, 348).addBox(2.0F, -14.0F, 7.0F, 4.0F, 24.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(260, 348).addBox(2.0F, -14.0F, 18.0F, 4.0F, 24.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(136, 409).addBox(38.0F, -14.0F, 7.0F, 4.0F, 24.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(124, 409).addBox(38.0F, -14.0F, 18.0F, 4.0F, 24.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(272, 291).addBox(-11.0F, 2.4F, 41.7F, 66.0F, 6.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(274, 317).addBox(-2.0F, -10.6F, 26.7F, 48.0F, 3.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(334, 212).addBox(3.0F, 1.4F, -44.3F, 38.0F, 2.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(274, 309).addBox(-5.0F, 3.0F, 25.0F, 54.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(274, 301).addBox(-5.0F, 3.0F, -27.0F, 54.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(196, 301).addBox(-1.0F, -12.0F, -2.0F, 4.0F, 12.0F, 35.0F, new CubeDeformation(0.0F))
                .texOffs(118, 298).addBox(41.0F, -12.0F, -2.0F, 4.0F, 12.0F, 35.0F, new CubeDeformation(0.0F))
                .texOffs(0, 103).addBox(41.0F, 0.0F, -47.0F, 4.0F, 8.0F, 95.0F, new CubeDeformation(0.0F))
                .texOffs(0, 0).addBox(-1.0F, 0.0F, -47.0F, 4.0F, 8.0F, 95.0F, new CubeDeformation(0.0F))
                .texOffs(168, 210).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(-22.0F, -0.4F, -0.7F));

        // Pair of uprights tilted -0.3054 rad about X relative to the support pivot.
        support.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(404, 129).addBox(-1.0F, -21.0F, -4.0F, 2.0F, 25.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(402, 98).addBox(13.0F, -21.0F, -4.0F, 2.0F, 25.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(15.0F, 0.0F, -12.0F, -0.3054F, 0.0F, 0.0F));

        // Each wheel is a hub box plus a 6x10x25 slab. It also has three more slabs as children,
        // rotated -0.7854, -1.5708 and -2.3562 rad (45°, 90°, 135°) about X, which together make
        // an eight-sided rim. Setting xRot on the wheel part turns the hub and all three child
        // slabs as one unit.
        PartDefinition wheel_r2 = parts.addOrReplaceChild("wheel_r2", CubeListBuilder.create().texOffs(396, 201).addBox(-3.0F, -2.0F, -2.0F, 2.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(334, 177).addBox(-2.5F, -5.0F, -12.5F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offset(-28.7273F, 4.6771F, 26.3691F));

        wheel_r2.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(336, 339).addBox(-2.5F, -7.8284F, -9.6716F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_r2.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(0, 376).addBox(-2.5F, -5.0F, -8.5F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_r2.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(274, 339).addBox(-2.5F, -2.1716F, -9.6716F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Mirrors wheel_r2 at Z -25.6309 instead of 26.3691, with the same X and Y.
        PartDefinition wheel_r1 = parts.addOrReplaceChild("wheel_r1", CubeListBuilder.create().texOffs(340, 0).addBox(-2.5F, -5.0F, -12.5F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
                .texOffs(398, 357).addBox(-3.0F, -2.0F, -2.0F, 2.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-28.7273F, 4.6771F, -25.6309F));

        wheel_r1.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(340, 105).addBox(-2.5F, -7.8284F, -9.6716F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_r1.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(340, 70).addBox(-2.5F, -5.0F, -8.5F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_r1.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(340, 35).addBox(-2.5F, -2.1716F, -9.6716F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Left-side wheels sit at X 28.2727 and put their hub box on the outer side (X 1 to 3),
        // mirroring the right wheels' hub at -3 to -1.
        PartDefinition wheel_l2 = parts.addOrReplaceChild("wheel_l2", CubeListBuilder.create().texOffs(0, 341).addBox(-3.5F, -5.0F, -12.5F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
                .texOffs(398, 365).addBox(1.0F, -2.0F, -2.0F, 2.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(28.2727F, 4.6771F, 26.3691F));

        wheel_l2.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(124, 345).addBox(-3.5F, -7.8284F, -9.6716F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_l2.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(62, 380).addBox(-3.5F, -5.0F, -8.5F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_l2.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(62, 345).addBox(-3.5F, -2.1716F, -9.6716F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // The baked 1.5272 rad xRot only lasts until setupAnim runs. resetPose restores it, but
        // the wheel code then writes xRot on every call, and preview sets it to 0.
        PartDefinition wheel_l1 = parts.addOrReplaceChild("wheel_l1", CubeListBuilder.create().texOffs(186, 348).addBox(-3.5F, -5.0F, -12.5F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F))
                .texOffs(404, 160).addBox(1.0F, -2.0F, -2.0F, 2.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(28.2727F, 4.6771F, -25.6309F, 1.5272F, 0.0F, 0.0F));

        wheel_l1.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(372, 374).addBox(-3.5F, -7.8284F, -9.6716F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_l1.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(310, 374).addBox(-3.5F, -5.0F, -8.5F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_l1.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(248, 374).addBox(-3.5F, -2.1716F, -9.6716F, 6.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Rail with two long bars and two cross pieces. The three display_bullet parts below are
        // its children, so they follow the rail's pivot at (4.7, 0.1, 40.3).
        PartDefinition rail = parts.addOrReplaceChild("rail", CubeListBuilder.create().texOffs(274, 323).addBox(-25.7F, 0.5F, -58.0F, 42.0F, 2.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(198, 0).addBox(-15.2F, -1.5F, -63.0F, 2.0F, 4.0F, 69.0F, new CubeDeformation(0.0F))
                .texOffs(274, 331).addBox(-25.7F, 0.5F, -25.0F, 42.0F, 2.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(198, 73).addBox(3.8F, -1.5F, -63.0F, 2.0F, 4.0F, 69.0F, new CubeDeformation(0.0F)), PartPose.offset(4.7F, 0.1F, 40.3F));

        rail.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(136, 219).addBox(-0.5F, 3.2F, -33.5F, 1.0F, 6.0F, 67.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.7F, 0.5F, -28.5F, 0.0F, 0.0F, -1.5708F));

        rail.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(0, 206).addBox(-0.5F, 3.2F, -33.5F, 1.0F, 6.0F, 67.0F, new CubeDeformation(0.0F))
                .texOffs(198, 146).addBox(-0.5F, -3.0F, -33.5F, 1.0F, 6.0F, 67.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.7F, 0.5F, -28.5F, 0.0F, 0.0F, 1.5708F));

        // Each display bullet is two zero-thickness 13x59 planes that share texture offset (427,
        // 0). The child plane is rotated 1.5708 rad about Z, so the two cross to make a shape that
        // shows from both the side and the top.
        PartDefinition display_bullet = rail.addOrReplaceChild("display_bullet", CubeListBuilder.create().texOffs(427, 0).addBox(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.7F, -1.5F, -17.0F, -3.098F, 0.0F, 0.0F));

        display_bullet.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(427, 0).addBox(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        // Same crossed-plane shape as display_bullet, shifted to X -10.7. display_bullet3 below
        // sits at X 1.3, so the three are spaced 6 units apart.
        PartDefinition display_bullet2 = rail.addOrReplaceChild("display_bullet2", CubeListBuilder.create().texOffs(427, 0).addBox(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.7F, -1.5F, -17.0F, -3.098F, 0.0F, 0.0F));

        display_bullet2.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(427, 0).addBox(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition display_bullet3 = rail.addOrReplaceChild("display_bullet3", CubeListBuilder.create().texOffs(427, 0).addBox(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.3F, -1.5F, -17.0F, -3.098F, 0.0F, 0.0F));

        display_bullet3.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(427, 0).addBox(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        // Cross axle 72 units wide from X -36 to 36. Its two children add pairs of spokes tilted
        // ±0.7854 rad about X at each end.
        PartDefinition roll2 = parts.addOrReplaceChild("roll2", CubeListBuilder.create().texOffs(118, 292).addBox(-29.0F, -1.5F, -1.5F, 58.0F, 3.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(390, 259).addBox(29.0F, -2.5F, -2.5F, 7.0F, 5.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(370, 323).addBox(-16.0F, -2.5F, -2.5F, 32.0F, 5.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(390, 269).addBox(-36.0F, -2.5F, -2.5F, 7.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -7.4F, 13.3F));

        roll2.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(402, 49).addBox(-1.0F, -23.5F, -1.0F, 2.0F, 47.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(240, 383).addBox(-67.0F, -23.5F, -1.0F, 2.0F, 47.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(33.0F, 0.0465F, -0.0465F, 0.7854F, 0.0F, 0.0F));

        roll2.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(402, 0).addBox(-1.0F, -23.5F, -1.0F, 2.0F, 47.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(232, 383).addBox(65.0F, -23.5F, -1.0F, 2.0F, 47.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-33.0F, -0.0536F, -0.0535F, -0.7854F, 0.0F, 0.0F));

        // Turret frame tilted -0.1745 rad about X. It carries the "bullet" part that setupAnim
        // toggles.
        PartDefinition turret = parts.addOrReplaceChild("turret", CubeListBuilder.create().texOffs(0, 279).addBox(-6.0F, -1.95F, -53.0F, 2.0F, 5.0F, 57.0F, new CubeDeformation(0.0F))
                .texOffs(272, 219).addBox(4.0F, -1.95F, -53.0F, 2.0F, 5.0F, 57.0F, new CubeDeformation(0.0F))
                .texOffs(176, 206).addBox(4.0F, -1.95F, 4.0F, 2.0F, 4.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(118, 279).addBox(-6.0F, -1.95F, 4.0F, 2.0F, 4.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(124, 380).addBox(-6.0F, -1.95F, -78.0F, 2.0F, 4.0F, 25.0F, new CubeDeformation(0.0F))
                .texOffs(178, 383).addBox(4.0F, -1.95F, -78.0F, 2.0F, 4.0F, 25.0F, new CubeDeformation(0.0F))
                .texOffs(240, 292).addBox(-7.0F, -0.95F, -76.0F, 14.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(340, 140).addBox(-7.0F, -0.95F, -62.0F, 14.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(240, 296).addBox(-7.0F, -0.95F, -3.0F, 14.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(136, 210).addBox(-7.0F, -3.95F, -67.0F, 14.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -12.389F, 26.0774F, -0.1745F, 0.0F, 0.0F));

        // Looked up by name as turret → bullet in setupAnim. When its visible flag is false, the
        // crossed child plane cube_r21 is not drawn either.
        PartDefinition bullet = turret.addOrReplaceChild("bullet", CubeListBuilder.create().texOffs(427, 0).addBox(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -2.011F, -61.7774F));

        bullet.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(427, 0).addBox(-6.5F, 0.0F, -29.5F, 13.0F, 0.0F, 59.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        // The two covers are mirror images, placed at X ±12 with yaw ±0.829 rad so they angle
        // toward each other.
        parts.addOrReplaceChild("left_cover", CubeListBuilder.create().texOffs(390, 219).addBox(-10.0F, 0.0F, -1.0F, 28.0F, 18.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(398, 333).addBox(-8.0F, -22.0F, -1.0F, 23.0F, 22.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(400, 301).addBox(15.0F, -19.0F, -1.0F, 3.0F, 19.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(12.0F, -18.0F, -15.0F, 0.0F, -0.829F, 0.0F));

        parts.addOrReplaceChild("right_cover", CubeListBuilder.create().texOffs(390, 301).addBox(-18.0F, -19.0F, -1.0F, 3.0F, 19.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(390, 239).addBox(-18.0F, 0.0F, -1.0F, 28.0F, 18.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(396, 177).addBox(-15.0F, -22.0F, -1.0F, 23.0F, 22.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-12.0F, -18.0F, -15.0F, 0.0F, 0.829F, 0.0F));

        // Trigger bar tilted 0.3491 rad about X. The two rope stubs are its children at X ±1.5
        // near the far end of its 29-long arm.
        PartDefinition trigger = parts.addOrReplaceChild("trigger", CubeListBuilder.create().texOffs(136, 206).addBox(-9.0F, -1.0F, -1.0F, 18.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(334, 146).addBox(-3.0F, -1.0F, 1.0F, 6.0F, 2.0F, 29.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.4F, -12.7F, 0.3491F, 0.0F, 0.0F));

        trigger.addOrReplaceChild("rope1", CubeListBuilder.create().texOffs(192, 206).addBox(-0.5F, -0.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offset(1.5F, 1.0F, 28.5F));

        trigger.addOrReplaceChild("rope2", CubeListBuilder.create().texOffs(192, 208).addBox(-0.5F, -0.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offset(-1.5F, 1.0F, 28.5F));

        // The 512x512 size has to match the texture's real dimensions, because every texOffs above
        // is a pixel offset inside it.
        return LayerDefinition.create(meshdefinition, 512, 512);
    }

    @Override
    public void renderToBuffer(@NotNull PoseStack poseStack, @NotNull VertexConsumer vertexConsumer,
                               int packedLight, int packedOverlay, int color) {
        // Renders only the "parts" subtree. The packed color, light and overlay are passed through
        // unchanged.
        parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }

    @Override
    public @NotNull ModelPart root() {
        // Returning "parts" makes HierarchicalModel's getAllParts and animate look only inside
        // this subtree when they resolve parts and animation channels by name.
        return this.parts;
    }

    @Override
    public void setupAnim(SpringaldEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Resetting first matters because keyframe animation adds to the current pose. Without it,
        // the attack offsets would pile up from frame to frame, and any part not set below would
        // keep last frame's values.
        this.root().getAllParts().forEach(ModelPart::resetPose);
        ModelPart bullets = this.parts.getChild("turret").getChild("bullet");
        // The bullet's visibility is set fresh on every call from the entity, before the animation
        // runs.
        bullets.visible = entity.shouldShowBullets();
        // Runs after the reset and before the wheel code. Any wheel xRot keyed in this animation
        // is therefore overwritten by the assignments that follow.
        this.animate(entity.attackAnimationState, SpringaldAnimation.ATTACK, ageInTicks);


        // In preview the four wheels are zeroed and the method returns before the map lookup. No
        // entry is created and no stored angle advances, and the animation applied above stays in
        // place.
        if (RenderingEntityTracker.isPreviewRendering()){
            this.parts.getChild("wheel_l1").xRot = 0;
            this.parts.getChild("wheel_l2").xRot = 0;
            this.parts.getChild("wheel_r1").xRot = 0;
            this.parts.getChild("wheel_r2").xRot = 0;
            return;
        }


        UUID entityId = entity.getUUID();
        // Creates zeroed state the first time an entity is seen. Later calls for the same UUID get
        // back the same mutable object, so changes to it persist.
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

        double velocityX = entity.getDeltaMovement().x;
        double velocityZ = entity.getDeltaMovement().z;
        // Squared horizontal speed; vertical motion is ignored. Comparing it with 0.0001 is the
        // same as testing speed > 0.01 without a square root.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        double speedThreshold = 0.0001;
        float leftWheelRotationToAdd = 0;
        float rightWheelRotationToAdd = 0;

        // Throttling uses real milliseconds, not ageInTicks, so the spin rate tracks wall-clock
        // time instead of game ticks.
        long currentTime = System.currentTimeMillis();
        long timeDelta = currentTime - rotationData.lastUpdateTime;
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        if (shouldUpdate) {
            // The timestamp moves only when an update is applied. Calls that get throttled leave
            // it alone, so the 10 ms window is counted from the last applied update.
            rotationData.lastUpdateTime = currentTime;

            if (speedSq > speedThreshold) {
                // Moving: wheels on the outside of a turn spin faster than those on the inside
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Degrees to add per update, negative so forward motion turns the wheels one way.
                // Example: speed 0.2 gives -0.2 * 35 = -7. Driving straight adds -7 to both sides.
                // A positive turn adds -8.75 to the left and -3.5 to the right.
                float wheelRotationSpeed = -(float)Math.sqrt(speedSq) * 35;

                // A 0.1-degree dead zone keeps tiny yaw jitter from splitting the two sides'
                // speeds.
                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = wheelRotationSpeed * 1.25f;
                    rightWheelRotationToAdd = wheelRotationSpeed * 0.500f;
                } else if (rotationDifference < -0.1) {
                    leftWheelRotationToAdd = wheelRotationSpeed * 0.500f;
                    rightWheelRotationToAdd = wheelRotationSpeed * 1.25f;
                } else {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            } else {
                // Turning in place: both sides spin in opposite directions
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // When stationary, the spin comes from the square root of the yaw change. Example:
                // a change of +4 gives -2, so the left side gets -2 and the right +2; a change of
                // -4 flips the signs. A change within ±0.1 adds nothing, so an idle springald's
                // wheels stay still.
                float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference * 1.0f));

                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                } else if (rotationDifference < -0.1) {
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            }
            // The angles keep growing and are never wrapped, so float precision slowly drops after
            // a long time in motion.
            rotationData.leftWheelRotation += leftWheelRotationToAdd;
            rotationData.rightWheelRotation += rightWheelRotationToAdd;
        }

        ModelPart wheelLeft1 = this.parts.getChild("wheel_l1");
        ModelPart wheelLeft2 = this.parts.getChild("wheel_l2");
        ModelPart wheelRight1 = this.parts.getChild("wheel_r1");
        ModelPart wheelRight2 = this.parts.getChild("wheel_r2");

        // Applied on every call, throttled or not, because resetPose has just wiped xRot.
        // 0.0174533 converts degrees to radians, and the sign is flipped. Example: a stored left
        // angle of -7 gives xRot 0.1222 rad on both left wheels. The two wheels on each side
        // always share one angle.
        wheelLeft1.xRot = -rotationData.leftWheelRotation * 0.0174533F;
        wheelLeft2.xRot = -rotationData.leftWheelRotation * 0.0174533F;
        wheelRight1.xRot = -rotationData.rightWheelRotation * 0.0174533F;
        wheelRight2.xRot = -rotationData.rightWheelRotation * 0.0174533F;
    }

    public static void clearUnusedEntities() {
        // Drops every entry, including those of entities still being rendered. Their next
        // setupAnim starts again from zero, so their wheels snap back to the rest angle.
        entityWheelRotations.clear();
    }
}
