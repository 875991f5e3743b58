/*
 * Mixin invoker that exposes ClientLevel's addEntity method, so code outside the class can insert
 * an Entity into the client level directly.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ClientLevel.class)
public interface ClientLevelAccessor {

    @Invoker("addEntity")
    void callAddEntity(Entity entity);
}
