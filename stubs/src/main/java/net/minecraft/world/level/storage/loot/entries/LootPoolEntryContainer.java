// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer: only what this mod calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;

/** One entry of a pool: its weight, and what it gives when picked. */
public abstract class LootPoolEntryContainer {
    protected final int weight;

    protected LootPoolEntryContainer(int weight) {
        this.weight = weight;
    }

    public int getWeight() { return weight; }

    public abstract void createItemStack(Consumer<ItemStack> output, LootParams params, RandomSource random);

    public abstract static class Builder<T extends Builder<T>> {
        protected int weight = 1;

        protected abstract T getThis();

        public T setWeight(int weight) {
            this.weight = weight;
            return getThis();
        }

        public abstract LootPoolEntryContainer build();
    }
}
