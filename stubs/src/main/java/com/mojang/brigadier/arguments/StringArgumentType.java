// Stand-in for Brigadier com.mojang.brigadier.arguments.StringArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
