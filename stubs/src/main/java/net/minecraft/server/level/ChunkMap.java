// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ChunkMap: only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/** Which chunks the level holds and which players see them. */
public class ChunkMap {
    private final ServerLevel level;
    private final DistanceManager distanceManager;
    /** The entities the map tracks for players, by entity id; the stand-in sends no tracking packets. */
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
        this.distanceManager = new DistanceManager(level.getServer());
    }

    /** No chunk holders: the stand-in level makes its chunks on first use. */
    @Nullable
    protected ChunkHolder getVisibleChunkIfPresent(long chunkPos) {
        return null;
    }

    @Nullable
    protected ChunkHolder getUpdatingChunkIfPresent(long chunkPos) {
        return null;
    }

    protected Iterable<ChunkHolder> getChunks() {
        return List.of();
    }

    /**
     * Always false here; the game checks whether the held chunk has reached full status.
     */
    boolean isExistingChunkFull(ChunkPos pos) {
        return false;
    }

    /** Called when a chunk's ticking status changes; the stand-in's chunks never change status. */
    void onFullChunkStatusChange(ChunkPos chunkPos, FullChunkStatus fullChunkStatus) {
    }

    public DistanceManager getDistanceManager() {
        return distanceManager;
    }

    /**
     * The players whose view (the server's view distance around the chunk they stand in) takes in
     * the chunk; with onlyOnWatchDistanceEdge, only those for whom it is on the view's edge.
     */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge) {
        // The game asks each player's tracking view, corners cut, not this square.
        int viewDistance = level.getServer().getPlayerList().getViewDistance();
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos playerChunk = new ChunkPos(player.blockPosition());
            int distance = Math.max(Math.abs(playerChunk.x - pos.x), Math.abs(playerChunk.z - pos.z));
            if (onlyOnWatchDistanceEdge ? distance == viewDistance : distance <= viewDistance) {
                result.add(player);
            }
        }
        return result;
    }

    /** An entity tracked for the players that can see it. */
    class TrackedEntity {
        final Entity entity;

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        /** Adds the player to or removes it from the entity's watchers; no packets on the stand-in. */
        public void updatePlayer(ServerPlayer player) {
        }
    }
}
