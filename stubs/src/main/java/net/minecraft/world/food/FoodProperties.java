// Stand-in for Minecraft 1.21.1 net.minecraft.world.food.FoodProperties: only what this mod calls.
package net.minecraft.world.food;

public class FoodProperties {
}
