// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

public class RandomizableContainerBlockEntity {
}
