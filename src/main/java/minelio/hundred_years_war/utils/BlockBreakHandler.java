package minelio.hundred_years_war.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;

import minelio.hundred_years_war.entity.entities.projectile.BlockBreakable;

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
    public void handleBlockBreaking(class_1676 projectile, class_1937 level, class_243 pos) {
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
    private void breakBlocks(class_1937 level, class_243 center, float radius, float maxHardness, 
                           int maxBlocks, float baseProb) {
        // Any non-positive parameter turns breaking off, and nothing happens while
        // level.field_9236 is set. radius > 0 also keeps the division in the distance factor
        // finite.
        if (level.field_9236 || radius <= 0 || maxHardness <= 0 || maxBlocks <= 0 || baseProb <= 0) {
            return;
        }
        
        // 将中心位置转换为方块位置
        class_2338 centerPos = new class_2338((int)Math.floor(center.field_1352), (int)Math.floor(center.field_1351), (int)Math.floor(center.field_1350));
        
        // 获取半径内所有可能的方块位置
        List<class_2338> affectedBlocks = getBlocksInRadius(centerPos, radius);
        
        // 收集符合条件的方块
        List<class_2338> blocksToBreak = new ArrayList<>();
        
        // Candidates come in the x, y, z scan order of getBlocksInRadius. When maxBlocks cuts the
        // list short, blocks at the low-x corner are kept before ones nearer the centre.
        for (class_2338 pos : affectedBlocks) {
            if (blocksToBreak.size() >= maxBlocks) break;
            
            class_2680 state = level.method_8320(pos);

            // Skips blocks where method_26215 is true and blocks matching class_2246.field_9987.
            if (state.method_26215() || state.method_26204() == class_2246.field_9987) {
                continue;
            }

            float hardness = state.method_26214(level, pos);

            // Negative hardness is excluded, as is anything above maxHardness.
            if (hardness < 0 || hardness > maxHardness) {
                continue;
            }

            // 计算与中心点的距离
            double distance = Math.sqrt(pos.method_10262(centerPos));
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
        for (class_2338 pos : blocksToBreak) {
            level.method_8320(pos);

            level.method_22352(pos, false);
        }
    }
    
    /**
     * 获取指定半径内的所有方块位置
     * @param center 中心位置
     * @param radius 半径
     * @return 方块位置列表
     */
    private List<class_2338> getBlocksInRadius(class_2338 center, float radius) {
        List<class_2338> blocks = new ArrayList<>();
        // ceil makes the scanned cube cover a fractional radius. Radius 2.5 scans -3..3 but keeps
        // only offsets within 2.5: (2,1,0) at 2.24 is kept, (2,2,0) at 2.83 is dropped.
        int intRadius = (int)Math.ceil(radius);
        
        for (int x = -intRadius; x <= intRadius; x++) {
            for (int y = -intRadius; y <= intRadius; y++) {
                for (int z = -intRadius; z <= intRadius; z++) {
                    double distance = Math.sqrt(x * x + y * y + z * z);
                    if (distance <= radius) {
                        blocks.add(center.method_10069(x, y, z));
                    }
                }
            }
        }
        
        return blocks;
    }
}
