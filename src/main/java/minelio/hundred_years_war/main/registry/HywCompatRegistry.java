/*
 * Registers optional entity types and their spawn scrolls, but only for the companion mods
 * "irons_spellbooks" and "tacz", and only if they are detected when the class is first
 * initialized. The static fields decide once whether each mod is present and then queue deferred
 * registrations, or leave the field null when the mod is absent. Every getter and event handler
 * checks for that null. register must be called with the mod event bus so the deferred registers
 * take effect and the static handlers below receive attribute-creation and creative-tab events.
 * When the tab is built, the tacz scrolls go at the top and the mage scrolls go after existing
 * siege-engineer scrolls.
 */
package minelio.hundred_years_war.main.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.entity.entities.HywSkeletonMageEntity;
import minelio.hundred_years_war.main.entity.entities.HywWitherSkeletonMageEntity;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.entity.entities.TaczCtEntity;
import minelio.hundred_years_war.main.entity.entities.TaczMercenaryEntity;
import minelio.hundred_years_war.main.entity.entities.TaczSecurityGuardEntity;
import minelio.hundred_years_war.main.entity.entities.TaczTEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditMageEntity;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfMageEntity;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.item.BaseScrollItem;

public final class HywCompatRegistry {
    /**
     * These flags must stay declared above the registration fields. Static initializers run top to
     * bottom, and because these values come from a method call they are not compile-time
     * constants. A field placed earlier would read them as false and silently skip its
     * registration.
     */
    private static final boolean IRONS_SPELLBOOKS_LOADED = isCompatModPresent("irons_spellbooks");
    private static final boolean TACZ_LOADED = isCompatModPresent("tacz");

    /**
     * Both registers use the same namespace that dataFixerId prefixes. Entries queued here do
     * nothing until register attaches the registers to the mod event bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "hundred_years_war");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "hundred_years_war");

    /**
     * The ternary queues the entity type only when the spellbooks mod is present; otherwise the
     * field is null, which every later check treats as "absent". The builder lambda is not run
     * here; it runs when the entity-type registry is populated.
     */
    private static final Supplier<EntityType<IronMageEntity>> IRON_MAGE = IRONS_SPELLBOOKS_LOADED ? ENTITY_TYPES.register("iron_mage", () ->
            EntityType.Builder.of(IronMageEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("iron_mage"))
    ) : null;
    /**
     * The scroll gets the entity supplier rather than the type itself, because the type does not
     * exist yet during class initialization. Tier 0 is recorded for this entity when the scroll
     * item is built.
     */
    private static final Supplier<Item> SCROLL_IRON_MAGE = IRONS_SPELLBOOKS_LOADED ? createScrollItem("scroll_mage", IRON_MAGE, 0) : null;

    private static final Supplier<EntityType<HywSkeletonMageEntity>> HYW_SKELETON_MAGE = IRONS_SPELLBOOKS_LOADED ? ENTITY_TYPES.register("hyw_skeleton_mage", () ->
            EntityType.Builder.of(HywSkeletonMageEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("hyw_skeleton_mage"))
    ) : null;
    private static final Supplier<Item> SCROLL_SKELETON_MAGE = IRONS_SPELLBOOKS_LOADED ? createScrollItem("scroll_skeleton_mage", HYW_SKELETON_MAGE, 0) : null;

