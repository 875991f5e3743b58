/*
 * Registers the mod's items and one creative tab as static fields. The first use of
 * HywItemRegistry runs every registration in declaration order. Each item field goes through
 * register, which pairs a path id with the fixed "hundred_years_war" namespace and hands both to
 * class_2378.method_10230 on class_7923.field_41178. Scroll fields first go through
 * registerScroll, which wraps an entity type from HywEntityRegistry and an equipment level in a
 * BaseScrollItem. The tab key and tab are built after all items, and initialize attaches a
 * listener that fills that tab in a fixed order.
 */
package minelio.hundred_years_war.registry;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1834;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

import minelio.hundred_years_war.item.BaseScrollItem;
import minelio.hundred_years_war.item.CommandStaffItem;
import minelio.hundred_years_war.item.ConquerorsManualItem;
import minelio.hundred_years_war.item.ConquerorsStaffItem;
import minelio.hundred_years_war.item.HandgonneItem;
import minelio.hundred_years_war.item.LanceItem;
import minelio.hundred_years_war.item.MatchlockItem;
import minelio.hundred_years_war.item.PikeItem;

/**
 * Holds no instance state: every member is static, and each item field stores the value returned
 * by register, so callers read items from these fields once the class has initialized.
 */
public class HywItemRegistry {
    /**
     * Declared before HYW_TAB, so this field is already assigned by the time the tab's icon
     * supplier can read it.
     */
    public static final class_1792 CONQUERORS_STAFF = register(new ConquerorsStaffItem(new class_1792.class_1793().method_7889(1)), "conquerors_staff");
    public static final class_1792 CONQUERORS_MANUAL = register(new ConquerorsManualItem(new class_1792.class_1793().method_7889(1)), "conquerors_manual");
    public static final class_1792 COMMAND_STAFF = register(new CommandStaffItem(new class_1792.class_1793().method_7889(1)), "command_staff");

    /**
     * The four LanceItem fields are built with identical constructor arguments and differ here
     * only in their registry id.
     */
    public static final class_1792 WOODEN_LANCE = register(new LanceItem(new class_1792.class_1793().method_7889(1)), "wooden_lance");
    public static final class_1792 IRON_LANCE = register(new LanceItem(new class_1792.class_1793().method_7889(1)), "iron_lance");
    public static final class_1792 GOLDEN_LANCE = register(new LanceItem(new class_1792.class_1793().method_7889(1)), "golden_lance");
    public static final class_1792 DIAMOND_LANCE = register(new LanceItem(new class_1792.class_1793().method_7889(1)), "diamond_lance");

    /**
     * Each PikeItem takes a class_1834 constant, an int that varies by row (4, 5, 5, 4, 6, 7 down
     * this group), the shared -3.2f and 6, then fresh settings. Editing a row here does not change
     * its _CHARGE twin, which repeats the same arguments separately.
     */
    public static final class_1792 WOODEN_PIKE = register(new PikeItem(class_1834.field_8922, 4, -3.2f, 6, new class_1792.class_1793().method_7889(1)), "wooden_pike");
    public static final class_1792 STONE_PIKE = register(new PikeItem(class_1834.field_8927, 5, -3.2f, 6, new class_1792.class_1793().method_7889(1)), "stone_pike");
    public static final class_1792 IRON_PIKE = register(new PikeItem(class_1834.field_8923, 5, -3.2f, 6, new class_1792.class_1793().method_7889(1)), "iron_pike");
    public static final class_1792 GOLDEN_PIKE = register(new PikeItem(class_1834.field_8929, 4, -3.2f, 6, new class_1792.class_1793().method_7889(1)), "golden_pike");
    public static final class_1792 DIAMOND_PIKE = register(new PikeItem(class_1834.field_8930, 6, -3.2f, 6, new class_1792.class_1793().method_7889(1)), "diamond_pike");
    /**
     * Only the two netherite rows add method_24359 to the settings chain, so this call has to be
     * kept in both NETHERITE_PIKE and NETHERITE_PIKE_CHARGE for the pair to stay matched.
     */
    public static final class_1792 NETHERITE_PIKE = register(new PikeItem(class_1834.field_22033, 7, -3.2f, 6, new class_1792.class_1793().method_7889(1).method_24359()), "netherite_pike");

