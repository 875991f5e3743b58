/*
 * Adds two light-engine operations to the threaded light engine, and both go through its private
 * addTask queue. A batch of block light checks for one 16×16×16 section is queued as a pre-update
 * task. A future is queued as a post-update task and completes when the engine reaches it. Both
 * tasks are keyed by chunk x and z, so they join that chunk's work on the light thread.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import minelio.hundred_years_war.main.extensions.ThreadedLevelLightEngineExtension;

@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLevelLightEngineMixin extends LevelLightEngine implements ThreadedLevelLightEngineExtension {

    protected ThreadedLevelLightEngineMixin(LightChunkGetter chunkSource, boolean hasBlockLight, boolean hasSkyLight) {
        super(chunkSource, hasBlockLight, hasSkyLight);
    }

    /**
     * The body never runs; Mixin binds this call to the target class's own addTask.
     */
    @Shadow
    private void addTask(int chunkX, int chunkZ, ThreadedLevelLightEngine.TaskType taskType, Runnable task) {
        throw new AssertionError();
    }

    @Override
    public void hyw$checkSectionBlocks(int x, int y, int z, short[] positions) {
        // A valid array has exactly 256 entries, one per (z, y) row. A null or wrongly sized array
        // is dropped without queuing anything.
        if (positions == null || positions.length != 16 * 16) return;
        this.addTask(x, z, ThreadedLevelLightEngine.TaskType.PRE_UPDATE, () -> {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Shifting by 4 turns section coordinates into block coordinates, e.g. section x 3
            // starts at block x 48.
            int baseX = x << 4;
            int baseY = y << 4;
            int baseZ = z << 4;
            // each entry is a 16-bit mask of x offsets for one (z, y) row of the section
            for (int ix = 0; ix < 16; ++ix) {
                for (int iy = 0; iy < 16; ++iy) {
                    // The row index packs z into the high four bits and y into the low four.
                    // Masking with 0xFFFF stops sign extension of the short.
                    int flg = positions[ix << 4 | iy] & 0xFFFF;
                    while (flg != 0) {
                        // Each loop pass takes the lowest set bit as an x offset and then clears
                        // it. For example, mask 0b101 checks x offsets 0 and 2, becoming 0b100 and
                        // then 0.
                        int iz = Integer.numberOfTrailingZeros(flg);
                        flg &= (flg - 1);
                        pos.set(baseX + iz, baseY + iy, baseZ + ix);
                        super.checkBlock(pos);
                    }
                }
            }
        });
    }

    @Override
    public CompletableFuture<Void> hyw$waitForPendingTasks(int chunkX, int chunkZ) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The future completes only when the light thread runs this post-update task for the
        // chunk. Callers can chain work after the queued updates instead of blocking.
        this.addTask(chunkX, chunkZ, ThreadedLevelLightEngine.TaskType.POST_UPDATE, () -> future.complete(null));
        return future;
    }
}
