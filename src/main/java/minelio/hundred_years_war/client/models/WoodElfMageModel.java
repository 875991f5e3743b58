/*
 * Defines the wood-elf mage's model and its two layer locations, regular and slim. The constructor
 * passes the slim flag straight to the PriestModel base. Both static factories return the
 * HywHumanoidModel body definitions unchanged, so the geometry is the shared humanoid one.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfMageEntity;

/**
 * Wood-elf mage model built on the priest model, with regular and slim layers.
 */
public class WoodElfMageModel extends PriestModel<WoodElfMageEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "wood_elf_mage"), "main");
    /**
     * Uses the same resource location as the regular layer, so only the "slim" layer name keeps
     * the two registrations apart.
     */
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "wood_elf_mage"), "slim");

    public WoodElfMageModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    public static LayerDefinition createSlimBodyLayer() {
        return HywHumanoidModel.createSlimBodyLayer();
    }
}
