package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * Archer model: both arms draw the bow while the entity uses its item.
 */
public class ArcherModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "archer"), "main");
    /**
     * Same resource path as LAYER_LOCATION; only the "slim" layer name tells the two apart.
     */
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "archer"), "slim");

    /**
     * Defaults to the wide-arm variant (slim = false).
     */
    public ArcherModel(ModelPart root) {
        this(root, false);
    }

    public ArcherModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    /**
     * Registered under SLIM_LAYER_LOCATION so the slim constructor gets a matching part tree.
     */
    public static LayerDefinition createSlimBodyLayer() {
        return HywHumanoidModel.createSlimBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Both arm poses are set on every call, so BOW_AND_ARROW appears only while a bow is
        // actually being drawn.
        if (entity.isUsingItem() && WeaponTypeHelper.isBowLikeWeapon(entity.getUseItem())) {
            this.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            this.leftArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
        }
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
