// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.texture.TextureAtlasSprite: only what this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public ResourceLocation atlasLocation() {
        return this.atlasLocation;
    }

    public ResourceLocation getName() {
        return this.name;
    }

    public float getU0() {
        return this.u0;
    }

    public float getU1() {
        return this.u1;
    }

    public float getV0() {
        return this.v0;
    }

    public float getV1() {
        return this.v1;
    }

    public float getU(float offset) {
        return this.u0 + (this.u1 - this.u0) * offset;
    }

    /**
     * The sprite's UVs are not remapped: the consumer is handed back as it is.
     */
    public com.mojang.blaze3d.vertex.VertexConsumer wrap(com.mojang.blaze3d.vertex.VertexConsumer consumer) {
        // Minecraft's sprite instead returns a wrapper that maps UVs into the atlas.
        return consumer;
    }

    public float getV(float offset) {
        return this.v0 + (this.v1 - this.v0) * offset;
    }
}
