// Stand-in for Minecraft 1.21.1 net.minecraft.core.registries.Registries: only what this mod calls.
package net.minecraft.core.registries;

public class Registries {
}
