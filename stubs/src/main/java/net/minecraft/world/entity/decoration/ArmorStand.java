// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.decoration.ArmorStand: only what this mod calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
