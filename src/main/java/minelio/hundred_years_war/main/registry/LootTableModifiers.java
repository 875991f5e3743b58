/*
 * Adds extra scroll pools to vanilla loot tables as they load. Each vanilla chest table and a
 * fixed set of vanilla mob tables gets one pool, and each part is switched on by its own server
 * config flag. Each pool rolls once and is gated by a flat random chance. When the gate passes,
 * the pool picks one scroll by weight, so a weight only matters relative to the other scrolls in
 * the same pool. Both pools are built from createScrollEntry entries and added with addPool, which
 * leaves the table's existing pools as they are.
 */
package minelio.hundred_years_war.main.registry;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;

import minelio.hundred_years_war.main.config.ServerModConfig;

/**
 * The annotation registers this class's static handlers on the event bus for the given mod id, so
 * onLootTableLoad needs no manual registration.
 */
@EventBusSubscriber(modid = "hundred_years_war")
public class LootTableModifiers {

    /**
     * Runs once for each loot table as it loads and may add a pool to it. The two checks are
     * independent, but no id can match both, because one needs a chests/ path and the other an
     * exact entities/ id. The config flags are read on every call, so a change only shows in
     * tables loaded after it.
     */
    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        ResourceLocation id = event.getName();
        // Matches by prefix, so every vanilla table under chests/ gets the pool, nested folders
        // included, while tables from other namespaces never do.
        if (ServerModConfig.INSTANCE.isEnableScrollLootGeneration()
                && id.getNamespace().equals("minecraft")
                && id.getPath().startsWith("chests/")) {
            // Worked odds: the weights sum to 256 (25 for the three militia entries and 21 for
            // each of the eleven other three-entry runs). With the 0.15 gate, one chest gives the
            // base militia scroll with chance 0.15 × 12/256 ≈ 0.7%, and some scroll with chance
            // 0.15. Because rolls is fixed at 1, this pool adds at most one scroll per chest.
            LootPool pool = LootPool.lootPool()
                    .setRolls(ConstantValue.exactly(1))
                    .when(LootItemRandomChanceCondition.randomChance(0.15f))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MILITIA.get(), 12))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MILITIA_1.get(), 8))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MILITIA_2.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN.get(), 10))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN_1.get(), 7))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN_2.get(), 4))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_ARCHER.get(), 10))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_ARCHER_1.get(), 7))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_ARCHER_2.get(), 4))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR.get(), 10))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR_1.get(), 7))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR_2.get(), 4))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN.get(), 10))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN_1.get(), 7))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN_2.get(), 4))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SKELETON_ARCHER.get(), 10))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SKELETON_ARCHER_1.get(), 7))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SKELETON_ARCHER_2.get(), 4))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_HORSE.get(), 10))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_HORSE_1.get(), 7))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_HORSE_2.get(), 4))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN.get(), 10))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN_1.get(), 7))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN_2.get(), 4))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_HANDGONNE_MAN.get(), 10))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_HANDGONNE_MAN_1.get(), 7))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MATCHLOCK_MAN_2.get(), 4))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER.get(), 10))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER_1.get(), 7))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER_2.get(), 4))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER.get(), 10))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_1.get(), 7))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_2.get(), 4))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER.get(), 10))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER_1.get(), 7))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER_2.get(), 4))
                    .build();

            // addPool appends to the table being loaded, so the vanilla pools still roll as before
            // and this pool rolls alongside them.
            event.getTable().addPool(pool);
        }

        // Only these exact ids get the drop pool. Set.of throws on duplicate elements, so listing
        // an id twice would make every table load fail here.
        Set<ResourceLocation> entityLootTables = Set.of(
                ResourceLocation.fromNamespaceAndPath("minecraft", "entities/zombie"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "entities/skeleton"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "entities/evoker"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "entities/vindicator"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "entities/pillager"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "entities/illusioner"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "entities/ravager"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "entities/witch"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "entities/husk")
        );
        // contains compares the full id, so the namespace must match as well as the path.
        if (ServerModConfig.INSTANCE.isEnableScrollMobDrops() && entityLootTables.contains(id)) {
            // Worked odds: the weights sum to 116 (16 for the militia entries and 10 for each of
            // the ten other runs, with no skeleton archer entries in this pool). So a kill gives
            // the base militia scroll with chance 0.01 × 8/116 ≈ 0.07%, and some scroll with
            // chance 0.01.
            LootPool pool = LootPool.lootPool()
                    .setRolls(ConstantValue.exactly(1))
                    .when(LootItemRandomChanceCondition.randomChance(0.01f))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MILITIA.get(), 8))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MILITIA_1.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MILITIA_2.get(), 3))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN_1.get(), 3))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN_2.get(), 2))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_ARCHER.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_ARCHER_1.get(), 3))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_ARCHER_2.get(), 2))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR_1.get(), 3))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR_2.get(), 2))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN_1.get(), 3))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN_2.get(), 2))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_HORSE.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_HORSE_1.get(), 3))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_HORSE_2.get(), 2))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN_1.get(), 3))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN_2.get(), 2))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_HANDGONNE_MAN.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_HANDGONNE_MAN_1.get(), 3))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MATCHLOCK_MAN_2.get(), 2))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER_1.get(), 3))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER_2.get(), 2))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_1.get(), 3))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_2.get(), 2))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER.get(), 5))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER_1.get(), 3))
                    .add(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER_2.get(), 2))
                    .build();
            event.getTable().addPool(pool);
        }
    }

    /**
     * The weight counts only against the other entries of the pool this entry is added to.
     * Doubling every weight in a pool changes nothing.
     */
    private static LootPoolEntryContainer.Builder<?> createScrollEntry(Item item, int weight) {
        return LootItem.lootTableItem(item).setWeight(weight);
    }
}
