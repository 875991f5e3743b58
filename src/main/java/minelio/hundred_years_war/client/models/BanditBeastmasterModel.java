/*
 * Beastmaster model that keeps the shared humanoid animation and switches to the crossed-arms
 * skill pose while the entity reports that it is summoning. Any other entity rendered with this
 * model gets the plain humanoid animation.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditBeastmasterEntity;

/**
 * Bandit beastmaster model: the HywHumanoidModel animation, with the skill pose's crossed arms
 * while it summons its pack.
 */
public class BanditBeastmasterModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_beastmaster"), "main");

    public BanditBeastmasterModel(ModelPart root) {
        this(root, false);
    }

    public BanditBeastmasterModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The base animation runs first, so the crossed pose set below replaces its arm rotations
        // for this frame.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The pattern match also guards the cast, so a non-beastmaster entity passes through
        // unchanged.
        if (entity instanceof BanditBeastmasterEntity beastmaster && beastmaster.isSummoning()) {
            HywHumanoidModelAnimations.applySkillChargeCrossedPose(this);
        }
    }
}
