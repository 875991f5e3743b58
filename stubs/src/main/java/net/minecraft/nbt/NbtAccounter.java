// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.NbtAccounter: only what this mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
}
