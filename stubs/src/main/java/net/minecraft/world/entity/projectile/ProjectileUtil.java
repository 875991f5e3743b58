// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.projectile.ProjectileUtil: only what this mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
