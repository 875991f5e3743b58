// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.visitors.CollectFields: only what this mod calls.
package net.minecraft.nbt.visitors;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

/** Keeps, from a visited root, only the selected fields (path, then name, of the selected type). */
public class CollectFields implements StreamTagVisitor {
    private final List<FieldSelector> selectors;
    private Tag result;

    public CollectFields(FieldSelector... selectors) {
        this.selectors = List.of(selectors);
    }

    @Override
    public void visitRoot(CompoundTag root) {
        CompoundTag out = new CompoundTag();
        for (FieldSelector selector : selectors) {
            CompoundTag from = root;
            CompoundTag to = out;
            for (String step : selector.path()) {
                from = from.getCompound(step);
                CompoundTag next = to.getCompound(step);
                to.put(step, next);
                to = next;
            }
            Tag value = from.get(selector.name());
            if (value != null && value.getType() == selector.type()) {
                to.put(selector.name(), value.copy());
            }
        }
        result = out;
    }

    public Tag getResult() { return result; }
}
