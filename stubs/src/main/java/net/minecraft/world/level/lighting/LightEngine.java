// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.lighting.LightEngine: only what this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LightEngine {
    /** Whether the change from one state to the other can change light: occlusion or emission differ. */
    public static boolean hasDifferentLightProperties(BlockGetter level, BlockPos pos, BlockState from, BlockState to) {
        // Only occlusion and air are compared; the game also compares light emission.
        if (to == from) return false;
        return to.canOcclude() != from.canOcclude() || to.isAir() != from.isAir();
    }
}
