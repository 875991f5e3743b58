// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.projectile.ItemSupplier: only what this mod calls.
package net.minecraft.world.entity.projectile;

public interface ItemSupplier {
}
