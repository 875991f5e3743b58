// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer: only what this mod calls.
package net.minecraft.world.level.storage.loot.entries;

public class LootPoolEntryContainer {
}
