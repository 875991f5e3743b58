// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext: only what this mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** What reading saved structure pieces needs; the stand-in needs the registries only. */
public record StructurePieceSerializationContext(RegistryAccess registryAccess) {
    public static StructurePieceSerializationContext fromLevel(ServerLevel level) {
        return new StructurePieceSerializationContext(((Level) level).registryAccess());
    }
}
