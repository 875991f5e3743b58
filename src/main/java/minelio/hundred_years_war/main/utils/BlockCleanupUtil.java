/*
 * Classifies block states for clearing before a task and replaces blocks with air. It also handles
 * blocks that span two vertical positions. isPreCleanCandidate and isSupportSensitiveBlock only
 * inspect a state. clearTargetPosition does the removal: double plants go through
 * clearDoublePlantDirect, and any other state with a DOUBLE_BLOCK_HALF has its partner cleared
 * first through clearDoubleBlockPartner. All three flag constants currently share one value, so
 * every setBlock here uses the same flags.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * 方块清理工具类
 *
 * 用于地形预清理，包括可替换方块、双格植物和列植物等
 */
public final class BlockCleanupUtil {

    /**
     * 单方块清理使用的方块更新标记。
     */
    public static final int CLEAR_FLAGS = 50;

    /**
     * 单方块建造使用的方块更新标记，当前与清理相同。
     */
    public static final int CLEAR_FLAGS_WITH_NEIGHBORS = 50;

    /**
     * 双格植物破坏时使用的方块更新标记。
     */
    public static final int DOUBLE_PLANT_CLEAR_FLAGS = 50;

    private BlockCleanupUtil() {
        // 工具类，不允许实例化
    }

    /**
     * 判断方块是否为预清理候选
     *
     * @param state 目标方块状态
     * @return true 表示可以在执行任务前预清理
     */
    public static boolean isPreCleanCandidate(BlockState state) {
        // The fluid check that follows runs before the plant and column checks, so a state
        // carrying any fluid, such as kelp, is rejected even though later checks would accept it.
        if (state == null || state.isAir()) {
            return false;
        }

        // 含液体的位置不参与预清理
        if (!state.getFluidState().isEmpty()) {
            return false;
        }

        if (isDoublePlantBlock(state)) {
            return true;
        }

        // 明确标记为可替换的方块直接视为候选
        if (state.is(BlockTags.REPLACEABLE) || state.is(BlockTags.CROPS) || state.canBeReplaced()) {
            return true;
        }

        // 不阻挡移动的方块视为候选
        if (!state.blocksMotion()) {
            // Anything that does not block motion passes here regardless of its other properties.
            return true;
        }

        // 特殊列植物（甘蔗、竹子等）允许预清理
        return isColumnSupportBlock(state);
    }

    /**
     * 判断方块是否对支撑敏感（预清理候选、上下格方块或床）
     */
    public static boolean isSupportSensitiveBlock(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }

