/*
 * Builds and renders the fixed 3D mesh for the bombard entity out of axis-aligned boxes.
 * createBodyLayer describes the whole tree once: a root group "parts" that holds a tilted "cannon"
 * and a "mount". The cannon holds barrel boxes, five ring groups and three belt groups, and every
 * box maps onto a 256 by 256 texture. The game bakes that definition under LAYER_LOCATION and
 * passes the baked root to the constructor, which keeps only the "parts" child. Rendering and root
 * lookups both go through that child, and setupAnim moves nothing, so every box is drawn at the
 * pose fixed here.
 */
package minelio.hundred_years_war.client.models.siege;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.siege.BombardEntity;

/**
 * Model for BombardEntity; the type parameter sets which entity type setupAnim receives.
 */
public class BombardModel extends HierarchicalModel<BombardEntity> {
	/**
	 * Key that pairs this model with its baked layer. The same key must be registered together
	 * with createBodyLayer, so that the ModelPart later passed to the constructor was built from
	 * this mesh. Namespace, path and layer name together form the key, so changing any one of them
	 * needs the registration and the renderer lookups to change with it.
	 */
	public static final ModelLayerLocation LAYER_LOCATION =
			new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
					"bombard"), "main"); // 模型路径
	/**
	 * The baked "parts" group, which owns every box in the model as a descendant; render draws it
	 * and root() returns it.
	 */
	private final ModelPart parts;

	/**
	 * Receives the baked root of the layer defined in createBodyLayer and builds no geometry
	 * itself.
	 */
	public BombardModel(ModelPart root) {
		// The lookup is by name, so this string must stay identical to the child name added in
		// createBodyLayer; the top-level root itself is not kept.
		this.parts = root.getChild("parts");
	}

	/**
	 * Declares the full part tree with pivots, rotations in radians and texture offsets; the
	 * result is baked into the ModelPart tree that the constructor later receives.
	 */
	public static LayerDefinition createBodyLayer() {
		// The mesh root becomes the baked top-level part; the constructor keeps only its "parts"
		// child.
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Empty group that carries only a pivot 24 units along Y. In entity model space Y grows
		// downward and 24 is the usual ground line, so every child coordinate below is measured
		// from there. addOrReplaceChild replaces any existing child of the same name, so each name
		// must be unique within its parent.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Barrel group, pitched by -0.1745 rad (about -10 degrees) around X together with all its
		// children. Its own twenty boxes form ten pairs, each a 3x1x3 plate with a 1x1x1 stud
		// centred on its upper face (stud Y 1.4248 to 2.4248, plate 2.4248 to 3.4248, smaller Y
		// being higher). Five pairs sit on each side in matching Z rows. The plate centres at X
		// 8.35 and -8.65, plus the 0.15 pivot, land at +8.5 and -8.5, symmetric about the centre
		// line.
		PartDefinition cannon = parts.addOrReplaceChild("cannon", CubeListBuilder.create().texOffs(136, 57).addBox(6.85F, 2.4248F, 28.3972F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(24, 122).addBox(7.85F, 1.4248F, 29.3972F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
						.texOffs(124, 57).addBox(6.85F, 2.4248F, 14.3972F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(68, 122).addBox(7.85F, 1.4248F, 15.3972F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
						.texOffs(140, 73).addBox(6.85F, 2.4248F, -1.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(18, 146).addBox(7.85F, 1.4248F, -0.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
						.texOffs(106, 153).addBox(6.85F, 2.4248F, -14.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(148, 57).addBox(7.85F, 1.4248F, -13.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
						.texOffs(118, 153).addBox(6.85F, 2.4248F, -27.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(68, 149).addBox(7.85F, 1.4248F, -26.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
						.texOffs(92, 154).addBox(-9.15F, 1.4248F, 29.3972F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
						.texOffs(128, 75).addBox(-10.15F, 2.4248F, 14.3972F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(14, 155).addBox(-9.15F, 1.4248F, 15.3972F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
						.texOffs(68, 154).addBox(-10.15F, 2.4248F, -1.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(60, 163).addBox(-9.15F, 1.4248F, -0.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
						.texOffs(80, 154).addBox(-10.15F, 2.4248F, -14.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(64, 163).addBox(-9.15F, 1.4248F, -13.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
						.texOffs(154, 152).addBox(-10.15F, 2.4248F, -27.6028F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(68, 163).addBox(-9.15F, 1.4248F, -26.6028F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
						.texOffs(130, 153).addBox(-10.15F, 2.4248F, 28.3972F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.15F, -8.0718F, 0.4234F, -0.1745F, 0.0F, 0.0F));

		// Largest box, 73 by 5 by 16. The -1.5708 rad (-90 degree) turn about Y lays its 73-unit X
		// length along the cannon's Z axis. Its texture block shows the box UV rule: a w,h,d box
		// needs 2(w+d) by d+h texels, here 2(73+16)=178 by 16+5=21 from offset (0,0). That fills
		// rows 0 to 20, which is why the mount's first box can start at row 21 without overlap.
		cannon.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(0, 0).addBox(-22.7389F, -10.944F, -7.0F, 73.0F, 5.0F, 16.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.85F, 10.8944F, -9.2555F, 0.0F, -1.5708F, 0.0F));

		// Same 44-unit run and -90 degree Y turn as cube_r3, but with the pivot one unit lower in
		// Y (11.8944 against 10.8944), so this 8-wide strip sits directly beneath cube_r3's
		// 10-wide lower slab.
		cannon.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(0, 70).addBox(-33.7389F, -11.944F, -4.0F, 44.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.15F, 11.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		// Two slabs on one pivot: the lower one at box Y -11.944 and the upper one ten units above
		// at -21.944. The gap between them, Y -20.944 to -11.944, is exactly the 9-unit height of
		// the wall boxes in cube_r5 and cube_r7.
		cannon.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(0, 50).addBox(-33.7389F, -11.944F, -5.0F, 44.0F, 1.0F, 10.0F, new CubeDeformation(0.0F))
						.texOffs(0, 61).addBox(-33.7389F, -21.944F, -4.0F, 44.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.15F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		// Two stacked boxes at box X 13.2611 to 27.2611, which the Y turn maps onto the barrel's
		// length. The 2-unit 14x10 cap (Y -23.944 to -21.944) sits directly on top of the 13-unit
		// 14x14 block (Y -21.944 to -8.944).
		cannon.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(104, 61).addBox(13.2611F, -23.944F, -5.0F, 14.0F, 2.0F, 10.0F, new CubeDeformation(0.0F))
						.texOffs(108, 21).addBox(13.2611F, -21.944F, -7.0F, 14.0F, 13.0F, 14.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.15F, 10.8944F, -4.2555F, 0.0F, -1.5708F, 0.0F));

		// Wall box on the shared pivot line. cube_r5 and cube_r7 match in size and Y range but use
		// box Z -6 to -5 and 5 to 6 with pivot X -1.15 and 0.85; after the 90 degree turn they
		// become two opposite sides between cube_r3's slabs.
		cannon.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(0, 89).addBox(-33.7389F, -20.944F, -6.0F, 44.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.15F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		// The only unrotated child here, so its 17-unit depth runs straight along Z. Box X -7 to 7
		// around pivot X -0.15, plus the cannon's 0.15, centres it at 0 like the plate pairs, and
		// pivot Z 30.7445 puts it at the high-Z end next to the last plate row.
		cannon.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(90, 79).addBox(-7.0F, -18.944F, -7.7389F, 14.0F, 14.0F, 17.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-0.15F, 4.8944F, 30.7445F, 0.0F, 0.0F, 0.0F));

		// Mirror of cube_r5 across the pivot line: box Z 5 to 6 instead of -6 to -5, and pivot X
		// 0.85 instead of -1.15.
		cannon.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(0, 79).addBox(-33.7389F, -20.944F, 5.0F, 44.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.85F, 10.8944F, -1.2555F, 0.0F, -1.5708F, 0.0F));

		// ring1 to ring5 share pivot X -11.15 and Y 10.8944 and differ in pivot Z (-1.2555,
		// 6.7445, -19.2555, -33.2555, -39.2555). Each holds the same five-box outline: two 9-tall
		// side pieces, two 1x1 edge strips and an 8-wide top. Their X length (6, 4, 11, 6 and 5 by
		// group) becomes the ring's extent along the barrel after the -90 degree Y turn.
		PartDefinition ring1 = cannon.addOrReplaceChild("ring1", CubeListBuilder.create(), PartPose.offset(-11.15F, 10.8944F, -1.2555F));

		// The five children in a ring group differ only in pivot: 0 and 11 for the side pieces, 1
		// and 10 one unit up for the edge strips, and 11 one unit up for the top, whose box also
		// starts one unit higher (Y -21.944). This keeps the cross-section identical in every ring
		// group.
		ring1.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(152, 57).addBox(-1.7389F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring1.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(152, 107).addBox(-1.7389F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring1.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(0, 113).addBox(-1.7389F, -21.944F, -4.0F, 6.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring1.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(72, 108).addBox(-1.7389F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring1.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(54, 149).addBox(-1.7389F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// ring2 uses 4-unit pieces and, unlike the other ring groups, adds two more children,
		// cube_r16 and cube_r17.
		PartDefinition ring2 = cannon.addOrReplaceChild("ring2", CubeListBuilder.create(), PartPose.offset(-11.15F, 10.8944F, 6.7445F));

		ring2.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(96, 153).addBox(-1.7389F, -20.944F, -6.0F, 4.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring2.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(160, 141).addBox(-1.7389F, -20.944F, -6.0F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring2.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(144, 143).addBox(-1.7389F, -21.944F, -4.0F, 4.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// 14-unit bars with box X from -11.7389, pivoted 14 units further along Z and two units
		// higher than the side pieces; cube_r16 at pivot X 11 and cube_r17 at 0 line up with the
		// two side pieces.
		ring2.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(5, 170).addBox(-11.7389F, -20.944F, -6.0F, 14.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(11.0F, -2.0F, 14.0F, 0.0F, -1.5708F, 0.0F));

		ring2.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(87, 170).addBox(-11.7389F, -20.944F, -6.0F, 14.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -2.0F, 14.0F, 0.0F, -1.5708F, 0.0F));

		ring2.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(130, 73).addBox(-1.7389F, -20.944F, -6.0F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring2.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(144, 152).addBox(-1.7389F, -20.944F, -6.0F, 4.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		PartDefinition ring3 = cannon.addOrReplaceChild("ring3", CubeListBuilder.create(), PartPose.offset(-11.15F, 10.8944F, -19.2555F));

		ring3.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(120, 143).addBox(-1.7389F, -20.944F, -6.0F, 11.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(104, 77).addBox(-1.7389F, -20.944F, -6.0F, 11.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(108, 48).addBox(-1.7389F, -21.944F, -4.0F, 11.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(104, 75).addBox(-1.7389F, -20.944F, -6.0F, 11.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring3.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(96, 143).addBox(-1.7389F, -20.944F, -6.0F, 11.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// ring4 and ring5 start their boxes at X 4.2611 instead of -1.7389, which moves each piece
		// 6 units along the barrel relative to its pivot.
		PartDefinition ring4 = cannon.addOrReplaceChild("ring4", CubeListBuilder.create(), PartPose.offset(-11.15F, 10.8944F, -33.2555F));

		ring4.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(152, 77).addBox(4.2611F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(154, 156).addBox(4.2611F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(112, 110).addBox(4.2611F, -21.944F, -4.0F, 6.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(0, 155).addBox(4.2611F, -20.944F, -6.0F, 6.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring4.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(152, 67).addBox(4.2611F, -20.944F, -6.0F, 6.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		PartDefinition ring5 = cannon.addOrReplaceChild("ring5", CubeListBuilder.create(), PartPose.offset(-11.15F, 10.8944F, -39.2555F));

		ring5.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(152, 97).addBox(4.2611F, -20.944F, -6.0F, 5.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(160, 139).addBox(4.2611F, -20.944F, -6.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(1.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(140, 110).addBox(4.2611F, -21.944F, -4.0F, 5.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(11.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(140, 77).addBox(4.2611F, -20.944F, -6.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(10.0F, -1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		ring5.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(152, 87).addBox(4.2611F, -20.944F, -6.0F, 5.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(11.0F, 0.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// belt6, belt2 and belt5 are copies of one assembly with identical boxes and texture
		// offsets, placed at pivot Z -32.9555, -19.9555 and -6.9555, thirteen units apart. The two
		// 1x1x3 boxes have centres at X -2.1 and -18.9. With pivot X 10.35 they land at 8.25 and
		// -8.55, and the cannon's 0.15 pivot shifts these to +8.4 and -8.4. Because the texture
		// offsets are shared, repainting one of these regions changes all three copies.
		PartDefinition belt6 = cannon.addOrReplaceChild("belt6", CubeListBuilder.create().texOffs(146, 162).addBox(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(40, 163).addBox(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)),
				PartPose.offset(10.35F, 2.9944F, -32.9555F));

		// belt7 and belt8 are both turned -90 degrees about Y and sit four units apart in Z (8.4
		// and 4.4); each carries one 1x1x8 bar and two bone groups.
		PartDefinition belt7 = belt6.addOrReplaceChild("belt7", CubeListBuilder.create().texOffs(18, 149).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

		// Each strap has a pair of bone groups at pivot Z -9.2 and 9.2. The second group is also
		// turned 3.1416 rad (180 degrees) about Y and moved one unit in X, so it repeats the same
		// three boxes facing the other way.
		PartDefinition bone10 = belt7.addOrReplaceChild("bone10", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		// The three boxes in each bone group form a bent strap: a 4-long piece turned 1.5708 rad
		// (90 degrees) about X, an 11-long piece turned 1.3788 rad (about 79 degrees) and a 4-long
		// piece turned 0.7854 rad (45 degrees).
		bone10.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(106, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone10.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(112, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone10.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(106, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone11 = belt7.addOrReplaceChild("bone11", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone11.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(126, 162).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone11.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(72, 142).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone11.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(116, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Same geometry as belt7 but with a different bar texture offset and different bone
		// texture offsets, so the two straps in one group can be painted differently.
		PartDefinition belt8 = belt6.addOrReplaceChild("belt8", CubeListBuilder.create().texOffs(52, 113).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

		PartDefinition bone12 = belt8.addOrReplaceChild("bone12", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		bone12.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(126, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone12.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(24, 125).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone12.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(116, 157).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone13 = belt8.addOrReplaceChild("bone13", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone13.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(30, 163).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone13.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(136, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone13.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(20, 163).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Second copy of the belt assembly, thirteen units along Z from belt6; the child names and
		// cube numbers change, but every size, pose and texture offset matches belt6.
		PartDefinition belt2 = cannon.addOrReplaceChild("belt2", CubeListBuilder.create().texOffs(146, 162).addBox(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(40, 163).addBox(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)),
				PartPose.offset(10.35F, 2.9944F, -19.9555F));

		PartDefinition belt3 = belt2.addOrReplaceChild("belt3", CubeListBuilder.create().texOffs(18, 149).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

		PartDefinition bone2 = belt3.addOrReplaceChild("bone2", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		bone2.addOrReplaceChild("cube_r47", CubeListBuilder.create().texOffs(106, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone2.addOrReplaceChild("cube_r48", CubeListBuilder.create().texOffs(112, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone2.addOrReplaceChild("cube_r49", CubeListBuilder.create().texOffs(106, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone3 = belt3.addOrReplaceChild("bone3", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone3.addOrReplaceChild("cube_r50", CubeListBuilder.create().texOffs(126, 162).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone3.addOrReplaceChild("cube_r51", CubeListBuilder.create().texOffs(72, 142).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone3.addOrReplaceChild("cube_r52", CubeListBuilder.create().texOffs(116, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition belt4 = belt2.addOrReplaceChild("belt4", CubeListBuilder.create().texOffs(52, 113).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

		PartDefinition bone4 = belt4.addOrReplaceChild("bone4", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		bone4.addOrReplaceChild("cube_r53", CubeListBuilder.create().texOffs(126, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone4.addOrReplaceChild("cube_r54", CubeListBuilder.create().texOffs(24, 125).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone4.addOrReplaceChild("cube_r55", CubeListBuilder.create().texOffs(116, 157).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone5 = belt4.addOrReplaceChild("bone5", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone5.addOrReplaceChild("cube_r56", CubeListBuilder.create().texOffs(30, 163).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone5.addOrReplaceChild("cube_r57", CubeListBuilder.create().texOffs(136, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone5.addOrReplaceChild("cube_r58", CubeListBuilder.create().texOffs(20, 163).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Third copy, another thirteen units along Z at -6.9555. A geometry change to one belt
		// group has to be repeated in the other two to keep them alike.
		PartDefinition belt5 = cannon.addOrReplaceChild("belt5", CubeListBuilder.create().texOffs(146, 162).addBox(-2.6F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
						.texOffs(40, 163).addBox(-19.4F, 0.5F, 5.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)),
				PartPose.offset(10.35F, 2.9944F, -6.9555F));

		PartDefinition belt9 = belt5.addOrReplaceChild("belt9", CubeListBuilder.create().texOffs(18, 149).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-10.5F, -5.95F, 8.4F, 0.0F, -1.5708F, 0.0F));

		PartDefinition bone6 = belt9.addOrReplaceChild("bone6", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		bone6.addOrReplaceChild("cube_r59", CubeListBuilder.create().texOffs(106, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone6.addOrReplaceChild("cube_r60", CubeListBuilder.create().texOffs(112, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone6.addOrReplaceChild("cube_r61", CubeListBuilder.create().texOffs(106, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone7 = belt9.addOrReplaceChild("bone7", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone7.addOrReplaceChild("cube_r62", CubeListBuilder.create().texOffs(126, 162).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone7.addOrReplaceChild("cube_r63", CubeListBuilder.create().texOffs(72, 142).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone7.addOrReplaceChild("cube_r64", CubeListBuilder.create().texOffs(116, 162).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition belt10 = belt5.addOrReplaceChild("belt10", CubeListBuilder.create().texOffs(52, 113).addBox(0.0F, -10.15F, -4.0F, 1.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-10.5F, -5.95F, 4.4F, 0.0F, -1.5708F, 0.0F));

		PartDefinition bone8 = belt10.addOrReplaceChild("bone8", CubeListBuilder.create(), PartPose.offset(0.0F, 9.15F, -9.2F));

		bone8.addOrReplaceChild("cube_r65", CubeListBuilder.create().texOffs(126, 157).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone8.addOrReplaceChild("cube_r66", CubeListBuilder.create().texOffs(24, 125).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone8.addOrReplaceChild("cube_r67", CubeListBuilder.create().texOffs(116, 157).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone9 = belt10.addOrReplaceChild("bone9", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, 9.15F, 9.2F, 0.0F, 3.1416F, 0.0F));

		bone9.addOrReplaceChild("cube_r68", CubeListBuilder.create().texOffs(30, 163).addBox(0.0F, -0.5F, 2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, 0.3F, 0.8F, 1.5708F, 0.0F, 0.0F));

		bone9.addOrReplaceChild("cube_r69", CubeListBuilder.create().texOffs(136, 119).addBox(1.0F, 0.0F, -11.0F, 1.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3788F, 0.0F, 0.0F));

		bone9.addOrReplaceChild("cube_r70", CubeListBuilder.create().texOffs(20, 163).addBox(0.0F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
				PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// The stand hangs from parts rather than from cannon, so the cannon's -10 degree tilt does
		// not reach it. Pivot X -13 centres it: the 30-wide lower beam spans X -2 to 28, and the
		// two 5x25x5 posts at X -1 and 22 have centres 1.5 and 24.5. Both the beam and the posts
		// centre on 13.
		parts.addOrReplaceChild("mount", CubeListBuilder.create().texOffs(2, 21).addBox(-9.0F, -13.0F, 57.9F, 45.0F, 22.0F, 5.0F, new CubeDeformation(0.0F))
						.texOffs(72, 110).addBox(-1.0F, -16.0F, 62.9F, 5.0F, 25.0F, 5.0F, new CubeDeformation(0.0F))
						.texOffs(92, 110).addBox(22.0F, -16.0F, 62.9F, 5.0F, 25.0F, 5.0F, new CubeDeformation(0.0F))
						.texOffs(0, 99).addBox(-2.0F, 1.0F, -5.1F, 30.0F, 8.0F, 6.0F, new CubeDeformation(0.0F))
						.texOffs(108, 57).addBox(20.0F, 0.0F, -3.1F, 6.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
						.texOffs(52, 122).addBox(0.0F, 0.0F, -3.1F, 6.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)),
				PartPose.offset(-13.0F, -9.0F, -19.9F));


		// The 256 by 256 size must match the texture the renderer binds, since each texOffs above
		// is turned into UV coordinates using these dimensions. The highest region, cube_r16's 30
		// by 2 block from (5,170), ends at (35,172) and still fits.
		return LayerDefinition.create(meshdefinition, 256, 256);
	}

	/**
	 * Leaves every part at the pose given in createBodyLayer on every frame, so none of the entity
	 * values passed in change the drawn shape.
	 */
	@Override
	public void setupAnim(BombardEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}

	/**
	 * Draws the "parts" group, and through ModelPart's recursive render each descendant box,
	 * applying every part's pivot and rotation on the pose stack.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Light, overlay and color are passed on unchanged, so every box gets the same lighting
		// and tint.
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	/**
	 * HierarchicalModel treats the returned part as the top of the tree, for example when it
	 * searches descendants by name.
	 */
	@Override
	public @NotNull ModelPart root() {
		// Returns the "parts" child rather than the baked top-level root, so name searches start
		// one level down; cannon, mount and everything below them stay reachable from here.
		return parts;
	}
}
