// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.entries.LootItem: only what this mod calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootParams;

/** An entry that gives one of an item. */
public class LootItem extends LootPoolEntryContainer {
    private final Item item;

    LootItem(Item item, int weight) {
        super(weight);
        this.item = item;
    }

    public static Builder lootTableItem(ItemLike item) { return new Builder(item.asItem()); }

    @Override
    public void createItemStack(Consumer<ItemStack> output, LootParams params, RandomSource random) {
        // Always one item, unlike the game, whose entry also applies its item functions such as
        // set count.
        output.accept(new ItemStack(item));
    }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final Item item;

        Builder(Item item) {
            this.item = item;
        }

        @Override
        protected Builder getThis() { return this; }

        @Override
        public LootItem build() { return new LootItem(item, weight); }
    }
}
