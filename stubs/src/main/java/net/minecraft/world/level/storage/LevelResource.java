// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.LevelResource: only what this mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
}
