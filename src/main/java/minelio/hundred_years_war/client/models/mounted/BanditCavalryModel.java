/*
 * Bandit cavalry rider model that differs from MountedLancerRiderModel only by its own layer
 * location. Geometry and animation come unchanged from the lancer rider, and the one-argument
 * constructor defaults slimArms to false.
 */
package minelio.hundred_years_war.client.models.mounted;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class BanditCavalryModel<T extends LivingEntity> extends MountedLancerRiderModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_cavalry"), "main");

    public BanditCavalryModel(ModelPart root) {
        this(root, false);
    }

    public BanditCavalryModel(ModelPart root, boolean slimArms) {
        super(root, slimArms);
    }

    public static LayerDefinition createBodyLayer() {
        return MountedLancerRiderModel.createBodyLayer();
    }
}
