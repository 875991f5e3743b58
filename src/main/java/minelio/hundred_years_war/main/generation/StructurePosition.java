/*
 * Holds one planned structure placement and writes it to and reads it from an NBT compound. It
 * keeps the position, template id, rotation, mirror flag, generation seed and anchor column. All
 * fields are final, and equals and hashCode cover all seven of them, so instances can serve as set
 * or map keys.
 */
package minelio.hundred_years_war.main.generation;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class StructurePosition {
    private final BlockPos position;
    private final String templateId;
    private final int rotation;
    private final boolean mirror;
    private final long generationSeed;
    private final int anchorX;
    private final int anchorZ;

    /**
     * Without explicit anchors, the anchor column is the position's x and z, or 0 and 0 when
     * position is null.
     */
    public StructurePosition(BlockPos position, String templateId, int rotation, boolean mirror, long generationSeed) {
        this(position, templateId, rotation, mirror, generationSeed, position == null ? 0 : position.getX(),
                position == null ? 0 : position.getZ());
    }

    public StructurePosition(BlockPos position, String templateId, int rotation, boolean mirror, long generationSeed,
                             int anchorX, int anchorZ) {
        this.position = position;
        this.templateId = templateId;
        this.rotation = rotation;
        this.mirror = mirror;
        this.generationSeed = generationSeed;
        this.anchorX = anchorX;
        this.anchorZ = anchorZ;
    }

    public BlockPos getPosition() {
        return position;
    }

    public String getTemplateId() {
        return templateId;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isMirror() {
        return mirror;
    }

    public long getGenerationSeed() {
        return generationSeed;
    }

    public int getAnchorX() {
        return anchorX;
    }

    public int getAnchorZ() {
        return anchorZ;
    }

    /**
     * Writes each field under its own key, with the position packed into a long. generationSeed is
     * stored here even though toString leaves it out.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("position", position.asLong());
        tag.putString("templateId", templateId);
        tag.putInt("rotation", rotation);
        tag.putBoolean("mirror", mirror);
        tag.putLong("generationSeed", generationSeed);
        tag.putInt("anchorX", anchorX);
        tag.putInt("anchorZ", anchorZ);
        return tag;
    }

    /**
     * Rebuilds a placement from save output. A tag without anchor keys takes the anchor from the
     * position's x and z, matching the short constructor.
     */
    public static StructurePosition load(CompoundTag tag) {
        BlockPos position = BlockPos.of(tag.getLong("position"));
        return new StructurePosition(
                position,
                tag.getString("templateId"),
                tag.getInt("rotation"),
                tag.getBoolean("mirror"),
                tag.getLong("generationSeed"),
                tag.contains("anchorX") ? tag.getInt("anchorX") : position.getX(),
                tag.contains("anchorZ") ? tag.getInt("anchorZ") : position.getZ()
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StructurePosition that = (StructurePosition) o;
        // Compares the primitives first, then the possibly null position and templateId through
        // Objects.equals.
        return rotation == that.rotation &&
                mirror == that.mirror &&
                generationSeed == that.generationSeed &&
                anchorX == that.anchorX &&
                anchorZ == that.anchorZ &&
                Objects.equals(position, that.position) &&
                Objects.equals(templateId, that.templateId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(position, templateId, rotation, mirror, generationSeed, anchorX, anchorZ);
    }

    @Override
    public String toString() {
        // Leaves out generationSeed, so two unequal placements can print the same text.
        return "StructurePosition{" +
                "position=" + position +
                ", templateId='" + templateId + '\'' +
                ", rotation=" + rotation +
                ", mirror=" + mirror +
                ", anchorX=" + anchorX +
                ", anchorZ=" + anchorZ +
                '}';
    }
}
