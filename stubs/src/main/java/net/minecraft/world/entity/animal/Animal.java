// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.animal.Animal: only what this mod calls.
package net.minecraft.world.entity.animal;

public class Animal {
}
