// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.component.DyedItemColor: only what this mod calls.
package net.minecraft.world.item.component;

public class DyedItemColor {
}
