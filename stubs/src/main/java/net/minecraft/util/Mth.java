// Stand-in for Minecraft 1.21.1 net.minecraft.util.Mth: only what this mod calls.
package net.minecraft.util;

public class Mth {
}
