/*
 * Renders the desert raider siege engineer on the shared humanoid renderer base with its own model
 * and no extra render layers.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderSiegeEngineerModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSiegeEngineerEntity;

public class DesertRaiderSiegeEngineerRenderer extends HywHumanoidRenderer<DesertRaiderSiegeEngineerEntity, DesertRaiderSiegeEngineerModel<DesertRaiderSiegeEngineerEntity>> {
    public DesertRaiderSiegeEngineerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, DesertRaiderSiegeEngineerModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(DesertRaiderSiegeEngineerEntity entity) {
        // No texture path is fixed here: the choice for each entity goes to the inherited
        // resolveCatalogTexture, so texture changes belong there.
        return resolveCatalogTexture(entity);
    }
}
