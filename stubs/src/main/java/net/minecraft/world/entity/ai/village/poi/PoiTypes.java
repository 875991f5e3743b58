// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.village.poi.PoiTypes: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

public class PoiTypes {
    /** The states each registered point-of-interest type claims; none are registered in this stand-in. */
    private static final Map<BlockState, Holder<PoiType>> TYPE_BY_STATE = new ConcurrentHashMap<>();

    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return Optional.ofNullable(TYPE_BY_STATE.get(state));
    }

    public static boolean hasPoi(BlockState state) { return TYPE_BY_STATE.containsKey(state); }

    public static void registerBlockStates(Holder<PoiType> type) {
        for (BlockState state : type.value().matchingStates()) {
            // A state already claimed is overwritten here; the game throws.
            TYPE_BY_STATE.put(state, type);
        }
    }
}
