package minelio.hundred_years_war.models.siege;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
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
 * Client-only model of the bombard. Its geometry is built once in createBodyLayer and then drawn
 * as a fixed pose, because method_2819 never moves any part.
 */
@Environment(EnvType.CLIENT)
public class GreatBombardModel extends class_5597<GreatBombardEntity> {
	/**
	 * Layer key "hundred_years_war:great_bombard" with the layer name "main". The renderer must
	 * bake this layer to get the root that the constructor reads.
	 */
	public static final class_5601 LAYER_LOCATION = new class_5601(new class_2960("hundred_years_war", "great_bombard"), "main");
	/**
	 * The only part this model keeps. Rendering and method_32008 both go through it, so every
	 * piece of geometry has to sit under "parts".
	 */
	private final class_630 parts;

	/**
	 * root is the baked form of createBodyLayer's mesh.
	 */
	public GreatBombardModel(class_630 root) {
		// The lookup is by name and must match the "parts" string in createBodyLayer exactly.
		// Renaming only one side makes the lookup fail when the model is built.
		this.parts = root.method_32086("parts");
	}

	/**
	 * Builds the full static mesh. Each child is added by name under its parent, so sibling names
	 * must stay unique or a later addition replaces an earlier one. Child transforms are relative
	 * to the parent's pivot and rotation, which means moving a parent moves its whole subtree.
	 */
	public static class_5607 createBodyLayer() {
		class_5609 meshdefinition = new class_5609();
		class_5610 partdefinition = meshdefinition.method_32111();

		// A pivot of y = 24 puts the model's origin at the usual entity-model ground offset. Every
		// child below is positioned relative to this point, so the negative y values further down
		// lift parts upward.
		class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(), class_5603.method_32090(0.0F, 24.0F, 0.0F));

		// The barrel group's x rotation of -0.0873 rad is about -5 degrees. This tilts the front
		// and rear tubes and the bone8-10 and bone16 bands together.
		class_5610 main_tube = parts.method_32117("main_tube", class_5606.method_32108(), class_5603.method_32091(0.0F, 2.0F, -9.0F, -0.0873F, 0.0F, 0.0F));

		// The y rotation of 3.1416 rad (pi) turns this subtree to face the opposite way, and the
		// pivot sits 60 units back along z. As a result, the z offsets of the children below count
		// in the reversed direction.
		class_5610 rear_tube2 = main_tube.method_32117("rear_tube2", class_5606.method_32108(), class_5603.method_32091(0.0F, 0.0F, 60.0F, 0.0F, 3.1416F, 0.0F));

