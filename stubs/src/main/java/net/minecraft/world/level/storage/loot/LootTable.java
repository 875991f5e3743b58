// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.LootTable: only what this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

/** A loot table: its kind and its pools; rolling it rolls every pool. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(LootContextParamSets.EMPTY, List.of());

    private final LootContextParamSet paramSet;
    private final List<LootPool> pools;

    public LootTable(LootContextParamSet paramSet, List<LootPool> pools) {
        this.paramSet = paramSet;
        this.pools = new ArrayList<>(pools);
    }

    public LootContextParamSet getParamSet() { return paramSet; }

    /** NeoForge lets a table be extended while it loads. */
    public void addPool(LootPool pool) { pools.add(pool); }

    /**
     * A fresh RandomSource for each call, unlike the game, which rolls with the level's random or
     * the table's random sequence.
     */
    public List<ItemStack> getRandomItems(LootParams params) { return roll(params, RandomSource.create()); }

    public List<ItemStack> getRandomItems(LootParams params, long seed) { return roll(params, RandomSource.create(seed)); }

    private List<ItemStack> roll(LootParams params, RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        for (LootPool pool : pools) pool.addRandomItems(out::add, params, random);
        return out;
    }

    public static Builder lootTable() { return new Builder(); }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();
        private LootContextParamSet paramSet = LootContextParamSets.ALL_PARAMS;

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public Builder setParamSet(LootContextParamSet paramSet) {
            this.paramSet = paramSet;
            return this;
        }

        public LootTable build() { return new LootTable(paramSet, pools); }
    }
}
