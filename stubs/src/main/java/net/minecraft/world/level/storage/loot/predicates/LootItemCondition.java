// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.predicates.LootItemCondition: only what this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.LootParams;

/** Whether a pool or entry applies this time. */
public interface LootItemCondition {
    boolean test(LootParams params, RandomSource random);

    @FunctionalInterface
    interface Builder {
        LootItemCondition build();
    }
}
