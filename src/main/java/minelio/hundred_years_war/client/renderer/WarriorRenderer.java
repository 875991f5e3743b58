/*
 * Renders the warrior entity with the warrior model through the shared humanoid renderer. The
 * texture returned for each entity comes from the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.WarriorModel;
import minelio.hundred_years_war.main.entity.entities.WarriorEntity;

public class WarriorRenderer extends HywHumanoidRenderer<WarriorEntity, WarriorModel<WarriorEntity>> {
    /**
     * Holds the warrior texture path in the mod's hundred_years_war namespace; getTextureLocation
     * below does not read it.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "textures/entity/warrior.png");

    public WarriorRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, WarriorModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(WarriorEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
