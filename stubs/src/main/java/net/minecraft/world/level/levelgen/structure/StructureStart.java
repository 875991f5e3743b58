// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.structure.StructureStart: only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** A placed vanilla structure: its kind, start chunk and pieces. */
public final class StructureStart {
    public static final String INVALID_START_ID = "INVALID";
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    @Nullable
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private int references;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    /**
     * Reads a start as the game saves it ({id, ChunkX, ChunkZ, references, Children: [{BB: [6 ints]}]}).
     * Null when the structure id is not in the registry; the invalid start for "INVALID".
     */
    @Nullable
    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        String id = tag.getString("id");
        if (INVALID_START_ID.equals(id)) return INVALID_START;
        ResourceLocation location = ResourceLocation.tryParse(id);
        Registry<Structure> registry = context.registryAccess().<Structure>registry(Registries.STRUCTURE).orElse(null);
        Structure structure = registry == null || location == null ? null : registry.get(location);
        if (structure == null) return null;
        ChunkPos chunkPos = new ChunkPos(tag.getInt("ChunkX"), tag.getInt("ChunkZ"));
        List<StructurePiece> pieces = new ArrayList<>();
        // Each child is rebuilt here as a bare piece that holds only its BB box, and a child whose
        // BB array is not six ints long is dropped; the game instead reads each child's piece type
        // id and rebuilds it as that piece class.
        ListTag children = tag.getList("Children", Tag.TAG_COMPOUND);
        for (int i = 0; i < children.size(); i++) {
            int[] bb = children.getCompound(i).getIntArray("BB");
            if (bb.length == 6) pieces.add(new StructurePiece(new BoundingBox(bb[0], bb[1], bb[2], bb[3], bb[4], bb[5])));
        }
        return new StructureStart(structure, chunkPos, tag.getInt("references"), pieces);
    }

    public BoundingBox getBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            box = box == null ? new BoundingBox(piece.getBoundingBox().minX(), piece.getBoundingBox().minY(), piece.getBoundingBox().minZ(),
                    piece.getBoundingBox().maxX(), piece.getBoundingBox().maxY(), piece.getBoundingBox().maxZ()) : box.encapsulate(piece.getBoundingBox());
        }
        if (box == null) throw new IllegalStateException("Unable to calculate boundingbox without pieces");
        return box;
    }

    public boolean isValid() { return !pieces.isEmpty(); }

    public Structure getStructure() { return structure; }

    public ChunkPos getChunkPos() { return chunkPos; }

    public List<StructurePiece> getPieces() { return pieces; }

    public int getReferences() { return references; }

    public void addReference() { references++; }
}
