/*
 * Mixin accessor that reads three KeyMapping fields: the bound InputConstants.Key, the category
 * string and the name string. Other code can use it to inspect key bindings.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {

    @Accessor("key")
    InputConstants.Key getKey();

    @Accessor("category")
    String getCategory();

    @Accessor("name")
    String getName();
}
