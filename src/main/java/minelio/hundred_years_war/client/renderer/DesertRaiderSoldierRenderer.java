/*
 * Renders the desert raider soldier on the shared humanoid base, pairing the entity with its model
 * type and deferring texture lookup to the base class.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderSoldierModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSoldierEntity;

public class DesertRaiderSoldierRenderer extends HywHumanoidRenderer<DesertRaiderSoldierEntity, DesertRaiderSoldierModel<DesertRaiderSoldierEntity>> {
    public DesertRaiderSoldierRenderer(EntityRendererProvider.Context context) {
        // Uses the same 0.5f and false arguments as the other desert raider renderers except the
        // spearman, which passes true.
        super(context, 0.5f, false, DesertRaiderSoldierModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(DesertRaiderSoldierEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
