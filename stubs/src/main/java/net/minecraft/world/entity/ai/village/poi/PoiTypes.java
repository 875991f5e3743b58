// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.village.poi.PoiTypes: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiTypes {
}
