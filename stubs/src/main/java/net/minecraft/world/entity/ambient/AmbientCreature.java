// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ambient.AmbientCreature: only what this mod calls.
package net.minecraft.world.entity.ambient;

public class AmbientCreature {
}
