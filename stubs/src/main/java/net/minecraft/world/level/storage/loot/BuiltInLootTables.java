// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.BuiltInLootTables: only what this mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> FISHING = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace("gameplay/fishing"));

    private BuiltInLootTables() {
    }
}
