// Stand-in for the TACZ mod com.tacz.guns.client.resource.ClientAssetsManager: only what this mod calls.
package com.tacz.guns.client.resource;

import com.tacz.guns.client.resource.pojo.display.gun.GunDisplay;
import net.minecraft.resources.ResourceLocation;

/** Client assets of gun packs; none are loaded here. */
public enum ClientAssetsManager {
    INSTANCE;

    public GunDisplay getGunDisplay(ResourceLocation id) {
        return null;
    }
}
