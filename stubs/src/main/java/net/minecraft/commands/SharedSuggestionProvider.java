// Stand-in for Minecraft 1.21.1 net.minecraft.commands.SharedSuggestionProvider: only what this mod calls.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
