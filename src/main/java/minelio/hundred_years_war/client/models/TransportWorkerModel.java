/*
 * Ties the transport worker's model layer to the shared humanoid mesh and part tree; setupAnim is
 * inherited unchanged from HywHumanoidModel.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Transport worker (porter) model with no posing of its own; all animation comes fromnHywHumanoidModel.
 */
public class TransportWorkerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    /**
     * Namespace hundred_years_war, path transport_worker, layer main; the same location has to be
     * used wherever this layer is registered and baked.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "transport_worker"), "main");

    public TransportWorkerModel(ModelPart root) {
        // Non-slim by default.
        this(root, false);
    }

    public TransportWorkerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }
}
