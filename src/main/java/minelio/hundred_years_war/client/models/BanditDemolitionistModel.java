/*
 * Poses the bandit demolitionist with both arms held high every frame, on top of the shared
 * humanoid animation. The parent's setupAnim runs first for walking, head and other motion, and
 * the arm rotations are then overwritten. This happens only when the entity is a
 * BanditDemolitionistEntity, so any other entity type drawn with this model keeps the parent's
 * pose.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditDemolitionistEntity;

public class BanditDemolitionistModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_demolitionist"), "main");

    public BanditDemolitionistModel(ModelPart root) {
        this(root, false);
    }

    public BanditDemolitionistModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T e, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        super.setupAnim(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (e instanceof BanditDemolitionistEntity) {
            // Siempre levantando bombas con ambos brazos
            float lift = -1.10f; // Bombas altas
            rightArm.xRot = lift;
            leftArm.xRot = lift;
            // The yaws are equal in size and opposite in sign, which keeps the pose mirrored.
            // Zeroing zRot discards any sideways sway the parent pass left on the arms.
            rightArm.yRot = -0.10f;
            leftArm.yRot = 0.10f;
            rightArm.zRot = 0f;
            leftArm.zRot = 0f;
        }
    }
}
