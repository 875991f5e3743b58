// Stand-in for Brigadier com.mojang.brigadier.arguments.FloatArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}
