/*
 * Builds and animates the client-side model for the battering ram entity. createBodyLayer
 * describes a named part tree on a 512×512 texture, and the constructor keeps its "parts" subtree,
 * which both rendering and animation use. Each frame, setupAnim first resets every part, then
 * plays the attack keyframes from the entity's attack animation state, then turns the six wheels.
 * Wheel angles are kept per entity in a static map keyed by UUID, because resetPose wipes part
 * rotations and one model instance draws every ram. The angles grow at most once per short
 * wall-clock interval, from horizontal speed and body-yaw change. In preview rendering the wheels
 * are set flat and the map is left alone.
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

import minelio.hundred_years_war.client.models.animation.BatteringRamAnimation;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;

/**
 * HierarchicalModel supplies animate() and getAllParts(); both work on whatever root() returns,
 * which here is the "parts" subtree and not the mesh root.
 */
public class BatteringRamModel extends HierarchicalModel<BatteringRamEntity> {
    /**
     * Layer key for this model. The ModelPart passed to the constructor must be baked from
     * createBodyLayer's definition, or getChild("parts") will not find its child.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "battering_ram"), "main");
    /**
     * Root of everything drawn and animated. Descendants are found by name from here, so the names
     * used in createBodyLayer and setupAnim must match.
     */
    private final ModelPart parts;

    /**
     * Wheel state for one entity that must outlive resetPose. The two angles are in degrees and
     * are never wrapped; setupAnim converts them to radians for xRot.
     */
    private static class WheelRotationData {
        public float leftWheelRotation = 0.0f;
        public float rightWheelRotation = 0.0f;
        /**
         * Wall-clock milliseconds of the last accumulation step. Because it starts at 0, the first
         * setupAnim call for a new entity always passes the interval check and runs one step.
         */
        public long lastUpdateTime = 0;
    }

    /**
     * Static, so every instance of this model shares it. Each ram is keyed by its UUID, so rams
     * animated by the same model instance keep separate wheel angles. Entries are created by
     * computeIfAbsent in setupAnim.
     */
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();

    /**
     * Minimum gap between accumulation steps. At 60 fps a frame is about 16.7 ms, so every frame
     * adds rotation. At 200 fps a frame is 5 ms, so about every other frame does. Above 100 fps
     * the step rate is capped near 100 per second; below that it follows the frame rate.
     */
    private static final long UPDATE_INTERVAL_MS = 10;

    /**
     * root must hold a direct child named "parts", as createBodyLayer builds it.
     */
    public BatteringRamModel(ModelPart root) {
        this.parts = root.getChild("parts");
    }

