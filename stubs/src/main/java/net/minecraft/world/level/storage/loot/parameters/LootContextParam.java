// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.parameters.LootContextParam: only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

/** A named, typed value a loot context may carry. */
public class LootContextParam<T> {
    private final String name;

    public LootContextParam(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return "<parameter " + name + ">"; }
}