    /**
     * Charge variants are separate PikeItem instances with their own ids, mirroring the plain rows
     * one for one. For example, IRON_PIKE_CHARGE uses field_8923 and 5 just like IRON_PIKE.
     */
    public static final class_1792 WOODEN_PIKE_CHARGE = register(new PikeItem(class_1834.field_8922, 4, -3.2f, 6, new class_1792.class_1793().method_7889(1)), "wooden_pike_charge");
    public static final class_1792 STONE_PIKE_CHARGE = register(new PikeItem(class_1834.field_8927, 5, -3.2f, 6, new class_1792.class_1793().method_7889(1)), "stone_pike_charge");
    public static final class_1792 IRON_PIKE_CHARGE = register(new PikeItem(class_1834.field_8923, 5, -3.2f, 6, new class_1792.class_1793().method_7889(1)), "iron_pike_charge");
    public static final class_1792 GOLDEN_PIKE_CHARGE = register(new PikeItem(class_1834.field_8929, 4, -3.2f, 6, new class_1792.class_1793().method_7889(1)), "golden_pike_charge");
    public static final class_1792 DIAMOND_PIKE_CHARGE = register(new PikeItem(class_1834.field_8930, 6, -3.2f, 6, new class_1792.class_1793().method_7889(1)), "diamond_pike_charge");
    public static final class_1792 NETHERITE_PIKE_CHARGE = register(new PikeItem(class_1834.field_22033, 7, -3.2f, 6, new class_1792.class_1793().method_7889(1).method_24359()), "netherite_pike_charge");

    public static final class_1792 HANDGONNE = register(new HandgonneItem(new class_1792.class_1793().method_7889(1)), "handgonne");
    public static final class_1792 MATCHLOCK = register(new MatchlockItem(new class_1792.class_1793().method_7889(1)), "matchlock");
    /**
     * A plain class_1792 with no subclass, and the only item in this class whose settings use
     * method_7889(64) instead of 1.
     */
    public static final class_1792 BULLET = register(new class_1792(new class_1792.class_1793().method_7889(64)), "bullet");

