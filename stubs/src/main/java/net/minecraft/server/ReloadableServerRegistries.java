// Stand-in for Minecraft 1.21.1 net.minecraft.server.ReloadableServerRegistries: only what this mod calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries reloaded with the data packs; here only the loot tables. */
public class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceLocation, LootTable> lootTables = new LinkedHashMap<>();

        /** Adds a loot table, as loading a data pack would. */
        public void putLootTable(ResourceKey<LootTable> key, LootTable table) {
            lootTables.put(key.location(), table);
        }

        /** The table for the key, or the empty table when no pack has it. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key.location(), LootTable.EMPTY);
        }

        public Collection<ResourceLocation> getKeys(ResourceKey<? extends Registry<?>> registryKey) {
            if (registryKey.equals(Registries.LOOT_TABLE)) {
                return List.copyOf(lootTables.keySet());
            }
            return List.of();
        }
    }
}
