// Stand-in for Brigadier com.mojang.brigadier.arguments.DoubleArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