    /**
     * The level is the id suffix plus one: no suffix passes 1, _1 passes 2, _2 passes 3 and _3
     * passes 4. So "scroll_archer_2" gives a BaseScrollItem bound to HywEntityRegistry.ARCHER with
     * level 3. Reading these HywEntityRegistry fields initializes that class first if it has not
     * run yet.
     */
    public static final class_1792 SCROLL_ARCHER = registerScroll("scroll_archer", HywEntityRegistry.ARCHER, 1);
    public static final class_1792 SCROLL_ARCHER_1 = registerScroll("scroll_archer_1", HywEntityRegistry.ARCHER, 2);
    public static final class_1792 SCROLL_ARCHER_2 = registerScroll("scroll_archer_2", HywEntityRegistry.ARCHER, 3);
    public static final class_1792 SCROLL_ARCHER_3 = registerScroll("scroll_archer_3", HywEntityRegistry.ARCHER, 4);
    public static final class_1792 SCROLL_HORSE = registerScroll("scroll_horse", HywEntityRegistry.HORSE, 1);
    public static final class_1792 SCROLL_HORSE_1 = registerScroll("scroll_horse_1", HywEntityRegistry.HORSE, 2);
    public static final class_1792 SCROLL_HORSE_2 = registerScroll("scroll_horse_2", HywEntityRegistry.HORSE, 3);
    public static final class_1792 SCROLL_HORSE_3 = registerScroll("scroll_horse_3", HywEntityRegistry.HORSE, 4);
    public static final class_1792 SCROLL_MILITIA = registerScroll("scroll_militia", HywEntityRegistry.MILITIA, 1);
    public static final class_1792 SCROLL_MILITIA_1 = registerScroll("scroll_militia_1", HywEntityRegistry.MILITIA, 2);
    public static final class_1792 SCROLL_MILITIA_2 = registerScroll("scroll_militia_2", HywEntityRegistry.MILITIA, 3);
    public static final class_1792 SCROLL_MILITIA_3 = registerScroll("scroll_militia_3", HywEntityRegistry.MILITIA, 4);
    public static final class_1792 SCROLL_SHIELDMAN = registerScroll("scroll_shieldman", HywEntityRegistry.SHIELDMAN, 1);
    public static final class_1792 SCROLL_SHIELDMAN_1 = registerScroll("scroll_shieldman_1", HywEntityRegistry.SHIELDMAN, 2);
    public static final class_1792 SCROLL_SHIELDMAN_2 = registerScroll("scroll_shieldman_2", HywEntityRegistry.SHIELDMAN, 3);
    public static final class_1792 SCROLL_SHIELDMAN_3 = registerScroll("scroll_shieldman_3", HywEntityRegistry.SHIELDMAN, 4);
    public static final class_1792 SCROLL_CROSSBOWMAN = registerScroll("scroll_crossbowman", HywEntityRegistry.CROSSBOWMAN, 1);
    public static final class_1792 SCROLL_CROSSBOWMAN_1 = registerScroll("scroll_crossbowman_1", HywEntityRegistry.CROSSBOWMAN, 2);
    public static final class_1792 SCROLL_CROSSBOWMAN_2 = registerScroll("scroll_crossbowman_2", HywEntityRegistry.CROSSBOWMAN, 3);
    public static final class_1792 SCROLL_CROSSBOWMAN_3 = registerScroll("scroll_crossbowman_3", HywEntityRegistry.CROSSBOWMAN, 4);
    public static final class_1792 SCROLL_HANDGONNE_MAN = registerScroll("scroll_handgonne_man", HywEntityRegistry.HANDGONNE_MAN, 1);
    public static final class_1792 SCROLL_HANDGONNE_MAN_1 = registerScroll("scroll_handgonne_man_1", HywEntityRegistry.HANDGONNE_MAN, 2);
    public static final class_1792 SCROLL_MATCHLOCK_MAN_2 = registerScroll("scroll_matchlock_man_2", HywEntityRegistry.MATCHLOCK_MAN, 3);
    public static final class_1792 SCROLL_MATCHLOCK_MAN_3 = registerScroll("scroll_matchlock_man_3", HywEntityRegistry.MATCHLOCK_MAN, 4);
    public static final class_1792 SCROLL_SPEAR_MAN = registerScroll("scroll_spear_man", HywEntityRegistry.SPEAR_MAN, 1);
    public static final class_1792 SCROLL_SPEAR_MAN_1 = registerScroll("scroll_spear_man_1", HywEntityRegistry.SPEAR_MAN, 2);
    public static final class_1792 SCROLL_SPEAR_MAN_2 = registerScroll("scroll_spear_man_2", HywEntityRegistry.SPEAR_MAN, 3);
    public static final class_1792 SCROLL_SPEAR_MAN_3 = registerScroll("scroll_spear_man_3", HywEntityRegistry.SPEAR_MAN, 4);
    public static final class_1792 SCROLL_WARRIOR = registerScroll("scroll_warrior", HywEntityRegistry.WARRIOR, 1);
    public static final class_1792 SCROLL_WARRIOR_1 = registerScroll("scroll_warrior_1", HywEntityRegistry.WARRIOR, 2);
    public static final class_1792 SCROLL_WARRIOR_2 = registerScroll("scroll_warrior_2", HywEntityRegistry.WARRIOR, 3);
    public static final class_1792 SCROLL_WARRIOR_3 = registerScroll("scroll_warrior_3", HywEntityRegistry.WARRIOR, 4);
    public static final class_1792 SCROLL_MOUNTED_LANCER = registerScroll("scroll_mounted_lancer", HywEntityRegistry.MOUNTED_LANCER_RIDER, 1);
    public static final class_1792 SCROLL_MOUNTED_LANCER_1 = registerScroll("scroll_mounted_lancer_1", HywEntityRegistry.MOUNTED_LANCER_RIDER, 2);
    public static final class_1792 SCROLL_MOUNTED_LANCER_2 = registerScroll("scroll_mounted_lancer_2", HywEntityRegistry.MOUNTED_LANCER_RIDER, 3);
    public static final class_1792 SCROLL_MOUNTED_LANCER_3 = registerScroll("scroll_mounted_lancer_3", HywEntityRegistry.MOUNTED_LANCER_RIDER, 4);
    public static final class_1792 SCROLL_MOUNTED_LIGHT_LANCER = registerScroll("scroll_mounted_light_lancer", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER, 1);
    public static final class_1792 SCROLL_MOUNTED_LIGHT_LANCER_1 = registerScroll("scroll_mounted_light_lancer_1", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER, 2);
    public static final class_1792 SCROLL_MOUNTED_LIGHT_LANCER_2 = registerScroll("scroll_mounted_light_lancer_2", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER, 3);
    public static final class_1792 SCROLL_MOUNTED_LIGHT_LANCER_3 = registerScroll("scroll_mounted_light_lancer_3", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER, 4);
    public static final class_1792 SCROLL_MOUNTED_ARCHER = registerScroll("scroll_mounted_archer", HywEntityRegistry.MOUNTED_ARCHER_RIDER, 1);
    public static final class_1792 SCROLL_MOUNTED_ARCHER_1 = registerScroll("scroll_mounted_archer_1", HywEntityRegistry.MOUNTED_ARCHER_RIDER, 2);
    public static final class_1792 SCROLL_MOUNTED_ARCHER_2 = registerScroll("scroll_mounted_archer_2", HywEntityRegistry.MOUNTED_ARCHER_RIDER, 3);
    public static final class_1792 SCROLL_MOUNTED_ARCHER_3 = registerScroll("scroll_mounted_archer_3", HywEntityRegistry.MOUNTED_ARCHER_RIDER, 4);

