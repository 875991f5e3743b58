package minelio.hundred_years_war.main.blocks;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Marker block of the building tools: in a saved template it stands for a spot that must stay
 * empty, so placing the template clears it (a placeholder becomes an air placement, which
 * demolition skips and repair uses to clear the spot) unless all placeholders are preserved. In
 * the world it is an ordinary solid block that players place and break by hand; the structure
 * probes and foundation checks do not count it as real ground.
 */
public class PlaceholderBlock extends Block {

    /**
     * Takes its properties from ModBlocks (instabreak, no occlusion, no loot). This class adds no
     * behaviour, so checks for its class are what mark it.
     */
    public PlaceholderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
