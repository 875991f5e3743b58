// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.monster.Enemy: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Enemy {
}
