/*
 * Reuses the crossbowman model for the bandit crossbowman and adds only its own layer location.
 * Geometry comes from CrossbowmanModel.createBodyLayer, and all animation is inherited from
 * CrossbowmanModel unchanged.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class BanditCrossbowmanModel<T extends LivingEntity> extends CrossbowmanModel<T> {
    /**
     * Identifies the baked layer by namespace hundred_years_war, path bandit_crossbowman and layer
     * name main.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_crossbowman"), "main");

    public BanditCrossbowmanModel(ModelPart root) {
        // Passing false selects the non-slim arm variant.
        this(root, false);
    }

    public BanditCrossbowmanModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return CrossbowmanModel.createBodyLayer();
    }
}
