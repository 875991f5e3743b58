// Stand-in for Minecraft 1.21.1 net.minecraft.commands.arguments.coordinates.ColumnPosArgument: only what this mod calls.
package net.minecraft.commands.arguments.coordinates;

public class ColumnPosArgument {
}
