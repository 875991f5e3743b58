/*
 * Holds the saved original and road block-state tags for one packed block position, plus a
 * reference count, and converts itself to and from a compound tag.
 */
package minelio.hundred_years_war.main.road;

import net.minecraft.nbt.CompoundTag;

public class RoadBlockRecord {
    private final long pos;
    private final CompoundTag originalState;
    private final CompoundTag roadState;
    private int refCount;

    /**
     * Both tags are copied, so later edits to the caller's tags do not reach the record. The
     * getters, however, return the stored tags themselves.
     */
    public RoadBlockRecord(long pos, CompoundTag originalState, CompoundTag roadState, int refCount) {
        this.pos = pos;
        this.originalState = originalState.copy();
        this.roadState = roadState.copy();
        this.refCount = refCount;
    }

    public long getPos() {
        return pos;
    }

    public CompoundTag getOriginalState() {
        return originalState;
    }

    public CompoundTag getRoadState() {
        return roadState;
    }

    public int getRefCount() {
        return refCount;
    }

    public void increment() {
        refCount++;
    }

    /**
     * Clamps at zero, so extra decrements leave the count at 0 instead of going negative.
     */
    public void decrement() {
        if (refCount > 0) {
            refCount--;
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("pos", pos);
        tag.put("original", originalState.copy());
        tag.put("road", roadState.copy());
        tag.putInt("refCount", refCount);
        return tag;
    }

    /**
     * Missing keys read as 0 or as an empty tag, so a partial tag still loads without an error.
     */
    public static RoadBlockRecord load(CompoundTag tag) {
        long pos = tag.getLong("pos");
        CompoundTag original = tag.getCompound("original");
        CompoundTag road = tag.getCompound("road");
        int refCount = tag.getInt("refCount");
        return new RoadBlockRecord(pos, original, road, refCount);
    }
}
