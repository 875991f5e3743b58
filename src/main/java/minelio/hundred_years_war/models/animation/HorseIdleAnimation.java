/*
 * Defines an idle animation as a single static value, with keyframe channels for right_front_leg,
 * right_hind_leg, tail and head_parts. Every keyframe in every channel uses the same
 * class_7183.field_37887 target and class_7181.field_37885 mode, and only the first of the three
 * numbers passed to method_41829 is ever nonzero. Each channel repeats a short motion at spaced
 * times, separated by stretches bracketed by zero keyframes, and keyframes are listed in rising
 * time order.
 */
package minelio.hundred_years_war.models.animation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_7179;
import net.minecraft.class_7184;
import net.minecraft.class_7186;
import net.minecraft.class_7187;

/**
 * Fabric's client-only marker: the class belongs to the client environment, so server-side code
 * must not reference it.
 */
@Environment(EnvType.CLIENT)
public class HorseIdleAnimation {
	/**
	 * The length 15 given to method_41818 equals the last key time of tail and head_parts.
	 * right_front_leg plays -15, 17.5, 0 in half-unit steps from 0, 4.5 and 8.75, ending at 10.25.
	 * right_hind_leg has no key at 0; its -15, 25, -15, 25, 0 double kick runs from 3.0417 to
	 * 5.375 and repeats 6.5 later, ending at 11.875. The tail flicks 27.5 then -12.5 from 0,
	 * 5.4583 and 10.5417, each followed by a slow sway peaking at 12.5, -7.5 and 10. head_parts
	 * nods to 12.5 from 0, 3.5417 and 9.9167, then holds 0 until 15.
	 */
	public static final class_7184 idle = class_7184.class_7185.method_41818(15F).method_41817()
		.method_41820("right_front_leg", new class_7179(class_7179.class_7183.field_37887,
			new class_7186(0F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.5F, class_7187.method_41829(-15F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(1F, class_7187.method_41829(17.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(1.5F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(4.5F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(5F, class_7187.method_41829(-15F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(5.5F, class_7187.method_41829(17.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(6F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(8.75F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(9.25F, class_7187.method_41829(-15F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(9.75F, class_7187.method_41829(17.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(10.25F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885)))
		.method_41820("right_hind_leg", new class_7179(class_7179.class_7183.field_37887,
			new class_7186(3.0417F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(3.4583F, class_7187.method_41829(-15F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(3.9167F, class_7187.method_41829(25F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(4.375F, class_7187.method_41829(-15F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(4.9167F, class_7187.method_41829(25F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(5.375F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(9.5417F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(9.9583F, class_7187.method_41829(-15F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(10.4167F, class_7187.method_41829(25F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(10.875F, class_7187.method_41829(-15F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(11.4167F, class_7187.method_41829(25F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(11.875F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885)))
		.method_41820("tail", new class_7179(class_7179.class_7183.field_37887,
			new class_7186(0F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.25F, class_7187.method_41829(27.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.5F, class_7187.method_41829(-12.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.7917F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(3.125F, class_7187.method_41829(12.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(5.4583F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(5.7083F, class_7187.method_41829(27.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(5.9583F, class_7187.method_41829(-12.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(6.25F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(8.5F, class_7187.method_41829(-7.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(10.5417F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(10.7917F, class_7187.method_41829(27.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(11.0417F, class_7187.method_41829(-12.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(11.3333F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(13.125F, class_7187.method_41829(10F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(15F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885)))
		.method_41820("head_parts", new class_7179(class_7179.class_7183.field_37887,
			new class_7186(0F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.25F, class_7187.method_41829(12.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.75F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(3.5417F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(4.0417F, class_7187.method_41829(12.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(4.5417F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(9.9167F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(10.2917F, class_7187.method_41829(12.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(10.75F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(15F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885)))
		.method_41821();
}
