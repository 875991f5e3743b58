// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.structure.Structure: only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

/** A kind of vanilla structure (village, monument, ...), known by its registry key. */
public abstract class Structure {
    protected Structure() {
    }
}
