// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.navigation.PathNavigation: only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
