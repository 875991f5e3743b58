/*
 * Declares the items and the one creative tab of the hundred_years_war namespace through two
 * NeoForge deferred registers, so nothing is built when the class loads. Each static field holds a
 * handle whose factory runs later, when the registry event fires, and register(IEventBus) is what
 * attaches both registers to the bus. Most entries build vanilla or mod item classes from fixed
 * properties. registerScroll builds one scroll item per entity type and equipment level and, while
 * building it, records that level in UnitTierRegistry. The tab's icon and contents are lambdas
 * read only when the tab is built, and nine entries go through createSpoilerAwareCreativeStack,
 * which lets SpoilerProtectionRegistry pick the stack shown from the real item and five
 * placeholder items. Static fields initialise top to bottom, so the two registers must stay above
 * every field that registers into them.
 */
package minelio.hundred_years_war.main.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.item.CamelArmorItem;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.item.ConquerorsManualItem;
import minelio.hundred_years_war.main.item.ConquerorsStaffItem;
import minelio.hundred_years_war.main.item.HandgonneItem;
import minelio.hundred_years_war.main.item.LanceItem;
import minelio.hundred_years_war.main.item.LongHandledBladeItem;
import minelio.hundred_years_war.main.item.LootTableToolItem;
import minelio.hundred_years_war.main.item.MatchlockItem;
import minelio.hundred_years_war.main.item.PikeItem;
import minelio.hundred_years_war.main.item.RecruitmentMementoItem;
import minelio.hundred_years_war.main.item.SpoilerUnknownItem;
import minelio.hundred_years_war.main.item.ThrowingKnifeItem;
import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.spoiler.SpoilerProtectionRegistry;

/**
 * Every member is static. Other classes reach an item through its field's get(), which works only
 * after the item registry event has bound the handle.
 */