    /**
     * Returns a tree of named parts whose offsets and rotations are relative to the parent's
     * pivot. The tree is parts → parts_main → ram (with roll1/bone and roll2), shields_left,
     * shields_right, shields_top, inner_frame, and six wheels. setupAnim looks up parts_main and
     * the wheel names, and keyframe animations find parts by name, so renaming or reparenting a
     * part breaks those lookups.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // The only part directly under the mesh root, and the one the constructor keeps. Its small
        // box is the only geometry outside parts_main.
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create().texOffs(0, 508).addBox(-1.0F, 0.0F, -13.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 22.0F, 12.0F));

        // An empty group that only moves the pivot. Adding its offset to the parent's puts it at
        // (0, 10, -32) in parts space (22 − 12 = 10, 12 − 44 = −32).
        PartDefinition parts_main = parts.addOrReplaceChild("parts_main", CubeListBuilder.create(), PartPose.offset(0.0F, -12.0F, -44.0F));

        // Two stacked boxes running 67 units along Z, from z −2 to 65. They sit at the parts_main
        // pivot because this part's offset is zero.
        PartDefinition ram = parts_main.addOrReplaceChild("ram", CubeListBuilder.create().texOffs(332, 81).addBox(-2.0F, -24.0F, -2.0F, 4.0F, 1.0F, 67.0F, new CubeDeformation(0.0F)).texOffs(0, 310).addBox(-4.0F, -25.0F, -2.0F, 8.0F, 1.0F, 67.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

        // Six 37-long rods spaced 10 apart along Z, rotated −1.0472 rad (−60°) about Z. cube_r2
        // below is the mirror image: opposite x pivot and +60°.
        ram.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(376, 75).addBox(-35.0F, -0.5F, -31.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(376, 71).addBox(-35.0F, -0.5F, 8.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(332, 297).addBox(-35.0F, -0.5F, -1.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(332, 289).addBox(-35.0F, -0.5F, -11.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(332, 281).addBox(-35.0F, -0.5F, -21.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(218, 129).addBox(-35.0F, -0.5F, 18.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0F, -23.5F, 36.5F, 0.0F, 0.0F, -1.0472F));

        // The pivot z is 86.5 and the box z runs −31.5 to −81.5, so the rods land at z 55 down to
        // 5, overlapping the same span as cube_r1 (36.5 − 31.5 = 5 up to 36.5 + 18.5 = 55).
        ram.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(376, 67).addBox(-2.0F, -0.5F, -31.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(332, 293).addBox(-2.0F, -0.5F, -41.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(332, 285).addBox(-2.0F, -0.5F, -51.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(218, 137).addBox(-2.0F, -0.5F, -61.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(218, 133).addBox(-2.0F, -0.5F, -71.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(218, 125).addBox(-2.0F, -0.5F, -81.5F, 37.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.0F, -23.5F, 86.5F, 0.0F, 0.0F, 1.0472F));

        // roll1 and roll2 sit 49 apart on Z (2.5 and 51.5) and carry matching strut sets. Only
        // roll1 has the bone child, so moving roll1 carries the long beam.
        PartDefinition roll1 = ram.addOrReplaceChild("roll1", CubeListBuilder.create().texOffs(322, 81).addBox(-1.5F, 8.1136F, -1.0F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -23.6136F, 2.5F));

        // Struts tilted by ±0.0436 rad (about ±2.5°) and ±0.2618 rad (15°). They are paired with
        // opposite x and opposite sign so each pair is symmetric about x = 0.
        roll1.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(150, 310).addBox(-0.5F, -6.0F, -0.5F, 1.0F, 13.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 16.1136F, 0.0F, 0.0F, 0.0F, -0.0436F));

        roll1.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(154, 310).addBox(-0.5F, -6.0F, -0.5F, 1.0F, 13.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 16.1136F, 0.0F, 0.0F, 0.0F, 0.0436F));

        roll1.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(322, 86).addBox(-0.5F, -4.0F, -0.5F, 1.0F, 10.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 3.1136F, 0.0F, 0.0F, 0.0F, -0.2618F));

        roll1.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(322, 97).addBox(-0.5F, -4.0F, -0.5F, 1.0F, 10.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5F, 3.1136F, 0.0F, 0.0F, 0.0F, 0.2618F));

        // Holds an 83-long box plus three 5-unit blocks along it. Its y offset of 22.6136 nearly
        // cancels roll1's −23.6136, leaving the bone 1 unit above the ram's pivot (−23.6136 +
        // 22.6136 = −1).
        roll1.addOrReplaceChild("bone", CubeListBuilder.create().texOffs(0, 142).addBox(-2.0F, 0.0F, -25.5F, 4.0F, 4.0F, 83.0F, new CubeDeformation(0.0F)).texOffs(310, 453).addBox(-2.5F, -0.5F, -2.5F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(290, 453).addBox(-2.5F, -0.5F, -18.5F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(330, 453).addBox(-2.5F, -0.5F, 46.5F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 22.6136F, 0.0F));

        // The y offset (−23.4138) and the box y (7.9138) differ from roll1's by the same 0.1998.
        // The struts therefore keep the same height relative to the ram pivot as roll1's.
        PartDefinition roll2 = ram.addOrReplaceChild("roll2", CubeListBuilder.create().texOffs(416, 275).addBox(-1.5F, 7.9138F, -1.0F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -23.4138F, 51.5F));

        roll2.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(318, 95).addBox(-0.5F, -6.0F, -0.5F, 1.0F, 13.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 15.9138F, 0.0F, 0.0F, 0.0F, -0.0436F));

        roll2.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(318, 81).addBox(-0.5F, -6.0F, -0.5F, 1.0F, 13.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 15.9138F, 0.0F, 0.0F, 0.0F, 0.0436F));

        roll2.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(150, 324).addBox(-0.5F, -4.0F, -0.5F, 1.0F, 10.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 2.9138F, 0.0F, 0.0F, 0.0F, -0.2618F));

        roll2.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(324, 113).addBox(-0.5F, -4.0F, -0.5F, 1.0F, 10.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5F, 2.9138F, 0.0F, 0.0F, 0.0F, 0.2618F));

        // Eight 13×1×8 panels, 8 apart along Z, alternating between x 8.5 and −4.5, with the group
        // rotated +60° about Z. shields_right is built as its mirror: x −6.5 and −60°.
        PartDefinition shields_left = parts_main.addOrReplaceChild("shields_left", CubeListBuilder.create().texOffs(270, 413).addBox(8.5F, 0.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(416, 203).addBox(-4.5F, 0.0F, 5.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(416, 239).addBox(8.5F, 0.0F, 13.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(312, 422).addBox(-4.5F, 0.0F, 21.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(166, 426).addBox(8.5F, 0.0F, 29.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(84, 435).addBox(-4.5F, 0.0F, 37.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(376, 435).addBox(8.5F, 0.0F, 45.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(84, 444).addBox(8.5F, 0.0F, 61.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.5F, -22.5F, -1.5F, 0.0F, 0.0F, 1.0472F));

        // The cube_r11…cube_r26 children add single panels with tiny tilts (±0.0436 or 0.0349
        // rad). Each is placed at a z from the parent's 8-unit step, so changing that step means
        // moving these pivots too.
        shields_left.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(378, 444).addBox(-5.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(14.0F, 0.5F, 24.0F, 0.0436F, 0.0F, 0.0F));

        shields_left.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(312, 413).addBox(-5.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(438, 38).addBox(-5.5F, -0.5F, 45.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 0.5F, 0.0F, 0.0F, 0.0F, -0.0436F));

        shields_left.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(150, 335).addBox(-1.0F, -1.5F, -0.5F, 2.0F, 7.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(326, 86).addBox(-1.0F, -1.5F, -65.5F, 2.0F, 7.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(30.5075F, -4.333F, 66.0F, 0.0F, 0.0F, -0.2618F));

        // The 0.0 x-min of each box puts the panel's edge at the pivot, so the −0.6109 rad (about
        // −35°) tilt hinges the panel at x 21.5, the outer edge of the parent's panels.
        shields_left.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(416, 167).addBox(0.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(126, 444).addBox(0.0F, -1.0F, 61.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(418, 435).addBox(0.0F, -1.0F, 45.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(208, 426).addBox(0.0F, -1.0F, 29.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(21.5F, 1.0F, 0.0F, 0.0F, 0.0F, -0.6109F));

        shields_left.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(168, 444).addBox(-5.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 0.5F, 64.0F, 0.0436F, 0.0F, 0.0F));

        shields_left.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(438, 409).addBox(-5.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(14.0F, 0.5F, 56.0F, 0.0F, 0.0F, 0.0436F));

        shields_left.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(438, 418).addBox(0.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(21.5F, 1.0F, 56.0F, 0.0349F, 0.0F, -0.5934F));

        shields_left.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(210, 440).addBox(-5.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 0.5F, 56.0F, -0.0436F, -0.0019F, -0.0436F));

        shields_left.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(0, 432).addBox(-5.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(14.0F, 0.5F, 40.0F, 0.0F, 0.0F, -0.0436F));

        shields_left.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(42, 432).addBox(0.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(21.5F, 1.0F, 40.0F, 0.0F, 0.0F, -0.6283F));

        shields_left.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(354, 426).addBox(-5.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 0.5F, 32.0F, 0.0436F, 0.0F, 0.0F));

        shields_left.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(270, 422).addBox(0.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(21.5F, 1.0F, 24.0F, 0.0436F, 0.0F, -0.6109F));

        shields_left.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(416, 248).addBox(0.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(21.5F, 1.0F, 16.0F, -0.0436F, 0.0F, -0.6109F));

        shields_left.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(416, 257).addBox(-5.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 0.5F, 16.0F, 0.0F, 0.0F, 0.0436F));

        shields_left.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(416, 185).addBox(-5.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(14.0F, 0.5F, 8.0F, -0.0436F, 0.0F, 0.0F));

        shields_left.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(416, 194).addBox(0.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(21.5F, 1.0F, 8.0F, 0.0F, 0.0F, -0.5934F));

        // The same layout as shields_left with x and the Z rotation negated. Its children mirror
        // the left ones with the same z pivots and opposite x and rotation signs.
        PartDefinition shields_right = parts_main.addOrReplaceChild("shields_right", CubeListBuilder.create().texOffs(416, 158).addBox(-8.5F, 0.0F, 5.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(416, 212).addBox(-21.5F, 0.0F, 13.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(396, 417).addBox(-8.5F, 0.0F, 21.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(40, 423).addBox(-21.5F, 0.0F, 29.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(292, 431).addBox(-8.5F, 0.0F, 37.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(126, 435).addBox(-21.5F, 0.0F, 45.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(252, 440).addBox(-21.5F, 0.0F, 61.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(294, 444).addBox(-21.5F, 0.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.5F, -22.5F, -1.5F, 0.0F, 0.0F, -1.0472F));

        shields_right.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(150, 343).addBox(-1.0F, -1.5F, -0.5F, 2.0F, 7.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(326, 94).addBox(-1.0F, -1.5F, 64.5F, 2.0F, 7.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-30.5075F, -4.333F, 1.0F, 0.0F, 0.0F, 0.2618F));

        shields_right.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(444, 375).addBox(-7.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(334, 435).addBox(-7.5F, -0.5F, 45.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 0.5F, 0.0F, 0.0F, 0.0F, 0.0436F));

        shields_right.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(336, 444).addBox(-13.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(0, 441).addBox(-13.0F, -1.0F, 61.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(168, 435).addBox(-13.0F, -1.0F, 45.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(82, 423).addBox(-13.0F, -1.0F, 29.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.6109F));

        shields_right.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(42, 441).addBox(-7.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 0.5F, 64.0F, 0.0436F, 0.0F, 0.0F));

        shields_right.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(438, 400).addBox(-7.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 0.5F, 56.0F, -0.0436F, 0.0019F, 0.0436F));

        shields_right.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(438, 56).addBox(-13.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.5F, 1.0F, 56.0F, 0.0349F, 0.0F, 0.5934F));

        shields_right.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(438, 47).addBox(-7.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-14.0F, 0.5F, 56.0F, 0.0F, 0.0F, -0.0436F));

        shields_right.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(250, 431).addBox(-13.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.5F, 1.0F, 40.0F, 0.0F, 0.0F, 0.6283F));

        shields_right.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(396, 426).addBox(-7.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-14.0F, 0.5F, 40.0F, 0.0F, 0.0F, 0.0436F));

        shields_right.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(124, 426).addBox(-7.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 0.5F, 32.0F, 0.0436F, 0.0F, 0.0F));

        shields_right.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(354, 417).addBox(-13.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.5F, 1.0F, 24.0F, 0.0436F, 0.0F, 0.6109F));

        shields_right.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(416, 266).addBox(-7.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-14.0F, 0.5F, 24.0F, 0.0436F, 0.0F, 0.0F));

        shields_right.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(416, 230).addBox(-7.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 0.5F, 16.0F, 0.0F, 0.0F, -0.0436F));

        shields_right.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(416, 221).addBox(-13.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.5F, 1.0F, 16.0F, -0.0436F, 0.0F, 0.6109F));

        shields_right.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(416, 176).addBox(-7.5F, -0.5F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-14.0F, 0.5F, 8.0F, -0.0436F, 0.0F, 0.0F));

        shields_right.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(416, 149).addBox(-13.0F, -1.0F, -2.5F, 13.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.5F, 1.0F, 8.0F, 0.0F, 0.0F, 0.5934F));

        // The group is placed once, and the six children step back along Z from its pivot.
        PartDefinition shields_top = parts_main.addOrReplaceChild("shields_top", CubeListBuilder.create(), PartPose.offset(-0.5F, -26.5F, 62.5F));

        // Each 12-long panel (z −5.5 to 6.5) sits 12 behind the previous one, so neighbouring
        // panels touch. All are tilted 0.0349 rad (2°) about X.
        shields_top.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(230, 413).addBox(-3.5F, -0.5F, -5.5F, 8.0F, 1.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0349F, 0.0F, 0.0F));

        shields_top.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(190, 413).addBox(-3.5F, -0.5F, -5.5F, 8.0F, 1.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.0F, 0.0349F, 0.0F, 0.0F));

        shields_top.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(150, 413).addBox(-3.5F, -0.5F, -5.5F, 8.0F, 1.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -24.0F, 0.0349F, 0.0F, 0.0F));

        shields_top.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(0, 411).addBox(-3.5F, -0.5F, -5.5F, 8.0F, 1.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -36.0F, 0.0349F, 0.0F, 0.0F));

        shields_top.addOrReplaceChild("cube_r47", CubeListBuilder.create().texOffs(410, 285).addBox(-3.5F, -0.5F, -5.5F, 8.0F, 1.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -48.0F, 0.0349F, 0.0F, 0.0F));

        // The last panel is 16 long at a 16 step. Its span, −69.5 to −53.5, meets cube_r47's,
        // −53.5 to −41.5, with no gap.
        shields_top.addOrReplaceChild("cube_r48", CubeListBuilder.create().texOffs(390, 400).addBox(-3.5F, -0.5F, -5.5F, 8.0F, 1.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -64.0F, 0.0349F, 0.0F, 0.0F));

        // Eight boxes: two 70-long strips, four 77-long rails at x ±12.2/±14.2 and ±17.5/±19.5,
        // and two 25-wide crosspieces at z −35 and 32.
        PartDefinition inner_frame = parts_main.addOrReplaceChild("inner_frame", CubeListBuilder.create().texOffs(158, 304).addBox(18.5F, -0.5F, -35.0F, 4.0F, 1.0F, 70.0F, new CubeDeformation(0.0F)).texOffs(218, 0).addBox(17.5F, -0.5F, -39.0F, 2.0F, 4.0F, 77.0F, new CubeDeformation(0.0F)).texOffs(174, 223).addBox(12.2F, -0.5F, -39.0F, 2.0F, 4.0F, 77.0F, new CubeDeformation(0.0F)).texOffs(0, 407).addBox(-12.5F, -0.5F, -35.0F, 25.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)).texOffs(410, 281).addBox(-12.5F, -0.5F, 32.0F, 25.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)).texOffs(174, 142).addBox(-14.2F, -0.5F, -39.0F, 2.0F, 4.0F, 77.0F, new CubeDeformation(0.0F)).texOffs(306, 304).addBox(-22.5F, -0.5F, -35.0F, 4.0F, 1.0F, 70.0F, new CubeDeformation(0.0F)).texOffs(0, 229).addBox(-19.5F, -0.5F, -39.0F, 2.0F, 4.0F, 77.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 7.0F, 32.0F));

        // cube_r49/cube_r55 and cube_r50/cube_r56 are pairs with opposite Z rotation and shifted
        // box x, so each pair forms a symmetric shape around x = 0 at z ±34.
        inner_frame.addOrReplaceChild("cube_r49", CubeListBuilder.create().texOffs(350, 453).addBox(-0.5F, -0.5F, -4.0F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -32.0F, 34.4F, 1.5708F, 0.0F, -1.5708F));

        inner_frame.addOrReplaceChild("cube_r50", CubeListBuilder.create().texOffs(370, 453).addBox(-0.5F, -0.5F, -4.0F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -32.0F, -34.3F, 1.5708F, 0.0F, -1.5708F));

        inner_frame.addOrReplaceChild("cube_r51", CubeListBuilder.create().texOffs(332, 193).addBox(-1.0F, -2.5F, -20.0F, 2.0F, 4.0F, 40.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.0F, -11.5F, 0.0F, 1.5708F, 0.0F));

        inner_frame.addOrReplaceChild("cube_r52", CubeListBuilder.create().texOffs(218, 81).addBox(-1.0F, -2.5F, -20.0F, 2.0F, 4.0F, 40.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.0F, -14.5F, 0.0F, 1.5708F, 0.0F));

        // mirror() flips the UVs of the boxes added while it is on. mirror(false) turns it off so
        // later boxes in the same builder are unaffected. It is used here so the reflected copy of
        // cube_r59 shows the texture the right way round.
        inner_frame.addOrReplaceChild("cube_r53", CubeListBuilder.create().texOffs(332, 237).mirror().addBox(-1.0F, -2.5F, -20.0F, 2.0F, 4.0F, 40.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, 1.0F, 15.5F, 0.0F, -1.5708F, 0.0F));

        inner_frame.addOrReplaceChild("cube_r54", CubeListBuilder.create().texOffs(332, 149).mirror().addBox(-1.0F, -2.5F, -20.0F, 2.0F, 4.0F, 40.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, 1.0F, 12.5F, 0.0F, -1.5708F, 0.0F));

        inner_frame.addOrReplaceChild("cube_r55", CubeListBuilder.create().texOffs(350, 453).mirror().addBox(-1.5F, -0.5F, -4.0F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, -32.0F, 34.4F, 1.5708F, 0.0F, 1.5708F));

        inner_frame.addOrReplaceChild("cube_r56", CubeListBuilder.create().texOffs(370, 453).mirror().addBox(-1.5F, -0.5F, -4.0F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, -32.0F, -34.3F, 1.5708F, 0.0F, 1.5708F));

        inner_frame.addOrReplaceChild("cube_r57", CubeListBuilder.create().texOffs(332, 193).mirror().addBox(-1.0F, -2.5F, -20.0F, 2.0F, 4.0F, 40.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, 1.0F, -11.5F, 0.0F, -1.5708F, 0.0F));

        inner_frame.addOrReplaceChild("cube_r58", CubeListBuilder.create().texOffs(218, 81).mirror().addBox(-1.0F, -2.5F, -20.0F, 2.0F, 4.0F, 40.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(0.0F, 1.0F, -14.5F, 0.0F, -1.5708F, 0.0F));

        inner_frame.addOrReplaceChild("cube_r59", CubeListBuilder.create().texOffs(332, 237).addBox(-1.0F, -2.5F, -20.0F, 2.0F, 4.0F, 40.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.0F, 15.5F, 0.0F, 1.5708F, 0.0F));

        inner_frame.addOrReplaceChild("cube_r60", CubeListBuilder.create().texOffs(332, 149).addBox(-1.0F, -2.5F, -20.0F, 2.0F, 4.0F, 40.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.0F, 12.5F, 0.0F, 1.5708F, 0.0F));

        // The +90° X rotation makes each box's Z length a vertical extent, giving steps of 28, 24,
        // 19, 13, 8 and 2 on each side. With the pivot's x of 1, the inner boxes span −6.5 to −3.5
        // and 3.5 to 6.5, so the profile is symmetric about x = 0.
        inner_frame.addOrReplaceChild("cube_r61", CubeListBuilder.create().texOffs(0, 378).addBox(-7.5F, -0.5F, 0.0F, 3.0F, 1.0F, 28.0F, new CubeDeformation(0.0F)).texOffs(306, 139).addBox(-22.5F, -0.5F, 0.0F, 3.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(316, 139).addBox(17.5F, -0.5F, 0.0F, 3.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(302, 115).addBox(-19.5F, -0.5F, 0.0F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(296, 125).addBox(-16.5F, -0.5F, 0.0F, 3.0F, 1.0F, 13.0F, new CubeDeformation(0.0F)).texOffs(62, 403).addBox(-13.5F, -0.5F, 0.0F, 3.0F, 1.0F, 19.0F, new CubeDeformation(0.0F)).texOffs(62, 378).addBox(-10.5F, -0.5F, 0.0F, 3.0F, 1.0F, 24.0F, new CubeDeformation(0.0F)).texOffs(116, 392).addBox(14.5F, -0.5F, 0.0F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(116, 378).addBox(11.5F, -0.5F, 0.0F, 3.0F, 1.0F, 13.0F, new CubeDeformation(0.0F)).texOffs(106, 403).addBox(8.5F, -0.5F, 0.0F, 3.0F, 1.0F, 19.0F, new CubeDeformation(0.0F)).texOffs(390, 375).addBox(5.5F, -0.5F, 0.0F, 3.0F, 1.0F, 24.0F, new CubeDeformation(0.0F)).texOffs(376, 38).addBox(2.5F, -0.5F, 0.0F, 3.0F, 1.0F, 28.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 0.0F, -34.0F, 1.5708F, 0.0F, 0.0F));

        inner_frame.addOrReplaceChild("cube_r62", CubeListBuilder.create().texOffs(150, 375).addBox(-1.5F, -0.5F, -15.0F, 3.0F, 1.0F, 37.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-13.0F, -14.0F, -34.2F, 1.5708F, 0.0F, 0.5236F));

        // Shifted by the −14 pivot, these boxes land at x ±12.5 to ±21.5. That repeats only the
        // outer three steps (13, 8, 2) of cube_r61's profile at z = 34.
        inner_frame.addOrReplaceChild("cube_r63", CubeListBuilder.create().texOffs(332, 301).addBox(-7.5F, -0.5F, 0.0F, 3.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(342, 301).addBox(32.5F, -0.5F, 0.0F, 3.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(444, 384).addBox(26.5F, -0.5F, 0.0F, 3.0F, 1.0F, 13.0F, new CubeDeformation(0.0F)).texOffs(40, 411).addBox(29.5F, -0.5F, 0.0F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(176, 453).addBox(-4.5F, -0.5F, 0.0F, 3.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).texOffs(420, 444).addBox(-1.5F, -0.5F, 0.0F, 3.0F, 1.0F, 13.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-14.0F, 0.0F, 34.0F, 1.5708F, 0.0F, 0.0F));

        // A 39×70 panel tilted −60° about Z. cube_r68 is its mirror at x +19 and +60°.
        inner_frame.addOrReplaceChild("cube_r64", CubeListBuilder.create().texOffs(0, 71).addBox(-5.0F, -2.0F, -44.0F, 39.0F, 1.0F, 70.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-19.0F, -3.0F, 9.0F, 0.0F, 0.0F, -1.0472F));

        inner_frame.addOrReplaceChild("cube_r65", CubeListBuilder.create().texOffs(230, 375).addBox(-1.5F, -0.5F, -15.0F, 3.0F, 1.0F, 37.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(13.0F, -14.0F, -34.2F, 1.5708F, 0.0F, -0.5236F));

        inner_frame.addOrReplaceChild("cube_r66", CubeListBuilder.create().texOffs(310, 375).addBox(-1.5F, -0.5F, -15.0F, 3.0F, 1.0F, 37.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(13.0F, -14.0F, 34.2F, 1.5708F, 0.0F, -0.5236F));

        inner_frame.addOrReplaceChild("cube_r67", CubeListBuilder.create().texOffs(376, 0).addBox(-1.5F, -0.5F, -15.0F, 3.0F, 1.0F, 37.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-13.0F, -14.0F, 34.2F, 1.5708F, 0.0F, 0.5236F));

        inner_frame.addOrReplaceChild("cube_r68", CubeListBuilder.create().texOffs(0, 0).addBox(-34.0F, -2.0F, -44.0F, 39.0F, 1.0F, 70.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(19.0F, -3.0F, 9.0F, 0.0F, 0.0F, 1.0472F));

        // Each wheel has a 12-tall block and a hub, plus three children turned −45°, −90° and
        // −135° about X, giving four block orientations 45° apart. The wheel's own xRot, set in
        // setupAnim, turns all of these about the wheel pivot.
        PartDefinition wheel_l2 = parts_main.addOrReplaceChild("wheel_l2", CubeListBuilder.create().texOffs(226, 449).addBox(-1.5F, -6.0F, -2.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(138, 392).addBox(-2.0F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(15.8727F, 8.0771F, 59.0691F));

        // Left-wheel children pivot at x +1 with box x −2.5; right-wheel children pivot at −1 with
        // box x −0.5. Both forms come out at the same x span as the wheel's main block (−1.5 to
        // 1.5).
        wheel_l2.addOrReplaceChild("cube_r69", CubeListBuilder.create().texOffs(258, 449).addBox(-2.5F, -8.8284F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_l2.addOrReplaceChild("cube_r70", CubeListBuilder.create().texOffs(160, 453).addBox(-2.5F, -6.0F, 1.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_l2.addOrReplaceChild("cube_r71", CubeListBuilder.create().texOffs(242, 449).addBox(-2.5F, -3.1716F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Left wheels sit at x 15.8727 and z 6.0691, 33.0691 and 59.0691. The right wheels reuse
        // these z values with x negated, so wheel_l1/wheel_r1 and the other pairs share an axle
        // line.
        PartDefinition wheel_l1 = parts_main.addOrReplaceChild("wheel_l1", CubeListBuilder.create().texOffs(158, 229).addBox(-1.5F, -6.0F, -2.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(158, 297).addBox(-2.0F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(15.8727F, 8.0771F, 6.0691F));

        wheel_l1.addOrReplaceChild("cube_r72", CubeListBuilder.create().texOffs(158, 280).addBox(-2.5F, -8.8284F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_l1.addOrReplaceChild("cube_r73", CubeListBuilder.create().texOffs(158, 263).addBox(-2.5F, -6.0F, 1.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_l1.addOrReplaceChild("cube_r74", CubeListBuilder.create().texOffs(158, 246).addBox(-2.5F, -3.1716F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // The right wheels get rightWheelRotation in setupAnim, and the left wheels get
        // leftWheelRotation.
        PartDefinition wheel_r2 = parts_main.addOrReplaceChild("wheel_r2", CubeListBuilder.create().texOffs(302, 81).addBox(-1.5F, -6.0F, -2.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(318, 109).addBox(-2.0F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(-15.8727F, 8.0771F, 59.0691F));

        wheel_r2.addOrReplaceChild("cube_r75", CubeListBuilder.create().texOffs(210, 449).addBox(-0.5F, -8.8284F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_r2.addOrReplaceChild("cube_r76", CubeListBuilder.create().texOffs(144, 453).addBox(-0.5F, -6.0F, 1.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_r2.addOrReplaceChild("cube_r77", CubeListBuilder.create().texOffs(302, 98).addBox(-0.5F, -3.1716F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        PartDefinition wheel_r1 = parts_main.addOrReplaceChild("wheel_r1", CubeListBuilder.create().texOffs(274, 449).addBox(-1.5F, -6.0F, -2.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(138, 396).addBox(-2.0F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(-15.8727F, 8.0771F, 6.0691F));

        wheel_r1.addOrReplaceChild("cube_r78", CubeListBuilder.create().texOffs(32, 450).addBox(-0.5F, -8.8284F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_r1.addOrReplaceChild("cube_r79", CubeListBuilder.create().texOffs(16, 450).addBox(-0.5F, -6.0F, 1.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_r1.addOrReplaceChild("cube_r80", CubeListBuilder.create().texOffs(0, 450).addBox(-0.5F, -3.1716F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        PartDefinition wheel_l3 = parts_main.addOrReplaceChild("wheel_l3", CubeListBuilder.create().texOffs(48, 450).addBox(-1.5F, -6.0F, -2.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(410, 298).addBox(-2.0F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(15.8727F, 8.0771F, 33.0691F));

        wheel_l3.addOrReplaceChild("cube_r81", CubeListBuilder.create().texOffs(452, 444).addBox(-2.5F, -8.8284F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_l3.addOrReplaceChild("cube_r82", CubeListBuilder.create().texOffs(450, 285).addBox(-2.5F, -6.0F, 1.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_l3.addOrReplaceChild("cube_r83", CubeListBuilder.create().texOffs(64, 450).addBox(-2.5F, -3.1716F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        PartDefinition wheel_r3 = parts_main.addOrReplaceChild("wheel_r3", CubeListBuilder.create().texOffs(80, 453).addBox(-1.5F, -6.0F, -2.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(354, 413).addBox(-2.0F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(-15.8727F, 8.0771F, 33.0691F));

        wheel_r3.addOrReplaceChild("cube_r84", CubeListBuilder.create().texOffs(128, 453).addBox(-0.5F, -8.8284F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        wheel_r3.addOrReplaceChild("cube_r85", CubeListBuilder.create().texOffs(112, 453).addBox(-0.5F, -6.0F, 1.5F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        wheel_r3.addOrReplaceChild("cube_r86", CubeListBuilder.create().texOffs(96, 453).addBox(-0.5F, -3.1716F, 0.3284F, 3.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Every texOffs plus box size above must stay within this 512×512 texture size.
        return LayerDefinition.create(meshdefinition, 512, 512);
    }

    /**
     * Only the "parts" subtree is drawn. The mesh root itself has no boxes, so nothing is lost.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, @NotNull VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }

    /**
     * Returning "parts" here makes resetPose and animate() in setupAnim reach every part built
     * under it.
     */
    @Override
    @NotNull
    public ModelPart root() {
        return parts;
    }