    /**
     * Unlike the other units, this one is 2.4 tall instead of 1.8 and is fire immune.
     */
    private static final Supplier<EntityType<HywWitherSkeletonMageEntity>> HYW_WITHER_SKELETON_MAGE = IRONS_SPELLBOOKS_LOADED ? ENTITY_TYPES.register("hyw_wither_skeleton_mage", () ->
            EntityType.Builder.of(HywWitherSkeletonMageEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 2.4f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(dataFixerId("hyw_wither_skeleton_mage"))
    ) : null;
    private static final Supplier<Item> SCROLL_WITHER_SKELETON_MAGE = IRONS_SPELLBOOKS_LOADED ? createScrollItem("scroll_wither_skeleton_mage", HYW_WITHER_SKELETON_MAGE, 0) : null;

    private static final Supplier<EntityType<BanditMageEntity>> BANDIT_MAGE = IRONS_SPELLBOOKS_LOADED ? ENTITY_TYPES.register("bandit_mage", () ->
            EntityType.Builder.of(BanditMageEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_mage"))
    ) : null;
    private static final Supplier<Item> SCROLL_BANDIT_MAGE = IRONS_SPELLBOOKS_LOADED ? createScrollItem("scroll_bandit_mage", BANDIT_MAGE, 0) : null;

    private static final Supplier<EntityType<WoodElfMageEntity>> WOOD_ELF_MAGE = IRONS_SPELLBOOKS_LOADED ? ENTITY_TYPES.register("wood_elf_mage", () ->
            EntityType.Builder.of(WoodElfMageEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("wood_elf_mage"))
    ) : null;
    /**
     * This is the only scroll here with a non-zero tier (2), which matches the "_2" suffix in its
     * id. The same tier is written to UnitTierRegistry for the wood elf mage type.
     */
    private static final Supplier<Item> SCROLL_WOOD_ELF_MAGE = IRONS_SPELLBOOKS_LOADED ? createScrollItem("scroll_wood_elf_mage_2", WOOD_ELF_MAGE, 2) : null;

    /**
     * The four tacz entries depend only on TACZ_LOADED, so either mod's content can be registered
     * without the other.
     */
    private static final Supplier<EntityType<TaczSecurityGuardEntity>> TACZ_SECURITY_GUARD = TACZ_LOADED ? ENTITY_TYPES.register("tacz_security_guard", () ->
            EntityType.Builder.of(TaczSecurityGuardEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("tacz_security_guard"))
    ) : null;
    private static final Supplier<Item> SCROLL_TACZ_SECURITY_GUARD = TACZ_LOADED ? createScrollItem("scroll_tacz_security_guard", TACZ_SECURITY_GUARD, 0) : null;

    private static final Supplier<EntityType<TaczMercenaryEntity>> TACZ_MERCENARY = TACZ_LOADED ? ENTITY_TYPES.register("tacz_mercenary", () ->
            EntityType.Builder.of(TaczMercenaryEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("tacz_mercenary"))
    ) : null;
    private static final Supplier<Item> SCROLL_TACZ_MERCENARY = TACZ_LOADED ? createScrollItem("scroll_tacz_mercenary", TACZ_MERCENARY, 0) : null;

    private static final Supplier<EntityType<TaczCtEntity>> TACZ_CT = TACZ_LOADED ? ENTITY_TYPES.register("tacz_ct", () ->
            EntityType.Builder.of(TaczCtEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("tacz_ct"))
    ) : null;
    private static final Supplier<Item> SCROLL_TACZ_CT = TACZ_LOADED ? createScrollItem("scroll_tacz_ct", TACZ_CT, 0) : null;

    private static final Supplier<EntityType<TaczTEntity>> TACZ_T = TACZ_LOADED ? ENTITY_TYPES.register("tacz_t", () ->
            EntityType.Builder.of(TaczTEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("tacz_t"))
    ) : null;
    private static final Supplier<Item> SCROLL_TACZ_T = TACZ_LOADED ? createScrollItem("scroll_tacz_t", TACZ_T, 0) : null;

    private HywCompatRegistry() {
    }

    /**
     * The entity supplier is resolved inside the item factory, so the entity-type entry must
     * already be bound when the item registry runs this factory. Registering the tier with
     * UnitTierRegistry is a side effect of building the item, so nothing is recorded for these
     * types before item registration. Each scroll stacks to 1.
     */
    private static <T extends LivingEntity> Supplier<Item> createScrollItem(
            String id,
            Supplier<EntityType<T>> entityType,
            int tier
    ) {
        return ITEMS.register(id, () -> {
            EntityType<T> resolvedEntityType = entityType.get();
            UnitTierRegistry.registerTier(resolvedEntityType, tier);
            return new BaseScrollItem<>(
                    new Item.Properties().stacksTo(1),
                    resolvedEntityType,
                    tier
            );
        });
    }

    public static void register(IEventBus modEventBus) {
        // If neither mod is present, every field is null, so the registers and handlers would have
        // nothing to do; none of them is attached to the bus.
        if (!IRONS_SPELLBOOKS_LOADED && !TACZ_LOADED) {
            return;
        }
        ENTITY_TYPES.register(modEventBus);
        ITEMS.register(modEventBus);
        // Passing the class object subscribes its static @SubscribeEvent methods: attribute
        // creation and tab building.
        modEventBus.register(HywCompatRegistry.class);
    }

    /**
     * This getter and the others below return null when the owning mod is absent, so callers must
     * check. Otherwise they return the bound registry value.
     */
    public static EntityType<IronMageEntity> getIronMageEntityType() {
        return IRON_MAGE != null ? IRON_MAGE.get() : null;
    }

    public static Item getIronMageScroll() {
        return SCROLL_IRON_MAGE != null ? SCROLL_IRON_MAGE.get() : null;
    }

    public static EntityType<HywSkeletonMageEntity> getHywSkeletonMageEntityType() {
        return HYW_SKELETON_MAGE != null ? HYW_SKELETON_MAGE.get() : null;
    }

    public static Item getHywSkeletonMageScroll() {
        return SCROLL_SKELETON_MAGE != null ? SCROLL_SKELETON_MAGE.get() : null;
    }

    public static EntityType<HywWitherSkeletonMageEntity> getHywWitherSkeletonMageEntityType() {
        return HYW_WITHER_SKELETON_MAGE != null ? HYW_WITHER_SKELETON_MAGE.get() : null;
    }

    public static Item getHywWitherSkeletonMageScroll() {
        return SCROLL_WITHER_SKELETON_MAGE != null ? SCROLL_WITHER_SKELETON_MAGE.get() : null;
    }

    public static EntityType<BanditMageEntity> getBanditMageEntityType() {
        return BANDIT_MAGE != null ? BANDIT_MAGE.get() : null;
    }

    public static Item getBanditMageScroll() {
        return SCROLL_BANDIT_MAGE != null ? SCROLL_BANDIT_MAGE.get() : null;
    }

    public static EntityType<WoodElfMageEntity> getWoodElfMageEntityType() {
        return WOOD_ELF_MAGE != null ? WOOD_ELF_MAGE.get() : null;
    }

    public static Item getWoodElfMageScroll() {
        return SCROLL_WOOD_ELF_MAGE != null ? SCROLL_WOOD_ELF_MAGE.get() : null;
    }

    public static EntityType<TaczSecurityGuardEntity> getTaczSecurityGuardEntityType() {
        return TACZ_SECURITY_GUARD != null ? TACZ_SECURITY_GUARD.get() : null;
    }

    public static Item getTaczSecurityGuardScroll() {
        return SCROLL_TACZ_SECURITY_GUARD != null ? SCROLL_TACZ_SECURITY_GUARD.get() : null;
    }

    public static EntityType<TaczMercenaryEntity> getTaczMercenaryEntityType() {
        return TACZ_MERCENARY != null ? TACZ_MERCENARY.get() : null;
    }

    public static Item getTaczMercenaryScroll() {
        return SCROLL_TACZ_MERCENARY != null ? SCROLL_TACZ_MERCENARY.get() : null;
    }

    public static EntityType<TaczCtEntity> getTaczCtEntityType() {
        return TACZ_CT != null ? TACZ_CT.get() : null;
    }

    public static Item getTaczCtScroll() {
        return SCROLL_TACZ_CT != null ? SCROLL_TACZ_CT.get() : null;
    }

    public static EntityType<TaczTEntity> getTaczTEntityType() {
        return TACZ_T != null ? TACZ_T.get() : null;
    }

    public static Item getTaczTScroll() {
        return SCROLL_TACZ_T != null ? SCROLL_TACZ_T.get() : null;
    }

    /**
     * Each registered living entity type needs an attribute set. Every present type gets one here,
     * and the null checks mirror the conditional registration.
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        if (IRON_MAGE != null) {
            event.put(IRON_MAGE.get(), HywAttributes.buildBaseCombatAttributes(IronMageEntity.createIronMageAttributes()));
        }
        if (HYW_SKELETON_MAGE != null) {
            event.put(HYW_SKELETON_MAGE.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonMageEntity.createHywSkeletonMageAttributes()));
        }
        if (HYW_WITHER_SKELETON_MAGE != null) {
            event.put(HYW_WITHER_SKELETON_MAGE.get(), HywAttributes.buildBaseCombatAttributes(HywWitherSkeletonMageEntity.createHywWitherSkeletonMageAttributes()));
        }
        if (BANDIT_MAGE != null) {
            // The bandit and wood elf mages have no builders of their own. They reuse the iron
            // mage attributes, wrapped by the same base combat layer as the others.
            event.put(BANDIT_MAGE.get(), HywAttributes.buildBaseCombatAttributes(IronMageEntity.createIronMageAttributes()));
        }
        if (WOOD_ELF_MAGE != null) {
            event.put(WOOD_ELF_MAGE.get(), HywAttributes.buildBaseCombatAttributes(IronMageEntity.createIronMageAttributes()));
        }
        if (TACZ_SECURITY_GUARD != null) {
            event.put(TACZ_SECURITY_GUARD.get(), HywAttributes.buildBaseCombatAttributes(TaczSecurityGuardEntity.createTaczSecurityGuardAttributes()));
        }
        if (TACZ_MERCENARY != null) {
            event.put(TACZ_MERCENARY.get(), HywAttributes.buildBaseCombatAttributes(TaczMercenaryEntity.createTaczMercenaryAttributes()));
        }
        if (TACZ_CT != null) {
            event.put(TACZ_CT.get(), HywAttributes.buildBaseCombatAttributes(TaczCtEntity.createTaczCtAttributes()));
        }
        if (TACZ_T != null) {
            event.put(TACZ_T.get(), HywAttributes.buildBaseCombatAttributes(TaczTEntity.createTaczTAttributes()));
        }
    }

    @SubscribeEvent
    public static void buildCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        // This handler fires for every creative tab. The reference comparison limits insertion to
        // the mod's own tab.
        if (event.getTab() != HywItemRegistry.HYW_TAB.get()) {
            return;
        }

        // The top entries are added first. The anchored insertions that follow only look up
        // siege-engineer scrolls, which are unaffected by the top insertions.
        addCompatScrollsToTop(event);
        addAfterAnchor(event, HywItemRegistry.SCROLL_SIEGE_ENGINEER_3, SCROLL_IRON_MAGE);
        addAfterAnchor(
                event,
                HywItemRegistry.SCROLL_SKELETON_SIEGE_ENGINEER_3,
                SCROLL_SKELETON_MAGE,
                SCROLL_WITHER_SKELETON_MAGE
        );
        addAfterAnchor(event, HywItemRegistry.SCROLL_BANDIT_SIEGE_ENGINEER_2, SCROLL_BANDIT_MAGE);
        addAfterAnchor(event, HywItemRegistry.SCROLL_WOOD_ELF_SIEGE_ENGINEER_2, SCROLL_WOOD_ELF_MAGE);
    }

    /**
     * Each insertFirst pushes its stack in front of everything already there, so the calls run in
     * reverse. T, CT, mercenary, then security guard leaves the tab starting with security guard,
     * mercenary, CT, T. Absent scrolls are skipped without changing the order of the rest.
     */
    private static void addCompatScrollsToTop(BuildCreativeModeTabContentsEvent event) {
        if (SCROLL_TACZ_T != null) {
            event.insertFirst(new ItemStack(SCROLL_TACZ_T.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
        if (SCROLL_TACZ_CT != null) {
            event.insertFirst(new ItemStack(SCROLL_TACZ_CT.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
        if (SCROLL_TACZ_MERCENARY != null) {
            event.insertFirst(new ItemStack(SCROLL_TACZ_MERCENARY.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
        if (SCROLL_TACZ_SECURITY_GUARD != null) {
            event.insertFirst(new ItemStack(SCROLL_TACZ_SECURITY_GUARD.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    // Inserts the items in order after the anchor; without an anchor they are appended to the tab.
    @SafeVarargs
    private static void addAfterAnchor(
            BuildCreativeModeTabContentsEvent event,
            Supplier<Item> anchorItem,
            Supplier<Item>... items
    ) {
        // When the anchor supplier is null or its item is not among the tab's parent entries,
        // anchorStack is null, and every item is appended to the end of the tab instead.
        ItemStack anchorStack = anchorItem != null ? findExistingStack(event, anchorItem.get()) : null;
        ItemStack previousStack = anchorStack;
        for (Supplier<Item> itemObject : items) {
            // A null supplier means its mod is absent. Skipping it leaves previousStack unchanged,
            // so the next item still follows the last one actually inserted.
            if (itemObject == null) {
                continue;
            }
            Item item = itemObject.get();
            ItemStack newStack = new ItemStack(item);
            if (previousStack != null) {
                event.insertAfter(previousStack, newStack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            } else {
                event.accept(newStack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
            // Chaining onto the stack just inserted keeps the varargs order. For example, the
            // wither skeleton mage lands directly after the skeleton mage, which in turn follows
            // its siege-engineer anchor.
            previousStack = newStack;
        }
    }

    /**
     * This is a linear scan of the tab's current parent entries. It returns the first entry whose
     * item matches, which addAfterAnchor then uses as the insertion position, or null when there
     * is no match.
     */
    private static ItemStack findExistingStack(BuildCreativeModeTabContentsEvent event, Item item) {
        for (ItemStack stack : event.getParentEntries()) {
            if (stack.is(item)) {
                return stack;
            }
        }
        return null;
    }

    /**
     * Builds the namespaced id passed to EntityType.Builder.build. For example, "iron_mage"
     * becomes "hundred_years_war:iron_mage", the same namespace as the deferred registers.
     */
    private static String dataFixerId(String path) {
        return "hundred_years_war:" + path;
    }

    // Checks the loading mod list first, since the mod list may not be available yet during early class loading.
    private static boolean isCompatModPresent(String modId) {
        try {
            LoadingModList loadingModList = LoadingModList.get();
            // A null loading list or an unknown mod file falls through to the second lookup
            // instead of returning false.
            if (loadingModList != null && loadingModList.getModFileById(modId) != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Any Throwable from either lookup is swallowed. If both fail, the result is false,
            // and that mod's entities and scrolls are silently left out for the rest of the
            // session, because the flags are computed only once.
            return ModList.get().isLoaded(modId);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
