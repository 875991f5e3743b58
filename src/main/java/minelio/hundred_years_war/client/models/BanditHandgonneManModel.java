/*
 * Reuses the handgonne man model for the bandit variant and adds only its own layer location.
 * Geometry comes from HandgonneManModel.createBodyLayer, and all animation is inherited from
 * HandgonneManModel unchanged.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class BanditHandgonneManModel<T extends LivingEntity> extends HandgonneManModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_handgonne_man"), "main");

    public BanditHandgonneManModel(ModelPart root) {
        // The one-argument form chains with false, which selects the non-slim arm variant.
        this(root, false);
    }

    public BanditHandgonneManModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HandgonneManModel.createBodyLayer();
    }
}
