// Stand-in for Minecraft 1.21.1 net.minecraft.core.Vec3i: only what this mod calls.
package net.minecraft.core;

public class Vec3i {
}
