/*
 * Reuses the archer model for the bandit archer and adds only its own layer location. Geometry
 * comes from ArcherModel.createBodyLayer, and all posing is inherited from ArcherModel unchanged.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class BanditArcherModel<T extends LivingEntity> extends ArcherModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_archer"), "main");

    public BanditArcherModel(ModelPart root) {
        // The one-argument form passes false to the two-argument constructor, so it always builds
        // the non-slim arm variant.
        this(root, false);
    }

    public BanditArcherModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return ArcherModel.createBodyLayer();
    }
}
