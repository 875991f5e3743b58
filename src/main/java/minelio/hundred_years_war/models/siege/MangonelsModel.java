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

import minelio.hundred_years_war.entity.entities.siege.MangonelsEntity;
import minelio.hundred_years_war.models.animation.MangonelsAnimation;

@Environment(EnvType.CLIENT)
public class MangonelsModel extends class_5597<MangonelsEntity> {
	/**
	 * The "main" layer name and this id must match the registration that bakes createBodyLayer, or
	 * the root handed to the constructor will not be this mesh.
	 */
	public static final class_5601 LAYER_LOCATION = new class_5601(new class_2960("hundred_years_war", "mangonels"), "main");
	private final class_630 parts;

	/**
	 * The root must hold a child named "parts", as built in createBodyLayer; a rename there breaks
	 * this lookup.
	 */
	public MangonelsModel(class_630 root) {
		this.parts = root.method_32086("parts");
	}

	/**
	 * Builds the mesh. Every part hangs under "parts", so rendering, posing and resetting that one
	 * child covers the whole model.
	 */
	public static class_5607 createBodyLayer() {
		class_5609 meshdefinition = new class_5609();
		class_5610 partdefinition = meshdefinition.method_32111();

		// The y offset of 24 moves the mesh down one block height (16 units = 1 block), so the
		// frame rests on the ground rather than floating above the entity origin.
		class_5610 parts = partdefinition.method_32117("parts", class_5606.method_32108(), class_5603.method_32090(0.0F, 24.0F, 0.0F));

		parts.method_32117("left_support", class_5606.method_32108().method_32101(0, 53).method_32098(1.0F, -13.0F, -7.0F, 3.0F, 13.0F, 40.0F, new class_5605(0.0F))
				.method_32101(68, 118).method_32098(1.0F, -9.0F, 33.0F, 3.0F, 9.0F, 13.0F, new class_5605(0.0F))
				.method_32101(108, 8).method_32098(1.0F, -15.0F, 46.0F, 3.0F, 15.0F, 21.0F, new class_5605(0.0F)), class_5603.method_32090(15.0F, 0.0F, -32.0F));

		// The arm leans back by 0.1309 rad (about 7.5 degrees). Its odd offsets pair with the box
		// origins so the pivot sits on the crossbar; change both together or the arm swings about
		// the wrong point.
		class_5610 roll1 = parts.method_32117("roll1", class_5606.method_32108().method_32101(6, 6).method_32098(-2.0F, -5.0342F, -4.4779F, 4.0F, 3.0F, 44.0F, new class_5605(0.0F))
				.method_32101(48, 55).method_32098(-2.0F, -5.0342F, 39.5221F, 4.0F, 3.0F, 6.0F, new class_5605(0.0F))
				.method_32101(108, 0).method_32098(-18.0F, -2.0F, -2.0F, 36.0F, 4.0F, 4.0F, new class_5605(0.0F))
				.method_32101(76, 140).method_32098(-3.0F, -6.0F, -3.0F, 6.0F, 5.0F, 6.0F, new class_5605(0.0F))
				.method_32101(84, 151).method_32098(19.0F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new class_5605(0.0F))
				.method_32101(0, 152).method_32098(-21.0F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -6.9658F, -14.5221F, 0.1309F, 0.0F, 0.0F));

		// The basket sits on the far end of the arm, so it follows the arm's attack rotation. The
		// spelling "busket" is the path setupAnim and the animation use.
		class_5610 busket = roll1.method_32117("busket", class_5606.method_32108().method_32101(0, 164).method_32098(-3.0F, -2.0F, -9.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -3.0342F, 55.0221F));

		// The eight side panels share one pivot and differ only in yaw, in 45 degree steps (0.7854
		// rad), forming a closed ring around the basket.
		busket.method_32117("cube_r1", class_5606.method_32108().method_32101(166, 149).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 0.7854F, 0.0F));

