// Stand-in for Minecraft 1.21.1 net.minecraft.core.component.DataComponents: only what this mod calls.
package net.minecraft.core.component;

public class DataComponents {
}
