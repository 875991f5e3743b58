// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.crafting.RecipeManager: only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.Level;

/** Holds the recipes added to it and finds the first one of a type that matches an input. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /**
     * Only way in; the game loads recipes from data.
     */
    public void add(RecipeHolder<?> recipe) {
        recipes.add(recipe);
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) {
                return Optional.of((RecipeHolder<T>) holder);
            }
        }
        return Optional.empty();
    }

    public List<RecipeHolder<?>> getRecipes() {
        return List.copyOf(recipes);
    }
}
