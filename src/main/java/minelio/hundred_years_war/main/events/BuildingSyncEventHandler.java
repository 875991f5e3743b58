/*
 * Sends building data to each server player for a square of chunks around them and remembers which
 * chunks each player has already been sent. Login and forceResync send the full square at once.
 * Every 40 server ticks, each online player's chunk is checked; after a move only chunks not yet
 * recorded are sent, and records more than 32 chunks away are then dropped. Dimension changes and
 * respawns erase a player's records so the next check resends everything, and logout removes both
 * UUID-keyed map entries.
 */
package minelio.hundred_years_war.main.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.network.ServerPacketHandler;

/**
 * 建筑数据同步事件处理器
 * 处理玩家登录和区块变化时的建筑数据同步
 */
@EventBusSubscriber(modid = "hundred_years_war")
public class BuildingSyncEventHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingSyncEventHandler.class);
    
    // 存储每个玩家同步过的区块集合
    private static final Map<UUID, Set<ChunkPos>> playerSyncedChunks = new HashMap<>();
    // 存储每个玩家上次所在的区块位置
    private static final Map<UUID, ChunkPos> playerLastChunkPos = new HashMap<>();
    // 同步半径（区块数）
    private static final int SYNC_RADIUS = 16;
    
    // 添加计数器用于定期检查
    private static int tickCounter = 0;
    private static final int CHECK_INTERVAL = 40; // 每40tick(2秒)检查一次
    
    /**
     * 初始化方法，确保事件处理器被加载
     */
    public static void init() {
        // 事件处理器已通过注解自动注册
    }
    
    /**
     * 玩家登录时初始化建筑同步
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerId = player.getUUID();
            
            // 清理可能存在的旧数据
            playerSyncedChunks.remove(playerId);
            playerLastChunkPos.remove(playerId);
            
            // 获取玩家当前区块位置
            ChunkPos playerChunk = new ChunkPos(player.blockPosition());
            // Both maps are filled before sending, so the first periodic check sees a known chunk
            // and sends only what later movement adds.
            playerLastChunkPos.put(playerId, playerChunk);
            
            // 创建新的同步记录集合
            Set<ChunkPos> syncedChunks = new HashSet<>();
            playerSyncedChunks.put(playerId, syncedChunks);
            
            // 立即同步周围的建筑数据
            syncNearbyChunks(player, playerChunk, syncedChunks);
            
            LOGGER.debug("Initialized building sync for player {}", player.getName().getString());
        }
    }
    
    /**
     * 玩家登出时清理数据
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerId = player.getUUID();
            playerSyncedChunks.remove(playerId);
            playerLastChunkPos.remove(playerId);
            
            LOGGER.debug("Cleaned up building sync for player {}", player.getName().getString());
        }
    }
    
    /**
     * 玩家切换维度时重置同步记录，下次检查时重新同步
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // ChunkPos holds only x and z, so records from the old dimension would match
            // coordinates in the new one and suppress sends. Removing both entries makes the next
            // check resend the full square.
            playerSyncedChunks.remove(player.getUUID());
            playerLastChunkPos.remove(player.getUUID());
        }
    }
    
    /**
     * 玩家重生时重置同步记录，下次检查时重新同步
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // This is the same reset as a dimension change; the resend happens at the next
            // periodic check, up to 40 ticks later.
            playerSyncedChunks.remove(player.getUUID());
            playerLastChunkPos.remove(player.getUUID());
        }
    }
    
    /**
     * 服务器tick事件，定期检查玩家位置
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs after every server tick, and the counter goes back to 0 each time it reaches 40.
        tickCounter++;
        
        // 每 CHECK_INTERVAL tick 检查一次
        if (tickCounter >= CHECK_INTERVAL) {
            tickCounter = 0;
            
            // 遍历所有在线玩家
            if (event.getServer() != null) {
                for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                    checkPlayerChunkChange(player);
                }
            }
        }
    }
    
    /**
     * 检查玩家区块变化并相应更新建筑数据
     */
    private static void checkPlayerChunkChange(ServerPlayer player) {
        UUID playerId = player.getUUID();
        ChunkPos currentChunk = new ChunkPos(player.blockPosition());
        ChunkPos lastChunk = playerLastChunkPos.get(playerId);
        
        // 如果是新玩家或区块位置发生变化
        if (lastChunk == null) {
            // 新玩家首次检查
            playerLastChunkPos.put(playerId, currentChunk);
            
            // 创建同步记录集合
            Set<ChunkPos> syncedChunks = new HashSet<>();
            playerSyncedChunks.put(playerId, syncedChunks);
            
            // 同步周围区块
            syncNearbyChunks(player, currentChunk, syncedChunks);
        } else if (!currentChunk.equals(lastChunk)) {
            // 区块位置发生变化
            playerLastChunkPos.put(playerId, currentChunk);
            
            // 获取或创建同步记录
            Set<ChunkPos> syncedChunks = playerSyncedChunks.get(playerId);
            // The set is recreated if absent so the partial sync below still has a set to record
            // into.
            if (syncedChunks == null) {
                syncedChunks = new HashSet<>();
                playerSyncedChunks.put(playerId, syncedChunks);
            }
            
            // 计算需要同步的新区块
            int beforeSize = syncedChunks.size();
            
            // 同步新位置周围的区块
            syncNearbyChunks(player, currentChunk, syncedChunks);
            
            // Counts the chunks added by this call; for example, stepping from chunk (0,0) to
            // (1,0) with the old square recorded adds the column x = 17, which is 33 chunks.
            int newChunks = syncedChunks.size() - beforeSize;
            if (newChunks > 0) {
                LOGGER.debug("Synced {} new chunks of building data for player {} at chunk ({}, {})", 
                    newChunks, player.getName().getString(), currentChunk.x, currentChunk.z);
            }
            
            // 清理远距离的区块记录以节省内存
            cleanupDistantChunks(currentChunk, syncedChunks);
        }
    }
    
    /**
     * 同步指定区块中心周围的建筑数据
     */
    private static void syncNearbyChunks(ServerPlayer player, ChunkPos centerChunk, Set<ChunkPos> syncedChunks) {
        // Each chunk is marked in the set before it is sent, so the caller's set grows as a side
        // effect.
        List<ChunkPos> chunksToSync = new ArrayList<>();
        
        // 收集需要同步的区块
        for (int dx = -SYNC_RADIUS; dx <= SYNC_RADIUS; dx++) {
            for (int dz = -SYNC_RADIUS; dz <= SYNC_RADIUS; dz++) {
                ChunkPos chunkPos = new ChunkPos(centerChunk.x + dx, centerChunk.z + dz);
                
                // 只同步尚未同步过的区块
                if (!syncedChunks.contains(chunkPos)) {
                    chunksToSync.add(chunkPos);
                    syncedChunks.add(chunkPos);
                }
            }
        }
        
        // 批量同步区块数据
        int batchSize = 8; // 每次批次同步8个区块
        // Batches of 8 are sent one after another within this call, so every packet is dispatched
        // before the method returns.
        for (int i = 0; i < chunksToSync.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, chunksToSync.size());
            List<ChunkPos> batch = chunksToSync.subList(i, endIndex);
            
            // 同步这一批区块
            for (ChunkPos chunkPos : batch) {
                ServerPacketHandler.sendChunkBuildings(player, chunkPos);
            }
        }
    }
    
    /**
     * 清理距离过远的区块记录
     */
    private static void cleanupDistantChunks(ChunkPos centerChunk, Set<ChunkPos> syncedChunks) {
        // 清理距离中心超过32个区块的记录
        int cleanupRadius = SYNC_RADIUS * 2;
        
        // Distance is measured per axis: a relative offset of (33, 0) is removed, while (32, 32)
        // is kept.
        syncedChunks.removeIf(chunk -> {
            int dx = Math.abs(chunk.x - centerChunk.x);
            int dz = Math.abs(chunk.z - centerChunk.z);
            return dx > cleanupRadius || dz > cleanupRadius;
        });
    }
    
    /**
     * 强制重新同步玩家的所有建筑数据
     */
    public static void forceResync(ServerPlayer player) {
        // Both records are dropped and rebuilt as on login, so the full 1089-chunk square is sent
        // again immediately.
        UUID playerId = player.getUUID();
        
        // 清除所有同步记录
        playerSyncedChunks.remove(playerId);
        playerLastChunkPos.remove(playerId);
        
        // 重新初始化
        ChunkPos playerChunk = new ChunkPos(player.blockPosition());
        playerLastChunkPos.put(playerId, playerChunk);
        
        Set<ChunkPos> syncedChunks = new HashSet<>();
        playerSyncedChunks.put(playerId, syncedChunks);
        
        // 重新同步周围数据
        syncNearbyChunks(player, playerChunk, syncedChunks);
        
        LOGGER.info("Force resynced buildings for player {}", player.getName().getString());
    }
}
