/*
 * Renders the bandit mage with the priest model's behaviour, typed to BanditMageEntity only, and
 * offers both a normal and a slim layer. Unlike most sibling models it has no one-argument
 * constructor, so every caller must choose the arm variant.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditMageEntity;

public class BanditMageModel extends PriestModel<BanditMageEntity> {

    public static final net.minecraft.client.model.geom.ModelLayerLocation LAYER_LOCATION =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_mage"),
                    "main"
            );

    /**
     * Shares the bandit_mage path with LAYER_LOCATION and differs only in the layer name slim, so
     * both variants can be registered side by side.
     */
    public static final net.minecraft.client.model.geom.ModelLayerLocation SLIM_LAYER_LOCATION =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_mage"),
                    "slim"
            );

    public BanditMageModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    /**
     * Both layer factories take their geometry from HywHumanoidModel directly, not from
     * PriestModel.
     */
    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    public static LayerDefinition createSlimBodyLayer() {
        return HywHumanoidModel.createSlimBodyLayer();
    }
}
