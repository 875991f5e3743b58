package minelio.hundred_years_war.client.models.siege;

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

import minelio.hundred_years_war.client.models.animation.TrebuchetsAnimation;
import minelio.hundred_years_war.main.entity.entities.siege.TrebuchetsEntity;

@Environment(EnvType.CLIENT)
public class TrebuchetsModel extends class_5597<TrebuchetsEntity> {
	/**
	 * The layer is identified by this id and the "main" layer name. The same location has to be
	 * used wherever the layer is registered and baked.
	 */
	public static final class_5601 LAYER_LOCATION = new class_5601(class_2960.method_60655("hundred_years_war", "trebuchets"), "main");
	private final class_630 parts;

	public TrebuchetsModel(class_630 root) {
		// The baked root must contain a child named "parts", as built by createBodyLayer. All
		// rendering and animation go through that child.
		this.parts = root.method_32086("parts");
	}

	public static class_5607 createBodyLayer() {
		class_5609 meshdefinition = new class_5609();
		class_5610 partdefinition = meshdefinition.method_32111();

		// Every other part hangs off this root offset. Moving it shifts the whole trebuchet while
		// keeping the parts' relative layout intact.
		class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(), class_5603.method_32090(-20.9203F, 21.2F, -21.0797F));

		class_5610 support1 = parts.method_32117("support1", class_5606.method_32108().method_32101(0, 0).method_32098(18.9203F, 0.8F, -38.9203F, 4.0F, 4.0F, 172.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, 0.0F, 0.0F));

