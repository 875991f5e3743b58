// Stand-in for Minecraft 1.21.1 net.minecraft.world.phys.shapes.EntityCollisionContext: only what this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;

    /**
     * Unlike Minecraft, isDescending stays false for every entity here.
     */
    protected EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}
