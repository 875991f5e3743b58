/*
 * Draws the matchlock man through the shared humanoid base renderer with a 0.5 shadow radius and
 * its model constructor. Each entity's texture comes from the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.MatchlockManModel;
import minelio.hundred_years_war.main.entity.entities.MatchlockManEntity;

/**
 * 火绳枪手渲染器
 */
public class MatchlockManRenderer extends HywHumanoidRenderer<MatchlockManEntity, MatchlockManModel<MatchlockManEntity>> {
    
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "textures/entity/matchlock_man.png");

    public MatchlockManRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, MatchlockManModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(MatchlockManEntity entity) {
        // The result comes from resolveCatalogTexture, so the TEXTURE constant above is not what
        // this method returns.
        return resolveCatalogTexture(entity);
    }
}
