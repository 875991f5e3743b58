// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.StructureManager: only what this mod calls.
package net.minecraft.world.level;

/** The structure starts and references of a level during generation; the stand-in keeps none. */
public class StructureManager {
    public StructureManager() {
    }

    /**
     * Always false in this stub; Minecraft follows the world options.
     */
    public boolean shouldGenerateStructures() { return false; }
}
