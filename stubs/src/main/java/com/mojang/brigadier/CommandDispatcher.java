// Stand-in for Brigadier com.mojang.brigadier.CommandDispatcher: only what this mod calls.
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}
