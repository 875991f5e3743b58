/*
 * Invokers exposing the onMove and onPress of class_312, so other code can call its cursor-move
 * and button handling directly.
 */
package minelio.hundred_years_war.freecam.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public interface MouseHandlerAccessor {
    @Invoker("onMove")
    void callOnMove(long l, double x, double y);

    @Invoker("onPress")
    void callOnPress(long l, int button, int action, int modifiers);
}
