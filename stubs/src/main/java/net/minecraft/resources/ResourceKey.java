// Stand-in for Minecraft 1.21.1 net.minecraft.resources.ResourceKey: only what this mod calls.
package net.minecraft.resources;

public class ResourceKey<T> {
}