    /**
     * Siege entries reuse registerScroll with level 0 and ids without the scroll_ prefix. They are
     * therefore BaseScrollItem instances like the troop scrolls, differing only by entity type and
     * the 0 level.
     */
    public static final class_1792 CANNON = registerScroll("cannon", HywEntityRegistry.CANNON, 0);
    public static final class_1792 CULVERIN = registerScroll("culverin", HywEntityRegistry.CULVERIN, 0);
    public static final class_1792 SPRINGALD = registerScroll("springald", HywEntityRegistry.SPRINGALD, 0);
    public static final class_1792 BOMBARD = registerScroll("bombard", HywEntityRegistry.BOMBARD, 0);
    public static final class_1792 GREAT_BOMBARD = registerScroll("great_bombard", HywEntityRegistry.GREAT_BOMBARD, 0);
    public static final class_1792 MANGONELS = registerScroll("mangonels", HywEntityRegistry.MANGONELS, 0);
    public static final class_1792 TREBUCHETS = registerScroll("trebuchets", HywEntityRegistry.TREBUCHETS, 0);
    public static final class_1792 RIBAULDEQUIN = registerScroll("ribauldequin", HywEntityRegistry.RIBAULDEQUIN, 0);

    /**
     * The undead scrolls keep the same suffix-to-level rule, from 1 up to 4, and bind to the HYW_
     * entity types.
     */
    public static final class_1792 SCROLL_SKELETON_ARCHER = registerScroll("scroll_skeleton_archer",HywEntityRegistry.HYW_SKELETON_ARCHER,1);
    public static final class_1792 SCROLL_SKELETON_ARCHER_1 = registerScroll("scroll_skeleton_archer_1",HywEntityRegistry.HYW_SKELETON_ARCHER,2);
    public static final class_1792 SCROLL_SKELETON_ARCHER_2 = registerScroll("scroll_skeleton_archer_2",HywEntityRegistry.HYW_SKELETON_ARCHER,3);
    public static final class_1792 SCROLL_SKELETON_ARCHER_3 = registerScroll("scroll_skeleton_archer_3",HywEntityRegistry.HYW_SKELETON_ARCHER,4);
    public static final class_1792 SCROLL_SKELETON = registerScroll("scroll_skeleton",HywEntityRegistry.HYW_SKELETON,1);
    public static final class_1792 SCROLL_SKELETON_1 = registerScroll("scroll_skeleton_1",HywEntityRegistry.HYW_SKELETON,2);
    public static final class_1792 SCROLL_SKELETON_2 = registerScroll("scroll_skeleton_2",HywEntityRegistry.HYW_SKELETON,3);
    public static final class_1792 SCROLL_SKELETON_3 = registerScroll("scroll_skeleton_3",HywEntityRegistry.HYW_SKELETON,4);
    public static final class_1792 SCROLL_WITHER_SKELETON = registerScroll("scroll_wither_skeleton",HywEntityRegistry.HYW_WITHER_SKELETON,1);
    public static final class_1792 SCROLL_WITHER_SKELETON_1 = registerScroll("scroll_wither_skeleton_1",HywEntityRegistry.HYW_WITHER_SKELETON,2);
    public static final class_1792 SCROLL_WITHER_SKELETON_2 = registerScroll("scroll_wither_skeleton_2",HywEntityRegistry.HYW_WITHER_SKELETON,3);
    public static final class_1792 SCROLL_WITHER_SKELETON_3 = registerScroll("scroll_wither_skeleton_3",HywEntityRegistry.HYW_WITHER_SKELETON,4);
    public static final class_1792 SCROLL_ZOMBIE = registerScroll("scroll_zombie",HywEntityRegistry.HYW_ZOMBIE,1);
    public static final class_1792 SCROLL_ZOMBIE_1 = registerScroll("scroll_zombie_1",HywEntityRegistry.HYW_ZOMBIE,2);
    public static final class_1792 SCROLL_ZOMBIE_2 = registerScroll("scroll_zombie_2",HywEntityRegistry.HYW_ZOMBIE,3);
    public static final class_1792 SCROLL_ZOMBIE_3 = registerScroll("scroll_zombie_3",HywEntityRegistry.HYW_ZOMBIE,4);

