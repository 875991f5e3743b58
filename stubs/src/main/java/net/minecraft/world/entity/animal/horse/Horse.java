// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.animal.horse.Horse: only what this mod calls.
package net.minecraft.world.entity.animal.horse;

public class Horse {
}
