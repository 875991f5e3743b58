/*
 * Gives the desert raider spear man a separate layer location and reuses SpearManModel's mesh and
 * animation. Its type parameter is narrowed to DesertRaiderSpearManEntity, so the model can only
 * be bound to that entity type or its subclasses. The single-argument constructor defaults slim to
 * false.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSpearManEntity;

public class DesertRaiderSpearManModel<T extends DesertRaiderSpearManEntity> extends SpearManModel<T> {
    /**
     * The layer location is distinct from SpearManModel's, while createBodyLayer returns the
     * parent's mesh.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_spear_man"), "main");

    public DesertRaiderSpearManModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderSpearManModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return SpearManModel.createBodyLayer();
    }
}