    /**
     * The order matters. Poses are reset first so keyframe offsets from the last frame do not
     * build up; the attack animation runs next; the wheel xRot values are written last, so they
     * override anything the animation set on those parts.
     */
    @Override
    public void setupAnim(BatteringRamEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // resetPose restores each part's PartPose from createBodyLayer, so wheels start at xRot 0
        // every frame.
        this.root().getAllParts().forEach(ModelPart::resetPose);

        // AnimationState only applies keyframes while it is started, so a ram not attacking keeps
        // its reset pose here.
        this.animate(entity.attackAnimationState, BatteringRamAnimation.ATTACK, ageInTicks);

        // Preview rendering sets the wheels flat and returns before touching the map. A previewed
        // entity therefore gets no entry and advances no angle.
        if (RenderingEntityTracker.isPreviewRendering()) {
            parts.getChild("parts_main").getChild("wheel_l1").xRot = 0.0f;
            parts.getChild("parts_main").getChild("wheel_l2").xRot = 0.0f;
            parts.getChild("parts_main").getChild("wheel_l3").xRot = 0.0f;
            parts.getChild("parts_main").getChild("wheel_r1").xRot = 0.0f;
            parts.getChild("parts_main").getChild("wheel_r2").xRot = 0.0f;
            parts.getChild("parts_main").getChild("wheel_r3").xRot = 0.0f;
            return;
        }
        UUID entityId = entity.getUUID();

        // First sight of a UUID creates zeroed angles with lastUpdateTime 0, so the step below
        // runs at once.
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, id -> new WheelRotationData());

