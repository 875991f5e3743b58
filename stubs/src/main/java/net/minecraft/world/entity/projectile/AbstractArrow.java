// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.projectile.AbstractArrow: only what this mod calls.
package net.minecraft.world.entity.projectile;

public class AbstractArrow {
}
