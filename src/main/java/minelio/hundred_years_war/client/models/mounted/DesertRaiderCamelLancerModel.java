/*
 * Camel lancer rider model that reuses MountedLancerRiderModel as is and adds only a separate
 * layer location. The one-argument constructor passes false for slimArms, and createBodyLayer
 * returns the lancer rider's definition.
 */
package minelio.hundred_years_war.client.models.mounted;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class DesertRaiderCamelLancerModel<T extends LivingEntity> extends MountedLancerRiderModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_camel_lancer"), "main");

    public DesertRaiderCamelLancerModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderCamelLancerModel(ModelPart root, boolean slimArms) {
        super(root, slimArms);
    }

    public static LayerDefinition createBodyLayer() {
        return MountedLancerRiderModel.createBodyLayer();
    }
}
