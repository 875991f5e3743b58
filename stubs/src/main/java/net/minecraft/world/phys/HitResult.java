// Stand-in for Minecraft 1.21.1 net.minecraft.world.phys.HitResult: only what this mod calls.
package net.minecraft.world.phys;

public class HitResult {
}
