// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.StreamTagVisitor: only what this mod calls.
package net.minecraft.nbt;

/** Receives a tag read from storage; the stand-in hands over whole tags. */
public interface StreamTagVisitor {
    void visitRoot(CompoundTag root);
}
