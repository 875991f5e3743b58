/*
 * Gives ChunkAccess the discard method of LevelChunkBlockEntityExtension by reaching the pending
 * block-entity map through a shadowed field.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import minelio.hundred_years_war.main.extensions.LevelChunkBlockEntityExtension;

/**
 * 为 {@link LevelChunkBlockEntityExtension} 提供实现：按位置从 {@code ChunkAccess.pendingBlockEntities}
 * 中丢弃待绑定的方块实体 NBT。
 */
@Mixin(ChunkAccess.class)
public abstract class ChunkAccessBlockEntityMixin implements LevelChunkBlockEntityExtension {
    @Shadow @Final protected Map<BlockPos, CompoundTag> pendingBlockEntities;

    @Override
    public void hyw$discardPendingBlockEntity(BlockPos pos) {
        // Removing a position that has no pending entry leaves the map unchanged.
        this.pendingBlockEntities.remove(pos);
    }
}
