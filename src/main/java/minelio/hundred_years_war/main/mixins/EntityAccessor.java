/*
 * Mixin accessor interface on Entity that exposes its level field for reading and lets other code
 * call its couldAcceptPassenger and canAddPassenger methods directly.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Entity.class)
public interface EntityAccessor {
    @Accessor("level")
    Level getLevel();

    @Invoker("couldAcceptPassenger")
    boolean invokeCouldAcceptPassenger();

    @Invoker("canAddPassenger")
    boolean invokeCanAddPassenger(Entity passenger);
}
