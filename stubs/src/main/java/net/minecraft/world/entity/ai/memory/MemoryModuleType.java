// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.memory.MemoryModuleType: only what this mod calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<Object> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<Object> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<Object> PATH = new MemoryModuleType<>("path");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    /**
     * Returns the name given; the real type prints its registry key.
     */
    @Override
    public String toString() { return this.name; }
}
