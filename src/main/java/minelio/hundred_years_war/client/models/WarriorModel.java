package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Warrior model: holds an axe-like weapon ready while it has a target.
 */
public class WarriorModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "warrior"), "main");

    /**
     * Defaults to the wide-arm variant (slim = false).
     */
    public WarriorModel(ModelPart root) {
        // Both constructors pass through to HywHumanoidModel, where the flag selects slim arms.
        this(root, false);
    }

    public WarriorModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    /**
     * Reuses the shared humanoid mesh, so warrior textures follow the same layout as the other
     * humanoid models.
     */
    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // After the base pose, so the ready pose replaces the walking arm swing.
        HywHumanoidModelAnimations.applyAxeReadyPose(this, entity, ageInTicks);
    }
}
