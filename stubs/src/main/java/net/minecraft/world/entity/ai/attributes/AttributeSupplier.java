// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.attributes.AttributeSupplier: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
}
