package minelio.hundred_years_war.client.renderer.projectile;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.projectile.RocketEntity;

/**
 * The rocket is an arrow with a powder tube; it is drawn as an arrow with the vanilla arrow
 * texture.
 */
public class RocketRenderer extends ArrowRenderer<RocketEntity> {
    /**
     * The path has no namespace, so it resolves under minecraft and the rocket uses the vanilla
     * arrow texture, not a file of its own.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/projectiles/arrow.png");

    /**
     * All drawing comes from ArrowRenderer; only the texture is chosen here.
     */
    public RocketRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(RocketEntity entity) {
        return TEXTURE;
    }
}
