/*
 * Exposes MouseHandler's onMove and onPress through public invoker methods, so other code can feed
 * cursor moves and button presses into the handler.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MouseHandler.class)
public interface MouseHandlerAccessor {
    @Invoker("onMove")
    void callOnMove(long window, double xpos, double ypos);

    @Invoker("onPress")
    void callOnPress(long window, int button, int action, int mods);
}
