package minelio.hundred_years_war.freecam.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_304.class)
public interface KeyMappingAccessor {
    /**
     * Reads the current key of a class_304; used to rebuild the key index on reset.
     */
    @Accessor("key")
    class_3675.class_306 getKey();
}
