// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.animal.camel.Camel: only what this mod calls.
package net.minecraft.world.entity.animal.camel;

public class Camel {
}