        // Only X and Z are used, so vertical motion such as falling does not turn the wheels.
        double velocityX = entity.getDeltaMovement().x;
        double velocityZ = entity.getDeltaMovement().z;
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;

        // Compared against the squared speed, so the cut-off is a horizontal speed of 0.01 blocks
        // per tick (0.01² = 0.0001).
        double speedThreshold = 0.0001;

        float leftWheelRotationToAdd = 0;
        float rightWheelRotationToAdd = 0;

        // Wall-clock time, not ageInTicks, sets the interval, so steps depend on real time and
        // frame timing rather than game ticks.
        long currentTime = System.currentTimeMillis();
        long timeDelta = currentTime - rotationData.lastUpdateTime;
        boolean shouldUpdate = (timeDelta >= UPDATE_INTERVAL_MS);

        if (shouldUpdate) {
            // The timestamp moves forward even when nothing is added below, so a stationary ram
            // still restarts the interval.
            rotationData.lastUpdateTime = currentTime;
            if (speedSq > speedThreshold) {
                // wrapDegrees maps the yaw change into −180..180. A turn from 359° to 1° gives +2
                // rather than −358, so the turn direction is read correctly across the wrap.
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Speed times 35, negated. Moving at 0.2 blocks per tick gives −7 degrees per
                // step, which the negation at the xRot lines turns into +7° of xRot.
                float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35.0f;

                // While turning, the outer side turns faster. With −7 and a positive yaw change,
                // left adds −8.75 (1.25×) and right adds −3.5 (0.5×). A yaw change within ±0.1°
                // counts as straight, and both sides add −7.
                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = 1.25f * wheelRotationSpeed;
                    rightWheelRotationToAdd = 0.5f * wheelRotationSpeed;
                } else if (rotationDifference < -0.1) {
                    // The mirror case: a negative yaw change makes the right side the fast one.
                    leftWheelRotationToAdd = 0.5f * wheelRotationSpeed;
                    rightWheelRotationToAdd = 1.25f * wheelRotationSpeed;
                } else {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            } else {
                // Below the speed threshold only turning in place moves the wheels. The step is
                // the negated square root of the yaw change, so a 4° turn gives −2.
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                float wheelRotationSpeed = -(float) java.lang.Math.sqrt(java.lang.Math.abs(rotationDifference * 1f));

                // The two sides get opposite signs, so the wheels counter-rotate: with −2, left
                // adds −2 and right adds +2. A yaw change within ±0.5° leaves both additions at 0.
                if (rotationDifference > 0.5) {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                } else if (rotationDifference < -0.5) {
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            }

            // Totals are added across steps and never wrapped. Between steps the stored angle
            // stays fixed, and the frames in between redraw the same xRot.
            rotationData.leftWheelRotation += leftWheelRotationToAdd;
            rotationData.rightWheelRotation += rightWheelRotationToAdd;
        }

        // Looked up by name every frame, so these strings must match the names in createBodyLayer.
        ModelPart wheelLeft1 = this.parts.getChild("parts_main").getChild("wheel_l1");
        ModelPart wheelLeft2 = this.parts.getChild("parts_main").getChild("wheel_l2");
        ModelPart wheelLeft3 = this.parts.getChild("parts_main").getChild("wheel_l3");
        ModelPart wheelRight1 = this.parts.getChild("parts_main").getChild("wheel_r1");
        ModelPart wheelRight2 = this.parts.getChild("parts_main").getChild("wheel_r2");
        ModelPart wheelRight3 = this.parts.getChild("parts_main").getChild("wheel_r3");

        // 0.0174533 is π/180 and converts degrees to radians. The angle is negated first, so an
        // accumulated −7 becomes about +0.1222 rad. All three left wheels share one angle.
        wheelLeft1.xRot = (-rotationData.leftWheelRotation) * 0.0174533F;
        wheelLeft2.xRot = (-rotationData.leftWheelRotation) * 0.0174533F;
        wheelLeft3.xRot = (-rotationData.leftWheelRotation) * 0.0174533F;
        // The right wheels likewise share rightWheelRotation, so both sides stay in step within
        // each group of three.
        wheelRight1.xRot = (-rotationData.rightWheelRotation) * 0.0174533F;
        wheelRight2.xRot = (-rotationData.rightWheelRotation) * 0.0174533F;
        wheelRight3.xRot = (-rotationData.rightWheelRotation) * 0.0174533F;
    }
}
