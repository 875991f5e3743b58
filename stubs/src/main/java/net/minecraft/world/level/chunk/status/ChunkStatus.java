// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.chunk.status.ChunkStatus: only what this mod calls.
package net.minecraft.world.level.chunk.status;

import java.util.List;

/** The generation steps of a chunk, in order. */
public final class ChunkStatus {
    private static final java.util.ArrayList<ChunkStatus> ALL = new java.util.ArrayList<>();
    public static final ChunkStatus EMPTY = register("empty");
    public static final ChunkStatus STRUCTURE_STARTS = register("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = register("structure_references");
    public static final ChunkStatus BIOMES = register("biomes");
    public static final ChunkStatus NOISE = register("noise");
    public static final ChunkStatus SURFACE = register("surface");
    public static final ChunkStatus CARVERS = register("carvers");
    public static final ChunkStatus FEATURES = register("features");
    public static final ChunkStatus INITIALIZE_LIGHT = register("initialize_light");
    public static final ChunkStatus LIGHT = register("light");
    public static final ChunkStatus SPAWN = register("spawn");
    public static final ChunkStatus FULL = register("full");

    private final int index;
    private final String name;

    private ChunkStatus(int index, String name) {
        this.index = index;
        this.name = name;
    }

    private static ChunkStatus register(String name) {
        ChunkStatus status = new ChunkStatus(ALL.size(), name);
        ALL.add(status);
        return status;
    }

    public static List<ChunkStatus> getStatusList() { return List.copyOf(ALL); }

    public static ChunkStatus byName(String name) {
        for (ChunkStatus status : ALL) if (status.name.equals(name)) return status;
        return EMPTY;
    }

    public int getIndex() { return index; }

    public String getName() { return name; }

    public ChunkStatus getParent() { return index == 0 ? this : ALL.get(index - 1); }

    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }

    public boolean isAfter(ChunkStatus other) { return index > other.index; }

    public boolean isOrBefore(ChunkStatus other) { return index <= other.index; }

    public boolean isBefore(ChunkStatus other) { return index < other.index; }

    @Override
    public String toString() { return name; }
}
