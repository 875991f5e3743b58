// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.texture.TextureManager: only what this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds the registered textures by location.
 */
public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public TextureManager() {
    }

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture previous = this.byPath.put(path, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    @Nullable
    public AbstractTexture getTexture(ResourceLocation path) {
        // An unregistered path gives null in this stub; Minecraft's manager instead creates,
        // registers and loads a SimpleTexture for it.
        return this.byPath.get(path);
    }

    public AbstractTexture getTexture(ResourceLocation path, AbstractTexture defaultTexture) {
        return this.byPath.getOrDefault(path, defaultTexture);
    }

    /**
     * Binds nothing in this stub; Minecraft binds the texture for setup.
     */
    public void bindForSetup(ResourceLocation path) {
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = this.byPath.remove(path);
        if (texture != null) {
            texture.close();
        }
    }

    @Override
    public void close() {
        this.byPath.values().forEach(AbstractTexture::close);
        this.byPath.clear();
    }
}
