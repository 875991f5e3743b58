/*
 * Defines and draws a fixed model made of a long octagonal tube, pitched by about 5 degrees, on a
 * separate frame of beams, posts and brackets. createBodyLayer builds the whole part tree once as
 * a MeshDefinition with a 512 by 512 texture. Once that layer is baked, its root ModelPart is
 * passed to the constructor, which keeps only the "parts" child. renderToBuffer and root both hand
 * out that one child, so every draw walks the same tree. Because setupAnim changes nothing, the
 * poses set at build time are the ones drawn; the only state is that final field, set once in the
 * constructor.
 */
package minelio.hundred_years_war.client.models.siege;

import net.minecraft.resources.ResourceLocation;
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
 * Client-only model of the bombard. Its geometry is built once in createBodyLayer and then drawn
 * as a fixed pose, because setupAnim never moves any part.
 */
public class GreatBombardModel extends HierarchicalModel<GreatBombardEntity> {
	/**
	 * Key that names this layer by namespace "hundred_years_war", path "great_bombard" and layer
	 * name "main". Whatever registers createBodyLayer and whatever bakes the ModelPart for the
	 * constructor have to use this same key to get this geometry.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "great_bombard"), "main");
	/**
	 * The only part this model keeps. Rendering and root both go through it, so every
	 * piece of geometry has to sit under "parts".
	 */
	private final ModelPart parts;

	/**
	 * Expects the baked root of the layer built by createBodyLayer. ModelPart.getChild throws when
	 * no child has the given name, so a root baked from another layer, or a renamed top-level
	 * part, fails here at construction rather than at draw time.
	 */
	public GreatBombardModel(ModelPart root) {
		this.parts = root.getChild("parts");
	}

	/**
	 * Builds the full part tree in model units, where Y grows downward and each PartPose places a
	 * part relative to its parent, with rotations in radians applied about that part's own origin.
	 * addOrReplaceChild replaces any earlier child of the same name under the same parent, so each
	 * cube_rN name has to stay distinct within its group or one face is silently dropped. Offsets
	 * chain, so moving a group moves every box beneath it. Under "parts" there are two branches:
	 * main_tube holds the tube and its bands, and other holds the frame.
	 */
	public static LayerDefinition createBodyLayer() {
		// The mesh root itself carries no boxes; the constructor keeps only the "parts" child
		// added to it below.
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The single top-level part that the constructor looks up by name. Its 24-unit offset
		// along Y is applied to everything beneath it, since all other parts hang from here.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Holds every tube section and band. Its x-rotation of -0.0873 rad (about 5 degrees) tilts
		// all of them together about the point (0, 2, -9) in parts space. The frame under "other"
		// is not beneath this node, so it stays level. Every ring and band pivots about the line y
		// = -17 in this part's space, which is the tube's axis.
		PartDefinition main_tube = parts.addOrReplaceChild("main_tube", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 2.0F, -9.0F, -0.0873F, 0.0F, 0.0F));

