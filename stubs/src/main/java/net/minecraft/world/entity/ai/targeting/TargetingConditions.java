// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.targeting.TargetingConditions: only what this mod calls.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
