/*
 * Renders the wood elf archer with the archer model, on the shared humanoid renderer. The texture
 * path is built from the entity's current skin index and passed to the skin resolver. The default
 * model is set to the slim variant.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.ArcherModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfArcherEntity;

public class WoodElfArcherRenderer extends HywHumanoidRenderer<WoodElfArcherEntity, ArcherModel<WoodElfArcherEntity>> {
    public WoodElfArcherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, ArcherModel::new);
    }

    /**
     * Example: a current skin index of 2 gives "wood_elf/wood_elf_archer/wood_elf_archer2.png",
     * and the resolver returns the location for that entity and path.
     */
    @Override
    @NotNull
    public ResourceLocation getTextureLocation(WoodElfArcherEntity entity) {
        return EntitySkinResolver.resolveTexture(entity, "wood_elf/wood_elf_archer/wood_elf_archer"
                + entity.getCurrentSkinIndex() + ".png");
    }

    @Override
    protected boolean getDefaultSlimModel(WoodElfArcherEntity entity) {
        // 木精灵弓箭手的基础模型使用 slim/Alex 变体。
        return true;
    }
}
