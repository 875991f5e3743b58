// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    /**
     * Only names here; the game's sets also list required and allowed parameters.
     */
    public static final LootContextParamSet EMPTY = new LootContextParamSet("empty");
    public static final LootContextParamSet CHEST = new LootContextParamSet("chest");
    public static final LootContextParamSet FISHING = new LootContextParamSet("fishing");
    public static final LootContextParamSet ENTITY = new LootContextParamSet("entity");
    public static final LootContextParamSet GIFT = new LootContextParamSet("gift");
    public static final LootContextParamSet BLOCK = new LootContextParamSet("block");
    public static final LootContextParamSet ALL_PARAMS = new LootContextParamSet("generic");

    private LootContextParamSets() {
    }
}
