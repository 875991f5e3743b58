// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.projectile.ThrownPotion: only what this mod calls.
package net.minecraft.world.entity.projectile;

public class ThrownPotion {
}
