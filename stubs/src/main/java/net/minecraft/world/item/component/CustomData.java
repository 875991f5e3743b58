// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.component.CustomData: only what this mod calls.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;

/** The custom NBT of a stack; of() and copyTag() copy, so the held tag is not shared by accident. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    /** The held tag itself; changes to it change this component. */
    @Deprecated
    public CompoundTag getUnsafe() {
        return tag;
    }

    public CustomData update(Consumer<CompoundTag> updater) {
        CompoundTag copy = tag.copy();
        updater.accept(copy);
        return new CustomData(copy);
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof CustomData data && tag.equals(data.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
