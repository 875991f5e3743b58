// Stand-in for Minecraft 1.21.1 net.minecraft.world.phys.shapes.CollisionContext: only what this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }

    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    /**
     * Always false here, unlike the game, where a context made from a sneaking entity is
     * descending.
     */
    default boolean isDescending() { return false; }
}
