// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.EndTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    /**
     * Charges the accounter nothing on load, unlike the game.
     */
    public static final TagType<EndTag> TYPE = TagType.of("END", (in, acc) -> INSTANCE);

    private EndTag() {
    }

    @Override public void write(DataOutput output) {}
    @Override public byte getId() { return TAG_END; }
    @Override public TagType<EndTag> getType() { return TYPE; }
    @Override public EndTag copy() { return this; }
    @Override public String toString() { return "END"; }
}
