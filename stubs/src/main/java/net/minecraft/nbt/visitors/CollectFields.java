// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.visitors.CollectFields: only what this mod calls.
package net.minecraft.nbt.visitors;

public class CollectFields {
}
