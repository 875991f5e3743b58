package minelio.hundred_years_war.main.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.projectile.BlockBreakable;

/**
 * 方块破坏处理器
 * 处理投射物碰撞时的方块破坏逻辑
 */
public class BlockBreakHandler {
    /**
     * Created on the first getInstance call; the one Random here serves every break roll.
     */
    private static BlockBreakHandler instance;
    private final Random random = new Random();
    
    private BlockBreakHandler() {}
    
    public static BlockBreakHandler getInstance() {
        if (instance == null) {
            instance = new BlockBreakHandler();
        }
        return instance;
    }
    
    /**
     * 处理投射物的方块破坏逻辑
     * @param projectile 投射物
     * @param level 世界
     * @param pos 碰撞位置
     */
    public void handleBlockBreaking(Projectile projectile, Level level, Vec3 pos) {
        // Projectiles that do not implement BlockBreakable are ignored; the rest supply their own
        // radius, hardness cap, block cap and probability.
        if (!(projectile instanceof BlockBreakable)) return;
        
        BlockBreakable breakable = (BlockBreakable) projectile;
        
        // 检查是否启用方块破坏
        if (!breakable.canBreakBlocks()) return;
        
        // 获取配置参数
        float radius = breakable.getBreakRadius();
        float maxHardness = breakable.getMaxBreakableHardness();
        int maxBlocks = breakable.getMaxBreakableBlocks();
        float baseProb = breakable.getBaseBreakProbability();
        
        // 执行方块破坏
        breakBlocks(level, pos, radius, maxHardness, maxBlocks, baseProb);
    }
    
    /**
     * 破坏指定区域内的方块
     * @param level 世界
     * @param center 中心位置
     * @param radius 破坏半径
     * @param maxHardness 最大可破坏硬度
     * @param maxBlocks 最大破坏方块数量
     * @param baseProb 基础破坏概率
     */
    private void breakBlocks(Level level, Vec3 center, float radius, float maxHardness, 
                           int maxBlocks, float baseProb) {
        // Any non-positive parameter turns breaking off, and nothing happens while
        // level.isClientSide is set. radius > 0 also keeps the division in the distance factor
        // finite.
        if (level.isClientSide || radius <= 0 || maxHardness <= 0 || maxBlocks <= 0 || baseProb <= 0) {
            return;
        }
        
        // 将中心位置转换为方块位置
        BlockPos centerPos = new BlockPos((int)Math.floor(center.x), (int)Math.floor(center.y), (int)Math.floor(center.z));
        
        // 获取半径内所有可能的方块位置
        List<BlockPos> affectedBlocks = getBlocksInRadius(centerPos, radius);
        
        // 收集符合条件的方块
        List<BlockPos> blocksToBreak = new ArrayList<>();
        
        // Candidates come in the x, y, z scan order of getBlocksInRadius. When maxBlocks cuts the
        // list short, blocks at the low-x corner are kept before ones nearer the centre.
        for (BlockPos pos : affectedBlocks) {
            if (blocksToBreak.size() >= maxBlocks) break;
            
            BlockState state = level.getBlockState(pos);

            // Skips blocks where isAir is true and blocks matching Blocks.BEDROCK.
            if (state.isAir() || state.getBlock() == Blocks.BEDROCK) {
                continue;
            }

            float hardness = state.getDestroySpeed(level, pos);

            // Negative hardness is excluded, as is anything above maxHardness.
            if (hardness < 0 || hardness > maxHardness) {
                continue;
            }

            // 计算与中心点的距离
            double distance = Math.sqrt(pos.distSqr(centerPos));
            // The factor falls linearly from 1 at the centre to 0 at the radius. For example,
            // radius 4 and distance 2 give 0.5; with baseProb 0.8 the chance is 0.4.
            float distanceFactor = 1.0f - (float)(distance / radius);
            
            // 计算实际破坏概率
            float breakProbability = baseProb * distanceFactor;

            // 随机决定是否破坏
            if (random.nextFloat() <= breakProbability) {
                // Selection finishes before any block is broken, so every hardness check reads the
                // world as it was before this hit.
                blocksToBreak.add(pos);
            }
        }


        // 破坏方块
        for (BlockPos pos : blocksToBreak) {
            level.getBlockState(pos);

            level.destroyBlock(pos, false);
        }
    }
    
    /**
     * 获取指定半径内的所有方块位置
     * @param center 中心位置
     * @param radius 半径
     * @return 方块位置列表
     */
    private List<BlockPos> getBlocksInRadius(BlockPos center, float radius) {
        List<BlockPos> blocks = new ArrayList<>();
        // ceil makes the scanned cube cover a fractional radius. Radius 2.5 scans -3..3 but keeps
        // only offsets within 2.5: (2,1,0) at 2.24 is kept, (2,2,0) at 2.83 is dropped.
        int intRadius = (int)Math.ceil(radius);
        
        for (int x = -intRadius; x <= intRadius; x++) {
            for (int y = -intRadius; y <= intRadius; y++) {
                for (int z = -intRadius; z <= intRadius; z++) {
                    double distance = Math.sqrt(x * x + y * y + z * z);
                    if (distance <= radius) {
                        blocks.add(center.offset(x, y, z));
                    }
                }
            }
        }
        
        return blocks;
    }
}
