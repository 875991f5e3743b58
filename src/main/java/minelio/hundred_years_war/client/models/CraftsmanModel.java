package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Craftsman model with regular and slim layers and no posing of its own; all animation
 * comes from HywHumanoidModel.
 */
public class CraftsmanModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "craftsman"), "main");
    /**
     * Same resource path as LAYER_LOCATION; only the "slim" layer name tells the two apart.
     */
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "craftsman"), "slim");

    /**
     * Defaults to the wide-arm variant (slim = false).
     */
    public CraftsmanModel(ModelPart root) {
        this(root, false);
    }

    public CraftsmanModel(ModelPart root, boolean slim) {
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
}
