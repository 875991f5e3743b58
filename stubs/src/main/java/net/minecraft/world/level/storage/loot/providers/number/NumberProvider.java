// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.providers.number.NumberProvider: only what this mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public interface NumberProvider {
    float getFloat(RandomSource random);

    default int getInt(RandomSource random) { return Math.round(getFloat(random)); }
}
