// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/** A container whose contents may come from a loot table the first time it is opened. */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    @Nullable
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public ResourceKey<LootTable> getLootTable() { return lootTable; }

    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable) { this.lootTable = lootTable; }

    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    public long getLootTableSeed() { return lootTableSeed; }

    public void setLootTableSeed(long seed) { this.lootTableSeed = seed; }
}
