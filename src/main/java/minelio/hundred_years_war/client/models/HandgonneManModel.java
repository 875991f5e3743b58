package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.item.HandgonneItem;
import minelio.hundred_years_war.main.item.MatchlockItem;

/**
 * Handgonne man model: a held firearm is raised to aim with both hands, the crossbow-hold
 * pose the player model also uses for firearms. Mobs with a target aim whatever they hold.
 */
public class HandgonneManModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "handgonne_man"), "main");

    /**
     * Defaults to the wide-arm variant (slim = false).
     */
    public HandgonneManModel(ModelPart root) {
        this(root, false);
    }

    public HandgonneManModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    /**
     * Whether the entity keeps the base humanoid pose instead of the firearm aim. This model aims
     * every firearm; subclasses whose weapons are posed elsewhere override it.
     */
    protected boolean shouldPreserveBasePose(T entity) {
        return false;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack mainHandItem = entity.getMainHandItem();
        boolean firearm = mainHandItem.getItem() instanceof HandgonneItem || mainHandItem.getItem() instanceof MatchlockItem;
        boolean aiming = !mainHandItem.isEmpty() && entity instanceof Mob mob && mob.isAggressive();
        if (!this.shouldPreserveBasePose(entity) && (firearm || aiming)) {
            this.rightArmPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
            this.leftArmPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
