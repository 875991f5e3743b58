/*
 * Renders the wood elf warrior with the spear man model and adds an item-in-hand layer so held
 * items are drawn. The texture path is built from the entity's current skin index and resolved
 * through the skin resolver.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.SpearManModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfWarriorEntity;

public class WoodElfWarriorRenderer extends HywHumanoidRenderer<WoodElfWarriorEntity, SpearManModel<WoodElfWarriorEntity>> {
    public WoodElfWarriorRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, SpearManModel::new);
        // The layer is added after super() so the model already exists. It draws held items
        // through the context's item-in-hand renderer.
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    /**
     * Example: skin index 3 gives "wood_elf/wood_elf_warrior/wood_elf_warrior3.png" before the
     * resolver maps it for this entity.
     */
    @Override
    @NotNull
    public ResourceLocation getTextureLocation(WoodElfWarriorEntity entity) {
        return EntitySkinResolver.resolveTexture(entity, "wood_elf/wood_elf_warrior/wood_elf_warrior"
                + entity.getCurrentSkinIndex() + ".png");
    }
}
