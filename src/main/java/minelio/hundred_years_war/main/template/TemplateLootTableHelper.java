/*
 * Adjusts saved block-entity NBT for template placement, so a container that names a loot table
 * gets an empty inventory plus the table reference instead of stored items.
 * prepareTileDataForPlacement returns a stripped copy of a template tag.
 * finishLootTableContainerPlacement is given the tag that was applied to the placed block entity,
 * and acts only when that entity is a randomizable container and the tag has a LootTable string.
 */
package minelio.hundred_years_war.main.template;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

public final class TemplateLootTableHelper {
    private TemplateLootTableHelper() {
    }

    public static CompoundTag prepareTileDataForPlacement(CompoundTag tileData) {
        if (tileData == null) {
            return null;
        }

        // A copy, so the template's own tag is left untouched; the x/y/z keys are removed so the
        // result carries no template coordinates.
        CompoundTag tagCopy = tileData.copy();
        tagCopy.remove("x");
        tagCopy.remove("y");
        tagCopy.remove("z");

        // Only a string LootTable key triggers this; any other tag keeps its Items.
        if (hasLootTable(tagCopy)) {
            tagCopy.remove("Items");
            tagCopy.remove("LootTableSeed");
        }

        return tagCopy;
    }

    public static void finishLootTableContainerPlacement(ServerLevel level,
                                                         BlockPos pos,
                                                         BlockEntity blockEntity,
                                                         CompoundTag appliedTileData) {
        if (blockEntity instanceof RandomizableContainerBlockEntity container && hasLootTable(appliedTileData)) {
            // Clear any stored items, then put back the loot table reference that clearing consumes.
            container.clearContent();
            container.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(appliedTileData.getString("LootTable"))), 0L);
            container.setChanged();
            // Flag 3 updates neighbours and sends the change to clients.
            level.sendBlockUpdated(pos, blockEntity.getBlockState(), blockEntity.getBlockState(), 3);
        }
    }

    private static boolean hasLootTable(CompoundTag tag) {
        return tag != null && tag.contains("LootTable", Tag.TAG_STRING);
    }
}
