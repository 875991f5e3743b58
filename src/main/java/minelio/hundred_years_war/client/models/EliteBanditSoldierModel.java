/*
 * Gives the elite bandit soldier a separate layer location while reusing ShieldmanModel's mesh and
 * animation unchanged. The single-argument constructor passes slim as false.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class EliteBanditSoldierModel<T extends LivingEntity> extends ShieldmanModel<T> {
    /**
     * The registry path is bandit_soldier_elite, which is in a different word order from the class
     * name.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_soldier_elite"), "main");

    public EliteBanditSoldierModel(ModelPart root) {
        this(root, false);
    }

    public EliteBanditSoldierModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return ShieldmanModel.createBodyLayer();
    }
}
