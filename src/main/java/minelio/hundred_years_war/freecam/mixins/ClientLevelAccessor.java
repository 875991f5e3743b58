/*
 * Gives a callable handle to the target's addEntity(int, entity) method, so freecam code can
 * insert an entity it built under a chosen id.
 */
package minelio.hundred_years_war.freecam.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public interface ClientLevelAccessor {
    @Invoker("addEntity")
    void callAddEntity(int id, class_1297 entity);
}
