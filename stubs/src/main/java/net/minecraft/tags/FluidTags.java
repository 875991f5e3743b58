// Stand-in for Minecraft 1.21.1 net.minecraft.tags.FluidTags: only what this mod calls.
package net.minecraft.tags;

public class FluidTags {
}
