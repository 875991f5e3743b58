package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;

/**
 * Desert raider boss model: the humanoid body, drawn one and a half times larger by its
 * renderer, holding its weapon ready while it has a target, arms crossed while it charges a
 * skill, and holding its slammed enemy in front while it falls.
 */
public class DesertRaiderBossModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_boss"), "main");

    /**
     * Defaults to the wide-arm variant (slim = false).
     */
    public DesertRaiderBossModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderBossModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        HywHumanoidModelAnimations.applyAxeReadyPose(this, entity, ageInTicks);
        if (entity instanceof DesertRaiderBossEntity boss && boss.isChargingBossSkill()) {
            HywHumanoidModelAnimations.applySkillChargeCrossedPose(this);
        } else if (entity instanceof DesertRaiderBossEntity boss && boss.isSlamFallingPhase()) {
            HywHumanoidModelAnimations.applyCrossedBlockPose(this);
        }
    }
}
