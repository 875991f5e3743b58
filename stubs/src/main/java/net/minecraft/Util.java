// Stand-in for Minecraft 1.21.1 net.minecraft.Util: only what this mod calls.
package net.minecraft;

public class Util {
}
