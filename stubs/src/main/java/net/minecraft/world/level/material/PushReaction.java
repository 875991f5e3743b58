// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.material.PushReaction: only what this mod calls.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
