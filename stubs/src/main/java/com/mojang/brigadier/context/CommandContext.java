// Stand-in for Brigadier com.mojang.brigadier.context.CommandContext: only what this mod calls.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
