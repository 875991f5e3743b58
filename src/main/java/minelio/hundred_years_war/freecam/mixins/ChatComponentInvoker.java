/*
 * Exposes the target's isChatFocused method so freecam code can ask whether chat currently has
 * focus.
 */
package minelio.hundred_years_war.freecam.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public interface ChatComponentInvoker {
    @Invoker("isChatFocused")
    boolean invokeIsChatFocused();
}
