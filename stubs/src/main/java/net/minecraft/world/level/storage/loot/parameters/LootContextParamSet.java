// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.parameters.LootContextParamSet: only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

/** The kind of situation a loot table is rolled in (chest, block, entity, ...). */
public class LootContextParamSet {
    private final String name;

    public LootContextParamSet(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return "LootContextParamSet{" + name + "}"; }
}