		busket.method_32117("cube_r2", class_5606.method_32108().method_32101(166, 144).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 1.5708F, 0.0F));

		busket.method_32117("cube_r3", class_5606.method_32108().method_32101(166, 139).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 2.3562F, 0.0F));

		busket.method_32117("cube_r4", class_5606.method_32108().method_32101(166, 134).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, 3.1416F, 0.0F));

		busket.method_32117("cube_r5", class_5606.method_32108().method_32101(56, 165).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, -2.3562F, 0.0F));

		busket.method_32117("cube_r6", class_5606.method_32108().method_32101(162, 164).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, -1.5708F, 0.0F));

		busket.method_32117("cube_r7", class_5606.method_32108().method_32101(148, 164).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.0F, -0.7854F, 0.0F));

		// The second ring repeats the eight yaws but tilts each panel outward by 0.4363 rad (about
		// 25 degrees), flaring the rim.
		class_5610 busket2 = busket.method_32117("busket2", class_5606.method_32108(), class_5603.method_32090(0.0F, 0.0F, 0.0F));

		busket2.method_32117("cube_r8", class_5606.method_32108().method_32101(84, 163).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, 0.7854F, 0.0F));

		busket2.method_32117("cube_r9", class_5606.method_32108().method_32101(16, 162).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, 1.5708F, 0.0F));

		busket2.method_32117("cube_r10", class_5606.method_32108().method_32101(124, 160).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, 2.3562F, 0.0F));

		busket2.method_32117("cube_r11", class_5606.method_32108().method_32101(156, 36).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, 3.1416F, 0.0F));

		busket2.method_32117("cube_r12", class_5606.method_32108().method_32101(156, 29).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, -2.3562F, 0.0F));

		busket2.method_32117("cube_r13", class_5606.method_32108().method_32101(156, 22).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, -1.5708F, 0.0F));

		busket2.method_32117("cube_r14", class_5606.method_32108().method_32101(156, 15).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, -0.7854F, 0.0F));

		busket2.method_32117("cube_r15", class_5606.method_32108().method_32101(156, 8).method_32098(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -2.0F, 0.4363F, 0.0F, 0.0F));

		// The third ring tilts its panels by 1.5708 rad (90 degrees), laying them flat to form the
		// basket floor.
		class_5610 busket3 = busket2.method_32117("busket3", class_5606.method_32108(), class_5603.method_32090(0.0F, 0.0F, 0.0F));

		busket3.method_32117("cube_r16", class_5606.method_32108().method_32101(160, 169).method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, 0.7854F, 0.0F));

		busket3.method_32117("cube_r17", class_5606.method_32108().method_32101(148, 169).method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, 1.5708F, 0.0F));

		busket3.method_32117("cube_r18", class_5606.method_32108().method_32101(12, 169).method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, 2.3562F, 0.0F));

		busket3.method_32117("cube_r19", class_5606.method_32108().method_32101(0, 169).method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, 3.1416F, 0.0F));

		busket3.method_32117("cube_r20", class_5606.method_32108().method_32101(124, 167).method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, -2.3562F, 0.0F));

		busket3.method_32117("cube_r21", class_5606.method_32108().method_32101(42, 167).method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, -1.5708F, 0.0F));

		busket3.method_32117("cube_r22", class_5606.method_32108().method_32101(30, 167).method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, -0.7854F, 0.0F));

		busket3.method_32117("cube_r23", class_5606.method_32108().method_32101(166, 154).method_32098(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, -2.0F, -2.0F, 1.5708F, 0.0F, 0.0F));

		// The loaded projectiles are grouped under one part so setupAnim can hide or show them
		// together through its visible flag.
		class_5610 bullets = busket.method_32117("bullets", class_5606.method_32108(), class_5603.method_32090(-2.9F, -1.5F, -2.5F));

		// All three projectiles reuse texture offset 236,0. A 5x5x5 box takes 2*(5+5) = 20 pixels
		// across, so 236 + 20 reaches exactly the 256 texture width; a bigger box or a larger
		// offset would run past the edge.
		bullets.method_32117("bullet3_r1", class_5606.method_32108().method_32101(236, 0).method_32098(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.48F));

		bullets.method_32117("bullet2_r1", class_5606.method_32108().method_32101(236, 0).method_32098(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(5.4F, 0.0516F, 1.6109F, -0.4784F, 0.0403F, 0.0774F));

		bullets.method_32117("bullet1_r1", class_5606.method_32108().method_32101(236, 0).method_32098(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, new class_5605(0.0F)), class_5603.method_32091(4.4F, 3.0F, -2.0F, 0.1745F, 0.0F, 0.0F));

		// The roll2 axle and its two braces are not under roll1, so the arm animation leaves them
		// still.
		class_5610 roll2 = parts.method_32117("roll2", class_5606.method_32108().method_32101(102, 106).method_32098(-23.0F, -2.0F, -2.0F, 46.0F, 4.0F, 4.0F, new class_5605(0.0F)), class_5603.method_32090(0.0F, -12.0F, 27.0F));

		// Each brace part holds two posts set 43 units apart, about the same offset the part is
		// moved by. This places one post on each end of the axle, and both are tilted 45 degrees.
		roll2.method_32117("cube_r24", class_5606.method_32108().method_32101(144, 150).method_32098(-0.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new class_5605(0.0F))
				.method_32101(80, 151).method_32098(-43.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(21.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		roll2.method_32117("cube_r25", class_5606.method_32108().method_32101(76, 151).method_32098(-0.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new class_5605(0.0F))
				.method_32101(150, 134).method_32098(42.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new class_5605(0.0F)), class_5603.method_32091(-21.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		class_5610 other = parts.method_32117("other", class_5606.method_32108().method_32101(0, 118).method_32098(3.5F, -6.7071F, -0.5F, 32.0F, 4.0F, 2.0F, new class_5605(0.0F))
				.method_32101(108, 44).method_32098(1.5F, -6.7071F, 59.5F, 36.0F, 3.0F, 2.0F, new class_5605(0.0F))
				.method_32101(0, 124).method_32098(3.5F, -6.7071F, 45.5F, 32.0F, 4.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32090(-19.5F, -1.2929F, -28.5F));

		other.method_32117("cube_r26", class_5606.method_32108().method_32101(154, 144).method_32098(-2.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		other.method_32117("cube_r27", class_5606.method_32108().method_32101(16, 152).method_32098(-1.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(39.0F, 1.0F, 53.0F, 0.0F, 0.0F, -0.7854F));

		other.method_32117("cube_r28", class_5606.method_32108().method_32101(154, 134).method_32098(-2.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 1.0F, 53.0F, 0.0F, 0.0F, 0.7854F));

		other.method_32117("cube_r29", class_5606.method_32108().method_32101(154, 154).method_32098(-1.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(39.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

		// The top support's fractional offsets cancel against its box origins to keep the beam on
		// the frame corners. Move pivot and boxes together.
		class_5610 top_support = parts.method_32117("top_support", class_5606.method_32108().method_32101(32, 130).method_32098(6.0535F, -10.8535F, -2.0F, 3.0F, 34.0F, 3.0F, new class_5605(0.0F))
				.method_32101(0, 106).method_32098(-31.1465F, -9.8535F, -4.0F, 44.0F, 5.0F, 7.0F, new class_5605(0.0F))
				.method_32101(44, 130).method_32098(-27.3464F, -10.8535F, -2.0F, 3.0F, 34.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32090(9.1464F, -23.1465F, -20.0F));

		top_support.method_32117("cube_r30", class_5606.method_32108().method_32101(100, 150).method_32098(-2.0F, -9.5F, -1.0F, 4.0F, 20.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(0.0F, 0.0F, -0.1F, 0.0F, 0.0F, -0.7854F));

		top_support.method_32117("cube_r31", class_5606.method_32108().method_32101(66, 140).method_32098(-1.0F, -11.5F, -2.0F, 2.0F, 22.0F, 3.0F, new class_5605(0.0F))
				.method_32101(56, 130).method_32098(33.2F, -11.5F, -2.0F, 2.0F, 22.0F, 3.0F, new class_5605(0.0F)), class_5603.method_32091(-26.2465F, 4.6465F, -8.0F, -0.7854F, 0.0F, 0.0F));

		top_support.method_32117("cube_r32", class_5606.method_32108().method_32101(112, 150).method_32098(-2.0F, -9.5F, -1.0F, 4.0F, 20.0F, 2.0F, new class_5605(0.0F)), class_5603.method_32091(-18.0F, 0.0F, -0.1F, 0.0F, 0.0F, 0.7854F));

		// This mirrors left_support with the same boxes and a different x offset and texture area.
		// Edit both sides alike to keep the frame symmetric.
		parts.method_32117("right_support", class_5606.method_32108().method_32101(86, 53).method_32098(1.0F, -13.0F, -7.0F, 3.0F, 13.0F, 40.0F, new class_5605(0.0F))
				.method_32101(0, 130).method_32098(1.0F, -9.0F, 33.0F, 3.0F, 9.0F, 13.0F, new class_5605(0.0F))
				.method_32101(102, 114).method_32098(1.0F, -15.0F, 46.0F, 3.0F, 15.0F, 21.0F, new class_5605(0.0F)), class_5603.method_32090(-20.0F, 0.0F, -32.0F));

		// Texture is 256x256 pixels; every texture offset above must leave its box inside this
		// size.
		return class_5607.method_32110(meshdefinition, 256, 256);
	}

	@Override
	public void method_2828(class_4587 poseStack, class_4588 vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		parts.method_22699(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public @NotNull class_630 method_32008() {
		return this.parts;
	}

	@Override
	public void method_2819(MangonelsEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Animations apply on top of each part's current pose, so every part is reset first.
		// Without this, the rotations from one frame would carry into the next.
		method_32008().method_32088().forEach(class_630::method_41923);

		// Show the loaded projectiles in the basket only when the entity says so
		class_630 bullets = parts.method_32086("roll1").method_32086("busket").method_32086("bullets");
		// Visibility is written every frame, not only on change, so the basket tracks the entity
		// state even after other entities share this model.
		bullets.field_3665 = entity.shouldShowBullets();

		// The attack pose is built from the entity's animation state at the current age, after the
		// reset. Calling it earlier would let the reset wipe it.
		this.method_43781(entity.attackAnimationState, MangonelsAnimation.ATTACK, ageInTicks);
	}
}
