// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.util.GoalUtils: only what this mod calls.
package net.minecraft.world.entity.ai.util;

public class GoalUtils {
}
