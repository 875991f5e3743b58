package minelio.hundred_years_war.models;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_5601;
import net.minecraft.class_5605;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_572;
import net.minecraft.class_630;

import minelio.hundred_years_war.entity.entities.SpearManEntity;
import minelio.hundred_years_war.utils.BetterMobCombatClientIntegration;
import minelio.hundred_years_war.utils.WeaponTypeHelper;

/**
 * Humanoid model for spear men that adds a pike-holding pose on top of the base animation.
 */
@Environment(EnvType.CLIENT)
public class SpearManModel<T extends SpearManEntity> extends class_572<T> {
	public static final class_5601 LAYER_LOCATION = new class_5601(new class_2960("hundred_years_war", "spear_man"), "main");

	public SpearManModel(class_630 root) {
		super(root);
	}
	/**
	 * Builds the default humanoid mesh with no deformation on a 64x64 texture.
	 */
	public static class_5607 createBodyLayer() {
        class_5609 meshdefinition = class_572.method_32011(class_5605.field_27715, 0.0F);
        return class_5607.method_32110(meshdefinition, 64, 64);
	}


	@Override
	public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        // Limb swing distance is divided by 6 to damp leg and arm swing; the leg rotations are
        // multiplied by 6 further down to restore the stride while the arms stay damped.
        super.method_17087(entity, limbAngle, limbDistance / 6f, animationProgress, headYaw, headPitch);
        class_1799 mainHandItem = entity.method_6047();
        // Empty stacks and non-pike weapons keep the plain humanoid pose.
        if (!mainHandItem.method_7960() && WeaponTypeHelper.isPikeLikeWeapon(mainHandItem)) {
				// The vertical hold replaces the right arm rotation outright instead of adding to
				// it.
				if (entity.shouldHoldWeaponVertically()) {
					this.field_3401.field_3654 = -0.8F;
					this.field_3401.field_3675 = 0.1F;
					this.field_3401.field_3674 = 0.0F;
				} else if (!entity.getStartAttacking() || !BetterMobCombatClientIntegration.hasActiveAttackAnimation(entity)) {
					this.field_3401.field_3654 += -0.15F;
					// The left arm pitch follows the already adjusted right arm, so the right arm
					// line must stay before it.
					this.field_27433.field_3654 = field_3401.field_3654 - 0.5F;
					this.field_27433.field_3675 += 0.5F * 1f;
					this.field_27433.field_3674 += 0.5F * 1f;
					this.field_3401.field_3675 += -0.15F;
					this.field_3401.field_3674 += -0.15F;
					this.field_3401.field_3657 += 0.25F;
					this.field_3401.field_3655 += 2.0f;
					this.field_27433.field_3657 += -2.0f;
					this.field_27433.field_3656 += 1f;
					this.field_27433.field_3655 += -2.0f;
					// Multiplying by 6 undoes the divide by 6 passed to super, giving the legs
					// their normal stride.
					this.field_3397.field_3654 *= 6;
					this.field_3392.field_3654 *= 6;
				}
        }
	}
}
