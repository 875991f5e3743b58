/*
 * Saved per-world data that keeps a running tick count in a long under the key "TotalWorldTicks".
 * get fetches it by DATA_NAME from the world's data storage, or creates it there, and the server
 * overload looks it up on the world returned by method_30002. Callers must call tick for the count
 * to advance; each call also flags the data for the next save.
 */
package minelio.hundred_years_war.utils;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public class WorldTickCounter extends class_18 {
    private static final String DATA_NAME = "hundred_years_war_world_tick_counter";
    
    /**
     * Starts at zero for a newly created counter; the NBT constructor overwrites it with the saved
     * value.
     */
    private long totalWorldTicks = 0;
    
    public WorldTickCounter() {
        super();
    }
    
    public WorldTickCounter(class_2487 nbt) {
        this.totalWorldTicks = nbt.method_10537("TotalWorldTicks");
    }
    
    @Override
    public class_2487 method_75(class_2487 nbt) {
        nbt.method_10544("TotalWorldTicks", totalWorldTicks);
        return nbt;
    }
    
    public void tick() {
        totalWorldTicks++;
        method_80(); // 标记为需要保存
    }
    
    public long getTotalWorldTicks() {
        return totalWorldTicks;
    }
    
    public static WorldTickCounter get(class_3218 world) {
        class_26 storage = world.method_17983();
        // Both constructor references are passed: one builds the counter from saved NBT and the
        // other builds a new one.
        return storage.method_17924(
                WorldTickCounter::new, 
                WorldTickCounter::new, 
                DATA_NAME
        );
    }
    
    public static WorldTickCounter get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        return get(overworld);
    }
}
