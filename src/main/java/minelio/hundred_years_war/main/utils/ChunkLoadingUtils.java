/*
 * Keeps chunks loaded around workstations, workers and work ranges by adding and removing region
 * tickets on the server chunk source. Each ticket uses its own ChunkPos as the key. A removal
 * drops a ticket only when the type, level and key match the addition, so each remove method
 * recomputes them exactly as its add method does. Single-position calls use CHUNK_LOAD_LEVEL and
 * range calls use WORK_RANGE_LOAD_LEVEL. A workstation ticket added by position and one added by
 * range are therefore distinct even in the same chunk, and each must be removed through its
 * matching method.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * 区块强加载工具类
 * 
 * 用于管理工作节点、工人和工作范围的区块强加载。
 * 
 */
public class ChunkLoadingUtils {
    
    /**
     * The comparator orders ticket keys by their packed long chunk coordinate, which the ticket
     * set uses to tell keys of this type apart.
     */
    public static final TicketType<ChunkPos> WORKSTATION = TicketType.create(
        "hundred_years_war_workstation",
        Comparator.comparingLong(ChunkPos::toLong)
    );
    
    /**
     * Kept as a separate type from WORKSTATION, so a worker's tickets and a workstation's tickets
     * in the same chunk do not match each other on removal.
     */
    public static final TicketType<ChunkPos> WORKER_NPC = TicketType.create(
        "hundred_years_war_worker",
        Comparator.comparingLong(ChunkPos::toLong)
    );
    
    /**
     * 单个位置区块强加载票据的距离级别
     */
    private static final int CHUNK_LOAD_LEVEL = 3;
    
    /**
     * 工作范围内每个区块强加载票据的距离级别
     */
    private static final int WORK_RANGE_LOAD_LEVEL = 2;
    
    /**
     * 为指定方块位置添加区块强加载票据
     * 
     * @param level 服务器世界
     * @param pos 方块位置
     * @param ticketType 票据类型
     */
    public static void addChunkTicket(ServerLevel level, BlockPos pos, TicketType<ChunkPos> ticketType) {
        if (level == null || pos == null) {
            return;
        }
        
        // Block coordinates are shifted down by 4 bits: block x=17 falls in chunk x=1 and block
        // x=-1 in chunk x=-1.
        ChunkPos chunkPos = new ChunkPos(pos);
        // 使用 ChunkPos 作为票据 ID，这样可以正确移除票据
        level.getChunkSource().addRegionTicket(
            ticketType,
            chunkPos,
            CHUNK_LOAD_LEVEL,
            chunkPos
        );
    }
    
    /**
     * 移除指定方块位置的区块强加载票据
     * 
     * @param level 服务器世界
     * @param pos 方块位置
     * @param ticketType 票据类型
     */
    public static void removeChunkTicket(ServerLevel level, BlockPos pos, TicketType<ChunkPos> ticketType) {
        if (level == null || pos == null) {
            return;
        }
        
        ChunkPos chunkPos = new ChunkPos(pos);
        // Type, chunk, level and key all mirror addChunkTicket; a ticket added with other
        // parameters is not removed.
        level.getChunkSource().removeRegionTicket(
            ticketType,
            chunkPos,
            CHUNK_LOAD_LEVEL,
            chunkPos
        );
    }
    
    /**
     * 为工作节点添加区块强加载票据
     * 
     * @param level 服务器世界
     * @param pos 工作节点位置
     */
    public static void addWorkstationChunkLoading(ServerLevel level, BlockPos pos) {
        addChunkTicket(level, pos, WORKSTATION);
    }
    
    /**
     * 移除工作节点的区块强加载票据
     * 
     * @param level 服务器世界
     * @param pos 工作节点位置
     */
    public static void removeWorkstationChunkLoading(ServerLevel level, BlockPos pos) {
        removeChunkTicket(level, pos, WORKSTATION);
    }
    
    /**
     * 为工人实体添加区块强加载票据
     * 
     * @param level 服务器世界
     * @param pos 工人所在位置
     */
    public static void addWorkerChunkLoading(ServerLevel level, BlockPos pos) {
        addChunkTicket(level, pos, WORKER_NPC);
    }
    
    /**
     * 移除工人实体的区块强加载票据
     * 
     * @param level 服务器世界
     * @param pos 工人所在位置
     */
    public static void removeWorkerChunkLoading(ServerLevel level, BlockPos pos) {
        removeChunkTicket(level, pos, WORKER_NPC);
    }
    
    /**
     * 为工作范围添加区块强加载票据
     * 
     * @param level 服务器世界
     * @param minPos 工作范围最小位置
     * @param maxPos 工作范围最大位置
     */
    public static void addWorkstationRangeChunkLoading(ServerLevel level, BlockPos minPos, BlockPos maxPos) {
        if (level == null || minPos == null || maxPos == null) {
            return;
        }
        
        // 计算工作范围覆盖的所有区块
        ChunkPos minChunk = new ChunkPos(minPos);
        // Both corners are converted to chunks, and every chunk between them, inclusive, gets a
        // ticket. Corners at block (0, 0) and (40, 20) cover chunk x 0..2 and z 0..1, which is six
        // tickets. If min exceeds max on an axis, that loop runs zero times and nothing is added.
        ChunkPos maxChunk = new ChunkPos(maxPos);
        
        // 为范围内的所有区块添加强加载票据。
        for (int x = minChunk.x; x <= maxChunk.x; x++) {
            for (int z = minChunk.z; z <= maxChunk.z; z++) {
                ChunkPos chunkPos = new ChunkPos(x, z);
                // 使用 ChunkPos 作为票据 ID，这样可以正确移除票据
                level.getChunkSource().addRegionTicket(
                    WORKSTATION,
                    chunkPos,
                    WORK_RANGE_LOAD_LEVEL,
                    chunkPos
                );
            }
        }
    }
    
    /**
     * 移除工作范围的区块强加载票据
     * 
     * @param level 服务器世界
     * @param minPos 工作范围最小位置
     * @param maxPos 工作范围最大位置
     */
    public static void removeWorkstationRangeChunkLoading(ServerLevel level, BlockPos minPos, BlockPos maxPos) {
        if (level == null || minPos == null || maxPos == null) {
            return;
        }
        
        ChunkPos minChunk = new ChunkPos(minPos);
        ChunkPos maxChunk = new ChunkPos(maxPos);
        
        // The same min and max passed to the add method must be used here, or chunks outside the
        // recomputed rectangle keep their tickets.
        for (int x = minChunk.x; x <= maxChunk.x; x++) {
            for (int z = minChunk.z; z <= maxChunk.z; z++) {
                ChunkPos chunkPos = new ChunkPos(x, z);
                level.getChunkSource().removeRegionTicket(
                    WORKSTATION,
                    chunkPos,
                    WORK_RANGE_LOAD_LEVEL,
                    chunkPos
                );
            }
        }
    }
}
