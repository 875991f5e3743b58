// Stand-in for Minecraft 1.21.1 net.minecraft.stats.Stats: only what this mod calls.
package net.minecraft.stats;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>(Component.translatable("stat_type.minecraft.used"));
}
