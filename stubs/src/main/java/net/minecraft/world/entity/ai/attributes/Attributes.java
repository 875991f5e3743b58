// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.attributes.Attributes: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
