// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.Brain: only what this mod calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** Memories are held and handed back; no behaviours run. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public boolean hasMemoryValue(MemoryModuleType<?> type) { return this.memories.get(type) != null; }

    public <U> void eraseMemory(MemoryModuleType<U> type) { this.memories.remove(type); }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) {
            this.memories.remove(type);
        } else {
            this.memories.put(type, value);
        }
    }

    /**
     * An unregistered type gives empty here, whereas Minecraft's Brain throws.
     */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) { return Optional.ofNullable((U) this.memories.get(type)); }

    public void clearMemories() { this.memories.clear(); }
}
