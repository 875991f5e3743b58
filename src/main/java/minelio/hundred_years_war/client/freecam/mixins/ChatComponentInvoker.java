/*
 * Mixin invoker that exposes ChatComponent's isChatFocused method, so code outside that class can
 * ask whether the chat box has focus.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChatComponent.class)
public interface ChatComponentInvoker {

    @Invoker("isChatFocused")
    boolean invokeIsChatFocused();
}
