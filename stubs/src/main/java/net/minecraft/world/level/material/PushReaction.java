// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.material.PushReaction: only what this mod calls.
package net.minecraft.world.level.material;

public class PushReaction {
}
