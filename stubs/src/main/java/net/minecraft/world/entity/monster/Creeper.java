// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.monster.Creeper: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Creeper {
}
