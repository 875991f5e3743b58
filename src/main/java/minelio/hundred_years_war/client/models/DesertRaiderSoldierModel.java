/*
 * Gives the desert raider soldier a separate layer location while reusing MilitiaModel's mesh and
 * animation unchanged. The single-argument constructor passes slim as false.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class DesertRaiderSoldierModel<T extends LivingEntity> extends MilitiaModel<T> {
    /**
     * The layer location is distinct from MilitiaModel's own, although both use the mesh that
     * createBodyLayer returns.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_soldier"), "main");

    public DesertRaiderSoldierModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderSoldierModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return MilitiaModel.createBodyLayer();
    }
}
