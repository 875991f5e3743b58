// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.NbtUtils: only what this mod calls.
package net.minecraft.nbt;

public class NbtUtils {
}
