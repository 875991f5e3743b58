/*
 * Renders the desert raider warrior on the shared humanoid base with its own model, no extra
 * layers, and a texture resolved per entity by the base class.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderWarriorModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderWarriorEntity;

public class DesertRaiderWarriorRenderer extends HywHumanoidRenderer<DesertRaiderWarriorEntity, DesertRaiderWarriorModel<DesertRaiderWarriorEntity>> {
    public DesertRaiderWarriorRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, DesertRaiderWarriorModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(DesertRaiderWarriorEntity entity) {
        // Delegates to the inherited catalog lookup rather than building a path here, so skins are
        // chosen outside this class.
        return resolveCatalogTexture(entity);
    }
}
