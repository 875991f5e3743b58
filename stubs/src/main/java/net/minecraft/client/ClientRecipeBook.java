// Stand-in for Minecraft 1.21.1 net.minecraft.client.ClientRecipeBook: only what this mod calls.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

// The recipes the client knows: those added to it.
public class ClientRecipeBook {
    private final Set<ResourceLocation> known = new HashSet<>();

    public void add(ResourceLocation recipe) {
        this.known.add(recipe);
    }

    public boolean contains(ResourceLocation recipe) {
        return this.known.contains(recipe);
    }
}
