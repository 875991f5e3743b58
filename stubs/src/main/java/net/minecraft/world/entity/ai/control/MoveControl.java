// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.control.MoveControl: only what this mod calls.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
}
