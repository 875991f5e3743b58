// Stand-in for Minecraft 1.21.1 net.minecraft.network.syncher.EntityDataAccessor: only what this mod calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    @Override
    public boolean equals(Object o) {
        return o instanceof EntityDataAccessor<?> other && other.id == this.id;
    }

    @Override
    public int hashCode() { return this.id; }

    @Override
    public String toString() { return "<entity data: " + this.id + ">"; }
}