public class HywItemRegistry {
    /**
     * Each id passed to ITEMS.register becomes hundred_years_war:<id>, the name stored in saves
     * and used to look up models and translations. Renaming a field changes nothing in game, but
     * changing an id string makes it a different item.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "hundred_years_war");
    /**
     * Holds HYW_TAB alone. It is declared here, above HYW_TAB, because static initialisers run in
     * textual order and TABS would still be null when HYW_TAB's initialiser calls it.
     */
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "hundred_years_war");

    /**
     * ITEMS.register stores the factory and returns a holder at once. The lambda runs when the
     * item registry is populated, and get() on the holder fails before then. BuildingToolItem is
     * built with no arguments, so its properties come from its own class.
     */
    public static final Supplier<Item> BUILDING_TOOL = ITEMS.register("building_tool", () -> new BuildingToolItem());
    /**
     * A method reference to a no-argument constructor, equivalent to the lambda form above;
     * LootTableToolItem likewise sets its own properties.
     */
    public static final Supplier<Item> LOOT_TABLE_TOOL = ITEMS.register("loot_table_tool", LootTableToolItem::new);
    /**
     * stacksTo(1) allows one per slot. Among entries that pass properties here, the exceptions are
     * the two mementos at 16 and the bullet at 64.
     */
    public static final Supplier<Item> CONQUERORS_STAFF = ITEMS.register("conquerors_staff", () -> new ConquerorsStaffItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> CONQUERORS_MANUAL = ITEMS.register("conquerors_manual", () -> new ConquerorsManualItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> COMMAND_STAFF = ITEMS.register("command_staff", () -> new CommandStaffItem(new Item.Properties().stacksTo(1)));
    /**
     * The four lances share one class and identical properties, with no tier or damage value
     * passed. As far as this file goes, they differ only in their registry ids.
     */
    public static final Supplier<Item> WOODEN_LANCE = ITEMS.register("wooden_lance", () -> new LanceItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> IRON_LANCE = ITEMS.register("iron_lance", () -> new LanceItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> GOLDEN_LANCE = ITEMS.register("golden_lance", () -> new LanceItem(new Item.Properties().stacksTo(1)));
    /**
     * The iron, golden and diamond lances repeat the wooden lance's arguments exactly.
     */
    public static final Supplier<Item> DIAMOND_LANCE = ITEMS.register("diamond_lance", () -> new LanceItem(new Item.Properties().stacksTo(1)));
    /**
     * CamelArmorItem gets a vanilla armour material, a short name string and a boolean flag. Of
     * the four camel armours, leather is the only one that passes true.
     */
    public static final Supplier<Item> LEATHER_CAMEL_ARMOR = ITEMS.register("leather_camel_armor",
            () -> new CamelArmorItem(ArmorMaterials.LEATHER, "leather", true, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> IRON_CAMEL_ARMOR = ITEMS.register("iron_camel_armor",
            () -> new CamelArmorItem(ArmorMaterials.IRON, "iron", false, new Item.Properties().stacksTo(1)));
    /**
     * The name string here is "gold" while the id says golden, so the string is passed on its own
     * and is not derived from the id.
     */
    public static final Supplier<Item> GOLDEN_CAMEL_ARMOR = ITEMS.register("golden_camel_armor",
            () -> new CamelArmorItem(ArmorMaterials.GOLD, "gold", false, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> DIAMOND_CAMEL_ARMOR = ITEMS.register("diamond_camel_armor",
            () -> new CamelArmorItem(ArmorMaterials.DIAMOND, "diamond", false, new Item.Properties().stacksTo(1)));
    /**
     * PikeItem gets a tier, an integer and two floats. The floats are -3.2 and 4.5 for every pike
     * and pike charge, so only the tier and the integer vary: 4, 5, 5, 4, 6, 7 from wood through
     * stone, iron, gold and diamond to netherite.
     */
    public static final Supplier<Item> WOODEN_PIKE = ITEMS.register("wooden_pike",
            () -> new PikeItem(Tiers.WOOD, 4, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> STONE_PIKE = ITEMS.register("stone_pike",
            () -> new PikeItem(Tiers.STONE, 5, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    /**
     * Stone and iron both pass 5, and gold passes 4 like wood, so the integer does not rise
     * strictly with the tier.
     */
    public static final Supplier<Item> IRON_PIKE = ITEMS.register("iron_pike",
            () -> new PikeItem(Tiers.IRON, 5, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> GOLDEN_PIKE = ITEMS.register("golden_pike",
            () -> new PikeItem(Tiers.GOLD, 4, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> DIAMOND_PIKE = ITEMS.register("diamond_pike",
            () -> new PikeItem(Tiers.DIAMOND, 6, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    /**
     * fireResistant keeps a dropped stack from being destroyed by fire or lava, as with vanilla
     * netherite gear. Every netherite entry in this file adds it, and no other entry does.
     */
    public static final Supplier<Item> NETHERITE_PIKE = ITEMS.register("netherite_pike",
            () -> new PikeItem(Tiers.NETHERITE, 7, -3.2F, 4.5F, new Item.Properties().stacksTo(1).fireResistant()));
    /**
     * Each charge variant repeats its plain pike's arguments exactly. For example,
     * wooden_pike_charge and wooden_pike both pass WOOD, 4, -3.2 and 4.5, so here they differ only
     * by id.
     */
    public static final Supplier<Item> WOODEN_PIKE_CHARGE = ITEMS.register("wooden_pike_charge",
            () -> new PikeItem(Tiers.WOOD, 4, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> STONE_PIKE_CHARGE = ITEMS.register("stone_pike_charge",
            () -> new PikeItem(Tiers.STONE, 5, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> IRON_PIKE_CHARGE = ITEMS.register("iron_pike_charge",
            () -> new PikeItem(Tiers.IRON, 5, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> GOLDEN_PIKE_CHARGE = ITEMS.register("golden_pike_charge",
            () -> new PikeItem(Tiers.GOLD, 4, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> DIAMOND_PIKE_CHARGE = ITEMS.register("diamond_pike_charge",
            () -> new PikeItem(Tiers.DIAMOND, 6, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    /**
     * After the netherite charge pike, the same statement line also declares IRON_SABER. Vanilla
     * createAttributes adds the given damage plus the tier's damage bonus to the player's base
     * damage of 1, and the given speed to the base attack speed of 4. Iron's bonus is 2, so this
     * saber deals 4 + 2 + 1 = 7 damage at 4 - 2.6 = 1.4 attacks per second.
     */
    public static final Supplier<Item> NETHERITE_PIKE_CHARGE = ITEMS.register("netherite_pike_charge",
            () -> new PikeItem(Tiers.NETHERITE, 7, -3.2F, 4.5F, new Item.Properties().stacksTo(1).fireResistant()));    public static final Supplier<Item> IRON_SABER = ITEMS.register("iron_saber",
            () -> new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.IRON, 4, -2.6F))));
    /**
     * Gold's damage bonus is 0, so the same 4 gives 4 + 0 + 1 = 5 damage at 1.4 attacks per
     * second. The tier appears twice, once for SwordItem and once inside createAttributes, and
     * every sword entry passes the same tier to both.
     */
    public static final Supplier<Item> GOLD_SABER = ITEMS.register("gold_saber",
            () -> new SwordItem(Tiers.GOLD, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.GOLD, 4, -2.6F))));
    /**
     * Diamond's bonus is 3, giving 4 + 3 + 1 = 8 damage at the saber speed of 1.4.
     */
    public static final Supplier<Item> DIAMOND_SABER = ITEMS.register("diamond_saber",
            () -> new SwordItem(Tiers.DIAMOND, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.DIAMOND, 4, -2.6F))));
    /**
     * Netherite's bonus is 4, giving 4 + 4 + 1 = 9 damage. fireResistant and attributes set
     * separate properties, so their order in the chain makes no difference.
     */
    public static final Supplier<Item> NETHERITE_SABER = ITEMS.register("netherite_saber",
            () -> new SwordItem(Tiers.NETHERITE, new Item.Properties().stacksTo(1).fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 4, -2.6F))));
    /**
     * Scimitars pass 5 and -2.8, more damage and a slower swing than sabers. Iron gives 5 + 2 + 1
     * = 8 damage at 4 - 2.8 = 1.2 attacks per second.
     */
    public static final Supplier<Item> IRON_SCIMITAR = ITEMS.register("iron_scimitar",
            () -> new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.IRON, 5, -2.8F))));
    /**
     * Gold scimitar: 5 + 0 + 1 = 6 damage at 1.2 attacks per second.
     */
    public static final Supplier<Item> GOLD_SCIMITAR = ITEMS.register("gold_scimitar",
            () -> new SwordItem(Tiers.GOLD, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.GOLD, 5, -2.8F))));
    /**
     * Diamond scimitar: 5 + 3 + 1 = 9 damage.
     */
    public static final Supplier<Item> DIAMOND_SCIMITAR = ITEMS.register("diamond_scimitar",
            () -> new SwordItem(Tiers.DIAMOND, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.DIAMOND, 5, -2.8F))));
    /**
     * Netherite scimitar: 5 + 4 + 1 = 10 damage, the most of any material-tiered sword family
     * here.
     */
    public static final Supplier<Item> NETHERITE_SCIMITAR = ITEMS.register("netherite_scimitar",
            () -> new SwordItem(Tiers.NETHERITE, new Item.Properties().stacksTo(1).fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 5, -2.8F))));
    /**
     * Sickle swords pass 3 and -2.4, the same numbers vanilla's iron sword uses, so this one deals
     * 3 + 2 + 1 = 6 damage at 1.6 attacks per second.
     */
    public static final Supplier<Item> SICKLE_SWORD = ITEMS.register("sickle_sword",
            () -> new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).durability(180).attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    /**
     * Unlike the iron sickle sword, the gold, diamond and netherite sickle swords pass no explicit
     * durability. This one deals 3 + 0 + 1 = 4 damage.
     */
    public static final Supplier<Item> GOLD_SICKLE_SWORD = ITEMS.register("gold_sickle_sword",
            () -> new SwordItem(Tiers.GOLD, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    public static final Supplier<Item> DIAMOND_SICKLE_SWORD = ITEMS.register("diamond_sickle_sword",
            () -> new SwordItem(Tiers.DIAMOND, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final Supplier<Item> NETHERITE_SICKLE_SWORD = ITEMS.register("netherite_sickle_sword",
            () -> new SwordItem(Tiers.NETHERITE, new Item.Properties().stacksTo(1).fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    /**
     * The rapier has the smallest attack speed penalty in the file: -1.7 gives 4 - 1.7 = 2.3
     * attacks per second, with 3 + 2 + 1 = 6 damage on the iron tier.
     */
    public static final Supplier<Item> ASSASSIN_RAPIER = ITEMS.register("assassin_rapier",
            () -> new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).durability(160).attributes(SwordItem.createAttributes(Tiers.IRON, 3, -1.7F))));
    /**
     * LongHandledBladeItem takes the tier, the damage and the speed as plain arguments instead of
     * a prebuilt attribute set, so how 6 and -2.8 become stats is decided inside that class.
     */
    public static final Supplier<Item> LONG_HANDLED_BLADE = ITEMS.register("long_handled_blade",
            () -> new LongHandledBladeItem(Tiers.IRON, 6, -2.8F, new Item.Properties().stacksTo(1).durability(220)));
    /**
     * With 10 and -2.8 on iron, this has the highest damage of the SwordItem entries: 10 + 2 + 1 =
     * 13 damage at 1.2 attacks per second.
     */
    public static final Supplier<Item> CLASSY_SABER = ITEMS.register("classy_saber",
            () -> new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).durability(210).attributes(SwordItem.createAttributes(Tiers.IRON, 10, -2.8F))));
    /**
     * A plain vanilla ShieldItem with no subclass; its wear limit is whatever durability(260) sets
     * on these properties.
     */
    public static final Supplier<Item> DESERT_ROUND_SHIELD = ITEMS.register("desert_round_shield",
            () -> new ShieldItem(new Item.Properties().stacksTo(1).durability(260)));
    /**
     * Mementos stack to 16 rather than one per slot. Each carries a unit key string, here
     * desert_raider, passed straight to RecruitmentMementoItem.
     */
    public static final Supplier<Item> MEMENTO_DESERT_RAIDER = ITEMS.register("memento_desert_raider",
            () -> new RecruitmentMementoItem(new Item.Properties().stacksTo(16), "desert_raider"));
    /**
     * Same class and stack size as the memento above, with the key desert_raider_assassin. In the
     * tab this one goes through the spoiler helper and the plain memento does not.
     */
    public static final Supplier<Item> MEMENTO_DESERT_RAIDER_ASSASSIN = ITEMS.register("memento_desert_raider_assassin",
            () -> new RecruitmentMementoItem(new Item.Properties().stacksTo(16), "desert_raider_assassin"));
    /**
     * The handgonne and the matchlock are separate item classes, each limited to one per slot.
     */
    public static final Supplier<Item> HANDGONNE = ITEMS.register("handgonne", () -> new HandgonneItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> MATCHLOCK = ITEMS.register("matchlock", () -> new MatchlockItem(new Item.Properties().stacksTo(1)));
    /**
     * ThrowingKnifeItem is built with no arguments, so its stack size is not set here.
     */
    public static final Supplier<Item> THROWING_KNIFE = ITEMS.register("throwing_knife", ThrowingKnifeItem::new);
    /**
     * The priest canes are bare vanilla items with no behaviour of their own, and neither is added
     * to HYW_TAB.
     */
    public static final Supplier<Item> PRIEST_CANE_1 = ITEMS.register("priest_cane_1", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> PRIEST_CANE_2 = ITEMS.register("priest_cane_2", () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * The only entry with a stack size of 64, a plain item with no class of its own.
     */
    public static final Supplier<Item> BULLET = ITEMS.register("bullet", () -> new Item(new Item.Properties().stacksTo(64)));
    /**
     * Scroll entries pass an id, a method reference and an equipment level to registerScroll. The
     * reference is not called here; it is called only when the item's factory runs, after entity
     * types are bound. For unit lines with four scrolls, the _1, _2, _3 suffixes match levels 1 to
     * 3 and the bare id is level 0.
     */
    public static final Supplier<Item> SCROLL_ARCHER = registerScroll("scroll_archer", HywEntityRegistry.ARCHER::get, 0);
    /**
     * Each level is a separate item with its own id, not a variant of one item, so scroll_archer
     * and scroll_archer_1 are different items in inventories and recipes.
     */
    public static final Supplier<Item> SCROLL_ARCHER_1 = registerScroll("scroll_archer_1", HywEntityRegistry.ARCHER::get, 1);
    public static final Supplier<Item> SCROLL_ARCHER_2 = registerScroll("scroll_archer_2", HywEntityRegistry.ARCHER::get, 2);
    public static final Supplier<Item> SCROLL_ARCHER_3 = registerScroll("scroll_archer_3", HywEntityRegistry.ARCHER::get, 3);
    /**
     * Mounts get scrolls too, the horse and camel each at levels 0 to 3.
     */
    public static final Supplier<Item> SCROLL_HORSE = registerScroll("scroll_horse", HywEntityRegistry.HORSE::get, 0);
    public static final Supplier<Item> SCROLL_HORSE_1 = registerScroll("scroll_horse_1", HywEntityRegistry.HORSE::get, 1);
    public static final Supplier<Item> SCROLL_HORSE_2 = registerScroll("scroll_horse_2", HywEntityRegistry.HORSE::get, 2);
    public static final Supplier<Item> SCROLL_HORSE_3 = registerScroll("scroll_horse_3", HywEntityRegistry.HORSE::get, 3);
    public static final Supplier<Item> SCROLL_CAMEL = registerScroll("scroll_camel", HywEntityRegistry.CAMEL::get, 0);
    public static final Supplier<Item> SCROLL_CAMEL_1 = registerScroll("scroll_camel_1", HywEntityRegistry.CAMEL::get, 1);
    public static final Supplier<Item> SCROLL_CAMEL_2 = registerScroll("scroll_camel_2", HywEntityRegistry.CAMEL::get, 2);
    public static final Supplier<Item> SCROLL_CAMEL_3 = registerScroll("scroll_camel_3", HywEntityRegistry.CAMEL::get, 3);
    public static final Supplier<Item> SCROLL_MILITIA = registerScroll("scroll_militia", HywEntityRegistry.MILITIA::get, 0);
    public static final Supplier<Item> SCROLL_MILITIA_1 = registerScroll("scroll_militia_1", HywEntityRegistry.MILITIA::get, 1);
    public static final Supplier<Item> SCROLL_MILITIA_2 = registerScroll("scroll_militia_2", HywEntityRegistry.MILITIA::get, 2);
    public static final Supplier<Item> SCROLL_MILITIA_3 = registerScroll("scroll_militia_3", HywEntityRegistry.MILITIA::get, 3);
    /**
     * The siege engineer follows the same four-level pattern, each level naming the same entity
     * type with a different level argument.
     */
    public static final Supplier<Item> SCROLL_SIEGE_ENGINEER = registerScroll("scroll_siege_engineer", HywEntityRegistry.SIEGE_ENGINEER::get, 0);
    public static final Supplier<Item> SCROLL_SIEGE_ENGINEER_1 = registerScroll("scroll_siege_engineer_1", HywEntityRegistry.SIEGE_ENGINEER::get, 1);
    public static final Supplier<Item> SCROLL_SIEGE_ENGINEER_2 = registerScroll("scroll_siege_engineer_2", HywEntityRegistry.SIEGE_ENGINEER::get, 2);
    public static final Supplier<Item> SCROLL_SIEGE_ENGINEER_3 = registerScroll("scroll_siege_engineer_3", HywEntityRegistry.SIEGE_ENGINEER::get, 3);
    public static final Supplier<Item> SCROLL_SHIELDMAN = registerScroll("scroll_shieldman", HywEntityRegistry.SHIELDMAN::get, 0);
    public static final Supplier<Item> SCROLL_SHIELDMAN_1 = registerScroll("scroll_shieldman_1", HywEntityRegistry.SHIELDMAN::get, 1);
    public static final Supplier<Item> SCROLL_SHIELDMAN_2 = registerScroll("scroll_shieldman_2", HywEntityRegistry.SHIELDMAN::get, 2);
    public static final Supplier<Item> SCROLL_SHIELDMAN_3 = registerScroll("scroll_shieldman_3", HywEntityRegistry.SHIELDMAN::get, 3);
    public static final Supplier<Item> SCROLL_CROSSBOWMAN = registerScroll("scroll_crossbowman", HywEntityRegistry.CROSSBOWMAN::get, 0);
    public static final Supplier<Item> SCROLL_CROSSBOWMAN_1 = registerScroll("scroll_crossbowman_1", HywEntityRegistry.CROSSBOWMAN::get, 1);
    public static final Supplier<Item> SCROLL_CROSSBOWMAN_2 = registerScroll("scroll_crossbowman_2", HywEntityRegistry.CROSSBOWMAN::get, 2);
    public static final Supplier<Item> SCROLL_CROSSBOWMAN_3 = registerScroll("scroll_crossbowman_3", HywEntityRegistry.CROSSBOWMAN::get, 3);
    /**
     * The priest has a single scroll, at level 0.
     */
    public static final Supplier<Item> SCROLL_PRIEST = registerScroll("scroll_priest", HywEntityRegistry.PRIEST::get, 0);
    /**
     * The handgonne man has only levels 0 and 1 and the matchlock man only 2 and 3, and the two
     * are distinct entity types.
     */
    public static final Supplier<Item> SCROLL_HANDGONNE_MAN = registerScroll("scroll_handgonne_man", HywEntityRegistry.HANDGONNE_MAN::get, 0);
    public static final Supplier<Item> SCROLL_HANDGONNE_MAN_1 = registerScroll("scroll_handgonne_man_1", HywEntityRegistry.HANDGONNE_MAN::get, 1);
    public static final Supplier<Item> SCROLL_MATCHLOCK_MAN_2 = registerScroll("scroll_matchlock_man_2", HywEntityRegistry.MATCHLOCK_MAN::get, 2);
    public static final Supplier<Item> SCROLL_MATCHLOCK_MAN_3 = registerScroll("scroll_matchlock_man_3", HywEntityRegistry.MATCHLOCK_MAN::get, 3);
    public static final Supplier<Item> SCROLL_SPEAR_MAN = registerScroll("scroll_spear_man", HywEntityRegistry.SPEAR_MAN::get, 0);
    public static final Supplier<Item> SCROLL_SPEAR_MAN_1 = registerScroll("scroll_spear_man_1", HywEntityRegistry.SPEAR_MAN::get, 1);
    public static final Supplier<Item> SCROLL_SPEAR_MAN_2 = registerScroll("scroll_spear_man_2", HywEntityRegistry.SPEAR_MAN::get, 2);
    public static final Supplier<Item> SCROLL_SPEAR_MAN_3 = registerScroll("scroll_spear_man_3", HywEntityRegistry.SPEAR_MAN::get, 3);
    public static final Supplier<Item> SCROLL_WARRIOR = registerScroll("scroll_warrior", HywEntityRegistry.WARRIOR::get, 0);
    public static final Supplier<Item> SCROLL_WARRIOR_1 = registerScroll("scroll_warrior_1", HywEntityRegistry.WARRIOR::get, 1);
    public static final Supplier<Item> SCROLL_WARRIOR_2 = registerScroll("scroll_warrior_2", HywEntityRegistry.WARRIOR::get, 2);
    public static final Supplier<Item> SCROLL_WARRIOR_3 = registerScroll("scroll_warrior_3", HywEntityRegistry.WARRIOR::get, 3);
    /**
     * Each bandit unit has a single scroll whose level equals the trailing digit of its id, or 0
     * when the id has no digit.
     */
    public static final Supplier<Item> SCROLL_BANDIT_SOLDIER = registerScroll("scroll_bandit_soldier", HywEntityRegistry.BANDIT_SOLDIER::get, 0);
    public static final Supplier<Item> SCROLL_BANDIT_SIEGE_ENGINEER_2 = registerScroll("scroll_bandit_siege_engineer_2", HywEntityRegistry.BANDIT_SIEGE_ENGINEER::get, 2);
    /**
     * The field name and the id differ in word order: the field says ELITE_BANDIT_SOLDIER_1, but
     * the registered id is scroll_bandit_soldier_elite_1.
     */
    public static final Supplier<Item> SCROLL_ELITE_BANDIT_SOLDIER_1 = registerScroll("scroll_bandit_soldier_elite_1", HywEntityRegistry.ELITE_BANDIT_SOLDIER::get, 1);
    public static final Supplier<Item> SCROLL_BANDIT_ARCHER = registerScroll("scroll_bandit_archer", HywEntityRegistry.BANDIT_ARCHER::get, 0);
    public static final Supplier<Item> SCROLL_BANDIT_CROSSBOWMAN = registerScroll("scroll_bandit_crossbowman", HywEntityRegistry.BANDIT_CROSSBOWMAN::get, 0);
    public static final Supplier<Item> SCROLL_BANDIT_HANDGONNE_MAN_1 = registerScroll("scroll_bandit_handgonne_man_1", HywEntityRegistry.BANDIT_HANDGONNE_MAN::get, 1);
    public static final Supplier<Item> SCROLL_BANDIT_MATCHLOCK_MAN_2 = registerScroll("scroll_bandit_matchlock_man_2", HywEntityRegistry.BANDIT_MATCHLOCK_MAN::get, 2);
    public static final Supplier<Item> SCROLL_BANDIT_RAIDER_2 = registerScroll("scroll_bandit_raider_2", HywEntityRegistry.BANDIT_RAIDER::get, 2);
    public static final Supplier<Item> SCROLL_BANDIT_EXECUTIONER_2 = registerScroll("scroll_bandit_executioner_2", HywEntityRegistry.BANDIT_EXECUTIONER::get, 2);
    public static final Supplier<Item> SCROLL_BANDIT_SHIELD_AXEMAN_1 = registerScroll("scroll_bandit_shield_axeman_1", HywEntityRegistry.BANDIT_SHIELD_AXEMAN::get, 1);
    public static final Supplier<Item> SCROLL_BANDIT_KNIFE_THROWER_2 = registerScroll("scroll_bandit_knife_thrower_2", HywEntityRegistry.BANDIT_KNIFE_THROWER::get, 2);
    public static final Supplier<Item> SCROLL_BANDIT_DEMOLITIONIST_2 = registerScroll("scroll_bandit_demolitionist_2", HywEntityRegistry.BANDIT_DEMOLITIONIST::get, 2);
    public static final Supplier<Item> SCROLL_BANDIT_WAR_HOUND_1 = registerScroll("scroll_bandit_war_hound_1", HywEntityRegistry.BANDIT_WAR_HOUND::get, 1);
    public static final Supplier<Item> SCROLL_BANDIT_BEASTMASTER_3 = registerScroll("scroll_bandit_beastmaster_3", HywEntityRegistry.BANDIT_BEASTMASTER::get, 3);
    public static final Supplier<Item> SCROLL_BANDIT_CAVALRY_1 = registerScroll("scroll_bandit_cavalry_1", HywEntityRegistry.BANDIT_CAVALRY::get, 1);
    public static final Supplier<Item> SCROLL_BANDIT_MOUNTED_ARCHER_1 = registerScroll("scroll_bandit_mounted_archer_1", HywEntityRegistry.BANDIT_MOUNTED_ARCHER::get, 1);
    /**
     * The basic desert raider troop types, soldier through matchlock man plus the warrior below,
     * each have one scroll at level 0.
     */
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_SOLDIER = registerScroll("scroll_desert_raider_soldier", HywEntityRegistry.DESERT_RAIDER_SOLDIER::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_SHIELDMAN = registerScroll("scroll_desert_raider_shieldman", HywEntityRegistry.DESERT_RAIDER_SHIELDMAN::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_SPEAR_MAN = registerScroll("scroll_desert_raider_spear_man", HywEntityRegistry.DESERT_RAIDER_SPEAR_MAN::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_ARCHER = registerScroll("scroll_desert_raider_archer", HywEntityRegistry.DESERT_RAIDER_ARCHER::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CROSSBOWMAN = registerScroll("scroll_desert_raider_crossbowman", HywEntityRegistry.DESERT_RAIDER_CROSSBOWMAN::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_HANDGONNE_MAN = registerScroll("scroll_desert_raider_handgonne_man", HywEntityRegistry.DESERT_RAIDER_HANDGONNE_MAN::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_MATCHLOCK_MAN = registerScroll("scroll_desert_raider_matchlock_man", HywEntityRegistry.DESERT_RAIDER_MATCHLOCK_MAN::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_SIEGE_ENGINEER_2 = registerScroll("scroll_desert_raider_siege_engineer_2", HywEntityRegistry.DESERT_RAIDER_SIEGE_ENGINEER::get, 2);
    /**
     * The plain desert raider starts at level 1; it has no level 0 scroll.
     */
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_1 = registerScroll("scroll_desert_raider_1", HywEntityRegistry.DESERT_RAIDER::get, 1);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_2 = registerScroll("scroll_desert_raider_2", HywEntityRegistry.DESERT_RAIDER::get, 2);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_3 = registerScroll("scroll_desert_raider_3", HywEntityRegistry.DESERT_RAIDER::get, 3);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_LANCER_1 = registerScroll("scroll_desert_raider_camel_lancer_1", HywEntityRegistry.DESERT_RAIDER_CAMEL_LANCER::get, 1);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_LANCER_2 = registerScroll("scroll_desert_raider_camel_lancer_2", HywEntityRegistry.DESERT_RAIDER_CAMEL_LANCER::get, 2);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_LANCER_3 = registerScroll("scroll_desert_raider_camel_lancer_3", HywEntityRegistry.DESERT_RAIDER_CAMEL_LANCER::get, 3);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_ARCHER_1 = registerScroll("scroll_desert_raider_camel_archer_1", HywEntityRegistry.DESERT_RAIDER_CAMEL_ARCHER::get, 1);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_ARCHER_2 = registerScroll("scroll_desert_raider_camel_archer_2", HywEntityRegistry.DESERT_RAIDER_CAMEL_ARCHER::get, 2);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_ARCHER_3 = registerScroll("scroll_desert_raider_camel_archer_3", HywEntityRegistry.DESERT_RAIDER_CAMEL_ARCHER::get, 3);
    /**
     * This id has no digit, yet the level is 2. The level argument, not the id, is what reaches
     * BaseScrollItem and UnitTierRegistry, and the same holds for the sand dancer, assassin,
     * commander, assassin chief, boss and golden cavalry entries below.
     */
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY = registerScroll("scroll_desert_raider_heavy_camel_cavalry", HywEntityRegistry.DESERT_RAIDER_HEAVY_CAMEL_CAVALRY::get, 2);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY_3 = registerScroll("scroll_desert_raider_heavy_camel_cavalry_3", HywEntityRegistry.DESERT_RAIDER_HEAVY_CAMEL_CAVALRY::get, 3);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_SAND_DANCER = registerScroll("scroll_desert_raider_sand_dancer", HywEntityRegistry.DESERT_RAIDER_SAND_DANCER::get, 2);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_ASSASSIN = registerScroll("scroll_desert_raider_assassin", HywEntityRegistry.DESERT_RAIDER_ASSASSIN::get, 2);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_WARRIOR = registerScroll("scroll_desert_raider_warrior", HywEntityRegistry.DESERT_RAIDER_WARRIOR::get, 0);
    /**
     * The commander has a single scroll, at level 3.
     */
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_COMMANDER = registerScroll("scroll_desert_raider_commander", HywEntityRegistry.DESERT_RAIDER_COMMANDER::get, 3);
    /**
     * Level 4 occurs three times in the file: here, for the boss on the next line, and for the
     * giant.
     */
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_ASSASSIN_CHIEF = registerScroll("scroll_desert_raider_assassin_chief", HywEntityRegistry.DESERT_RAIDER_ASSASSIN_CHIEF::get, 4);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_BOSS = registerScroll("scroll_desert_raider_boss", HywEntityRegistry.DESERT_RAIDER_BOSS::get, 4);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_GOLDEN_CAVALRY = registerScroll("scroll_desert_raider_golden_cavalry", HywEntityRegistry.DESERT_RAIDER_GOLDEN_CAVALRY::get, 2);
    /**
     * The field names say MOUNTED_LANCER, but the entity type passed is MOUNTED_LANCER_RIDER; each
     * mounted line passes the rider's type.
     */
    public static final Supplier<Item> SCROLL_MOUNTED_LANCER = registerScroll("scroll_mounted_lancer", HywEntityRegistry.MOUNTED_LANCER_RIDER::get, 0);
    public static final Supplier<Item> SCROLL_MOUNTED_LANCER_1 = registerScroll("scroll_mounted_lancer_1", HywEntityRegistry.MOUNTED_LANCER_RIDER::get, 1);
    public static final Supplier<Item> SCROLL_MOUNTED_LANCER_2 = registerScroll("scroll_mounted_lancer_2", HywEntityRegistry.MOUNTED_LANCER_RIDER::get, 2);
    public static final Supplier<Item> SCROLL_MOUNTED_LANCER_3 = registerScroll("scroll_mounted_lancer_3", HywEntityRegistry.MOUNTED_LANCER_RIDER::get, 3);
    public static final Supplier<Item> SCROLL_MOUNTED_LIGHT_LANCER = registerScroll("scroll_mounted_light_lancer", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER::get, 0);
    public static final Supplier<Item> SCROLL_MOUNTED_LIGHT_LANCER_1 = registerScroll("scroll_mounted_light_lancer_1", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER::get, 1);
    public static final Supplier<Item> SCROLL_MOUNTED_LIGHT_LANCER_2 = registerScroll("scroll_mounted_light_lancer_2", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER::get, 2);
    public static final Supplier<Item> SCROLL_MOUNTED_LIGHT_LANCER_3 = registerScroll("scroll_mounted_light_lancer_3", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER::get, 3);
    public static final Supplier<Item> SCROLL_MOUNTED_ARCHER = registerScroll("scroll_mounted_archer", HywEntityRegistry.MOUNTED_ARCHER_RIDER::get, 0);
    public static final Supplier<Item> SCROLL_MOUNTED_ARCHER_1 = registerScroll("scroll_mounted_archer_1", HywEntityRegistry.MOUNTED_ARCHER_RIDER::get, 1);
    public static final Supplier<Item> SCROLL_MOUNTED_ARCHER_2 = registerScroll("scroll_mounted_archer_2", HywEntityRegistry.MOUNTED_ARCHER_RIDER::get, 2);
    public static final Supplier<Item> SCROLL_MOUNTED_ARCHER_3 = registerScroll("scroll_mounted_archer_3", HywEntityRegistry.MOUNTED_ARCHER_RIDER::get, 3);
    /**
     * Like the foot matchlock men, the mounted matchlockmen have only levels 2 and 3.
     */
    public static final Supplier<Item> SCROLL_MOUNTED_MATCHLOCKMAN_2 = registerScroll("scroll_mounted_matchlockman_2", HywEntityRegistry.MOUNTED_MATCHLOCK_MAN::get, 2);
    public static final Supplier<Item> SCROLL_MOUNTED_MATCHLOCKMAN_3 = registerScroll("scroll_mounted_matchlockman_3", HywEntityRegistry.MOUNTED_MATCHLOCK_MAN::get, 3);
    /**
     * The undead lines follow the same 0 to 3 pattern, using the HYW_ prefixed entity types.
     */
    public static final Supplier<Item> SCROLL_SKELETON_ARCHER = registerScroll("scroll_skeleton_archer", HywEntityRegistry.HYW_SKELETON_ARCHER::get, 0);
    public static final Supplier<Item> SCROLL_SKELETON_ARCHER_1 = registerScroll("scroll_skeleton_archer_1", HywEntityRegistry.HYW_SKELETON_ARCHER::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_ARCHER_2 = registerScroll("scroll_skeleton_archer_2", HywEntityRegistry.HYW_SKELETON_ARCHER::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_ARCHER_3 = registerScroll("scroll_skeleton_archer_3", HywEntityRegistry.HYW_SKELETON_ARCHER::get, 3);
    public static final Supplier<Item> SCROLL_SKELETON = registerScroll("scroll_skeleton", HywEntityRegistry.HYW_SKELETON::get, 0);
    public static final Supplier<Item> SCROLL_SKELETON_1 = registerScroll("scroll_skeleton_1", HywEntityRegistry.HYW_SKELETON::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_2 = registerScroll("scroll_skeleton_2", HywEntityRegistry.HYW_SKELETON::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_3 = registerScroll("scroll_skeleton_3", HywEntityRegistry.HYW_SKELETON::get, 3);
    public static final Supplier<Item> SCROLL_SKELETON_SIEGE_ENGINEER = registerScroll("scroll_skeleton_siege_engineer", HywEntityRegistry.HYW_SKELETON_SIEGE_ENGINEER::get, 0);
    public static final Supplier<Item> SCROLL_SKELETON_SIEGE_ENGINEER_1 = registerScroll("scroll_skeleton_siege_engineer_1", HywEntityRegistry.HYW_SKELETON_SIEGE_ENGINEER::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_SIEGE_ENGINEER_2 = registerScroll("scroll_skeleton_siege_engineer_2", HywEntityRegistry.HYW_SKELETON_SIEGE_ENGINEER::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_SIEGE_ENGINEER_3 = registerScroll("scroll_skeleton_siege_engineer_3", HywEntityRegistry.HYW_SKELETON_SIEGE_ENGINEER::get, 3);
    public static final Supplier<Item> SCROLL_WITHER_SKELETON = registerScroll("scroll_wither_skeleton", HywEntityRegistry.HYW_WITHER_SKELETON::get, 0);
    public static final Supplier<Item> SCROLL_WITHER_SKELETON_1 = registerScroll("scroll_wither_skeleton_1", HywEntityRegistry.HYW_WITHER_SKELETON::get, 1);
    public static final Supplier<Item> SCROLL_WITHER_SKELETON_2 = registerScroll("scroll_wither_skeleton_2", HywEntityRegistry.HYW_WITHER_SKELETON::get, 2);
    public static final Supplier<Item> SCROLL_WITHER_SKELETON_3 = registerScroll("scroll_wither_skeleton_3", HywEntityRegistry.HYW_WITHER_SKELETON::get, 3);
    public static final Supplier<Item> SCROLL_ZOMBIE = registerScroll("scroll_zombie", HywEntityRegistry.HYW_ZOMBIE::get, 0);
    public static final Supplier<Item> SCROLL_ZOMBIE_1 = registerScroll("scroll_zombie_1", HywEntityRegistry.HYW_ZOMBIE::get, 1);
    public static final Supplier<Item> SCROLL_ZOMBIE_2 = registerScroll("scroll_zombie_2", HywEntityRegistry.HYW_ZOMBIE::get, 2);
    public static final Supplier<Item> SCROLL_ZOMBIE_3 = registerScroll("scroll_zombie_3", HywEntityRegistry.HYW_ZOMBIE::get, 3);
    /**
     * The giant has a single scroll, at level 4.
     */
    public static final Supplier<Item> SCROLL_GIANT_4 = registerScroll("scroll_giant_4", HywEntityRegistry.HYW_GIANT::get, 4);
    public static final Supplier<Item> SCROLL_SKELETON_LIGHT_CAVALRY = registerScroll("scroll_skeleton_light_cavalry", HywEntityRegistry.HYW_SKELETON_LIGHT_CAVALRY::get, 0);
    public static final Supplier<Item> SCROLL_SKELETON_LIGHT_CAVALRY_1 = registerScroll("scroll_skeleton_light_cavalry_1", HywEntityRegistry.HYW_SKELETON_LIGHT_CAVALRY::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_LIGHT_CAVALRY_2 = registerScroll("scroll_skeleton_light_cavalry_2", HywEntityRegistry.HYW_SKELETON_LIGHT_CAVALRY::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_LIGHT_CAVALRY_3 = registerScroll("scroll_skeleton_light_cavalry_3", HywEntityRegistry.HYW_SKELETON_LIGHT_CAVALRY::get, 3);
    public static final Supplier<Item> SCROLL_SKELETON_MOUNTED_ARCHER = registerScroll("scroll_skeleton_mounted_archer", HywEntityRegistry.HYW_SKELETON_MOUNTED_ARCHER::get, 0);
    public static final Supplier<Item> SCROLL_SKELETON_MOUNTED_ARCHER_1 = registerScroll("scroll_skeleton_mounted_archer_1", HywEntityRegistry.HYW_SKELETON_MOUNTED_ARCHER::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_MOUNTED_ARCHER_2 = registerScroll("scroll_skeleton_mounted_archer_2", HywEntityRegistry.HYW_SKELETON_MOUNTED_ARCHER::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_MOUNTED_ARCHER_3 = registerScroll("scroll_skeleton_mounted_archer_3", HywEntityRegistry.HYW_SKELETON_MOUNTED_ARCHER::get, 3);
    /**
     * The skeleton horse is a mount line with all four levels.
     */
    public static final Supplier<Item> SCROLL_SKELETON_HORSE = registerScroll("scroll_skeleton_horse", HywEntityRegistry.HYW_SKELETON_HORSE::get, 0);
    public static final Supplier<Item> SCROLL_SKELETON_HORSE_1 = registerScroll("scroll_skeleton_horse_1", HywEntityRegistry.HYW_SKELETON_HORSE::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_HORSE_2 = registerScroll("scroll_skeleton_horse_2", HywEntityRegistry.HYW_SKELETON_HORSE::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_HORSE_3 = registerScroll("scroll_skeleton_horse_3", HywEntityRegistry.HYW_SKELETON_HORSE::get, 3);
    public static final Supplier<Item> SCROLL_FAST_ZOMBIE = registerScroll("scroll_fast_zombie", HywEntityRegistry.HYW_FAST_ZOMBIE::get, 0);
    public static final Supplier<Item> SCROLL_FAST_ZOMBIE_1 = registerScroll("scroll_fast_zombie_1", HywEntityRegistry.HYW_FAST_ZOMBIE::get, 1);
    public static final Supplier<Item> SCROLL_FAST_ZOMBIE_2 = registerScroll("scroll_fast_zombie_2", HywEntityRegistry.HYW_FAST_ZOMBIE::get, 2);
    public static final Supplier<Item> SCROLL_FAST_ZOMBIE_3 = registerScroll("scroll_fast_zombie_3", HywEntityRegistry.HYW_FAST_ZOMBIE::get, 3);
    /**
     * Siege engines are registered as scrolls too, all at level 0, with ids that lack the scroll_
     * prefix. registerScroll bounds its type parameter to LivingEntity, so each of these engine
     * types must be an EntityType of a living entity for this to compile.
     */
    public static final Supplier<Item> CANNON = registerScroll("cannon", HywEntityRegistry.CANNON::get, 0);
    public static final Supplier<Item> CULVERIN = registerScroll("culverin", HywEntityRegistry.CULVERIN::get, 0);
    public static final Supplier<Item> BOMBARD = registerScroll("bombard", HywEntityRegistry.BOMBARD::get, 0);
    public static final Supplier<Item> GREAT_BOMBARD = registerScroll("great_bombard", HywEntityRegistry.GREAT_BOMBARD::get, 0);
    public static final Supplier<Item> MANGONELS = registerScroll("mangonels", HywEntityRegistry.MANGONELS::get, 0);
    public static final Supplier<Item> TREBUCHETS = registerScroll("trebuchets", HywEntityRegistry.TREBUCHETS::get, 0);
    public static final Supplier<Item> SPRINGALD = registerScroll("springald", HywEntityRegistry.SPRINGALD::get, 0);
    public static final Supplier<Item> RIBAULDEQUIN = registerScroll("ribauldequin", HywEntityRegistry.RIBAULDEQUIN::get, 0);
    public static final Supplier<Item> NEST_OF_BEES = registerScroll("nest_of_bees", HywEntityRegistry.NEST_OF_BEES::get, 0);
    public static final Supplier<Item> BATTERING_RAM = registerScroll("battering_ram", HywEntityRegistry.BATTERING_RAM::get, 0);
    public static final Supplier<Item> SIEGE_TOWER = registerScroll("siege_tower", HywEntityRegistry.SIEGE_TOWER::get, 0);
    /**
     * The worker scrolls are all level 0. Their field names put SCROLL last, and the crafter's id
     * says crafter while its field and entity type say craftsman.
     */
    public static final Supplier<Item> LUMBERJACK_SCROLL = registerScroll("scroll_lumberjack", HywEntityRegistry.LUMBERJACK::get, 0);
    public static final Supplier<Item> FARMER_SCROLL = registerScroll("scroll_farmer", HywEntityRegistry.FARMER::get, 0);
    public static final Supplier<Item> BREEDER_SCROLL = registerScroll("scroll_breeder", HywEntityRegistry.BREEDER::get, 0);
    public static final Supplier<Item> MINER_SCROLL = registerScroll("scroll_miner", HywEntityRegistry.MINER::get, 0);
    public static final Supplier<Item> FISHER_SCROLL = registerScroll("scroll_fisher", HywEntityRegistry.FISHER::get, 0);
    public static final Supplier<Item> PORTER_SCROLL = registerScroll("scroll_porter", HywEntityRegistry.PORTER::get, 0);
    public static final Supplier<Item> CRAFTSMAN_SCROLL = registerScroll("scroll_crafter", HywEntityRegistry.CRAFTSMAN::get, 0);
    /**
     * The wood elf units have scrolls at level 2 only.
     */
    public static final Supplier<Item> SCROLL_WOOD_ELF_WARRIOR_2 = registerScroll("scroll_wood_elf_warrior_2", HywEntityRegistry.WOOD_ELF_WARRIOR::get, 2);
    public static final Supplier<Item> SCROLL_WOOD_ELF_SIEGE_ENGINEER_2 = registerScroll("scroll_wood_elf_siege_engineer_2", HywEntityRegistry.WOOD_ELF_SIEGE_ENGINEER::get, 2);
    public static final Supplier<Item> SCROLL_WOOD_ELF_ARCHER_2 = registerScroll("scroll_wood_elf_archer_2", HywEntityRegistry.WOOD_ELF_ARCHER::get, 2);
    /**
     * TransportOrderItem with one per slot; it is listed in the tab after the worker scrolls.
     */
    public static final Supplier<Item> TRANSPORT_ORDER = ITEMS.register("transport_order", () -> new TransportOrderItem(new Item.Properties().stacksTo(1)));
    /**
     * The placeholder items are used only as arguments to createSpoilerAwareCreativeStack and are
     * never added to the tab themselves. The first passes 14 to SpoilerUnknownItem and the four
     * scroll placeholders pass 16.
     */
    public static final Supplier<Item> SPOILER_ITEM_UNKNOWN = ITEMS.register("item_unknown", () -> new SpoilerUnknownItem(new Item.Properties().stacksTo(1), 14));
    /**
     * The four scroll placeholders are built identically, so only their ids tell them apart.
     */
    public static final Supplier<Item> SPOILER_SCROLL_UNKNOWN_1 = ITEMS.register("scroll_unknown_1", () -> new SpoilerUnknownItem(new Item.Properties().stacksTo(1), 16));
    public static final Supplier<Item> SPOILER_SCROLL_UNKNOWN_2 = ITEMS.register("scroll_unknown_2", () -> new SpoilerUnknownItem(new Item.Properties().stacksTo(1), 16));
    public static final Supplier<Item> SPOILER_SCROLL_UNKNOWN_3 = ITEMS.register("scroll_unknown_3", () -> new SpoilerUnknownItem(new Item.Properties().stacksTo(1), 16));
    public static final Supplier<Item> SPOILER_SCROLL_UNKNOWN_4 = ITEMS.register("scroll_unknown_4", () -> new SpoilerUnknownItem(new Item.Properties().stacksTo(1), 16));

    /**
     * Registers one scroll item whose factory first resolves the entity type, so that type's
     * holder must already be bound when the item registry runs, or get() fails and the item is
     * never built. The tier is recorded inside the factory, so UnitTierRegistry receives nothing
     * until items are built, and then one call per scroll. ARCHER, for example, is passed four
     * times, with levels 0, 1, 2 and 3. The LivingEntity bound forces every unit, mount and engine
     * passed in to be a living entity type.
     */
    private static <T extends LivingEntity> Supplier<Item> registerScroll(String id, Supplier<EntityType<T>> entityTypeSupplier, int equipmentLevel) {
        return ITEMS.register(id, () -> {
            // The type is resolved here, inside the factory, instead of at the call site because
            // during static initialisation the entity holders are not yet bound.
            EntityType<T> entityType = entityTypeSupplier.get();
            // 创建卷轴物品时登记该单位类型的装备等级
            UnitTierRegistry.registerTier(entityType, equipmentLevel);
            // The same entityType and equipmentLevel given to UnitTierRegistry are stored on the
            // item, so the recorded tier and the scroll agree. The diamond operator infers T from
            // entityType.
            return new BaseScrollItem<>(new Item.Properties().stacksTo(1), entityType, equipmentLevel);
        });
    }

    /**
     * Built lazily like the items. The icon is itself a supplier, so CONQUERORS_STAFF.get() runs
     * only when the icon is first needed, after item registration.
     */
    public static final Supplier<CreativeModeTab> HYW_TAB = TABS.register("hyw_tab", () -> CreativeModeTab.builder()
            .icon(() -> new ItemStack(CONQUERORS_STAFF.get()))
            .title(Component.translatable("itemGroup.hundred_years_war"))
            .displayItems((parameters, output) -> {
                // Items appear in the tab in the order of these accept calls. A plain item is
                // added as a single stack, while a wrapped entry adds whatever stack
                // SpoilerProtectionRegistry returns. Vanilla rejects the same stack added twice
                // while the tab is built, so each item should appear once.
                output.accept(CONQUERORS_STAFF.get());
                output.accept(COMMAND_STAFF.get());
                output.accept(CONQUERORS_MANUAL.get());
                output.accept(HANDGONNE.get());
                output.accept(MATCHLOCK.get());
                output.accept(THROWING_KNIFE.get());
                // Swords are grouped by family, saber, scimitar and sickle sword, and within each
                // family run iron, gold, diamond, netherite.
                output.accept(IRON_SABER.get());
                output.accept(GOLD_SABER.get());
                output.accept(DIAMOND_SABER.get());
                output.accept(NETHERITE_SABER.get());
                output.accept(IRON_SCIMITAR.get());
                output.accept(GOLD_SCIMITAR.get());
                output.accept(DIAMOND_SCIMITAR.get());
                output.accept(NETHERITE_SCIMITAR.get());
                output.accept(SICKLE_SWORD.get());
                output.accept(GOLD_SICKLE_SWORD.get());
                output.accept(DIAMOND_SICKLE_SWORD.get());
                output.accept(NETHERITE_SICKLE_SWORD.get());
                // These three swords are the only weapons passed through the spoiler helper; the
                // other weapons are added as themselves.
                output.accept(createSpoilerAwareCreativeStack(ASSASSIN_RAPIER.get()));
                output.accept(createSpoilerAwareCreativeStack(LONG_HANDLED_BLADE.get()));
                output.accept(createSpoilerAwareCreativeStack(CLASSY_SABER.get()));
                output.accept(DESERT_ROUND_SHIELD.get());
                // The lances, pikes, pike charges, priest canes and spoiler placeholders are not
                // listed anywhere in this tab.
                output.accept(BULLET.get());
                output.accept(LEATHER_CAMEL_ARMOR.get());
                output.accept(IRON_CAMEL_ARMOR.get());
                output.accept(GOLDEN_CAMEL_ARMOR.get());
                output.accept(DIAMOND_CAMEL_ARMOR.get());
                output.accept(MEMENTO_DESERT_RAIDER.get());
                // The assassin memento goes through the spoiler helper, while the desert raider
                // memento above is added directly.
                output.accept(createSpoilerAwareCreativeStack(MEMENTO_DESERT_RAIDER_ASSASSIN.get()));
                // Scrolls are grouped by unit line, each line from its lowest level upward, which
                // is not the order in which they are declared.
                output.accept(SCROLL_MILITIA.get());
                output.accept(SCROLL_MILITIA_1.get());
                output.accept(SCROLL_MILITIA_2.get());
                output.accept(SCROLL_MILITIA_3.get());
                output.accept(SCROLL_SPEAR_MAN.get());
                output.accept(SCROLL_SPEAR_MAN_1.get());
                output.accept(SCROLL_SPEAR_MAN_2.get());
                output.accept(SCROLL_SPEAR_MAN_3.get());
                output.accept(SCROLL_WARRIOR.get());
                output.accept(SCROLL_WARRIOR_1.get());
                output.accept(SCROLL_WARRIOR_2.get());
                output.accept(SCROLL_WARRIOR_3.get());
                output.accept(SCROLL_SHIELDMAN.get());
                output.accept(SCROLL_SHIELDMAN_1.get());
                output.accept(SCROLL_SHIELDMAN_2.get());
                output.accept(SCROLL_SHIELDMAN_3.get());
                output.accept(SCROLL_ARCHER.get());
                output.accept(SCROLL_ARCHER_1.get());
                output.accept(SCROLL_ARCHER_2.get());
                output.accept(SCROLL_ARCHER_3.get());
                output.accept(SCROLL_CROSSBOWMAN.get());
                output.accept(SCROLL_CROSSBOWMAN_1.get());
                output.accept(SCROLL_CROSSBOWMAN_2.get());
                output.accept(SCROLL_CROSSBOWMAN_3.get());
                output.accept(SCROLL_HANDGONNE_MAN.get());
                output.accept(SCROLL_HANDGONNE_MAN_1.get());
                // The matchlock men follow the handgonne men directly, so levels 0 to 3 read in
                // sequence across the two types.
                output.accept(SCROLL_MATCHLOCK_MAN_2.get());
                output.accept(SCROLL_MATCHLOCK_MAN_3.get());
                output.accept(SCROLL_MOUNTED_LIGHT_LANCER.get());
                output.accept(SCROLL_MOUNTED_LIGHT_LANCER_1.get());
                output.accept(SCROLL_MOUNTED_LIGHT_LANCER_2.get());
                output.accept(SCROLL_MOUNTED_LIGHT_LANCER_3.get());
                output.accept(SCROLL_MOUNTED_LANCER.get());
                output.accept(SCROLL_MOUNTED_LANCER_1.get());
                output.accept(SCROLL_MOUNTED_LANCER_2.get());
                output.accept(SCROLL_MOUNTED_LANCER_3.get());
                output.accept(SCROLL_MOUNTED_ARCHER.get());
                output.accept(SCROLL_MOUNTED_ARCHER_1.get());
                output.accept(SCROLL_MOUNTED_ARCHER_2.get());
                output.accept(SCROLL_MOUNTED_ARCHER_3.get());
                output.accept(SCROLL_MOUNTED_MATCHLOCKMAN_2.get());
                output.accept(SCROLL_MOUNTED_MATCHLOCKMAN_3.get());
                // The priest sits between the mounted lines and the mount scrolls.
                output.accept(SCROLL_PRIEST.get());
                output.accept(SCROLL_HORSE.get());
                output.accept(SCROLL_HORSE_1.get());
                output.accept(SCROLL_HORSE_2.get());
                output.accept(SCROLL_HORSE_3.get());
                output.accept(SCROLL_CAMEL.get());
                output.accept(SCROLL_CAMEL_1.get());
                output.accept(SCROLL_CAMEL_2.get());
                output.accept(SCROLL_CAMEL_3.get());
                output.accept(SCROLL_SIEGE_ENGINEER.get());
                output.accept(SCROLL_SIEGE_ENGINEER_1.get());
                output.accept(SCROLL_SIEGE_ENGINEER_2.get());
                output.accept(SCROLL_SIEGE_ENGINEER_3.get());
                // The undead section starts here, listing zombies before skeletons, unlike the
                // declaration order.
                output.accept(SCROLL_ZOMBIE.get());
                output.accept(SCROLL_ZOMBIE_1.get());
                output.accept(SCROLL_ZOMBIE_2.get());
                output.accept(SCROLL_ZOMBIE_3.get());
                output.accept(SCROLL_FAST_ZOMBIE.get());
                output.accept(SCROLL_FAST_ZOMBIE_1.get());
                output.accept(SCROLL_FAST_ZOMBIE_2.get());
                output.accept(SCROLL_FAST_ZOMBIE_3.get());
                // The giant sits between the zombie lines and the skeleton lines.
                output.accept(SCROLL_GIANT_4.get());
                output.accept(SCROLL_SKELETON.get());
                output.accept(SCROLL_SKELETON_1.get());
                output.accept(SCROLL_SKELETON_2.get());
                output.accept(SCROLL_SKELETON_3.get());
                output.accept(SCROLL_SKELETON_ARCHER.get());
                output.accept(SCROLL_SKELETON_ARCHER_1.get());
                output.accept(SCROLL_SKELETON_ARCHER_2.get());
                output.accept(SCROLL_SKELETON_ARCHER_3.get());
                output.accept(SCROLL_SKELETON_LIGHT_CAVALRY.get());
                output.accept(SCROLL_SKELETON_LIGHT_CAVALRY_1.get());
                output.accept(SCROLL_SKELETON_LIGHT_CAVALRY_2.get());
                output.accept(SCROLL_SKELETON_LIGHT_CAVALRY_3.get());
                output.accept(SCROLL_SKELETON_MOUNTED_ARCHER.get());
                output.accept(SCROLL_SKELETON_MOUNTED_ARCHER_1.get());
                output.accept(SCROLL_SKELETON_MOUNTED_ARCHER_2.get());
                output.accept(SCROLL_SKELETON_MOUNTED_ARCHER_3.get());
                output.accept(SCROLL_WITHER_SKELETON.get());
                output.accept(SCROLL_WITHER_SKELETON_1.get());
                output.accept(SCROLL_WITHER_SKELETON_2.get());
                output.accept(SCROLL_WITHER_SKELETON_3.get());
                output.accept(SCROLL_SKELETON_HORSE.get());
                output.accept(SCROLL_SKELETON_HORSE_1.get());
                output.accept(SCROLL_SKELETON_HORSE_2.get());
                output.accept(SCROLL_SKELETON_HORSE_3.get());
                output.accept(SCROLL_SKELETON_SIEGE_ENGINEER.get());
                output.accept(SCROLL_SKELETON_SIEGE_ENGINEER_1.get());
                output.accept(SCROLL_SKELETON_SIEGE_ENGINEER_2.get());
                output.accept(SCROLL_SKELETON_SIEGE_ENGINEER_3.get());
                // The bandit scrolls are listed in a different order from their declarations; for
                // example, the siege engineer, declared second, comes last.
                output.accept(SCROLL_BANDIT_SOLDIER.get());
                output.accept(SCROLL_ELITE_BANDIT_SOLDIER_1.get());
                output.accept(SCROLL_BANDIT_ARCHER.get());
                output.accept(SCROLL_BANDIT_CROSSBOWMAN.get());
                output.accept(SCROLL_BANDIT_HANDGONNE_MAN_1.get());
                output.accept(SCROLL_BANDIT_SHIELD_AXEMAN_1.get());
                output.accept(SCROLL_BANDIT_MATCHLOCK_MAN_2.get());
                output.accept(SCROLL_BANDIT_RAIDER_2.get());
                output.accept(SCROLL_BANDIT_EXECUTIONER_2.get());
                output.accept(SCROLL_BANDIT_KNIFE_THROWER_2.get());
                output.accept(SCROLL_BANDIT_DEMOLITIONIST_2.get());
                output.accept(SCROLL_BANDIT_WAR_HOUND_1.get());
                output.accept(SCROLL_BANDIT_BEASTMASTER_3.get());
                output.accept(SCROLL_BANDIT_CAVALRY_1.get());
                output.accept(SCROLL_BANDIT_MOUNTED_ARCHER_1.get());
                output.accept(SCROLL_BANDIT_SIEGE_ENGINEER_2.get());
                // The desert raider troop scrolls at level 0 come first, followed by the special
                // units and the tiered raider and camel lines.
                output.accept(SCROLL_DESERT_RAIDER_SOLDIER.get());
                output.accept(SCROLL_DESERT_RAIDER_SHIELDMAN.get());
                output.accept(SCROLL_DESERT_RAIDER_SPEAR_MAN.get());
                output.accept(SCROLL_DESERT_RAIDER_ARCHER.get());
                output.accept(SCROLL_DESERT_RAIDER_CROSSBOWMAN.get());
                output.accept(SCROLL_DESERT_RAIDER_HANDGONNE_MAN.get());
                output.accept(SCROLL_DESERT_RAIDER_MATCHLOCK_MAN.get());
                output.accept(SCROLL_DESERT_RAIDER_WARRIOR.get());
                output.accept(SCROLL_DESERT_RAIDER_SAND_DANCER.get());
                // Five desert raider scrolls use the spoiler helper: the assassin and commander
                // here, and the boss, golden cavalry and assassin chief further down.
                output.accept(createSpoilerAwareCreativeStack(SCROLL_DESERT_RAIDER_ASSASSIN.get()));
                output.accept(createSpoilerAwareCreativeStack(SCROLL_DESERT_RAIDER_COMMANDER.get()));
                output.accept(SCROLL_DESERT_RAIDER_1.get());
                output.accept(SCROLL_DESERT_RAIDER_2.get());
                output.accept(SCROLL_DESERT_RAIDER_3.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_LANCER_1.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_LANCER_2.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_LANCER_3.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_ARCHER_1.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_ARCHER_2.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_ARCHER_3.get());
                output.accept(SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY.get());
                output.accept(SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY_3.get());
                output.accept(createSpoilerAwareCreativeStack(SCROLL_DESERT_RAIDER_BOSS.get()));
                output.accept(createSpoilerAwareCreativeStack(SCROLL_DESERT_RAIDER_GOLDEN_CAVALRY.get()));
                output.accept(createSpoilerAwareCreativeStack(SCROLL_DESERT_RAIDER_ASSASSIN_CHIEF.get()));
                // The desert raider siege engineer closes the desert section, after the
                // spoiler-wrapped entries.
                output.accept(SCROLL_DESERT_RAIDER_SIEGE_ENGINEER_2.get());
                // The wood elves are listed as warrior, archer and siege engineer, while the
                // declarations put the siege engineer second.
                output.accept(SCROLL_WOOD_ELF_WARRIOR_2.get());
                output.accept(SCROLL_WOOD_ELF_ARCHER_2.get());
                output.accept(SCROLL_WOOD_ELF_SIEGE_ENGINEER_2.get());
                // The siege engine scrolls put the bombard before the culverin here, the reverse
                // of their declaration order.
                output.accept(CANNON.get());
                output.accept(BOMBARD.get());
                output.accept(CULVERIN.get());
                output.accept(GREAT_BOMBARD.get());
                output.accept(MANGONELS.get());
                output.accept(TREBUCHETS.get());
                output.accept(SPRINGALD.get());
                output.accept(RIBAULDEQUIN.get());
                output.accept(NEST_OF_BEES.get());
                output.accept(BATTERING_RAM.get());
                output.accept(SIEGE_TOWER.get());
                // The worker scrolls come in declaration order, followed by the transport order
                // and the two tool items.
                output.accept(LUMBERJACK_SCROLL.get());
                output.accept(FARMER_SCROLL.get());
                output.accept(BREEDER_SCROLL.get());
                output.accept(MINER_SCROLL.get());
                output.accept(FISHER_SCROLL.get());
                output.accept(PORTER_SCROLL.get());
                output.accept(CRAFTSMAN_SCROLL.get());
                output.accept(TRANSPORT_ORDER.get());
                output.accept(BUILDING_TOOL.get());
                output.accept(LOOT_TABLE_TOOL.get());
                // These block items come from ModBlocks rather than ITEMS, so they are registered
                // there and only listed here. Like the items, their holders are read when the tab
                // is built, after registration.
                output.accept(ModBlocks.LUMBER_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.FARMING_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.MINING_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.BREEDING_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.FISHING_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.TRANSPORT_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.CRAFTING_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.WAREHOUSE_CONTROL_ITEM.get());
                output.accept(ModBlocks.WAREHOUSE_STORAGE_ITEM.get());
                output.accept(ModBlocks.SUPPLY_POINT_ITEM.get());
                output.accept(ModBlocks.SPAWN_POINT_ITEM.get());
                output.accept(ModBlocks.PLACEHOLDER_BLOCK_ITEM.get());
            }).build());

    /**
     * Returns the stack the tab should show for an already registered item, leaving the choice to
     * SpoilerProtectionRegistry.createCreativeStack, which receives the item followed by the item
     * placeholder and scroll placeholders 1 to 4. It calls get() on each placeholder holder, so it
     * must run after item registration. It is called only from inside displayItems, which runs
     * after registration.
     */
    private static ItemStack createSpoilerAwareCreativeStack(Item item) {
        return SpoilerProtectionRegistry.createCreativeStack(item,
                SPOILER_ITEM_UNKNOWN.get(),
                SPOILER_SCROLL_UNKNOWN_1.get(),
                SPOILER_SCROLL_UNKNOWN_2.get(),
                SPOILER_SCROLL_UNKNOWN_3.get(),
                SPOILER_SCROLL_UNKNOWN_4.get());
    }

    /**
     * Must be called with the mod's event bus before the registry events fire. Until then neither
     * register listens, none of the factories above run, and every get() fails.
     */
    public static void register(IEventBus bus) {
        // Items and tabs are separate registries, and each register listens for its own
        // registration event.
        ITEMS.register(bus);
        // The tab's display lambda reads item holders, which works because tab contents are built
        // after item registration.
        TABS.register(bus);
    }
}
