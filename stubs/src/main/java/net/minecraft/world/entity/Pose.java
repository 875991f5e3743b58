// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.Pose: only what this mod calls.
package net.minecraft.world.entity;

public class Pose {
}
