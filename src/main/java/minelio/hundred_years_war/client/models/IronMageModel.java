/*
 * Ties the iron mage entity type to the priest model and supplies its mesh factories. Both layer
 * locations use the same iron_mage resource path and differ only by layer name, main or slim.
 * Neither factory builds geometry here; each returns the shared humanoid mesh from
 * HywHumanoidModel.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.IronMageEntity;

public class IronMageModel extends PriestModel<IronMageEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "iron_mage"), "main");
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "iron_mage"), "slim");

    public IronMageModel(ModelPart root) {
        // The one-argument form always passes slim as false.
        this(root, false);
    }

    public IronMageModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    public static LayerDefinition createSlimBodyLayer() {
        // The slim mesh comes from HywHumanoidModel as well, so this class adds no parts of its
        // own.
        return HywHumanoidModel.createSlimBodyLayer();
    }
}
