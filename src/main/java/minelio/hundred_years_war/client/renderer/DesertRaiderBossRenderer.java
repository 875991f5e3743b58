/*
 * Renders the desert raider boss with its own model at one and a half times normal size, taking
 * its texture from the catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderBossModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;

public class DesertRaiderBossRenderer extends HywHumanoidRenderer<DesertRaiderBossEntity, DesertRaiderBossModel<DesertRaiderBossEntity>> {
    public DesertRaiderBossRenderer(EntityRendererProvider.Context context) {
        // One layer serves both variants, but the slim flag is forwarded to the model, so
        // DesertRaiderBossModel itself decides how the slim variant differs.
        super(context, 0.75f, false,
                DesertRaiderBossModel.LAYER_LOCATION,
                DesertRaiderBossModel.LAYER_LOCATION,
                (part, slim) -> new DesertRaiderBossModel<>(part, slim));
    }

    @Override
    protected void scale(DesertRaiderBossEntity entity, PoseStack poseStack, float partialTickTime) {
        // A fixed factor applied on every frame whatever partialTickTime is. A part 2 units long
        // is drawn 3 units long.
        poseStack.scale(1.5f, 1.5f, 1.5f);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderBossEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
