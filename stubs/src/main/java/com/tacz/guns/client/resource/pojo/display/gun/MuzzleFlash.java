// Stand-in for the TACZ mod com.tacz.guns.client.resource.pojo.display.gun.MuzzleFlash: only what this mod calls.
package com.tacz.guns.client.resource.pojo.display.gun;

import net.minecraft.resources.ResourceLocation;

public class MuzzleFlash {
    private final ResourceLocation texture;
    private final float scale;

    public MuzzleFlash(ResourceLocation texture, float scale) {
        this.texture = texture;
        this.scale = scale;
    }

    public ResourceLocation getTexture() {
        return texture;
    }

    public float getScale() {
        return scale;
    }
}
