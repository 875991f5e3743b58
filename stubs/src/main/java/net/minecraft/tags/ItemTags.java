// Stand-in for Minecraft 1.21.1 net.minecraft.tags.ItemTags: only what this mod calls.
package net.minecraft.tags;

public class ItemTags {
}
