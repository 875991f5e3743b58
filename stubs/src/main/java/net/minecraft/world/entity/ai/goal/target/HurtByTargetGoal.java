// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class HurtByTargetGoal {
}
