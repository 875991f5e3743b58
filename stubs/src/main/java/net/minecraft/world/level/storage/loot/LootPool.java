// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.LootPool: only what this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** A pool: when its conditions pass, it picks entries by weight, as many times as it rolls. */
public class LootPool {
    private final List<LootPoolEntryContainer> entries;
    private final List<LootItemCondition> conditions;
    private final NumberProvider rolls;

    LootPool(List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions, NumberProvider rolls) {
        this.entries = List.copyOf(entries);
        this.conditions = List.copyOf(conditions);
        this.rolls = rolls;
    }

    public static Builder lootPool() { return new Builder(); }

    public void addRandomItems(Consumer<ItemStack> output, LootParams params, RandomSource random) {
        for (LootItemCondition condition : conditions) {
            if (!condition.test(params, random)) return;
        }
        int totalWeight = 0;
        for (LootPoolEntryContainer entry : entries) totalWeight += Math.max(0, entry.getWeight());
        if (totalWeight <= 0) return;
        // Luck is ignored here, unlike the game, which adds bonus rolls scaled by luck to this
        // count and shifts entry weights by their quality times luck.
        int count = rolls.getInt(random);
        for (int roll = 0; roll < count; roll++) {
            int pick = random.nextInt(totalWeight);
            for (LootPoolEntryContainer entry : entries) {
                pick -= Math.max(0, entry.getWeight());
                if (pick < 0) {
                    entry.createItemStack(output, params, random);
                    break;
                }
            }
        }
    }

    public static class Builder {
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private NumberProvider rolls = ConstantValue.exactly(1.0F);

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder add(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public LootPool build() { return new LootPool(entries, conditions, rolls); }
    }
}
