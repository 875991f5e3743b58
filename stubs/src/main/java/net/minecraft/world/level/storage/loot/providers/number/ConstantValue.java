// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.providers.number.ConstantValue: only what this mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

public class ConstantValue {
}
