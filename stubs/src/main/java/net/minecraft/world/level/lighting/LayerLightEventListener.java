// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.lighting.LayerLightEventListener: only what this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);
}
