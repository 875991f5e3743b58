// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.memory.MemoryModuleType: only what this mod calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}
