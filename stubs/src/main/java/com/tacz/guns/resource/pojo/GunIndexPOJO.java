// Stand-in for the TACZ mod com.tacz.guns.resource.pojo.GunIndexPOJO: only what this mod calls.
package com.tacz.guns.resource.pojo;

import net.minecraft.resources.ResourceLocation;

public class GunIndexPOJO {
    private final ResourceLocation display;

    public GunIndexPOJO(ResourceLocation display) {
        this.display = display;
    }

    public ResourceLocation getDisplay() {
        return display;
    }
}
