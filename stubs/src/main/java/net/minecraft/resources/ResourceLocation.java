// Stand-in for Minecraft 1.21.1 net.minecraft.resources.ResourceLocation: only what this mod calls.
package net.minecraft.resources;

public class ResourceLocation {
}
