/*
 * Handgonne-man model for the tacz_ct entity, with main and slim layer locations and meshes taken
 * unchanged from HywHumanoidModel. Its only behaviour change is the base-pose hook, which reports
 * true whenever TaczIntegration counts the main-hand item as a gun.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.TaczCtEntity;
import minelio.hundred_years_war.main.utils.TaczIntegration;

public class TaczCtModel extends HandgonneManModel<TaczCtEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "tacz_ct"),
            "main");
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "tacz_ct"),
            "slim");

    public TaczCtModel(ModelPart root) {
        // The one-argument form always passes slim as false.
        this(root, false);
    }

    public TaczCtModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    public static LayerDefinition createSlimBodyLayer() {
        return HywHumanoidModel.createSlimBodyLayer();
    }

    @Override
    protected boolean shouldPreserveBasePose(TaczCtEntity entity) {
        return TaczIntegration.isGunItem(entity.getMainHandItem());
    }
}
