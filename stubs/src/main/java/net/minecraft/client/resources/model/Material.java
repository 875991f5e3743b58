// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.model.Material: only what this mod calls.
package net.minecraft.client.resources.model;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public ResourceLocation atlasLocation() {
        return this.atlasLocation;
    }

    public ResourceLocation texture() {
        return this.texture;
    }

    public TextureAtlasSprite sprite() {
        // This stub gives a new whole-texture sprite on each call; Minecraft looks the texture up
        // in its stitched atlas.
        return new TextureAtlasSprite(this.atlasLocation, this.texture, 0.0F, 1.0F, 0.0F, 1.0F);
    }

    public RenderType renderType(Function<ResourceLocation, RenderType> renderTypeGetter) {
        return renderTypeGetter.apply(this.atlasLocation);
    }

    public VertexConsumer buffer(MultiBufferSource bufferSource, Function<ResourceLocation, RenderType> renderTypeGetter) {
        // The buffer is not wrapped by the sprite here, unlike Minecraft, which wraps it so UVs
        // land in the sprite's atlas region.
        return bufferSource.getBuffer(this.renderType(renderTypeGetter));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Material material
                && this.atlasLocation.equals(material.atlasLocation) && this.texture.equals(material.texture);
    }

    @Override
    public int hashCode() {
        return 31 * this.atlasLocation.hashCode() + this.texture.hashCode();
    }

    @Override
    public String toString() {
        return "Material{atlasLocation=" + this.atlasLocation + ", texture=" + this.texture + "}";
    }
}
