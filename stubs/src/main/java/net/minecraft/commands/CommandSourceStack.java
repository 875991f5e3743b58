// Stand-in for Minecraft 1.21.1 net.minecraft.commands.CommandSourceStack: only what this mod calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
