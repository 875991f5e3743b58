/*
 * Declares a single hook that discards a pending block entity at a given block position.
 */
package minelio.hundred_years_war.main.extensions;

import net.minecraft.core.BlockPos;

public interface LevelChunkBlockEntityExtension {
    void hyw$discardPendingBlockEntity(BlockPos pos);
}