    /**
     * The type parameter ties entityType to a class_1309 subtype, so the BaseScrollItem is typed
     * by that entity. Each call builds fresh settings with method_7889(1), so no two scrolls share
     * a settings object.
     */
    private static <T extends class_1309> class_1792 registerScroll(String id, class_1299<T> entityType, int equipmentLevel) {
        return register(new BaseScrollItem<>(new class_1792.class_1793().method_7889(1), entityType, equipmentLevel), id);
    }

    /**
     * Public, so other code can register into the same namespace. It returns whatever method_10230
     * returns, and that value is what every field in this class holds.
     */
    public static class_1792 register(class_1792 item, String id) {
        // The namespace is fixed here, so callers pass only the path part, such as "bullet" or
        // "scroll_zombie_3"; a namespace inside id would not replace it.
        class_2960 itemID = new class_2960("hundred_years_war", id);
        return class_2378.method_10230(class_7923.field_41178, itemID, item);
    }

    /**
     * Built from field_44687's method_30517 and the path "hyw_tab". It must stay declared above
     * HYW_TAB, because static fields initialize in textual order and HYW_TAB reads this key.
     */
    public static final class_5321<class_1761> HYW_TAB_KEY = class_5321.method_29179(class_7923.field_44687.method_30517(), new class_2960("hundred_years_war", "hyw_tab"));
    /**
     * Registers the tab in field_44687 under the key's own method_29177 value, so the key and the
     * registered tab share one id. The icon is a lambda, so the class_1799 of CONQUERORS_STAFF is
     * created only when the supplier is called, not during this initializer. The title comes from
     * the translation key "itemGroup.hundred_years_war" through method_43471.
     */
    public static final class_1761 HYW_TAB = class_2378.method_10230(
            class_7923.field_44687,
            HYW_TAB_KEY.method_29177(),
            FabricItemGroup.builder()
                    .method_47320(() -> new class_1799(HywItemRegistry.CONQUERORS_STAFF))
                    .method_47321(class_2561.method_43471("itemGroup.hundred_years_war"))
                    .method_47324()
    );

