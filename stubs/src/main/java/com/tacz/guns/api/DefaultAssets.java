// Stand-in for the TACZ mod com.tacz.guns.api.DefaultAssets: only what this mod calls.
package com.tacz.guns.api;

import net.minecraft.resources.ResourceLocation;

public class DefaultAssets {
    public static final ResourceLocation DEFAULT_GUN_DISPLAY_ID = ResourceLocation.fromNamespaceAndPath("tacz", "default_gun_display");
}
