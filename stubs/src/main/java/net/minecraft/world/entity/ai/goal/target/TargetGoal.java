// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.goal.target.TargetGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class TargetGoal {
}
