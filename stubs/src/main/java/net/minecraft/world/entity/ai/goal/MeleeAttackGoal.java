// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.goal.MeleeAttackGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal {
}
