package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Priest model: both arms are raised in a casting pose while the entity uses an item
 * (a spell or a staff); otherwise the base humanoid animation.
 */
public class PriestModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "priest"), "main");
    /**
     * Same resource path as LAYER_LOCATION; only the "slim" layer name tells the two apart.
     */
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "priest"), "slim");

    /**
     * Defaults to the wide-arm variant (slim = false).
     */
    public PriestModel(ModelPart root) {
        this(root, false);
    }

    public PriestModel(ModelPart root, boolean slim) {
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
        // Runs first so the casting pose below replaces the arm rotations it set.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (entity.isUsingItem()) {
            // Arms forward and spread, swaying slowly with the age of the entity.
            this.rightArm.z = 0.0F;
            this.rightArm.x = -5.0F;
            this.leftArm.z = 0.0F;
            this.leftArm.x = 5.0F;
            // The pitch sways between -1.45 and -0.95 rad; 0.6662 gives a period of about 9.4
            // ticks.
            this.rightArm.xRot = Mth.cos(ageInTicks * 0.6662F) * 0.25F - 1.2F;
            this.leftArm.xRot = Mth.cos(ageInTicks * 0.6662F) * 0.25F - 1.2F;
            // Arms tilt outward by 0.35 rad, mirrored left and right.
            this.rightArm.zRot = 0.35F;
            this.leftArm.zRot = -0.35F;
            this.rightArm.yRot = 0.0F;
            this.leftArm.yRot = 0.0F;
            // Applied again because the casting pose overwrote the arms after super had applied
            // it, so a marked block still wins.
            HywHumanoidModelAnimations.applyDefensiveBlockPose(this, entity);
        }
    }
}
