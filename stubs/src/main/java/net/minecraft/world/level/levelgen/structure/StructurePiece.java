// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.structure.StructurePiece: only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

/** One piece of a structure start: the stand-in keeps only its box. */
public class StructurePiece {
    protected BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() { return boundingBox; }
}
