// Stand-in for Minecraft 1.21.1 net.minecraft.Util: only what this mod calls.
package net.minecraft;

public final class Util {
    private Util() {
    }

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }

    public static long getEpochMillis() { return System.currentTimeMillis(); }
}
