package minelio.hundred_years_war.main.entity.pathing;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Tells waterlogged blocks (stairs, slabs, fences, trapdoors... holding water) apart from real
 * fluid cells, so that group pathing treats them as the solid blocks they are rather than as
 * water to swim through.
 */
public final class WaterloggedPathingHelper {
    private WaterloggedPathingHelper() {
    }

    /**
     * True when the state carries the waterlogged property and it is set; a plain water or lava
     * block has no such property and is not waterlogged.
     */
    public static boolean isWaterlogged(BlockState state) {
        // The hasProperty check comes first because getValue throws for a state without the
        // property; a null state counts as not waterlogged.
        return state != null
                && state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED);
    }
}
