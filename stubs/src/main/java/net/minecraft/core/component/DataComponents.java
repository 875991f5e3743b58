// Stand-in for Minecraft 1.21.1 net.minecraft.core.component.DataComponents: only what this mod calls.
package net.minecraft.core.component;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

public final class DataComponents {
    /**
     * Each type here only carries its id for toString and is never registered or given a codec,
     * unlike Minecraft, where every one is registered in the data component type registry.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.<CustomData>builder().name("minecraft:custom_data").build();
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = DataComponentType.<CustomData>builder().name("minecraft:block_entity_data").build();
    public static final DataComponentType<FoodProperties> FOOD = DataComponentType.<FoodProperties>builder().name("minecraft:food").build();
    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = DataComponentType.<net.minecraft.world.item.alchemy.PotionContents>builder().name("minecraft:potion_contents").build();
    public static final DataComponentType<net.minecraft.world.item.component.DyedItemColor> DYED_COLOR = DataComponentType.<net.minecraft.world.item.component.DyedItemColor>builder().name("minecraft:dyed_color").build();
    public static final DataComponentType<net.minecraft.world.item.armortrim.ArmorTrim> TRIM = DataComponentType.<net.minecraft.world.item.armortrim.ArmorTrim>builder().name("minecraft:trim").build();
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = DataComponentType.<BannerPatternLayers>builder().name("minecraft:banner_patterns").build();

    private DataComponents() {
    }
}
