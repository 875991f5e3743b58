/*
 * Gives the desert raider assassin its own layer location on the shared humanoid geometry and adds
 * no animation of its own. Its one-argument constructor calls the parent directly with false
 * instead of chaining to the two-argument one; both routes give the non-slim variant.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class DesertRaiderAssassinModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_assassin"), "main");

    public DesertRaiderAssassinModel(ModelPart root) {
        super(root, false);
    }

    public DesertRaiderAssassinModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }
}
