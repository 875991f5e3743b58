/*
 * Adds extra scroll item pools to loot tables as they are loaded, through Fabric's
 * LootTableEvents.MODIFY. init registers one callback, which checks two ServerModConfig switches
 * independently for each table, so a table can gain the chest pool, the mob pool, or neither. A
 * single id can match only one of the two filters, since one needs a "chests/" path and the other
 * an exact "entities/..." id. Both pools are filled with entries made by createScrollEntry, which
 * pairs a HywItemRegistry item with a weight. The config is read inside the callback, so the
 * switch values that count are those at table load time, not at the moment init runs.
 */
package minelio.hundred_years_war.registry;

import java.util.Set;

import net.fabricmc.fabric.api.loot.v2.LootTableEvents;
import net.minecraft.class_1792;
import net.minecraft.class_219;
import net.minecraft.class_2960;
import net.minecraft.class_44;
import net.minecraft.class_55;
import net.minecraft.class_77;
import net.minecraft.class_79;

import minelio.hundred_years_war.config.ServerModConfig;

/**
 * Holds only static members and keeps no state of its own; init is the single entry point.
 */
public class LootTableModifiers {
    /**
     * Must be called before loot tables are loaded, because the callback only affects tables built
     * after it is registered; calling it twice registers two callbacks, and each matching table
     * would then gain each pool twice.
     */
    public static void init() {
        // 注册战利品表修改
        LootTableEvents.MODIFY.register((resourceManager, lootManager, id, tableBuilder, source) -> {
            // 原版箱子战利品表
            if (ServerModConfig.INSTANCE.isEnableScrollLootGeneration()) {
                // Only ids whose method_12836 is "minecraft" and whose method_12832 begins with
                // "chests/" get the pool, so every table in that folder is affected, not a chosen
                // few, while chest tables under other namespaces are left as they are.
                if (id.method_12836().equals("minecraft") && id.method_12832().startsWith("chests/")) {
                    // Forty-eight entries in twelve groups of four tiers, with weights falling
                    // tier by tier. The SCROLL_MILITIA group uses 12, 8, 5 and 2, which sum to 27.
                    // Each of the other eleven groups uses 10, 7, 4 and 1, which sum to 22. The
                    // weights therefore total 27 + 11 × 22 = 269. A base SCROLL_MILITIA entry thus
                    // holds 12 of 269, and each top-tier entry outside militia holds 1 of 269.
                    var vanillaLootPool = class_55.method_347()
                            .method_352(class_44.method_32448(1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MILITIA, 12))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MILITIA_1, 8))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MILITIA_2, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MILITIA_3, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN, 10))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN_1, 7))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN_2, 4))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_ARCHER, 10))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_ARCHER_1, 7))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_ARCHER_2, 4))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_ARCHER_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR, 10))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR_1, 7))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR_2, 4))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN, 10))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN_1, 7))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN_2, 4))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SKELETON_ARCHER, 10))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SKELETON_ARCHER_1, 7))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SKELETON_ARCHER_2, 4))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SKELETON_ARCHER_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HORSE, 10))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HORSE_1, 7))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HORSE_2, 4))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HORSE_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN, 10))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN_1, 7))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN_2, 4))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HANDGONNE_MAN, 10))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HANDGONNE_MAN_1, 7))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MATCHLOCK_MAN_2, 4))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MATCHLOCK_MAN_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER, 10))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER_1, 7))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER_2, 4))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER, 10))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_1, 7))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_2, 4))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER, 10))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER_1, 7))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER_2, 4))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER_3, 1))
                            .method_355();

                    // The pool is added beside the table's existing pools rather than replacing
                    // them, so the chest's own contents are still generated and the scroll pool
                    // adds to them.
                    tableBuilder.pool(vanillaLootPool);
                }
            }

            // 敌对生物掉落修改
            Set<class_2960> TARGET_MOBS = Set.of(
                    new class_2960("minecraft", "entities/zombie"),
                    new class_2960("minecraft", "entities/skeleton"),
                    new class_2960("minecraft", "entities/evoker"),
                    new class_2960("minecraft", "entities/vindicator"),
                    new class_2960("minecraft", "entities/pillager"),
                    new class_2960("minecraft", "entities/illusioner"),
                    new class_2960("minecraft", "entities/ravager"),
                    new class_2960("minecraft", "entities/witch"),
                    new class_2960("minecraft", "entities/husk")
            );

            // This switch is separate from the chest switch, so mob drops can be enabled or
            // disabled without touching chest loot.
            if (ServerModConfig.INSTANCE.isEnableScrollMobDrops()) {
                // Matching is by exact id against the nine entries above, so other mob tables,
                // including ones with the same path under another namespace, are untouched. The
                // set is rebuilt on every callback call, and Set.of throws on a duplicate element,
                // so listing an id twice would make every table load through this callback fail.
                if (TARGET_MOBS.contains(id)) {
                    // Forty-four entries in eleven groups, one fewer than the chest pool, because
                    // there is no SCROLL_SKELETON_ARCHER group here. SCROLL_MILITIA uses 8, 5, 3
                    // and 2, which sum to 18. Each of the other ten groups uses 5, 3, 2 and 1,
                    // which sum to 11. The weights therefore total 18 + 10 × 11 = 128, giving a
                    // base militia entry 8 of 128. Unlike the chest pool, this one also passes
                    // class_219.method_932(0.05f) through method_356.
                    class_55 victoryPool = class_55.method_347()
                            .method_352(class_44.method_32448(1))
                            .method_356(class_219.method_932(0.05f))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MILITIA, 8))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MILITIA_1, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MILITIA_2, 3))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MILITIA_3, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN_1, 3))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN_2, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SHIELDMAN_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_ARCHER, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_ARCHER_1, 3))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_ARCHER_2, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_ARCHER_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR_1, 3))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR_2, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_WARRIOR_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN_1, 3))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN_2, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_CROSSBOWMAN_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HORSE, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HORSE_1, 3))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HORSE_2, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HORSE_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN_1, 3))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN_2, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_SPEAR_MAN_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HANDGONNE_MAN, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_HANDGONNE_MAN_1, 3))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MATCHLOCK_MAN_2, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MATCHLOCK_MAN_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER_1, 3))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER_2, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LANCER_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_1, 3))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_2, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_3, 1))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER, 5))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER_1, 3))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER_2, 2))
                            .method_351(createScrollEntry(HywItemRegistry.SCROLL_MOUNTED_ARCHER_3, 1))
                            .method_355();

                    // As with the chest pool, the mob's own drops stay in the table, and this pool
                    // is added alongside them.
                    tableBuilder.pool(victoryPool);
                }
            }
        });
    }

    /**
     * Both pools build every entry through this one helper, so the way an item and its weight are
     * combined stays the same in each. It calls class_77.method_411 on the item, then method_437
     * with the weight, and hands back the result to method_351 without further steps. The weights
     * passed in run from 1 to 12; only their values relative to the other entries of the same pool
     * matter for the totals worked out above.
     */
    private static class_79.class_80<?> createScrollEntry(class_1792 item, int weight) {
        return class_77.method_411(item)
                .method_437(weight);
    }
}
