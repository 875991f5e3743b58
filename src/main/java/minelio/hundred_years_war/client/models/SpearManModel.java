/*
 * Poses a spear-man model: it runs the shared humanoid animation with limb distance cut to one
 * sixth, reshapes the arms when the main hand holds a pike-like weapon, then scales the leg swing
 * back up. A fixed upright hold is used when the entity asks for it; otherwise a braced two-handed
 * hold applies unless an attack has started with a Better Combat attack animation playing.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.ModelPart;

import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class SpearManModel<T extends SpearManEntity> extends HywHumanoidModel<T> {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "spear_man"), "main");

	public SpearManModel(ModelPart root) {
		this(root, false);
	}

	public SpearManModel(ModelPart root, boolean slim) {
		super(root, slim);
	}
	/**
	 * Builds the shared humanoid mesh with no deformation on a 64x64 texture.
	 */
	public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
	}


	@Override
	public void setupAnim(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        // Only the legs are scaled back below, so whatever else in super's pose depends on limb
        // distance keeps one sixth of its swing.
        super.setupAnim(entity, limbAngle, limbDistance / 6f, animationProgress, headYaw, headPitch);
        ItemStack mainHandItem = entity.getMainHandItem();
        if (!mainHandItem.isEmpty() && WeaponTypeHelper.isPikeLikeWeapon(mainHandItem)) {
				if (entity.shouldHoldWeaponVertically()) {
					this.rightArm.xRot = -0.8F;
					this.rightArm.yRot = 0.1F;
					this.rightArm.zRot = 0.0F;
				} else if (!entity.getStartAttacking() || !BetterCombatClientIntegration.hasActiveAttackAnimation(entity)) {
					this.rightArm.xRot += -0.15F;
					// Must follow the right-arm change above: the left arm takes the adjusted
					// right-arm angle minus 0.5, so a right arm at -0.3 from super ends at -0.45
					// and the left at -0.95.
					this.leftArm.xRot = rightArm.xRot - 0.5F;
					this.leftArm.yRot += 0.5F * 1f;
					this.leftArm.zRot += 0.5F * 1f;
					this.rightArm.yRot += -0.15F;
					this.rightArm.zRot += -0.15F;
					this.rightArm.x += 0.25F;
					this.rightArm.z += 2.0f;
					this.leftArm.x += -2.0f;
					this.leftArm.y += 1f;
					this.leftArm.z += -2.0f;
				}
        }
        // Multiplying by 6 undoes the divide by 6 passed to super, giving the legs their normal
        // stride whatever the arms hold; a riding pose sets the legs outright, so it is kept.
        if (!this.riding) {
            this.rightLeg.xRot *= 6;
            this.leftLeg.xRot *= 6;
        }
	}
}
