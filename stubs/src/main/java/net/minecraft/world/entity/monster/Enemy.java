// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.monster.Enemy: only what this mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
    int XP_REWARD_NONE = 0;
    int XP_REWARD_SMALL = 1;
    int XP_REWARD_MEDIUM = 3;
    int XP_REWARD_LARGE = 5;
    int XP_REWARD_HUGE = 10;
    int XP_REWARD_BOSS = 50;
}
