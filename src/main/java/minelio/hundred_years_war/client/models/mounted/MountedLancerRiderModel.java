package minelio.hundred_years_war.client.models.mounted;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.models.HywHumanoidModel;

/**
 * Rider model for the lancer cavalry: the shared humanoid body and animation. The riding pose
 * comes from the base model while the rider sits on its mount, and the couched lance is drawn by
 * the charging item layers of the renderers.
 */
public class MountedLancerRiderModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "mounted_lancer_rider"), "main");

    /**
     * Defaults to regular-width arms.
     */
    public MountedLancerRiderModel(ModelPart root) {
        // Both constructors reach HywHumanoidModel, where the flag selects slim arms.
        this(root, false);
    }

    public MountedLancerRiderModel(ModelPart root, boolean slimArms) {
        super(root, slimArms);
    }

    /**
     * Uses the same mesh as the other humanoid models, so lancer textures follow the shared
     * layout.
     */
    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    /**
     * riding is recomputed from isPassenger on every frame, so a lancer that dismounts loses the
     * seated pose on the next frame.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The seated leg pose needs riding set before the base animation runs.
        this.riding = entity.isPassenger();
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
