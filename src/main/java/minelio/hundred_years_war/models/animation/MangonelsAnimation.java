package minelio.hundred_years_war.models.animation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_7179;
import net.minecraft.class_7184;
import net.minecraft.class_7186;
import net.minecraft.class_7187;

@Environment(EnvType.CLIENT)
public class MangonelsAnimation {

	/**
	 * Five second firing clip for the mangonel, not looped; the arm throws within half a second
	 * and then slowly returns to rest.
	 */
	public static final class_7184 ATTACK = class_7184.class_7185.method_41818(5F)
		.method_41820("roll1", new class_7179(class_7179.class_7183.field_37887,
			new class_7186(0F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37884),
			new class_7186(0.25F, class_7187.method_41829(7.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.5F, class_7187.method_41829(77.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.54167F, class_7187.method_41829(75F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.625F, class_7187.method_41829(77.5F, 0F, 0F),
				class_7179.class_7181.field_37884),
			new class_7186(1F, class_7187.method_41829(77.5F, 0F, 0F),
				class_7179.class_7181.field_37884),
			new class_7186(5F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885)))
		.method_41820("roll2", new class_7179(class_7179.class_7183.field_37887,
			new class_7186(0F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37884),
			new class_7186(0.25F, class_7187.method_41829(97.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.5F, class_7187.method_41829(277.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.54167F, class_7187.method_41829(277.5F, 0F, 0F),
				class_7179.class_7181.field_37885),
			new class_7186(0.625F, class_7187.method_41829(277.5F, 0F, 0F),
				class_7179.class_7181.field_37884),
			new class_7186(1F, class_7187.method_41829(277.5F, 0F, 0F),
				class_7179.class_7181.field_37884),
			new class_7186(5F, class_7187.method_41829(0F, 0F, 0F),
				class_7179.class_7181.field_37885)))
		.method_41821();
}
