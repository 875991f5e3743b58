// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.texture.TextureAtlas: only what this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * An atlas that hands out one whole-texture sprite per name.
 */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // Any name gets a whole 0-to-1 sprite, kept after its first lookup; Minecraft's atlas
        // answers names it did not stitch with its missing sprite.
        return this.texturesByName.computeIfAbsent(name, key -> new TextureAtlasSprite(this.location, key, 0.0F, 1.0F, 0.0F, 1.0F));
    }

    public ResourceLocation location() {
        return this.location;
    }
}
