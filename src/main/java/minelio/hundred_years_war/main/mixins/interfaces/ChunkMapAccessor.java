/*
 * Gives the mod access to ChunkMap internals: the tracked-entity map keyed by entity id and the
 * visible and updating chunk holder lookups. It also exposes iteration over all chunk holders and
 * the check whether a chunk is already fully loaded.
 */
package minelio.hundred_years_war.main.mixins.interfaces;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {

    @Accessor("entityMap")
    Int2ObjectMap<?> hyw$getEntityMap();

    /**
     * The long argument is a chunk position packed into one value, in the same form used as the
     * chunk holder key.
     */
    @Invoker("getVisibleChunkIfPresent")
    ChunkHolder invokeGetVisibleChunkIfPresent(long chunkPosLong);

    @Invoker("getUpdatingChunkIfPresent")
    ChunkHolder invokeGetUpdatingChunkIfPresent(long chunkPosLong);

    @Invoker("getChunks")
    Iterable<ChunkHolder> invokeGetChunks();

    @Invoker("isExistingChunkFull")
    boolean invokeIsExistingChunkFull(ChunkPos pos);
}
