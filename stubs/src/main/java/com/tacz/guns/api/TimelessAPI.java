// Stand-in for the TACZ mod com.tacz.guns.api.TimelessAPI: only what this mod calls.
package com.tacz.guns.api;

import java.util.Optional;

import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.resource.index.CommonGunIndex;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Gun data and displays are loaded from gun packs; none are loaded here. */
public class TimelessAPI {
    public static Optional<GunDisplayInstance> getGunDisplay(ItemStack stack) {
        return Optional.empty();
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.empty();
    }
}
