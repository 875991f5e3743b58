// Stand-in for Minecraft 1.21.1 net.minecraft.commands.arguments.EntityArgument: only what this mod calls.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
