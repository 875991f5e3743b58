// Stand-in for Brigadier com.mojang.brigadier.exceptions.CommandSyntaxException: only what this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
