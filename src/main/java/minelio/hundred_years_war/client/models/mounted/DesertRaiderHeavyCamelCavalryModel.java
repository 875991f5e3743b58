/*
 * Heavy camel cavalry rider model registered under its own layer location but built entirely from
 * MountedLancerRiderModel. When slimArms is not given it is false, and the body layer is the
 * lancer rider's definition unchanged.
 */
package minelio.hundred_years_war.client.models.mounted;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class DesertRaiderHeavyCamelCavalryModel<T extends LivingEntity> extends MountedLancerRiderModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_heavy_camel_cavalry"), "main");

    public DesertRaiderHeavyCamelCavalryModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderHeavyCamelCavalryModel(ModelPart root, boolean slimArms) {
        super(root, slimArms);
    }

    public static LayerDefinition createBodyLayer() {
        return MountedLancerRiderModel.createBodyLayer();
    }
}
