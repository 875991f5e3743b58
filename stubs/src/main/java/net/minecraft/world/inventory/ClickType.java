// Stand-in for Minecraft 1.21.1 net.minecraft.world.inventory.ClickType: only what this mod calls.
package net.minecraft.world.inventory;

public class ClickType {
}
