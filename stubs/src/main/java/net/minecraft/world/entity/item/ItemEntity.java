// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.item.ItemEntity: only what this mod calls.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
