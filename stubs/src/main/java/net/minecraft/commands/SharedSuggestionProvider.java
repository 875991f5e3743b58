// Stand-in for Minecraft 1.21.1 net.minecraft.commands.SharedSuggestionProvider: only what this mod calls.
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    /** Suggests each candidate that starts with the typed text, or has a word after '_', '-', '/' or ':' that does. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(remaining, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(candidates), builder);
    }

    static boolean matchesSubStr(String input, String candidate) {
        int index = 0;
        while (!candidate.startsWith(input, index)) {
            int next = -1;
            // Also splits at '-', '/' and ':'; Minecraft's splits only at '.' and '_'.
            for (char separator : new char[] {'_', '-', '/', ':', '.'}) {
                int found = candidate.indexOf(separator, index);
                if (found >= 0 && (next < 0 || found < next)) {
                    next = found;
                }
            }
            if (next < 0) {
                return false;
            }
            index = next + 1;
        }
        return true;
    }
}
