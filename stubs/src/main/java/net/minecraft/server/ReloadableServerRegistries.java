// Stand-in for Minecraft 1.21.1 net.minecraft.server.ReloadableServerRegistries: only what this mod calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;

/** The registries reloaded with the data packs; here only the loot tables. */
public class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceLocation, LootTable> lootTables = new LinkedHashMap<>();

        /** Adds a loot table, as loading a data pack would. */
        public void putLootTable(ResourceKey<LootTable> key, LootTable table) {
            lootTables.put(key.location(), table);
        }

        /**
         * The table for the key. Where no pack has it, the game's own data answers: a block's table
         * drops the block's own item, one; the fishing table gives one cod; any other is empty.
         */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable table = lootTables.get(key.location());
            if (table != null) {
                return table;
            }
            if (key.equals(BuiltInLootTables.FISHING)) {
                return oneOf(Items.COD);
            }
            String path = key.location().getPath();
            if (path.startsWith("blocks/")) {
                ResourceLocation blockId = ResourceLocation.fromNamespaceAndPath(key.location().getNamespace(), path.substring("blocks/".length()));
                if (BuiltInRegistries.BLOCK.containsKey(blockId)) {
                    return oneOf(BuiltInRegistries.BLOCK.get(blockId).asItem());
                }
            }
            return LootTable.EMPTY;
        }

        private static LootTable oneOf(Item item) {
            return item == Items.AIR ? LootTable.EMPTY : LootTable.lootTable().withPool(LootPool.lootPool().add(LootItem.lootTableItem(item))).build();
        }

        /**
         * Only tables added with putLootTable are listed, not those getLootTable makes up; the
         * game lists every loaded table.
         */
        public Collection<ResourceLocation> getKeys(ResourceKey<? extends Registry<?>> registryKey) {
            if (registryKey.equals(Registries.LOOT_TABLE)) {
                return List.copyOf(lootTables.keySet());
            }
            return List.of();
        }
    }
}
