/*
 * Renders the wood elf siege engineer with its own model on the shared humanoid renderer. Its
 * texture path is built from the entity's current skin index and handed to the skin resolver. The
 * path points into the wood_elf_warrior texture set, the same family the warrior renderer uses.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.WoodElfSiegeEngineerModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfSiegeEngineerEntity;

public class WoodElfSiegeEngineerRenderer extends HywHumanoidRenderer<WoodElfSiegeEngineerEntity, WoodElfSiegeEngineerModel<WoodElfSiegeEngineerEntity>> {
    public WoodElfSiegeEngineerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, WoodElfSiegeEngineerModel::new);
    }

    /**
     * Example: skin index 0 gives "wood_elf/wood_elf_warrior/wood_elf_warrior0.png", which the
     * resolver turns into the final location for this entity.
     */
    @Override
    @NotNull
    public ResourceLocation getTextureLocation(WoodElfSiegeEngineerEntity entity) {
        return EntitySkinResolver.resolveTexture(entity, "wood_elf/wood_elf_warrior/wood_elf_warrior"
                + entity.getCurrentSkinIndex() + ".png");
    }
}
