// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.dimension.DimensionType: only what this mod calls.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionType {
    private DimensionType() {
    }

    /** Where a dimension's chunks and data are saved under the world folder, as Minecraft lays it out. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension.equals(Level.OVERWORLD)) {
            return root;
        }
        if (dimension.equals(Level.END)) {
            return root.resolve("DIM1");
        }
        if (dimension.equals(Level.NETHER)) {
            return root.resolve("DIM-1");
        }
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }
}
