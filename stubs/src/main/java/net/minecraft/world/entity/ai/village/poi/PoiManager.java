// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.village.poi.PoiManager: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Points of interest by position: what is added is held and handed back. */
public class PoiManager {
    private final Map<Long, Holder<PoiType>> records = new HashMap<>();

    public PoiManager() {
    }

    public void add(BlockPos pos, Holder<PoiType> type) {
        this.records.put(pos.asLong(), type);
    }

    public void remove(BlockPos pos) {
        this.records.remove(pos.asLong());
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        return Optional.ofNullable(this.records.get(pos.asLong()));
    }

    public boolean existsAtPosition(net.minecraft.resources.ResourceKey<PoiType> type, BlockPos pos) {
        Holder<PoiType> holder = this.records.get(pos.asLong());
        return holder != null && holder.is(type);
    }
}