    /**
     * Calling this static method initializes the class first, so all items and the tab are
     * registered before the listener below is attached. The listener body runs later, each time
     * Fabric fires the modify-entries event for HYW_TAB_KEY.
     */
    public static void initialize() {
        // The listener matches by HYW_TAB_KEY rather than by the HYW_TAB object. An item shows in
        // this tab only if a line for it is added inside this lambda; registering a field above is
        // not enough.
        ItemGroupEvents.modifyEntriesEvent(HYW_TAB_KEY).register(entries -> {
            entries.method_45421(CONQUERORS_STAFF);
            entries.method_45421(COMMAND_STAFF);
            entries.method_45421(CONQUERORS_MANUAL);
            entries.method_45421(HANDGONNE);
            entries.method_45421(MATCHLOCK);
            entries.method_45421(BULLET);

            // The calls run in the order written, and that order is what entries receives,
            // independent of field declaration order. Archers, for instance, are declared first
            // but listed after shieldmen. Each row of four lists one unit's levels in ascending
            // order.
            entries.method_45421(SCROLL_MILITIA);entries.method_45421(SCROLL_MILITIA_1);entries.method_45421(SCROLL_MILITIA_2);entries.method_45421(SCROLL_MILITIA_3);
            entries.method_45421(SCROLL_SPEAR_MAN);entries.method_45421(SCROLL_SPEAR_MAN_1);entries.method_45421(SCROLL_SPEAR_MAN_2);entries.method_45421(SCROLL_SPEAR_MAN_3);
            entries.method_45421(SCROLL_WARRIOR);entries.method_45421(SCROLL_WARRIOR_1);entries.method_45421(SCROLL_WARRIOR_2);entries.method_45421(SCROLL_WARRIOR_3);
            entries.method_45421(SCROLL_SHIELDMAN);entries.method_45421(SCROLL_SHIELDMAN_1);entries.method_45421(SCROLL_SHIELDMAN_2);entries.method_45421(SCROLL_SHIELDMAN_3);
            entries.method_45421(SCROLL_ARCHER);entries.method_45421(SCROLL_ARCHER_1);entries.method_45421(SCROLL_ARCHER_2);entries.method_45421(SCROLL_ARCHER_3);
            entries.method_45421(SCROLL_CROSSBOWMAN);entries.method_45421(SCROLL_CROSSBOWMAN_1);entries.method_45421(SCROLL_CROSSBOWMAN_2);entries.method_45421(SCROLL_CROSSBOWMAN_3);
            // This row spans two entity types: HANDGONNE_MAN scrolls give levels 1 and 2, and
            // MATCHLOCK_MAN scrolls give levels 3 and 4.
            entries.method_45421(SCROLL_HANDGONNE_MAN);entries.method_45421(SCROLL_HANDGONNE_MAN_1);entries.method_45421(SCROLL_MATCHLOCK_MAN_2);entries.method_45421(SCROLL_MATCHLOCK_MAN_3);
            entries.method_45421(SCROLL_MOUNTED_LIGHT_LANCER);entries.method_45421(SCROLL_MOUNTED_LIGHT_LANCER_1);entries.method_45421(SCROLL_MOUNTED_LIGHT_LANCER_2);entries.method_45421(SCROLL_MOUNTED_LIGHT_LANCER_3);
            entries.method_45421(SCROLL_MOUNTED_LANCER);entries.method_45421(SCROLL_MOUNTED_LANCER_1);entries.method_45421(SCROLL_MOUNTED_LANCER_2);entries.method_45421(SCROLL_MOUNTED_LANCER_3);
            entries.method_45421(SCROLL_MOUNTED_ARCHER);entries.method_45421(SCROLL_MOUNTED_ARCHER_1);entries.method_45421(SCROLL_MOUNTED_ARCHER_2);entries.method_45421(SCROLL_MOUNTED_ARCHER_3);
            entries.method_45421(SCROLL_HORSE);entries.method_45421(SCROLL_HORSE_1);entries.method_45421(SCROLL_HORSE_2);entries.method_45421(SCROLL_HORSE_3);

            // The undead scrolls follow the troop rows, one call per line, in the order zombie,
            // skeleton, skeleton archer and wither skeleton, each from level 1 to 4.
            entries.method_45421(SCROLL_ZOMBIE);
            entries.method_45421(SCROLL_ZOMBIE_1);
            entries.method_45421(SCROLL_ZOMBIE_2);
            entries.method_45421(SCROLL_ZOMBIE_3);

            entries.method_45421(SCROLL_SKELETON);
            entries.method_45421(SCROLL_SKELETON_1);
            entries.method_45421(SCROLL_SKELETON_2);
            entries.method_45421(SCROLL_SKELETON_3);

            entries.method_45421(SCROLL_SKELETON_ARCHER);
            entries.method_45421(SCROLL_SKELETON_ARCHER_1);
            entries.method_45421(SCROLL_SKELETON_ARCHER_2);
            entries.method_45421(SCROLL_SKELETON_ARCHER_3);

            entries.method_45421(SCROLL_WITHER_SKELETON);
            entries.method_45421(SCROLL_WITHER_SKELETON_1);
            entries.method_45421(SCROLL_WITHER_SKELETON_2);
            entries.method_45421(SCROLL_WITHER_SKELETON_3);

            // Siege items come last, and their order here (cannon, bombard, culverin, great
            // bombard, and so on) differs from their declaration order. Reordering the fields
            // therefore does not change their place in the tab.
            entries.method_45421(CANNON);entries.method_45421(BOMBARD);entries.method_45421(CULVERIN);entries.method_45421(GREAT_BOMBARD);
            entries.method_45421(MANGONELS);entries.method_45421(TREBUCHETS);
            entries.method_45421(SPRINGALD);entries.method_45421(RIBAULDEQUIN);
        });
    }
}
