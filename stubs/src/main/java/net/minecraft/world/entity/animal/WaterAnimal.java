// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.animal.WaterAnimal: only what this mod calls.
package net.minecraft.world.entity.animal;

public class WaterAnimal {
}