		// Each ring in this file follows the same pattern. It is one base cuboid plus seven copies
		// rotated about z by pi/4 steps: pi/2, 3pi/4, pi, -3pi/4, -pi/2 and -pi/4 on the copies,
		// and 0 on the base. Together the eight staves close an octagon. Removing or mis-angling
		// one copy leaves a visible gap in the barrel.
		class_5610 great_bombard3 = rear_tube2.method_32117("great_bombard3", class_5606.method_32108().method_32101(24, 407).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 23.0F));
		// Every stave gets its own UV origin, so each face samples its own region of the texture
		// sheet. Two staves with the same UV would show identical texture.
		great_bombard3.method_32117("cube_r1", class_5606.method_32108().method_32101(410, 132).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		great_bombard3.method_32117("cube_r2", class_5606.method_32108().method_32101(410, 125).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		great_bombard3.method_32117("cube_r3", class_5606.method_32108().method_32101(410, 118).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		great_bombard3.method_32117("cube_r4", class_5606.method_32108().method_32101(408, 355).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		great_bombard3.method_32117("cube_r5", class_5606.method_32108().method_32101(408, 348).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		great_bombard3.method_32117("cube_r6", class_5606.method_32108().method_32101(408, 341).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		great_bombard3.method_32117("cube_r7", class_5606.method_32108().method_32101(384, 264).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		class_5610 bone4 = rear_tube2.method_32117("bone4", class_5606.method_32108().method_32101(404, 82).method_32098(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 51.0F));
		// In this ring the copies are pivoted at z = -2 while the base's cuboid starts at z = -5
		// and theirs at z = -3. That combination keeps all eight staves aligned on the same z
		// span.
		bone4.method_32117("cube_r8", class_5606.method_32108().method_32101(372, 404).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone4.method_32117("cube_r9", class_5606.method_32108().method_32101(342, 404).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone4.method_32117("cube_r10", class_5606.method_32108().method_32101(312, 404).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone4.method_32117("cube_r11", class_5606.method_32108().method_32101(404, 109).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone4.method_32117("cube_r12", class_5606.method_32108().method_32101(404, 100).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone4.method_32117("cube_r13", class_5606.method_32108().method_32101(404, 91).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone4.method_32117("cube_r14", class_5606.method_32108().method_32101(404, 73).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Long staves are 24 deep. Their UV footprint is 2*(24+10) = 68 wide and 24+3 = 27 tall,
		// which must fit within the 512x512 sheet at each UV origin.
		class_5610 bone5 = rear_tube2.method_32117("bone5", class_5606.method_32108().method_32101(312, 117).method_32098(-5.0F, 9.0F, 25.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -3.0F));
		bone5.method_32117("cube_r15", class_5606.method_32108().method_32101(0, 329).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone5.method_32117("cube_r16", class_5606.method_32108().method_32101(312, 63).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone5.method_32117("cube_r17", class_5606.method_32108().method_32101(312, 36).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone5.method_32117("cube_r18", class_5606.method_32108().method_32101(312, 9).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone5.method_32117("cube_r19", class_5606.method_32108().method_32101(324, 314).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone5.method_32117("cube_r20", class_5606.method_32108().method_32101(256, 314).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone5.method_32117("cube_r21", class_5606.method_32108().method_32101(312, 90).method_32098(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		class_5610 bone6 = rear_tube2.method_32117("bone6", class_5606.method_32108().method_32101(384, 185).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 18.0F));
		bone6.method_32117("cube_r22", class_5606.method_32108().method_32101(384, 245).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		bone6.method_32117("cube_r23", class_5606.method_32108().method_32101(384, 235).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		bone6.method_32117("cube_r24", class_5606.method_32108().method_32101(384, 225).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		bone6.method_32117("cube_r25", class_5606.method_32108().method_32101(384, 215).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		bone6.method_32117("cube_r26", class_5606.method_32108().method_32101(384, 205).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		bone6.method_32117("cube_r27", class_5606.method_32108().method_32101(384, 195).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		bone6.method_32117("cube_r28", class_5606.method_32108().method_32101(384, 175).method_32098(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		class_5610 great_bombard4 = rear_tube2.method_32117("great_bombard4", class_5606.method_32108().method_32101(380, 137).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 15.0F));
		great_bombard4.method_32117("cube_r29", class_5606.method_32108().method_32101(30, 382).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		great_bombard4.method_32117("cube_r30", class_5606.method_32108().method_32101(0, 382).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		great_bombard4.method_32117("cube_r31", class_5606.method_32108().method_32101(158, 381).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		great_bombard4.method_32117("cube_r32", class_5606.method_32108().method_32101(128, 381).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		great_bombard4.method_32117("cube_r33", class_5606.method_32108().method_32101(98, 381).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		great_bombard4.method_32117("cube_r34", class_5606.method_32108().method_32101(68, 381).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		great_bombard4.method_32117("cube_r35", class_5606.method_32108().method_32101(380, 121).method_32098(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// The base is shifted by x = -38 in its pivot and +38 in its cuboid, and the copies pivot
		// at x = 38. The net effect puts the ring's rotation axis on the barrel centre line.
		// Changing one of these offsets without the others moves the staves off-axis.
		class_5610 bone7 = rear_tube2.method_32117("bone7", class_5606.method_32108().method_32101(136, 329).method_32098(33.0F, 5.0F, 37.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32090(-38.0F, -17.0F, -3.0F));
		bone7.method_32117("cube_r36", class_5606.method_32108().method_32101(0, 356).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 1.5708F));
		bone7.method_32117("cube_r37", class_5606.method_32108().method_32101(136, 355).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 2.3562F));
		bone7.method_32117("cube_r38", class_5606.method_32108().method_32101(68, 355).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -3.1416F));
		bone7.method_32117("cube_r39", class_5606.method_32108().method_32101(340, 341).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -2.3562F));
		bone7.method_32117("cube_r40", class_5606.method_32108().method_32101(272, 341).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -1.5708F));
		bone7.method_32117("cube_r41", class_5606.method_32108().method_32101(204, 341).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -0.7854F));
		bone7.method_32117("cube_r42", class_5606.method_32108().method_32101(68, 329).method_32098(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new class_5605(0.0F)), class_5603.method_32091(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 0.7854F));

		// The front tube is not flipped, unlike rear_tube2. Its children's z offsets therefore
		// count forward from -39.
		class_5610 front_tube = main_tube.method_32117("front_tube", class_5606.method_32108(), class_5603.method_32090(0.0F, 0.0F, -39.0F));

		class_5610 great_bombard2 = front_tube.method_32117("great_bombard2", class_5606.method_32108().method_32101(0, 398).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -7.0F));
		great_bombard2.method_32117("cube_r43", class_5606.method_32108().method_32101(402, 403).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		great_bombard2.method_32117("cube_r44", class_5606.method_32108().method_32101(402, 394).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		// This copy alone uses x = -6.0 and a pivot x of 0.5 instead of -6.5 and 0. A rotation of
		// pi about x = 0.5 maps its 13-wide span back onto the ring's footprint.
		great_bombard2.method_32117("cube_r45", class_5606.method_32108().method_32101(282, 402).method_32098(-6.0F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		great_bombard2.method_32117("cube_r46", class_5606.method_32108().method_32101(252, 402).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		great_bombard2.method_32117("cube_r47", class_5606.method_32108().method_32101(398, 305).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		great_bombard2.method_32117("cube_r48", class_5606.method_32108().method_32101(30, 398).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		great_bombard2.method_32117("cube_r49", class_5606.method_32108().method_32101(150, 397).method_32098(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		class_5610 bone3 = front_tube.method_32117("bone3", class_5606.method_32108().method_32101(372, 395).method_32098(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 51.0F));
		bone3.method_32117("cube_r50", class_5606.method_32108().method_32101(120, 397).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone3.method_32117("cube_r51", class_5606.method_32108().method_32101(90, 397).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone3.method_32117("cube_r52", class_5606.method_32108().method_32101(60, 397).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone3.method_32117("cube_r53", class_5606.method_32108().method_32101(396, 385).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone3.method_32117("cube_r54", class_5606.method_32108().method_32101(396, 376).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone3.method_32117("cube_r55", class_5606.method_32108().method_32101(396, 367).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone3.method_32117("cube_r56", class_5606.method_32108().method_32101(342, 395).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// The longest staves are 54 deep. Their UV footprint is 2*(54+10) = 128 by 54+3 = 57, so
		// origins such as (128,158) and (0,158) sit exactly side by side.
		class_5610 bone2 = front_tube.method_32117("bone2", class_5606.method_32108().method_32101(128, 158).method_32098(-5.0F, 9.0F, -5.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -3.0F));
		bone2.method_32117("cube_r57", class_5606.method_32108().method_32101(128, 272).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone2.method_32117("cube_r58", class_5606.method_32108().method_32101(0, 272).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone2.method_32117("cube_r59", class_5606.method_32108().method_32101(256, 215).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone2.method_32117("cube_r60", class_5606.method_32108().method_32101(256, 158).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone2.method_32117("cube_r61", class_5606.method_32108().method_32101(128, 215).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone2.method_32117("cube_r62", class_5606.method_32108().method_32101(0, 215).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone2.method_32117("cube_r63", class_5606.method_32108().method_32101(0, 158).method_32098(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		class_5610 bone = front_tube.method_32117("bone", class_5606.method_32108().method_32101(204, 329).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -12.0F));
		bone.method_32117("cube_r64", class_5606.method_32108().method_32101(384, 164).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		bone.method_32117("cube_r65", class_5606.method_32108().method_32101(384, 153).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		bone.method_32117("cube_r66", class_5606.method_32108().method_32101(382, 294).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		bone.method_32117("cube_r67", class_5606.method_32108().method_32101(382, 283).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		bone.method_32117("cube_r68", class_5606.method_32108().method_32101(382, 272).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		bone.method_32117("cube_r69", class_5606.method_32108().method_32101(346, 144).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		bone.method_32117("cube_r70", class_5606.method_32108().method_32101(312, 144).method_32098(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		class_5610 great_bombard = front_tube.method_32117("great_bombard", class_5606.method_32108().method_32101(384, 255).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -15.0F));
		great_bombard.method_32117("cube_r71", class_5606.method_32108().method_32101(312, 395).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
		great_bombard.method_32117("cube_r72", class_5606.method_32108().method_32101(282, 393).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));
		great_bombard.method_32117("cube_r73", class_5606.method_32108().method_32101(252, 393).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));
		great_bombard.method_32117("cube_r74", class_5606.method_32108().method_32101(392, 332).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));
		great_bombard.method_32117("cube_r75", class_5606.method_32108().method_32101(392, 323).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));
		great_bombard.method_32117("cube_r76", class_5606.method_32108().method_32101(392, 314).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));
		great_bombard.method_32117("cube_r77", class_5606.method_32108().method_32101(368, 305).method_32098(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// These bands, like bone9, bone10 and bone16, hang off main_tube rather than a tube child.
		// They follow the barrel's tilt but not rear_tube2's flip, and their z pivots of -30, -20,
		// -10 and 30 space them along the barrel.
		class_5610 bone8 = main_tube.method_32117("bone8", class_5606.method_32108().method_32101(410, 145).method_32098(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -30.0F));
		bone8.method_32117("cube_r78", class_5606.method_32108().method_32101(412, 55).method_32098(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		// The odd x/y values such as 5.1464, 12.3536 and 11.6464 differ from the 5.5, 12 and 12.5
		// used elsewhere by 0.3536, which is 0.5*cos(pi/4). They offset the 0.5 x pivot shift once
		// it is rotated by a diagonal angle, so the strip stays on the ring. The pairs must keep
		// changing together with the angle.
		bone8.method_32117("cube_r79", class_5606.method_32108().method_32101(412, 49).method_32098(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone8.method_32117("cube_r80", class_5606.method_32108().method_32101(412, 43).method_32098(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone8.method_32117("cube_r81", class_5606.method_32108().method_32101(412, 37).method_32098(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone8.method_32117("cube_r82", class_5606.method_32108().method_32101(278, 411).method_32098(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone8.method_32117("cube_r83", class_5606.method_32108().method_32101(252, 411).method_32098(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone8.method_32117("cube_r84", class_5606.method_32108().method_32101(410, 139).method_32098(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		class_5610 bone9 = main_tube.method_32117("bone9", class_5606.method_32108().method_32101(412, 67).method_32098(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -20.0F));
		bone9.method_32117("cube_r85", class_5606.method_32108().method_32101(414, 0).method_32098(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone9.method_32117("cube_r86", class_5606.method_32108().method_32101(356, 413).method_32098(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone9.method_32117("cube_r87", class_5606.method_32108().method_32101(330, 413).method_32098(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone9.method_32117("cube_r88", class_5606.method_32108().method_32101(304, 413).method_32098(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone9.method_32117("cube_r89", class_5606.method_32108().method_32101(402, 412).method_32098(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone9.method_32117("cube_r90", class_5606.method_32108().method_32101(412, 264).method_32098(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone9.method_32117("cube_r91", class_5606.method_32108().method_32101(412, 61).method_32098(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		class_5610 bone10 = main_tube.method_32117("bone10", class_5606.method_32108().method_32101(414, 12).method_32098(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, -10.0F));
		bone10.method_32117("cube_r92", class_5606.method_32108().method_32101(414, 255).method_32098(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone10.method_32117("cube_r93", class_5606.method_32108().method_32101(174, 414).method_32098(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone10.method_32117("cube_r94", class_5606.method_32108().method_32101(414, 30).method_32098(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone10.method_32117("cube_r95", class_5606.method_32108().method_32101(414, 24).method_32098(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone10.method_32117("cube_r96", class_5606.method_32108().method_32101(24, 414).method_32098(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone10.method_32117("cube_r97", class_5606.method_32108().method_32101(414, 18).method_32098(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone10.method_32117("cube_r98", class_5606.method_32108().method_32101(414, 6).method_32098(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		class_5610 bone16 = main_tube.method_32117("bone16", class_5606.method_32108().method_32101(416, 181).method_32098(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -17.0F, 30.0F));
		bone16.method_32117("cube_r99", class_5606.method_32108().method_32101(416, 217).method_32098(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));
		bone16.method_32117("cube_r100", class_5606.method_32108().method_32101(416, 211).method_32098(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));
		bone16.method_32117("cube_r101", class_5606.method_32108().method_32101(416, 205).method_32098(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));
		bone16.method_32117("cube_r102", class_5606.method_32108().method_32101(416, 199).method_32098(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));
		bone16.method_32117("cube_r103", class_5606.method_32108().method_32101(416, 193).method_32098(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));
		bone16.method_32117("cube_r104", class_5606.method_32108().method_32101(416, 187).method_32098(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));
		bone16.method_32117("cube_r105", class_5606.method_32108().method_32101(416, 175).method_32098(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Holds the non-barrel parts. It is a sibling of main_tube, so the barrel's -5 degree tilt
		// does not apply to anything under it.
		class_5610 other = parts.method_32117("other", class_5606.method_32108(), class_5603.method_32090(0.0F, 0.0F, 0.0F));

		// One part carrying several cuboids. Each cuboid's preceding UV call sets its texture
		// origin, so the UV call must stay directly before the cuboid it belongs to.
		class_5610 bone11 = other.method_32117("bone11", class_5606.method_32108().method_32101(312, 0).method_32098(-23.0F, 36.0F, -18.0F, 46.0F, 4.0F, 5.0F, new class_5605(0.0F)).method_32101(256, 272).method_32098(-27.0F, 32.0F, 55.0F, 54.0F, 8.0F, 9.0F, new class_5605(0.0F)).method_32101(256, 289).method_32098(-27.0F, 25.0F, 55.0F, 54.0F, 6.0F, 9.0F, new class_5605(0.0F)).method_32101(380, 73).method_32098(15.0F, 22.0F, 65.0F, 6.0F, 18.0F, 6.0F, new class_5605(0.0F)).method_32101(380, 97).method_32098(-20.0F, 22.0F, 65.0F, 6.0F, 18.0F, 6.0F, new class_5605(0.0F)).method_32101(256, 304).method_32098(-26.0F, -20.0F, -3.0F, 52.0F, 6.0F, 4.0F, new class_5605(0.0F)).method_32101(0, 407).method_32098(-3.0F, -21.0F, -4.0F, 6.0F, 8.0F, 6.0F, new class_5605(0.0F)).method_32101(416, 297).method_32098(-3.0F, -4.0F, -2.0F, 6.0F, 3.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -40.0F, -13.0F));
		// The x rotation of -0.0436 rad is about -2.5 degrees. These pieces have a slight tilt of
		// their own, independent of the barrel.
		bone11.method_32117("cube_r106", class_5606.method_32108().method_32101(156, 79).method_32098(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new class_5605(0.0F)).method_32101(0, 79).method_32098(30.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new class_5605(0.0F)), class_5603.method_32091(-15.0F, 33.0F, -1.0F, -0.0436F, 0.0F, 0.0F));
		bone11.method_32117("cube_r107", class_5606.method_32108().method_32101(156, 0).method_32098(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new class_5605(0.0F)).method_32101(0, 0).method_32098(30.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new class_5605(0.0F)), class_5603.method_32091(-15.0F, 39.0F, -1.0F, -0.0436F, 0.0F, 0.0F));
		bone11.method_32117("cube_r108", class_5606.method_32108().method_32101(290, 367).method_32098(-6.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F, new class_5605(0.0F)).method_32101(252, 367).method_32098(29.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F, new class_5605(0.0F)), class_5603.method_32091(-15.0F, 33.0F, 0.0F, -0.0436F, 0.0F, 0.0F));
		bone11.method_32117("cube_r109", class_5606.method_32108().method_32101(416, 223).method_32098(0.0F, -10.0F, -15.0F, 1.0F, 11.0F, 5.0F, new class_5605(0.0F)).method_32101(382, 413).method_32098(40.0F, -10.0F, -15.0F, 1.0F, 11.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(-20.4F, 38.0F, 65.0F, -0.0436F, 0.0F, 0.0F));
		// The y rotation of -1.5708 (-pi/2) turns these pieces sideways. The two copies differ
		// only in the sign of x, at ±22.5, which keeps the pair mirrored.
		bone11.method_32117("cube_r110", class_5606.method_32108().method_32101(416, 239).method_32098(-0.5F, -5.0F, -3.0F, 1.0F, 11.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(-22.5F, 32.4813F, 55.2295F, 0.0F, -1.5708F, 0.0F));
		bone11.method_32117("cube_r111", class_5606.method_32108().method_32101(188, 381).method_32098(-0.5F, -5.0F, -3.0F, 1.0F, 11.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(22.5F, 32.4813F, 55.2295F, 0.0F, -1.5708F, 0.0F));
		bone11.method_32117("cube_r112", class_5606.method_32108().method_32101(60, 406).method_32098(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new class_5605(0.0F)).method_32101(104, 406).method_32098(-41.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(20.0F, 35.0F, 42.0F, -0.0436F, 0.0F, 0.0F));
		bone11.method_32117("cube_r113", class_5606.method_32108().method_32101(82, 406).method_32098(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new class_5605(0.0F)).method_32101(180, 397).method_32098(29.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(-15.0F, 34.0F, 14.0F, -0.0436F, 0.0F, 0.0F));

		other.method_32117("bone14", class_5606.method_32108().method_32101(60, 382).method_32098(1.0F, -1.0F, -1.0F, 1.0F, 12.0F, 1.0F, new class_5605(0.0F)).method_32101(200, 381).method_32098(1.0F, -1.0F, 3.0F, 1.0F, 12.0F, 1.0F, new class_5605(0.0F)).method_32101(284, 417).method_32098(1.0F, 10.0F, 0.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)).method_32101(294, 417).method_32098(1.0F, -1.0F, 0.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -51.0F, -15.0F));

		other.method_32117("bone15", class_5606.method_32108().method_32101(64, 382).method_32098(0.0F, -1.0F, -1.0F, 1.0F, 12.0F, 1.0F, new class_5605(0.0F)).method_32101(394, 413).method_32098(0.0F, -1.0F, 3.0F, 1.0F, 12.0F, 1.0F, new class_5605(0.0F)).method_32101(418, 151).method_32098(0.0F, 10.0F, 0.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)).method_32101(418, 156).method_32098(0.0F, -1.0F, 0.0F, 1.0F, 1.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32090(-2.0F, -51.0F, -15.0F));

		class_5610 bone17 = other.method_32117("bone17", class_5606.method_32108().method_32101(252, 417).method_32098(-2.5F, -27.0F, -2.5F, 1.0F, 5.0F, 4.0F, new class_5605(0.0F)).method_32101(262, 417).method_32098(2.5F, -27.0F, -2.5F, 1.0F, 5.0F, 4.0F, new class_5605(0.0F)).method_32101(408, 362).method_32098(-1.5F, -25.0F, -1.5F, 4.0F, 2.0F, 2.0F, new class_5605(0.0F)).method_32101(174, 406).method_32098(0.0F, -15.0F, -1.0F, 1.0F, 6.0F, 1.0F, new class_5605(0.0F)).method_32101(398, 413).method_32098(12.6536F, 4.8524F, 0.5F, 1.0F, 11.0F, 1.0F, new class_5605(0.0F)).method_32101(200, 414).method_32098(-12.6464F, 4.8524F, 0.5F, 1.0F, 11.0F, 1.0F, new class_5605(0.0F)).method_32101(418, 161).method_32098(0.0F, -10.0F, 0.0F, 1.0F, 1.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(-0.5F, -26.0F, -13.5F));
		// The z rotations of ±0.6545 (about 37.5 degrees) and ±0.7418 (about 42.5 degrees) come in
		// sign-mirrored pairs at x offsets that are nearly mirrored, keeping this frame symmetric
		// left to right.
		bone17.method_32117("cube_r114", class_5606.method_32108().method_32101(56, 407).method_32098(-0.5F, -10.5F, -0.5F, 1.0F, 21.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(-5.8464F, -3.1476F, 1.0F, 0.0F, 0.0F, 0.6545F));
		bone17.method_32117("cube_r115", class_5606.method_32108().method_32101(280, 417).method_32098(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.5001F, 23.5761F, 1.0F, 0.0F, 0.0F, 1.5708F));
		bone17.method_32117("cube_r116", class_5606.method_32108().method_32101(276, 417).method_32098(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(-8.4999F, 19.5761F, 1.0F, 0.0F, 0.0F, -0.7418F));
		bone17.method_32117("cube_r117", class_5606.method_32108().method_32101(272, 417).method_32098(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(9.5001F, 19.5761F, 1.0F, 0.0F, 0.0F, 0.7418F));
		bone17.method_32117("cube_r118", class_5606.method_32108().method_32101(52, 407).method_32098(-0.5F, -10.5F, -0.5F, 1.0F, 21.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(6.8536F, -3.1476F, 1.0F, 0.0F, 0.0F, -0.6545F));

		class_5610 bone12 = other.method_32117("bone12", class_5606.method_32108().method_32101(380, 37).method_32098(0.5F, 39.0F, -9.0F, 1.0F, 3.0F, 15.0F, new class_5605(0.0F)).method_32101(126, 406).method_32098(0.5F, 24.0F, -7.0F, 1.0F, 3.0F, 11.0F, new class_5605(0.0F)).method_32101(238, 329).method_32098(2.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new class_5605(0.0F)).method_32101(416, 270).method_32098(-1.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new class_5605(0.0F)), class_5603.method_32090(21.0F, -52.0F, -13.0F));
		// The x rotations of ±0.1309 rad (7.5 degrees) lean the two 58-tall pieces toward each
		// other from z = -12 and z = 8.
		bone12.method_32117("cube_r119", class_5606.method_32108().method_32101(204, 367).method_32098(-2.0F, -58.0F, -1.0F, 2.0F, 58.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(2.0F, 53.0F, -12.0F, -0.1309F, 0.0F, 0.0F));
		bone12.method_32117("cube_r120", class_5606.method_32108().method_32101(216, 367).method_32098(-2.0F, -58.0F, -2.0F, 2.0F, 58.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(2.0F, 53.0F, 8.0F, 0.1309F, 0.0F, 0.0F));

		other.method_32117("bone18", class_5606.method_32108().method_32101(362, 367).method_32098(18.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F, new class_5605(0.0F)).method_32101(380, 9).method_32098(-5.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F, new class_5605(0.0F)), class_5603.method_32090(-9.0F, -1.0F, 53.0F));

		class_5610 bone13 = other.method_32117("bone13", class_5606.method_32108().method_32101(380, 55).method_32098(0.5F, 39.0F, -9.0F, 1.0F, 3.0F, 15.0F, new class_5605(0.0F)).method_32101(150, 406).method_32098(0.5F, 24.0F, -7.0F, 1.0F, 3.0F, 11.0F, new class_5605(0.0F)).method_32101(416, 279).method_32098(2.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new class_5605(0.0F)).method_32101(416, 288).method_32098(-1.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new class_5605(0.0F)), class_5603.method_32090(-23.0F, -52.0F, -13.0F));
		// This mirrors bone12 at a pivot of x = -23 instead of 21, with the same child transforms.
		// Edits to one side need the same edit on the other.
		bone13.method_32117("cube_r121", class_5606.method_32108().method_32101(240, 367).method_32098(-2.0F, -58.0F, -1.0F, 2.0F, 58.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(2.0F, 53.0F, -12.0F, -0.1309F, 0.0F, 0.0F));
		bone13.method_32117("cube_r122", class_5606.method_32108().method_32101(228, 367).method_32098(-2.0F, -58.0F, -2.0F, 2.0F, 58.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(2.0F, 53.0F, 8.0F, 0.1309F, 0.0F, 0.0F));

		// The texture size is declared as 512x512. UV origins are in texels of this size, so the
		// texture file must match it or every face samples the wrong area.
		return class_5607.method_32110(meshdefinition, 512, 512);
	}

	@Override
	public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@NotNull
	@Override
	public class_630 method_32008() {
		return parts;
	}

	@Override
	public void method_2819(GreatBombardEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
}
