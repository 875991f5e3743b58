// Stand-in for Brigadier com.mojang.brigadier.arguments.BoolArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