        // A superset of the pre-clean candidates that also adds any two-half block, such as a
        // door, and any bed part.
        if (isPreCleanCandidate(state)) {
            return true;
        }

        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return true;
        }

        return state.hasProperty(BlockStateProperties.BED_PART);
    }

    /**
     * 判断方块是否属于双格植物，需要同时清理上下两格。
     */
    public static boolean isDoublePlantBlock(BlockState state) {
        // Needs both the two-half property and a BushBlock, so doors and other non-plant two-half
        // blocks are excluded.
        return state != null
                && state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getBlock() instanceof BushBlock;
    }

    /**
     * 清除 double_plant 方块的上下整列。
     * <p>
     * 在支撑位置及其上方一格各检查一次双格植物并清除，
     * 即使另一半已被破坏也能清理剩余部分。
     *
     * @param level       服务端世界
     * @param supportPos  支撑方块位置
     */
    public static void clearDoublePlantColumn(ServerLevel level, BlockPos supportPos) {
        clearDoublePlantColumn(level, supportPos, null);
    }

    public static void clearDoublePlantColumn(ServerLevel level, BlockPos supportPos, String source) {
        if (level == null || supportPos == null) {
            return;
        }

        // The support position is handled before the position above it. If the lower half is
        // cleared here, its partner is removed with it, and the second lookup then finds air and
        // does nothing.
        clearDoublePlantAt(level, supportPos, source);
        clearDoublePlantAt(level, supportPos.above(), source);
    }

    private static void clearDoublePlantAt(ServerLevel level, BlockPos pos, String source) {
        BlockState state = level.getBlockState(pos);
        if (isDoublePlantBlock(state)) {
            clearTargetPosition(level, pos, state);
        }
    }

    /**
     * 判断是否为需要特殊处理的列植物（甘蔗、竹子、仙人掌等）
     */
    public static boolean isColumnSupportBlock(BlockState state) {
        // Expects a non-null state; isPreCleanCandidate rejects null before reaching this check.
        return state.is(Blocks.BAMBOO)
                || state.is(Blocks.BAMBOO_SAPLING)
                || state.is(Blocks.SUGAR_CANE)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.KELP)
                || state.is(Blocks.KELP_PLANT)
                || state.is(Blocks.TWISTING_VINES)
                || state.is(Blocks.TWISTING_VINES_PLANT)
                || state.is(Blocks.WEEPING_VINES)
                || state.is(Blocks.WEEPING_VINES_PLANT)
                || state.is(Blocks.CAVE_VINES)
                || state.is(Blocks.CAVE_VINES_PLANT);
    }

    /**
     * 清除指定位置的方块
     *
     * 如果是双格方块（如门、双层植物），会同时清除另一半
     *
     * @param level 世界
     * @param pos   位置
     * @param currentState 当前方块状态，为 null 或空气时视为已清除
     * @return 是否成功清除
     */
    public static boolean clearTargetPosition(ServerLevel level, BlockPos pos, BlockState currentState) {
        // An empty target counts as success, so callers treat an already-cleared position as done.
        if (currentState == null || currentState.isAir()) {
            return true;
        }

        // A destroy speed of -1 marks an unbreakable block, which is left in place and reported as
        // not cleared.
        if (currentState.getDestroySpeed(level, pos) == -1.0F) {
            return false;
        }

        // Double plants take their own path, which reports true even when the other half was not
        // removed.
        if (isDoublePlantBlock(currentState)) {
            return clearDoublePlantDirect(level, pos, currentState);
        }

        // Only the main block's setBlock result is returned; the partner's result is ignored.
        int clearFlags = resolveClearFlags(currentState);

        // 处理双格方块（例如门、高草）
        clearDoubleBlockPartner(level, pos, currentState, clearFlags);

        // 直接清除方块
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), clearFlags);
    }

    /**
     * 为目标位置选择方块更新标记。
     *
     * @param state 当前方块状态
     * @return 适合的 Block 更新标记位掩码
     */
    public static int resolveClearFlags(BlockState state) {
        if (state != null && state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            // 双格方块当前与普通方块使用相同标记
            return CLEAR_FLAGS;
        }
        return CLEAR_FLAGS;
    }

    /**
     * 清除双格方块的另一半
     *
     * 直接使用传入的 currentState 来推断另一半的位置，不再重新查询。
     * 该方法应该在主方块被清除前调用，这样才能正确推断另一半的位置。
     */
    private static void clearDoubleBlockPartner(ServerLevel level, BlockPos pos, BlockState state, int clearFlags) {
        if (state == null || !state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return;
        }

        // 根据当前方块的 DOUBLE_BLOCK_HALF 值推断另一半的位置
        DoubleBlockHalf half = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
        // An UPPER half at y=64 looks for its partner at y=63, and a LOWER half at y=64 looks at
        // y=65.
        BlockPos otherPos = half == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
        BlockState otherState = level.getBlockState(otherPos);

        // 验证另一半确实与当前位置关联（同一种方块且为另一半）
        if (otherState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            DoubleBlockHalf otherHalf = otherState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
            // The partner is cleared only when it is the same block with the opposite half, so an
            // unrelated two-half block next to it is left alone.
            if (otherHalf != half && otherState.is(state.getBlock())) {
                level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), clearFlags);
            }
        }
    }

    /**
     * 直接处理双格植物的上下两格破坏。
     */
    private static boolean clearDoublePlantDirect(ServerLevel level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || state == null) {
            return false;
        }

        // getValue requires the property; the caller reaches this method only after
        // isDoublePlantBlock has confirmed it.
        DoubleBlockHalf half = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
        BlockPos otherPos = half == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
        // The partner is read before the current position is cleared, so it reflects the world as
        // it was before this removal.
        BlockState otherState = level.getBlockState(otherPos);

        // 清除当前位置
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), DOUBLE_PLANT_CLEAR_FLAGS);

        // 清除另一半
        if (isDoublePlantBlock(otherState) && otherState.is(state.getBlock())) {
            level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), DOUBLE_PLANT_CLEAR_FLAGS);
        }

        // Returns true whether or not either setBlock changed the world.
        return true;
    }
}
