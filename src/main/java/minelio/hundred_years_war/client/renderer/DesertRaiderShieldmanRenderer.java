/*
 * Renders the desert raider shieldman through the shared humanoid renderer base, supplying only
 * its model type and passing texture choice to the base class.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderShieldmanModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderShieldmanEntity;

public class DesertRaiderShieldmanRenderer extends HywHumanoidRenderer<DesertRaiderShieldmanEntity, DesertRaiderShieldmanModel<DesertRaiderShieldmanEntity>> {
    public DesertRaiderShieldmanRenderer(EntityRendererProvider.Context context) {
        // The model is passed as a constructor reference so the base class builds it from the
        // context; no extra render layers are added here.
        super(context, 0.5f, false, DesertRaiderShieldmanModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(DesertRaiderShieldmanEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
