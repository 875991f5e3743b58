/*
 * Picks a plain block to put back in place of a removed one, or null when the block should not be
 * restored. Only motion-blocking states qualify, and logs, leaves and bamboo blocks are excluded.
 * The checks run in a fixed order, so the first matching group decides: sand keeps its own block,
 * end stone stays end stone, nether stone becomes netherrack, stone, ores and magma become
 * cobblestone, and everything else becomes dirt.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TerrainRestoreUtil {
    private TerrainRestoreUtil() {
    }

    public static BlockState resolveRestoreState(BlockState originalState) {
        if (!isRestorableSolid(originalState)) {
            return null;
        }

        if (originalState.is(BlockTags.SAND)) {
            // Returns the default state of the same block, so red sand stays red sand and drops
            // any extra properties.
            return originalState.getBlock().defaultBlockState();
        }

        if (originalState.is(Blocks.END_STONE)) {
            return Blocks.END_STONE.defaultBlockState();
        }

        if (isNetherBase(originalState)) {
            return Blocks.NETHERRACK.defaultBlockState();
        }

        if (originalState.is(Blocks.MAGMA_BLOCK) || isStoneOrOre(originalState)) {
            // Example: deepslate diamond ore matches DIAMOND_ORES and becomes cobblestone, not
            // cobbled deepslate.
            return Blocks.COBBLESTONE.defaultBlockState();
        }

        if (originalState.is(Blocks.GRASS_BLOCK) || originalState.is(Blocks.PODZOL) || originalState.is(Blocks.MYCELIUM) || originalState.is(BlockTags.DIRT)) {
            return Blocks.DIRT.defaultBlockState();
        }

        // Any other state that passed isRestorableSolid, for example planks or glass, also becomes
        // dirt.
        return Blocks.DIRT.defaultBlockState();
    }

    private static boolean isRestorableSolid(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }

        // Non-colliding states such as flowers or tall grass return null here.
        if (!state.blocksMotion()) {
            return false;
        }

        return !state.is(BlockTags.LOGS)
                && !state.is(BlockTags.LEAVES)
                && !state.is(BlockTags.BAMBOO_BLOCKS);
    }

    private static boolean isNetherBase(BlockState state) {
        return state.is(Blocks.NETHERRACK)
                || state.is(Blocks.NETHER_QUARTZ_ORE)
                || state.is(Blocks.NETHER_GOLD_ORE)
                || state.is(BlockTags.BASE_STONE_NETHER);
    }

    private static boolean isStoneOrOre(BlockState state) {
        return state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.COBBLED_DEEPSLATE)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.STONE_ORE_REPLACEABLES)
                || state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)
                || state.is(BlockTags.COAL_ORES)
                || state.is(BlockTags.IRON_ORES)
                || state.is(BlockTags.GOLD_ORES)
                || state.is(BlockTags.DIAMOND_ORES)
                || state.is(BlockTags.REDSTONE_ORES)
                || state.is(BlockTags.LAPIS_ORES)
                || state.is(BlockTags.EMERALD_ORES)
                || state.is(BlockTags.COPPER_ORES);
    }
}
