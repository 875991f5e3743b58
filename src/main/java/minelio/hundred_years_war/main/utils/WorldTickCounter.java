/*
 * Keeps a tick count for each level in that level's saved data under DATA_NAME, so it survives
 * restarts; callers fetch the instance with get and advance it with tick.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * 世界级别的tick计数器
 */
public class WorldTickCounter extends SavedData {
    
    private static final String DATA_NAME = "hundred_years_war_world_tick_counter";
    
    private long totalWorldTicks = 0;
    
    public WorldTickCounter() {
        super();
    }
    
    /**
     * Loading constructor; CompoundTag.getLong yields 0 when the key is absent, so saved data
     * without it starts from zero.
     */
    public WorldTickCounter(CompoundTag tag, HolderLookup.Provider registries) {
        super();
        this.totalWorldTicks = tag.getLong("TotalWorldTicks");
    }
    
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("TotalWorldTicks", this.totalWorldTicks);
        return tag;
    }
    
    /**
     * 增加世界tick计数
     */
    public void tick() {
        this.totalWorldTicks++;
        // setDirty flags the data so the storage writes it at the next save; without it the
        // increments would be lost on restart.
        this.setDirty();
    }
    
    /**
     * 获取当前世界总tick数
     */
    public long getTotalWorldTicks() {
        return this.totalWorldTicks;
    }
    
    /**
     * 从世界数据中获取WorldTickCounter实例
     */
    public static WorldTickCounter get(ServerLevel world) {
        DimensionDataStorage storage = world.getDataStorage();
        // The factory's first constructor builds a fresh counter when none is stored and the
        // second loads one from disk; the null data-fix type means no data fixing is applied.
        return storage.computeIfAbsent(
            new SavedData.Factory<>(
                WorldTickCounter::new,
                WorldTickCounter::new,
                null
            ),
            DATA_NAME
        );
    }
    
    /**
     * 从服务器获取WorldTickCounter实例（使用主世界）
     */
    public static WorldTickCounter get(MinecraftServer server) {
        // Always resolves to the overworld's counter, separate from the counters that other
        // dimensions keep.
        ServerLevel overworld = server.overworld();
        return get(overworld);
    }
}