		support1.method_32117("cube_r1", class_5606.method_32108().method_32101(492, 139).method_32098(-4.0F, -2.0F, 54.0F, 8.0F, 3.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(27.9203F, 2.8F, 21.0797F, 0.0F, 1.5708F, 0.0F));

		// Rotation values are in radians. For example, 0.7854 is 45 degrees, 1.5708 is 90 degrees,
		// 2.6616 is about 152.5 degrees and 3.1416 is 180 degrees.
		support1.method_32117("cube_r2", class_5606.method_32108().method_32101(528, 273).method_32098(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, -0.7854F, 0.0F));

		support1.method_32117("cube_r3", class_5606.method_32108().method_32101(0, 441).method_32098(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new class_5605(0.0F)), class_5603.method_32091(-7.0F, 0.0F, 48.0F, 0.0F, -2.6616F, 0.0F));

		support1.method_32117("cube_r4", class_5606.method_32108().method_32101(492, 432).method_32098(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new class_5605(0.0F)), class_5603.method_32091(49.0F, 0.0F, 48.0F, 0.0F, 2.6616F, 0.0F));

		support1.method_32117("cube_r5", class_5606.method_32108().method_32101(528, 336).method_32098(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new class_5605(0.0F)), class_5603.method_32091(42.0F, 0.0F, 0.0F, 0.0F, 0.7854F, 0.0F));

		support1.method_32117("cube_r6", class_5606.method_32108().method_32101(492, 153).method_32098(-4.0F, -1.5F, -2.0F, 8.0F, 3.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(20.9203F, 3.3F, 129.0797F, 0.0F, 3.1416F, 0.0F));

		support1.method_32117("cube_r7", class_5606.method_32108().method_32101(492, 146).method_32098(-4.0F, -1.5F, -2.0F, 8.0F, 3.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(20.9203F, 3.3F, -33.9203F, 0.0F, 3.1416F, 0.0F));

		support1.method_32117("cube_r8", class_5606.method_32108().method_32101(492, 132).method_32098(-4.0F, -2.0F, 54.0F, 8.0F, 3.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32091(13.9203F, 2.8F, 21.0797F, 0.0F, -1.5708F, 0.0F));

		support1.method_32117("cube_r9", class_5606.method_32108().method_32101(0, 176).method_32098(-2.0F, -2.0F, -67.0F, 4.0F, 4.0F, 134.0F, new class_5605(0.0F)), class_5603.method_32091(20.9203F, 0.8F, 21.0797F, 0.0F, -1.5708F, 0.0F));

		// This support and left_main_support hold up main_roll. Their tops, around -58.7 in local
		// Y, line up with main_roll's pivot at -67.2.
		class_5610 right_main_support = parts.method_32117("right_main_support", class_5606.method_32108().method_32101(246, 314).method_32098(16.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new class_5605(0.0F)).method_32101(232, 559).method_32098(17.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new class_5605(0.0F)), class_5603.method_32090(-16.606F, -14.4846F, 18.3797F));

		right_main_support.method_32117("cube_r10", class_5606.method_32108().method_32101(528, 415).method_32098(-10.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.9599F));

		right_main_support.method_32117("cube_r11", class_5606.method_32108().method_32101(646, 527).method_32098(-14.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, 0.0873F));

		right_main_support.method_32117("cube_r12", class_5606.method_32108().method_32101(598, 56).method_32098(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new class_5605(0.0F)), class_5603.method_32091(18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

		right_main_support.method_32117("cube_r13", class_5606.method_32108().method_32101(598, 0).method_32098(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new class_5605(0.0F)), class_5603.method_32091(18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

		// This support mirrors right_main_support. Its cube X values and child Z rotations are
		// negated so both uprights stay symmetric about the arm axis.
		class_5610 left_main_support = parts.method_32117("left_main_support", class_5606.method_32108().method_32101(194, 441).method_32098(-21.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new class_5605(0.0F)).method_32101(346, 559).method_32098(-22.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new class_5605(0.0F)), class_5603.method_32090(58.4466F, -14.4846F, 18.3797F));

		left_main_support.method_32117("cube_r14", class_5606.method_32108().method_32101(528, 421).method_32098(-30.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.9599F));

		left_main_support.method_32117("cube_r15", class_5606.method_32108().method_32101(646, 535).method_32098(-8.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(-9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, -0.0873F));

		left_main_support.method_32117("cube_r16", class_5606.method_32108().method_32101(108, 604).method_32098(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new class_5605(0.0F)), class_5603.method_32091(-18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

		left_main_support.method_32117("cube_r17", class_5606.method_32108().method_32101(0, 604).method_32098(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new class_5605(0.0F)), class_5603.method_32091(-18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

		class_5610 rail = parts.method_32117("rail", class_5606.method_32108().method_32101(528, 399).method_32098(-25.7F, 0.5F, -58.0F, 42.0F, 2.0F, 6.0F, new class_5605(0.0F)).method_32101(276, 176).method_32098(-13.7F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new class_5605(0.0F)).method_32101(528, 407).method_32098(-25.7F, 0.5F, -25.0F, 42.0F, 2.0F, 6.0F, new class_5605(0.0F)).method_32101(276, 304).method_32098(2.3F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new class_5605(0.0F)), class_5603.method_32090(25.6203F, -5.7F, 60.0797F));

		rail.method_32117("cube_r18", class_5606.method_32108().method_32101(352, 0).method_32098(-1.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

		rail.method_32117("cube_r19", class_5606.method_32108().method_32101(246, 432).method_32098(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new class_5605(0.0F)), class_5603.method_32091(-9.4F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		rail.method_32117("cube_r20", class_5606.method_32108().method_32101(0, 314).method_32098(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new class_5605(0.0F)), class_5603.method_32091(-4.2F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		class_5610 main_roll = parts.method_32117("main_roll", class_5606.method_32108().method_32101(352, 168).method_32098(-22.5F, -2.0F, -2.0F, 45.0F, 4.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32090(20.4203F, -67.2F, 21.0797F));

		// The arm is tilted -0.3491 rad, about -20 degrees, around X in its rest pose. The attack
		// animation adds its rotation on top of this tilt.
		class_5610 main_roll2 = main_roll.method_32117("main_roll2", class_5606.method_32108().method_32101(598, 112).method_32098(-12.5F, -3.0F, -3.0F, 26.0F, 6.0F, 6.0F, new class_5605(0.0F)).method_32101(624, 399).method_32098(-4.5F, -5.0F, -11.0F, 10.0F, 10.0F, 22.0F, new class_5605(0.0F)).method_32101(492, 527).method_32098(-3.5F, -4.0F, 11.0F, 8.0F, 8.0F, 69.0F, new class_5605(0.0F)).method_32101(528, 127).method_32098(-2.5F, -3.0F, 80.0F, 6.0F, 6.0F, 69.0F, new class_5605(0.0F)).method_32101(514, 643).method_32098(-10.5F, -7.0F, -7.0F, 22.0F, 14.0F, 3.0F, new class_5605(0.0F)).method_32101(514, 643).method_32098(-10.5F, -7.0F, 5.0F, 22.0F, 14.0F, 3.0F, new class_5605(0.0F)).method_32101(514, 643).method_32098(-10.5F, -7.0F, 19.0F, 22.0F, 14.0F, 3.0F, new class_5605(0.0F)).method_32101(0, 536).method_32098(-6.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new class_5605(0.0F)).method_32101(352, 127).method_32098(-8.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new class_5605(0.0F)).method_32101(224, 441).method_32098(-6.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new class_5605(0.0F)).method_32101(116, 536).method_32098(5.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new class_5605(0.0F)).method_32101(224, 456).method_32098(5.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new class_5605(0.0F)).method_32101(228, 499).method_32098(5.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new class_5605(0.0F)).method_32101(228, 510).method_32098(-6.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new class_5605(0.0F)).method_32101(422, 127).method_32098(7.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new class_5605(0.0F)).method_32101(450, 168).method_32098(-13.5F, -1.5F, -18.0F, 28.0F, 3.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, -0.3491F, 0.0F, 0.0F));

		// The sling chain is roll_load, then roll_load2, then sub_roll1, then sub_roll2. Each link
		// is pivoted at the far end of the one before it, so rotating a link moves everything
		// after it.
		class_5610 roll_load = main_roll2.method_32117("roll_load", class_5606.method_32108().method_32101(528, 202).method_32098(-0.5F, -0.5F, -68.5F, 1.0F, 1.0F, 70.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 3.0485F, 147.1545F, 0.4363F, 0.0F, 0.0F));

		// This part has no cubes and only provides a pivot. The -68.2773 Z offset places it near
		// the far end of roll_load's 70-long cube, which runs from -68.5 to 1.5.
		class_5610 roll_load2 = roll_load.method_32117("roll_load2", class_5606.method_32108(), class_5603.method_32091(0.0F, 0.0F, -68.2773F, -0.2182F, 0.0F, 0.0F));

		roll_load2.method_32117("cube_r21", class_5606.method_32108().method_32101(348, 614).method_32098(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.2773F, -0.1745F, -0.1745F, 0.1F));

		roll_load2.method_32117("cube_r22", class_5606.method_32108().method_32101(282, 614).method_32098(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.2773F, -0.1745F, 0.1745F, -0.1F));

		class_5610 sub_roll1 = roll_load2.method_32117("sub_roll1", class_5606.method_32108().method_32101(224, 471).method_32098(-4.5F, 1.8682F, -3.424F, 9.0F, 8.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -5.0F, -30.7227F));

		sub_roll1.method_32117("cube_r23", class_5606.method_32108().method_32101(246, 419).method_32098(-6.5F, -7.0355F, -4.0355F, 13.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 10.3F, 4.5F, 0.9599F, 0.0F, 0.0F));

		sub_roll1.method_32117("cube_r24", class_5606.method_32108().method_32101(492, 127).method_32098(-5.3682F, -7.5335F, -3.3243F, 12.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(6.0F, 6.0F, 4.4F, 0.9599F, 0.0F, -1.5708F));

		sub_roll1.method_32117("cube_r25", class_5606.method_32108().method_32101(246, 414).method_32098(-6.5F, 1.0315F, -2.6131F, 13.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 1.0F, 2.0F, -0.9599F, 0.0F, 0.0F));

		sub_roll1.method_32117("cube_r26", class_5606.method_32108().method_32101(246, 424).method_32098(-6.6318F, -7.5335F, -3.3243F, 12.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(-6.0F, 6.0F, 4.4F, 0.9599F, 0.0F, 1.5708F));

		// This is another empty pivot part. It sits 11 units down inside sub_roll1 and carries the
		// two lower sling cords.
		class_5610 sub_roll2 = sub_roll1.method_32117("sub_roll2", class_5606.method_32108(), class_5603.method_32090(0.0F, 11.0F, 0.0F));

		sub_roll2.method_32117("cube_r27", class_5606.method_32108().method_32101(588, 604).method_32098(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -6.0F, 31.0F, 0.1583F, -0.2089F, 0.1031F));

		sub_roll2.method_32117("cube_r28", class_5606.method_32108().method_32101(216, 614).method_32098(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -6.0F, 31.0F, 0.1583F, 0.2089F, -0.1031F));

		// The projectile is a child of sub_roll1, so it follows the sling through the whole attack
		// swing. It is found later by the name "bullet", so renaming it also means changing
		// setupAnim's path.
		sub_roll1.method_32117("bullet", class_5606.method_32108().method_32101(246, 402).method_32098(-3.0F, -2.1318F, -11.924F, 6.0F, 6.0F, 6.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, 6.5F, 9.5F));

		// The +0.3491 rad X rotation here cancels the arm's -0.3491 rad tilt. This keeps the
		// counterweight hanging square to the frame in the rest pose.
		class_5610 roll_weight = main_roll2.method_32117("roll_weight", class_5606.method_32108().method_32101(460, 604).method_32098(-14.0F, 14.5F, -11.5F, 9.0F, 16.0F, 23.0F, new class_5605(0.0F)).method_32101(640, 637).method_32098(-14.0F, 30.5F, -8.5F, 9.0F, 2.0F, 17.0F, new class_5605(0.0F)).method_32101(588, 637).method_32098(5.0F, 30.5F, -8.5F, 9.0F, 2.0F, 17.0F, new class_5605(0.0F)).method_32101(524, 604).method_32098(5.0F, 14.5F, -11.5F, 9.0F, 16.0F, 23.0F, new class_5605(0.0F)), class_5603.method_32091(0.5F, 0.0F, -16.5F, 0.3491F, 0.0F, 0.0F));

		roll_weight.method_32117("cube_r29", class_5606.method_32108().method_32101(53, 15).method_32098(-0.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new class_5605(0.0F)).method_32101(53, 6).method_32098(2.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new class_5605(0.0F)).method_32101(53, 12).method_32098(-19.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new class_5605(0.0F)).method_32101(53, 9).method_32098(-16.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(7.5F, -1.7F, 0.0F, -1.5708F, 0.0F, 0.0F));

		roll_weight.method_32117("cube_r30", class_5606.method_32108().method_32101(25, 45).method_32098(-0.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new class_5605(0.0F)).method_32101(7, 103).method_32098(-3.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new class_5605(0.0F)).method_32101(7, 84).method_32098(-19.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new class_5605(0.0F)).method_32101(19, 84).method_32098(-22.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(10.5F, -0.3F, 2.0F, 0.3491F, 0.0F, 0.0F));

		roll_weight.method_32117("cube_r31", class_5606.method_32108().method_32101(11, 84).method_32098(-0.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new class_5605(0.0F)).method_32101(23, 84).method_32098(-3.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new class_5605(0.0F)).method_32101(21, 45).method_32098(-19.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new class_5605(0.0F)).method_32101(15, 84).method_32098(-22.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(10.5F, -0.3F, -2.0F, -0.3491F, 0.0F, 0.0F));

		// The texture is laid out as 1024 by 1024. Every UV offset used above, up to 646,637, plus
		// its cube's unwrap size must stay inside that area.
		return class_5607.method_32110(meshdefinition, 1024, 1024);
	}

	@Override
	public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Rendering only "parts" draws the whole model, because every cube is a descendant of it.
		parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	@Override
	public @NotNull class_630 method_32008() {
		return parts;
	}

	@Override
	public void method_2819(TrebuchetsEntity entity, float animationProgress, float animationSpeed, float ageInTicks, float netHeadYaw, float headPitch) {
		// Return every descendant part to its initial pose before the animation is applied. The
		// animation sets offsets on the parts, so without this reset they would build up from
		// frame to frame.
		this.method_32008().method_32088().forEach(class_630::method_41923);

		// This path has to match the hierarchy built in createBodyLayer exactly. If any child is
		// renamed or reparented, the lookup fails and this method can no longer run.
		class_630 bullets = parts
				.method_32086("main_roll")
				.method_32086("main_roll2")
				.method_32086("roll_load")
				.method_32086("roll_load2")
				.method_32086("sub_roll1")
				.method_32086("bullet");

		// Visibility is set again on every call from the entity's current state, so the projectile
		// shows or hides without keeping any state of its own.
		bullets.field_3665 = entity.shouldShowBullets();

		// This runs after the reset, so the attack keyframes start from the base pose each frame.
		// The part names used by TrebuchetsAnimation must match the names defined below.
		this.method_43781(entity.attackAnimationState, TrebuchetsAnimation.ATTACK, ageInTicks);
	}
}
