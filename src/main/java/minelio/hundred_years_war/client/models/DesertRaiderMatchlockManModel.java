/*
 * Gives the desert raider matchlock man a separate layer location while keeping
 * MatchlockManModel's geometry and animation as they are. The single-argument constructor passes
 * slim as false.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class DesertRaiderMatchlockManModel<T extends LivingEntity> extends MatchlockManModel<T> {
    /**
     * The layer location is distinct from MatchlockManModel's, even though createBodyLayer hands
     * back the parent's mesh unchanged.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_matchlock_man"), "main");

    public DesertRaiderMatchlockManModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderMatchlockManModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return MatchlockManModel.createBodyLayer();
    }
}
