/*
 * Describes a rectangle of visible chunk coordinates in which each of the four sides is optional,
 * and a null side means no limit in that direction. West and north are inclusive lower bounds on x
 * and z; east and south are exclusive upper bounds. The record supports visibility tests,
 * comparison, intersection and a FriendlyByteBuf wire form. On the wire each side is written as a
 * presence flag, followed by an int when the side is set.
 */
package minelio.hundred_years_war.main.chunk;

import net.minecraft.network.FriendlyByteBuf;

public record ChunkVisibilityBounds(
    Integer westInclusive,
    Integer eastExclusive,
    Integer northInclusive,
    Integer southExclusive
) {
    /**
     * With every side null, isHidden is false for every chunk.
     */
    public static final ChunkVisibilityBounds UNBOUNDED =
        new ChunkVisibilityBounds(null, null, null, null);

    /**
     * Example: west 0 and east 4 hide x = -1 and x = 4 and show x = 0 to 3.
     */
    public boolean isHidden(int chunkX, int chunkZ) {
        return (westInclusive != null && chunkX < westInclusive)
            || (eastExclusive != null && chunkX >= eastExclusive)
            || (northInclusive != null && chunkZ < northInclusive)
            || (southExclusive != null && chunkZ >= southExclusive);
    }

    public boolean hasAnyBoundary() {
        return westInclusive != null
            || eastExclusive != null
            || northInclusive != null
            || southExclusive != null;
    }

    /**
     * Counts the non-null sides, giving a value from 0 to 4.
     */
    public int wallCount() {
        int count = 0;
        if (westInclusive != null) {
            count++;
        }
        if (eastExclusive != null) {
            count++;
        }
        if (northInclusive != null) {
            count++;
        }
        if (southExclusive != null) {
            count++;
        }
        return count;
    }

    public boolean containsCenter(int chunkX, int chunkZ) {
        return !isHidden(chunkX, chunkZ);
    }

    /**
     * True when every chunk visible under other is also visible under this. A null side here
     * accepts any value, but a null side in other passes only if the matching side here is also
     * null. Example: west 0 here against west 2 in other passes, while west 0 against a null west
     * fails. A null other counts as contained.
     */
    public boolean isVisibleSupersetOf(ChunkVisibilityBounds other) {
        if (other == null) {
            return true;
        }
        return lowerBoundContains(this.westInclusive, other.westInclusive)
            && upperBoundContains(this.eastExclusive, other.eastExclusive)
            && lowerBoundContains(this.northInclusive, other.northInclusive)
            && upperBoundContains(this.southExclusive, other.southExclusive);
    }

    /**
     * Keeps the tighter value of each side: the larger lower bound and the smaller upper bound,
     * with a null side taking the other value. Example: west 0 and 2 gives 2, and east 10 and 8
     * gives 8. The result is not checked, so west may end up at or beyond east, which hides every
     * chunk.
     */
    public ChunkVisibilityBounds intersect(ChunkVisibilityBounds other) {
        if (other == null || other == UNBOUNDED) {
            return this;
        }
        return new ChunkVisibilityBounds(
            greater(this.westInclusive, other.westInclusive),
            lesser(this.eastExclusive, other.eastExclusive),
            greater(this.northInclusive, other.northInclusive),
            lesser(this.southExclusive, other.southExclusive)
        );
    }

    /**
     * Writes the sides in the order west, east, north, south, and decode reads them back in the
     * same order.
     */
    public void encode(FriendlyByteBuf buf) {
        writeOptionalInt(buf, westInclusive);
        writeOptionalInt(buf, eastExclusive);
        writeOptionalInt(buf, northInclusive);
        writeOptionalInt(buf, southExclusive);
    }

    public static ChunkVisibilityBounds decode(FriendlyByteBuf buf) {
        return new ChunkVisibilityBounds(
            readOptionalInt(buf),
            readOptionalInt(buf),
            readOptionalInt(buf),
            readOptionalInt(buf)
        );
    }

    private static Integer greater(Integer first, Integer second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return Math.max(first, second);
    }

    private static Integer lesser(Integer first, Integer second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return Math.min(first, second);
    }

    /**
     * An outer lower bound covers an inner one when it is unlimited or not greater than the inner
     * value.
     */
    private static boolean lowerBoundContains(Integer outer, Integer inner) {
        return outer == null || (inner != null && outer <= inner);
    }

    private static boolean upperBoundContains(Integer outer, Integer inner) {
        return outer == null || (inner != null && outer >= inner);
    }

    /**
     * Writes a boolean flag, then writes the int only when the value is present.
     */
    private static void writeOptionalInt(FriendlyByteBuf buf, Integer value) {
        buf.writeBoolean(value != null);
        if (value != null) {
            buf.writeInt(value);
        }
    }

    private static Integer readOptionalInt(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readInt() : null;
    }
}
