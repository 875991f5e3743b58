// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.navigation.GroundPathNavigation: only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation {
}
