// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.EntityType: only what this mod calls.
package net.minecraft.world.entity;

public class EntityType<T> {
}