		// Turned half a turn (3.1416 rad) about Y and placed 60 units along Z, so its children's
		// local X and Z are negated: a local z of d lands at 60 - d in main_tube space. For
		// example, great_bombard4 at local z 15 with box depth -2..0 covers local 13..15, which is
		// main_tube z 45..47. The outer rear rings run from main_tube z 11 to 47, just behind
		// bone3 of the front tube at 7..10.
		PartDefinition rear_tube2 = main_tube.addOrReplaceChild("rear_tube2", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 60.0F, 0.0F, 3.1416F, 0.0F));

		// Each ring group repeats one pattern. The parent carries a face box spanning y 9 to 14,
		// so its inner side is 9 units from the group origin. Seven children with the same box,
		// zero offset and z-rotations of 90, 135, 180, -135, -90, -45 and 45 degrees copy it round
		// the axis. With the unrotated parent that makes eight faces 45 degrees apart, an octagon.
		// At radius 9 an octagon side is 2 × 9 × tan 22.5° ≈ 7.5 units, so the 12-wide faces
		// overlap at the corners instead of leaving gaps. This ring covers rear_tube2 z 20..22,
		// main_tube z 38..40.
		PartDefinition great_bombard3 = rear_tube2.addOrReplaceChild("great_bombard3", CubeListBuilder.create().texOffs(24, 407).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 23.0F));
		// Each child copies the parent's box exactly and only adds a rotation, so a size or depth
		// change on the parent has to be copied into all seven children or the octagon becomes
		// uneven. Each face reads its own texture region from its texOffs.
		great_bombard3.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(410, 132).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		great_bombard3.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(410, 125).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		great_bombard3.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(410, 118).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		great_bombard3.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(408, 355).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		great_bombard3.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(408, 348).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		great_bombard3.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(408, 341).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		great_bombard3.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(384, 264).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Wall ring 6 units thick radially (y 9 to 15). The parent box spans local z -5..-2 from
		// an origin at z 51, which is rear_tube2 z 46..49, or main_tube z 11..14 after the half
		// turn.
		PartDefinition bone4 = rear_tube2.addOrReplaceChild("bone4", CubeListBuilder.create().texOffs(404, 82).addBox(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 51.0F));
		// The children pivot 2 units further back (z -2) and start their box 2 units further
		// forward (z -3..0). So 51 - 2 - 3 = 46 to 51 - 2 + 0 = 49 matches the parent's 46..49
		// exactly. Changing either the pivot z or the box z needs the other adjusted by the same
		// amount.
		bone4.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(372, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone4.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(342, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone4.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(312, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone4.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(404, 109).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone4.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(404, 100).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone4.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(404, 91).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone4.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(404, 73).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Long wall section 3 units thick (radius 9 to 12). Parent box z 25..49 at origin z -3
		// covers rear_tube2 z 22..46, which after the half turn is main_tube z 14..38.
		PartDefinition bone5 = rear_tube2.addOrReplaceChild("bone5", CubeListBuilder.create().texOffs(312, 117).addBox(-5.0F, 9.0F, 25.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -3.0F));
		// Same compensation as bone4: a pivot at -3 - 2 = -5 plus box z 27..51 gives 22..46 again,
		// so these seven faces line up with the parent.
		bone5.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(0, 329).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone5.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(312, 63).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone5.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(312, 36).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone5.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(312, 9).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone5.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(324, 314).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone5.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(256, 314).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone5.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(312, 90).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Ring at radius 8.5 to 13.5 whose box covers local z -3..2 at origin 18. That is
		// rear_tube2 z 15..20 and main_tube z 40..45. An x of -5.5 with width 11 keeps the box
		// centred on the axis.
		PartDefinition bone6 = rear_tube2.addOrReplaceChild("bone6", CubeListBuilder.create().texOffs(384, 185).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 18.0F));
		bone6.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(384, 245).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		bone6.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(384, 235).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		bone6.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(384, 225).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		bone6.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(384, 215).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		bone6.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(384, 205).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		bone6.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(384, 195).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		bone6.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(384, 175).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Plate from radius 1 to 15 (y 1 to 15), so its eight faces close the tube end almost to
		// the axis. At origin 15 with depth -2..0 it covers main_tube z 45..47, the farthest rear
		// position of any ring.
		PartDefinition great_bombard4 = rear_tube2.addOrReplaceChild("great_bombard4", CubeListBuilder.create().texOffs(380, 137).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 15.0F));
		great_bombard4.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(30, 382).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		great_bombard4.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(0, 382).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		great_bombard4.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(158, 381).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		great_bombard4.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(128, 381).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		great_bombard4.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(98, 381).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		great_bombard4.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(68, 381).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		great_bombard4.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(380, 121).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Inner layer at radius 5 to 7, inside the 9-unit inner radius of the other rings. The
		// parent is offset x -38 and its box starts at x 33, so the box spans -5..5 about the
		// axis. It covers rear_tube2 z 34..58, which is main_tube z 2..26.
		PartDefinition bone7 = rear_tube2.addOrReplaceChild("bone7", CubeListBuilder.create().texOffs(136, 329).addBox(33.0F, 5.0F, 37.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offset(-38.0F, -17.0F, -3.0F));
		// The children undo the parent's x shift with +38 and move the pivot to z -3 + 10 = 7, so
		// their pivots lie on the axis. Box z 27..51 from 7 gives 34..58, matching the parent's
		// 37..61 from -3.
		bone7.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(0, 356).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 1.5708F));
		bone7.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(136, 355).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 2.3562F));
		bone7.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(68, 355).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -3.1416F));
		bone7.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(340, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -2.3562F));
		bone7.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(272, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -1.5708F));
		bone7.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(204, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -0.7854F));
		bone7.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(68, 329).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 0.7854F));

		// Unrotated and placed 39 units toward -Z from main_tube's origin, so its children keep
		// their own axis directions: a local z of d lands at d - 39 in main_tube space.
		PartDefinition front_tube = main_tube.addOrReplaceChild("front_tube", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, -39.0F));

		// Ring at radius 9 to 16 with local z -3..-1 from origin -7, which is front z -10..-8 and
		// main_tube z -49..-47.
		PartDefinition great_bombard2 = front_tube.addOrReplaceChild("great_bombard2", CubeListBuilder.create().texOffs(0, 398).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -7.0F));
		great_bombard2.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(402, 403).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		great_bombard2.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(402, 394).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		// Unlike its siblings, this child pivots at x 0.5 and its box starts at -6.0 rather than
		// -6.5. Under the 180-degree turn the box's x -6..7 becomes -7..6, and adding the pivot's
		// 0.5 gives -6.5..6.5. That is exactly where a pivot at x 0 with a box at -6.5 would put
		// it.
		great_bombard2.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(282, 402).addBox(-6.0F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		great_bombard2.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(252, 402).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		great_bombard2.addOrReplaceChild("cube_r47", CubeListBuilder.create().texOffs(398, 305).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		great_bombard2.addOrReplaceChild("cube_r48", CubeListBuilder.create().texOffs(30, 398).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		great_bombard2.addOrReplaceChild("cube_r49", CubeListBuilder.create().texOffs(150, 397).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Wall ring 6 units thick at origin z 51. Its box z -5..-2 covers front z 46..49, which is
		// main_tube z 7..10, where the front tube meets the rear rings.
		PartDefinition bone3 = front_tube.addOrReplaceChild("bone3", CubeListBuilder.create().texOffs(372, 395).addBox(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 51.0F));
		// Same arrangement as bone4, with the pivot back by 2 and the box forward by 2, so the
		// children stay at 46..49.
		bone3.addOrReplaceChild("cube_r50", CubeListBuilder.create().texOffs(120, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone3.addOrReplaceChild("cube_r51", CubeListBuilder.create().texOffs(90, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone3.addOrReplaceChild("cube_r52", CubeListBuilder.create().texOffs(60, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone3.addOrReplaceChild("cube_r53", CubeListBuilder.create().texOffs(396, 385).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone3.addOrReplaceChild("cube_r54", CubeListBuilder.create().texOffs(396, 376).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone3.addOrReplaceChild("cube_r55", CubeListBuilder.create().texOffs(396, 367).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone3.addOrReplaceChild("cube_r56", CubeListBuilder.create().texOffs(342, 395).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Longest wall section, radius 9 to 12. The parent box is 54 deep from z -5 at origin -3,
		// covering front z -8..46, which is main_tube z -47..7. Its outer face at radius 12 is
		// where the bands sit.
		PartDefinition bone2 = front_tube.addOrReplaceChild("bone2", CubeListBuilder.create().texOffs(128, 158).addBox(-5.0F, 9.0F, -5.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -3.0F));
		// Children start their box at z -3 from a pivot at -5 (origin -3 minus 2), which reaches
		// the same -8..46 as the parent.
		bone2.addOrReplaceChild("cube_r57", CubeListBuilder.create().texOffs(128, 272).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone2.addOrReplaceChild("cube_r58", CubeListBuilder.create().texOffs(0, 272).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone2.addOrReplaceChild("cube_r59", CubeListBuilder.create().texOffs(256, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone2.addOrReplaceChild("cube_r60", CubeListBuilder.create().texOffs(256, 158).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone2.addOrReplaceChild("cube_r61", CubeListBuilder.create().texOffs(128, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone2.addOrReplaceChild("cube_r62", CubeListBuilder.create().texOffs(0, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone2.addOrReplaceChild("cube_r63", CubeListBuilder.create().texOffs(0, 158).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Ring at radius 9 to 15 covering local z -3..2 at origin -12, which is front z -15..-10
		// and main_tube z -54..-49.
		PartDefinition bone = front_tube.addOrReplaceChild("bone", CubeListBuilder.create().texOffs(204, 329).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -12.0F));
		bone.addOrReplaceChild("cube_r64", CubeListBuilder.create().texOffs(384, 164).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		bone.addOrReplaceChild("cube_r65", CubeListBuilder.create().texOffs(384, 153).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		bone.addOrReplaceChild("cube_r66", CubeListBuilder.create().texOffs(382, 294).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		bone.addOrReplaceChild("cube_r67", CubeListBuilder.create().texOffs(382, 283).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		bone.addOrReplaceChild("cube_r68", CubeListBuilder.create().texOffs(382, 272).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		bone.addOrReplaceChild("cube_r69", CubeListBuilder.create().texOffs(346, 144).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		bone.addOrReplaceChild("cube_r70", CubeListBuilder.create().texOffs(312, 144).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Foremost ring, radius 9 to 16. Its box z -2..0 at origin -15 covers front z -17..-15,
		// which is main_tube z -56..-54. With the rings behind it (-54..-49, -49..-47, -47..7,
		// 7..10), the front tube runs without gaps from -56 to 10.
		PartDefinition great_bombard = front_tube.addOrReplaceChild("great_bombard", CubeListBuilder.create().texOffs(384, 255).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -15.0F));
		great_bombard.addOrReplaceChild("cube_r71", CubeListBuilder.create().texOffs(312, 395).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		great_bombard.addOrReplaceChild("cube_r72", CubeListBuilder.create().texOffs(282, 393).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		great_bombard.addOrReplaceChild("cube_r73", CubeListBuilder.create().texOffs(252, 393).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		great_bombard.addOrReplaceChild("cube_r74", CubeListBuilder.create().texOffs(392, 332).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		great_bombard.addOrReplaceChild("cube_r75", CubeListBuilder.create().texOffs(392, 323).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		great_bombard.addOrReplaceChild("cube_r76", CubeListBuilder.create().texOffs(392, 314).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		great_bombard.addOrReplaceChild("cube_r77", CubeListBuilder.create().texOffs(368, 305).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Thin band at radius 12 to 13 that lies on the outer face of bone2. It hangs directly
		// under main_tube, not under front_tube, so its z of -30 is in main_tube space, and the
		// box depth -5..-3 puts it at z -35..-33. It uses the same eight-face octagon as the
		// rings, but its children pivot half a unit off the axis.
		PartDefinition bone8 = main_tube.addOrReplaceChild("bone8", CubeListBuilder.create().texOffs(410, 145).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -30.0F));
		// Because the pivot sits at x 0.5, each child's box is shifted by that offset turned back
		// through the child's own angle. After rotation it then lands 12 units from the parent's
		// origin, like the base box. At 90 degrees the turned-back offset is (0, -0.5), and
		// subtracting it gives y 12.5 instead of 12. On z the pivot moves back 2 and the box
		// forward 2, so -2 - 3 = -5 to -3, as in the parent.
		bone8.addOrReplaceChild("cube_r78", CubeListBuilder.create().texOffs(412, 55).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		// At 135 degrees the turned-back offset is about (-0.3536, -0.3536), since 0.5 × cos 45° ≈
		// 0.3536. Subtracting it from (-5.5, 12) gives the -5.1464 and 12.3536 used here.
		bone8.addOrReplaceChild("cube_r79", CubeListBuilder.create().texOffs(412, 49).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone8.addOrReplaceChild("cube_r80", CubeListBuilder.create().texOffs(412, 43).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone8.addOrReplaceChild("cube_r81", CubeListBuilder.create().texOffs(412, 37).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone8.addOrReplaceChild("cube_r82", CubeListBuilder.create().texOffs(278, 411).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone8.addOrReplaceChild("cube_r83", CubeListBuilder.create().texOffs(252, 411).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		// At 45 degrees the turned-back offset is (0.3536, -0.3536), so the box moves to x -5.8536
		// and y 12.3536. Changing the band's radius or pivot means recomputing these corner values
		// for every angle, not just the parent's.
		bone8.addOrReplaceChild("cube_r84", CubeListBuilder.create().texOffs(410, 139).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Same band shape and child values as bone8; only the origin differs. z -20 with box
		// -5..-3 puts it at main_tube z -25..-23.
		PartDefinition bone9 = main_tube.addOrReplaceChild("bone9", CubeListBuilder.create().texOffs(412, 67).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -20.0F));
		bone9.addOrReplaceChild("cube_r85", CubeListBuilder.create().texOffs(414, 0).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone9.addOrReplaceChild("cube_r86", CubeListBuilder.create().texOffs(356, 413).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone9.addOrReplaceChild("cube_r87", CubeListBuilder.create().texOffs(330, 413).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone9.addOrReplaceChild("cube_r88", CubeListBuilder.create().texOffs(304, 413).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone9.addOrReplaceChild("cube_r89", CubeListBuilder.create().texOffs(402, 412).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone9.addOrReplaceChild("cube_r90", CubeListBuilder.create().texOffs(412, 264).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone9.addOrReplaceChild("cube_r91", CubeListBuilder.create().texOffs(412, 61).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Band at main_tube z -15..-13; its child boxes repeat bone8's compensated corners
		// exactly.
		PartDefinition bone10 = main_tube.addOrReplaceChild("bone10", CubeListBuilder.create().texOffs(414, 12).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -10.0F));
		bone10.addOrReplaceChild("cube_r92", CubeListBuilder.create().texOffs(414, 255).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone10.addOrReplaceChild("cube_r93", CubeListBuilder.create().texOffs(174, 414).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone10.addOrReplaceChild("cube_r94", CubeListBuilder.create().texOffs(414, 30).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone10.addOrReplaceChild("cube_r95", CubeListBuilder.create().texOffs(414, 24).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone10.addOrReplaceChild("cube_r96", CubeListBuilder.create().texOffs(24, 414).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone10.addOrReplaceChild("cube_r97", CubeListBuilder.create().texOffs(414, 18).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone10.addOrReplaceChild("cube_r98", CubeListBuilder.create().texOffs(414, 6).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Band at origin z 30, main_tube z 25..27. This lies over the rear section bone5 (14..38,
		// same 12-unit outer radius), not over the front tube.
		PartDefinition bone16 = main_tube.addOrReplaceChild("bone16", CubeListBuilder.create().texOffs(416, 181).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 30.0F));
		bone16.addOrReplaceChild("cube_r99", CubeListBuilder.create().texOffs(416, 217).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone16.addOrReplaceChild("cube_r100", CubeListBuilder.create().texOffs(416, 211).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone16.addOrReplaceChild("cube_r101", CubeListBuilder.create().texOffs(416, 205).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone16.addOrReplaceChild("cube_r102", CubeListBuilder.create().texOffs(416, 199).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone16.addOrReplaceChild("cube_r103", CubeListBuilder.create().texOffs(416, 193).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone16.addOrReplaceChild("cube_r104", CubeListBuilder.create().texOffs(416, 187).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone16.addOrReplaceChild("cube_r105", CubeListBuilder.create().texOffs(416, 175).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Frame branch. It hangs off parts with a zero offset and no rotation, so its children are
		// placed directly in parts space and do not share main_tube's tilt.
		PartDefinition other = parts.addOrReplaceChild("other", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		// All boxes on one part share that part's pose; this one carries eight, placed from origin
		// (0, -40, -13). The tilted beams and uprights below are its children, so moving this
		// origin moves them too.
		PartDefinition bone11 = other.addOrReplaceChild("bone11", CubeListBuilder.create().texOffs(312, 0).addBox(-23.0F, 36.0F, -18.0F, 46.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(256, 272).addBox(-27.0F, 32.0F, 55.0F, 54.0F, 8.0F, 9.0F, new CubeDeformation(0.0F)).texOffs(256, 289).addBox(-27.0F, 25.0F, 55.0F, 54.0F, 6.0F, 9.0F, new CubeDeformation(0.0F)).texOffs(380, 73).addBox(15.0F, 22.0F, 65.0F, 6.0F, 18.0F, 6.0F, new CubeDeformation(0.0F)).texOffs(380, 97).addBox(-20.0F, 22.0F, 65.0F, 6.0F, 18.0F, 6.0F, new CubeDeformation(0.0F)).texOffs(256, 304).addBox(-26.0F, -20.0F, -3.0F, 52.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)).texOffs(0, 407).addBox(-3.0F, -21.0F, -4.0F, 6.0F, 8.0F, 6.0F, new CubeDeformation(0.0F)).texOffs(416, 297).addBox(-3.0F, -4.0F, -2.0F, 6.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -40.0F, -13.0F));
		// Two 73-long beams under one tilt of -0.0436 rad (about 2.5 degrees). With pivot x -15,
		// the boxes at x -5..0 and 30..35 become -20..-15 and 15..20, a pair mirrored about x = 0.
		bone11.addOrReplaceChild("cube_r106", CubeListBuilder.create().texOffs(156, 79).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.0F)).texOffs(0, 79).addBox(30.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-15.0F, 33.0F, -1.0F, -0.0436F, 0.0F, 0.0F));
		// Same pair of beams as cube_r106 but 6 units further down (pivot y 39 instead of 33). It
		// has the same tilt, so the two pairs stay parallel.
		bone11.addOrReplaceChild("cube_r107", CubeListBuilder.create().texOffs(156, 0).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.0F)).texOffs(0, 0).addBox(30.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-15.0F, 39.0F, -1.0F, -0.0436F, 0.0F, 0.0F));
		// Pair of 7 × 14 × 12 blocks, mirrored the same way: pivot -15 turns x -6..1 and 29..36
		// into -21..-14 and 14..21.
		bone11.addOrReplaceChild("cube_r108", CubeListBuilder.create().texOffs(290, 367).addBox(-6.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F, new CubeDeformation(0.0F)).texOffs(252, 367).addBox(29.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-15.0F, 33.0F, 0.0F, -0.0436F, 0.0F, 0.0F));
		// A pivot at x -20.4 puts these two thin plates at -20.4..-19.4 and 19.6..20.6, so they
		// are only nearly mirrored.
		bone11.addOrReplaceChild("cube_r109", CubeListBuilder.create().texOffs(416, 223).addBox(0.0F, -10.0F, -15.0F, 1.0F, 11.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(382, 413).addBox(40.0F, -10.0F, -15.0F, 1.0F, 11.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-20.4F, 38.0F, 65.0F, -0.0436F, 0.0F, 0.0F));
		// Turned -90 degrees about Y at x -22.5; cube_r111 is its copy at +22.5 with the same
		// turn.
		bone11.addOrReplaceChild("cube_r110", CubeListBuilder.create().texOffs(416, 239).addBox(-0.5F, -5.0F, -3.0F, 1.0F, 11.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.5F, 32.4813F, 55.2295F, 0.0F, -1.5708F, 0.0F));
		bone11.addOrReplaceChild("cube_r111", CubeListBuilder.create().texOffs(188, 381).addBox(-0.5F, -5.0F, -3.0F, 1.0F, 11.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.5F, 32.4813F, 55.2295F, 0.0F, -1.5708F, 0.0F));
		// Here the pivot is at x +20 and the second box at -41, so the pair ends up at 14..21 and
		// -21..-14. cube_r113 builds the same mirrored pair from the other side, with pivot -15
		// and a box at +29.
		bone11.addOrReplaceChild("cube_r112", CubeListBuilder.create().texOffs(60, 406).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)).texOffs(104, 406).addBox(-41.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(20.0F, 35.0F, 42.0F, -0.0436F, 0.0F, 0.0F));
		bone11.addOrReplaceChild("cube_r113", CubeListBuilder.create().texOffs(82, 406).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)).texOffs(180, 397).addBox(29.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-15.0F, 34.0F, 14.0F, -0.0436F, 0.0F, 0.0F));

		// Rectangular frame in one part: two 12-tall posts at z -1..0 and 3..4, joined by 4-long
		// bars at y -1 and y 10. With offset x 0 and box x 1..2 it spans x 1..2.
		other.addOrReplaceChild("bone14", CubeListBuilder.create().texOffs(60, 382).addBox(1.0F, -1.0F, -1.0F, 1.0F, 12.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(200, 381).addBox(1.0F, -1.0F, 3.0F, 1.0F, 12.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(284, 417).addBox(1.0F, 10.0F, 0.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)).texOffs(294, 417).addBox(1.0F, -1.0F, 0.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -51.0F, -15.0F));

		// Mirror of bone14 across x = 0: offset -2 with box x 0..1 spans -2..-1. Each of its four
		// boxes has its own texture offset.
		other.addOrReplaceChild("bone15", CubeListBuilder.create().texOffs(64, 382).addBox(0.0F, -1.0F, -1.0F, 1.0F, 12.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(394, 413).addBox(0.0F, -1.0F, 3.0F, 1.0F, 12.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(418, 151).addBox(0.0F, 10.0F, 0.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)).texOffs(418, 156).addBox(0.0F, -1.0F, 0.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, -51.0F, -15.0F));

		// The origin's x of -0.5 shifts every box and child here, so the mirrored pieces use
		// values that cancel it. The 11-tall uprights at x 12.6536 and -12.6464 end up at about
		// 12.15..13.15 and -13.15..-12.15.
		PartDefinition bone17 = other.addOrReplaceChild("bone17", CubeListBuilder.create().texOffs(252, 417).addBox(-2.5F, -27.0F, -2.5F, 1.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)).texOffs(262, 417).addBox(2.5F, -27.0F, -2.5F, 1.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)).texOffs(408, 362).addBox(-1.5F, -25.0F, -1.5F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).texOffs(174, 406).addBox(0.0F, -15.0F, -1.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(398, 413).addBox(12.6536F, 4.8524F, 0.5F, 1.0F, 11.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(200, 414).addBox(-12.6464F, 4.8524F, 0.5F, 1.0F, 11.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(418, 161).addBox(0.0F, -10.0F, 0.0F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(-0.5F, -26.0F, -13.5F));
		// Rod 21 long, centred on its pivot and tilted by 0.6545 rad (about 37.5 degrees) about Z.
		// cube_r118 mirrors it with the opposite angle; its pivot at 6.8536 - 0.5 = 6.3536 faces
		// this one at -5.8464 - 0.5 = -6.3464.
		bone17.addOrReplaceChild("cube_r114", CubeListBuilder.create().texOffs(56, 407).addBox(-0.5F, -10.5F, -0.5F, 1.0F, 21.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.8464F, -3.1476F, 1.0F, 0.0F, 0.0F, 0.6545F));
		// Turned 90 degrees about Z, this 11-long rod lies horizontal. Its pivot x of 0.5001
		// cancels the group's -0.5, so it is centred at x 0.
		bone17.addOrReplaceChild("cube_r115", CubeListBuilder.create().texOffs(280, 417).addBox(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5001F, 23.5761F, 1.0F, 0.0F, 0.0F, 1.5708F));
		// Rod turned -0.7418 rad (about 42.5 degrees); cube_r117 uses the positive angle. Their
		// pivots at -8.4999 and 9.5001 become -8.9999 and 9.0001 once the group offset is added.
		bone17.addOrReplaceChild("cube_r116", CubeListBuilder.create().texOffs(276, 417).addBox(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.4999F, 19.5761F, 1.0F, 0.0F, 0.0F, -0.7418F));
		bone17.addOrReplaceChild("cube_r117", CubeListBuilder.create().texOffs(272, 417).addBox(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.5001F, 19.5761F, 1.0F, 0.0F, 0.0F, 0.7418F));
		bone17.addOrReplaceChild("cube_r118", CubeListBuilder.create().texOffs(52, 407).addBox(-0.5F, -10.5F, -0.5F, 1.0F, 21.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.8536F, -3.1476F, 1.0F, 0.0F, 0.0F, -0.6545F));

		// Side upright group at origin x 21, whose thin boxes span x 21.5..22.5. bone13 uses the
		// same boxes at origin -23 to span -22.5..-21.5, the mirror image, so a box change here
		// needs the matching change there.
		PartDefinition bone12 = other.addOrReplaceChild("bone12", CubeListBuilder.create().texOffs(380, 37).addBox(0.5F, 39.0F, -9.0F, 1.0F, 3.0F, 15.0F, new CubeDeformation(0.0F)).texOffs(126, 406).addBox(0.5F, 24.0F, -7.0F, 1.0F, 3.0F, 11.0F, new CubeDeformation(0.0F)).texOffs(238, 329).addBox(2.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)).texOffs(416, 270).addBox(-1.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offset(21.0F, -52.0F, -13.0F));
		// 58-long post rising from its pivot (box y -58..0), tilted by -0.1309 rad (about 7.5
		// degrees) about X. cube_r120 pivots 20 units further along z (8 against -12) with the
		// opposite tilt, so the two posts lean by equal and opposite angles.
		bone12.addOrReplaceChild("cube_r119", CubeListBuilder.create().texOffs(204, 367).addBox(-2.0F, -58.0F, -1.0F, 2.0F, 58.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 53.0F, -12.0F, -0.1309F, 0.0F, 0.0F));
		bone12.addOrReplaceChild("cube_r120", CubeListBuilder.create().texOffs(216, 367).addBox(-2.0F, -58.0F, -2.0F, 2.0F, 58.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 53.0F, 8.0F, 0.1309F, 0.0F, 0.0F));

		// Two equal 6 × 17 × 11 blocks; with offset -9, their x ranges are 9..15 and -14..-8.
		other.addOrReplaceChild("bone18", CubeListBuilder.create().texOffs(362, 367).addBox(18.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F, new CubeDeformation(0.0F)).texOffs(380, 9).addBox(-5.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offset(-9.0F, -1.0F, 53.0F));

		// Mirror of bone12 across x = 0, with identical boxes and child poses and only the origin
		// x and texture offsets changed.
		PartDefinition bone13 = other.addOrReplaceChild("bone13", CubeListBuilder.create().texOffs(380, 55).addBox(0.5F, 39.0F, -9.0F, 1.0F, 3.0F, 15.0F, new CubeDeformation(0.0F)).texOffs(150, 406).addBox(0.5F, 24.0F, -7.0F, 1.0F, 3.0F, 11.0F, new CubeDeformation(0.0F)).texOffs(416, 279).addBox(2.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)).texOffs(416, 288).addBox(-1.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offset(-23.0F, -52.0F, -13.0F));
		// Same pair of opposite-tilted posts as bone12, so both sides keep the same lean.
		bone13.addOrReplaceChild("cube_r121", CubeListBuilder.create().texOffs(240, 367).addBox(-2.0F, -58.0F, -1.0F, 2.0F, 58.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 53.0F, -12.0F, -0.1309F, 0.0F, 0.0F));
		bone13.addOrReplaceChild("cube_r122", CubeListBuilder.create().texOffs(228, 367).addBox(-2.0F, -58.0F, -2.0F, 2.0F, 58.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 53.0F, 8.0F, 0.1309F, 0.0F, 0.0F));

		// UVs are pixel offsets divided by these sizes, so every texOffs above is on a 512 by 512
		// grid. Each box's unfolded area has to stay inside it; for cube_r106, 156 + 2 × (5 + 73)
		// = 312 wide.
		return LayerDefinition.create(meshdefinition, 512, 512);
	}

	/**
	 * Draws only the baked "parts" tree with the given pose stack, buffer, light, overlay and
	 * packed colour. ModelPart.render walks the children recursively, so this one call covers
	 * every box built above.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	/**
	 * HierarchicalModel uses root() as the tree it searches and animates. Returning the same part
	 * that renderToBuffer draws keeps both in step, and the value is never null because the final
	 * field is set from getChild, which throws rather than returning null.
	 */
	@NotNull
	@Override
	public ModelPart root() {
		return parts;
	}

	/**
	 * A rotation set on main_tube here would swing the whole tube with all its rings and bands,
	 * while the frame under "other" would stay put, since the two branches share only the
	 * top-level part.
	 */
	@Override
	public void setupAnim(GreatBombardEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
}
