// Stand-in for Brigadier com.mojang.brigadier.suggestion.SuggestionProvider: only what this mod calls.
package com.mojang.brigadier.suggestion;

public class SuggestionProvider<T> {
}
