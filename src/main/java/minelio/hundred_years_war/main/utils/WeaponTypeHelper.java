/*
 * Sorts item stacks into weapon families (sword, axe, bow, crossbow, pike, lance, shield,
 * two-handed) for vanilla items, this mod's own items and items from other mods. Each predicate
 * runs its checks in order, Java type checks first, then item tags, then substring matches on the
 * registry id, and returns on the first hit; the public predicates return false for an empty
 * stack. Items from the namespace in MAGISTU_ARMORY_NAMESPACE are inspected only by reflection,
 * matched by class and member names. Those lookups, misses included, are kept in static per-class
 * maps shared by every caller. isSameWeaponType combines the single-family predicates.
 */
package minelio.hundred_years_war.main.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;

import minelio.hundred_years_war.main.item.PikeItem;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * 武器类型辅助工具类
 * 用于检测物品类型，特别是针对其他模组的剑类武器
 */
public class WeaponTypeHelper {

    /**
     * Compared against the namespace of the registry key; matching by strings lets these checks
     * run without a compile-time dependency on that mod's classes.
     */
    private static final String MAGISTU_ARMORY_NAMESPACE = "magistuarmory";
    /**
     * Fully qualified class name compared against each class in an item's superclass chain.
     */
    private static final String MAGISTU_ARMORY_LANCE_CLASS = "com.magistuarmory.item.LanceItem";
    private static final String MAGISTU_ARMORY_WEAPON_TYPE_FIELD = "type";
    /**
     * Lower-case substrings searched anywhere in an item's registry path; a hit only counts when
     * the stack also has a main-hand attack-damage modifier.
     */
    private static final String[] TWO_HANDED_ITEM_PATH_KEYWORDS = {
            "two_handed", "twohanded",
            "greatsword", "bastardsword", "bastard_sword", "claymore", "zweihander",
            "flamebladedsword", "flame_blade",
            "lochaber", "halberd", "concavehalberd", "lucernhammer", "lucerne_hammer", "guisarme", "ranseur", "ahlspiess",
            "estoc", "noble_sword",
            "pike", "glaive", "polearm",
            "great_axe", "greataxe", "scythe",
            "nodachi", "tachi"
    };

    /**
     * Per-class caches keyed by the item's runtime class; a cached false or Optional.empty()
     * records a failed lookup, so reflection for that class is not repeated.
     */
    private static final Map<Class<?>, Boolean> MAGISTU_ARMORY_LANCE_CLASS_CACHE = new HashMap<>();
    private static final Map<Class<?>, Optional<Field>> MAGISTU_ARMORY_WEAPON_TYPE_FIELD_CACHE = new HashMap<>();
    private static final Map<Class<?>, Optional<Method>> MAGISTU_ARMORY_TWO_HANDED_METHOD_CACHE = new HashMap<>();
    /**
     * Found setRaised methods go here and classes without one go in the set below, because a null
     * from Map.get could not tell "no method" apart from "not yet looked up".
     */
    private static final Map<Class<?>, Method> MAGISTU_ARMORY_SET_RAISED_CACHE = new HashMap<>();
    private static final Set<Class<?>> MAGISTU_ARMORY_SET_RAISED_MISSING = new HashSet<>();

    /**
     * 获取物品的注册名
     */
    public static String getItemRegistryName(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return null;
        }
        // ResourceLocation.toString gives namespace:path, e.g. minecraft:iron_sword, so the
        // substring checks in the predicates below can match either part.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        return itemId != null ? itemId.toString() : null;
    }

    /**
     * 获取物品所属命名空间
     */
    public static String getItemNamespace(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return null;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        return itemId != null ? itemId.getNamespace() : null;
    }

    /**
     * 获取物品路径
     */
    public static String getItemPath(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return null;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        return itemId != null ? itemId.getPath() : null;
    }

    /**
     * 检测物品是否是剑类武器
     * 支持原版剑、其他模组的剑类武器和镰刀剑
     */
    public static boolean isSwordLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        // 检查是否是PikeItem，如果是则不应该被判定为剑
        Item item = itemStack.getItem();
        // The PikeItem exclusion keeps pikes out of this branch only; a pike can still pass
        // through the tag or registry-name checks below.
        if (item instanceof SwordItem && !(item instanceof PikeItem)) {
            return true;
        }

        // 检查是否是镰刀剑或刺剑武器
        if (isSickleSwordLikeWeapon(itemStack) || isRapierLikeWeapon(itemStack)) {
            return true;
        }

        // 检查标签
        if (itemStack.is(ItemTags.SWORDS)) {
            return true;
        }

        // 检查常见的剑类武器注册名模式
        String registryName = getItemRegistryName(itemStack);
        if (registryName != null) {
            // TConstruct 剑类武器
            if (registryName.contains("tconstruct") &&
                (registryName.contains("sword") || registryName.contains("blade"))) {
                return true;
            }

            // Tetra 剑类武器
            if ("tetra:modular_sword".equals(registryName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检测物品是否是镰刀剑武器
     */
    public static boolean isSickleSwordLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        String registryName = getItemRegistryName(itemStack);
        // Case-sensitive substring test on the full id, in any namespace.
        return registryName != null && registryName.contains("sickle_sword");
    }

    /**
     * 检测物品是否是刺剑类武器（Rapier系列）
     */
    public static boolean isRapierLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        String registryName = getItemRegistryName(itemStack);
        return registryName != null && registryName.contains("rapier");
    }

    /**
     * 检测物品是否是斧类武器
     * 支持原版和其他模组的斧类武器
     */
    public static boolean isAxeLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        // 检查原版斧
        Item item = itemStack.getItem();
        if (item instanceof AxeItem) {
            return true;
        }

        // 检查标签
        if (itemStack.is(ItemTags.AXES)) {
            return true;
        }

        // 检查常见的斧类武器注册名模式
        String registryName = getItemRegistryName(itemStack);
        if (registryName != null) {
            // TConstruct 斧类武器
            if (registryName.contains("tconstruct") &&
                registryName.contains("axe") && !registryName.contains("pickaxe")) {
                return true;
            }

            // Tetra 斧类武器
            if ("tetra:modular_double".equals(registryName) ||
                "tetra:modular_single".equals(registryName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检测物品是否是弓/投射器类武器
     * 支持：弓及除原版弩以外的投射武器
     */
    public static boolean isBowLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        // 检查是否是弓类武器
        Item item = itemStack.getItem();
        if (item instanceof BowItem) {
            return true;
        }

        // 检查是否是非弩的投射武器
        if (item instanceof ProjectileWeaponItem && !(item instanceof CrossbowItem)) {
            return true;
        }

        // 检查常见的弓类武器注册名模式
        String registryName = getItemRegistryName(itemStack);
        if (registryName != null) {
            // TConstruct 弓类武器
            if (registryName.contains("tconstruct") &&
                (registryName.contains("bow") || registryName.contains("crossbow"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检测物品是否是弩类武器
     */
    public static boolean isCrossbowLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        // 检查是否是弩类武器
        Item item = itemStack.getItem();
        if (item instanceof CrossbowItem) {
            return true;
        }

        // 检查常见的弩类武器注册名模式
        String registryName = getItemRegistryName(itemStack);
        if (registryName != null) {
            // TConstruct 弩类武器
            if (registryName.contains("tconstruct") &&
                registryName.contains("crossbow")) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检测物品是否是矛类武器
     * 支持：PikeItem
     */
    public static boolean isPikeLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        // 检查是否是 PikeItem
        Item item = itemStack.getItem();
        if (item instanceof PikeItem) {
            return true;
        }

        return false;
    }

    /**
     * 检测物品是否是长矛类武器
     * 支持：木质、铁质、金质、钻石等各种材质的长矛
     */
    public static boolean isLanceLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        // 首先检查是否是我们自己的 LanceItem 类型
        boolean isLance = itemStack.is(HywItemRegistry.WOODEN_LANCE.get()) ||
                         itemStack.is(HywItemRegistry.IRON_LANCE.get()) ||
                         itemStack.is(HywItemRegistry.GOLDEN_LANCE.get()) ||
                         itemStack.is(HywItemRegistry.DIAMOND_LANCE.get());

        if (isLance) {
            return true;
        }

        if (isMagistuarmoryLance(itemStack)) {
            return true;
        }

        // 通过命名空间和注册名检测其他模组的长矛
        // 比如 TConstruct 的矛等
        String registryName = getItemRegistryName(itemStack);
        if (registryName != null) {
            // TConstruct 矛类武器
            if (registryName.contains("tconstruct") &&
                registryName.contains("lance")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMagistuarmoryLance(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        // Class-hierarchy test first; the id test below also catches lance-named items of that
        // namespace whose class does not descend from the lance class.
        if (isMagistuarmoryLanceClass(itemStack.getItem().getClass())) {
            return true;
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        return itemId != null
                && MAGISTU_ARMORY_NAMESPACE.equals(itemId.getNamespace())
                && itemId.getPath().contains("lance");
    }

    /**
     * Puts a recognised lance held in the main hand into its raised state by calling the item's
     * own setRaised(LivingEntity, boolean) through reflection. Only the Item is compared with the
     * main hand, so another stack of the same item still proceeds.
     */
    public static void ensureMagistuarmoryLanceRaised(ItemStack itemStack, LivingEntity holder) {
        if (holder == null || itemStack.isEmpty() || !isMagistuarmoryLance(itemStack)) {
            return;
        }

        ItemStack mainHandStack = holder.getMainHandItem();
        if (mainHandStack.isEmpty() || mainHandStack.getItem() != itemStack.getItem()) {
            return;
        }

        // An integer raised tag equal to 1 means it is already raised, so the reflective call is
        // skipped; the tag is read from the main-hand stack, not from the stack passed in.
        if (ItemStackNbtCompat.hasTag(mainHandStack)) {
            CompoundTag tag = ItemStackNbtCompat.getTag(mainHandStack);
            if (tag != null && tag.contains("raised") && tag.getInt("raised") == 1) {
                return;
            }
        }

        Class<?> itemClass = itemStack.getItem().getClass();
        Method method = MAGISTU_ARMORY_SET_RAISED_CACHE.get(itemClass);
        if (method == null && !MAGISTU_ARMORY_SET_RAISED_MISSING.contains(itemClass)) {
            try {
                // getMethod finds public methods only, inherited ones included; a miss puts the
                // class in the missing set, so later calls return at once.
                method = itemClass.getMethod("setRaised", LivingEntity.class, boolean.class);
            } catch (NoSuchMethodException ignored) {
                method = null;
            }
            if (method != null) {
                MAGISTU_ARMORY_SET_RAISED_CACHE.put(itemClass, method);
            } else {
                MAGISTU_ARMORY_SET_RAISED_MISSING.add(itemClass);
            }
        }
        if (method == null) {
            return;
        }

        try {
            // Invoked on the Item instance with true; any exception from the call is swallowed, so
            // a failing setRaised never reaches the caller.
            method.invoke(itemStack.getItem(), holder, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks from the runtime class up through getSuperclass until null, comparing names, so
     * subclasses of the lance class match too; the answer is cached for the starting class, e.g. a
     * class two levels below it is cached as true after one walk.
     */
    private static boolean isMagistuarmoryLanceClass(Class<?> itemClass) {
        Boolean cached = MAGISTU_ARMORY_LANCE_CLASS_CACHE.get(itemClass);
        if (cached != null) {
            return cached;
        }

        Class<?> currentClass = itemClass;
        while (currentClass != null) {
            if (MAGISTU_ARMORY_LANCE_CLASS.equals(currentClass.getName())) {
                MAGISTU_ARMORY_LANCE_CLASS_CACHE.put(itemClass, true);
                return true;
            }
            currentClass = currentClass.getSuperclass();
        }

        MAGISTU_ARMORY_LANCE_CLASS_CACHE.put(itemClass, false);
        return false;
    }
    
    /**
     * 检测物品是否是盾牌或盾牌类武器
     * 支持：原版盾牌、TConstruct盾牌
     */
    public static boolean isShieldLikeItem(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        // 检查原版盾牌
        Item item = itemStack.getItem();
        if (item instanceof ShieldItem) {
            return true;
        }

        // 检查TConstruct盾牌
        String registryName = getItemRegistryName(itemStack);
        if (registryName != null) {
            // TConstruct 盾牌类物品
            if (registryName.contains("tconstruct") &&
                registryName.contains("shield")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks in order: the reflective two-handed flag for that namespace, then any PikeItem, then
     * a path keyword backed by an attack-damage modifier. For example, the path iron_halberd
     * contains halberd and gives true if the item grants main-hand attack damage, and false if it
     * does not.
     */
    public static boolean isTwoHandedWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        if (isMagistuarmoryTwoHandedWeapon(itemStack)) {
            return true;
        }

        if (isPikeLikeWeapon(itemStack)) {
            return true;
        }

        String itemPath = getItemPath(itemStack);
        if (itemPath == null) {
            return false;
        }

        // Locale.ROOT keeps lower-casing independent of the default locale.
        String normalizedPath = itemPath.toLowerCase(Locale.ROOT);
        for (String keyword : TWO_HANDED_ITEM_PATH_KEYWORDS) {
            // The modifier check runs only after a keyword hit; the first keyword that hits with
            // damage present returns true.
            if (normalizedPath.contains(keyword) && hasAttackDamageAttribute(itemStack)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the item's type field, searched up the class chain, then calls getTwoHanded() on the
     * object it holds. A Number above zero means two-handed, so 1 or 2 give true, while 0, a
     * negative value, null, a non-number or any reflective failure give false.
     */
    private static boolean isMagistuarmoryTwoHandedWeapon(ItemStack itemStack) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        if (itemId == null || !MAGISTU_ARMORY_NAMESPACE.equals(itemId.getNamespace())) {
            return false;
        }

        // computeIfAbsent stores Optional.empty() as well, so a class without the field is
        // searched only once.
        Optional<Field> typeField = MAGISTU_ARMORY_WEAPON_TYPE_FIELD_CACHE.computeIfAbsent(
            itemStack.getItem().getClass(),
            itemClass -> findField(itemClass, MAGISTU_ARMORY_WEAPON_TYPE_FIELD));

        if (typeField.isEmpty()) {
            return false;
        }

        try {
            Object weaponType = typeField.get().get(itemStack.getItem());
            if (weaponType == null) {
                return false;
            }

            // Cached by the runtime class of the type value rather than by the item class.
            Optional<Method> getTwoHanded = MAGISTU_ARMORY_TWO_HANDED_METHOD_CACHE.computeIfAbsent(
                weaponType.getClass(),
                typeClass -> findNoArgMethod(typeClass, "getTwoHanded"));

            if (getTwoHanded.isEmpty()) {
                return false;
            }

            Object value = getTwoHanded.get().invoke(weaponType);
            return value instanceof Number number && number.intValue() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * getDeclaredField also sees private fields and the search climbs superclasses on a miss, so
     * the declaration nearest the starting class wins. Any other failure, such as setAccessible
     * being refused, ends the search with empty.
     */
    private static Optional<Field> findField(Class<?> itemClass, String fieldName) {
        Class<?> current = itemClass;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return Optional.of(field);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (Exception ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    private static Optional<Method> findNoArgMethod(Class<?> typeClass, String methodName) {
        try {
            // getMethod returns public methods only, inherited ones included; any exception, not
            // only a missing method, yields empty.
            Method method = typeClass.getMethod(methodName);
            method.setAccessible(true);
            return Optional.of(method);
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * 判断两个物品是否属于相同的武器类型
     */
    public static boolean isSameWeaponType(ItemStack item1, ItemStack item2) {
        // Two stacks match when both pass the same family predicate, tested in this order. For
        // example, for a SwordItem and a PikeItem the sword check fails on the pike and the pike
        // check fails on the sword, so the result is false unless a later family accepts both.
        if (item1.isEmpty() || item2.isEmpty()) {
            return false;
        }

        // 剑类武器
        if (isSwordLikeWeapon(item1) && isSwordLikeWeapon(item2)) {
            return true;
        }

        // 矛类武器 (PikeItem)
        if (isPikeLikeWeapon(item1) && isPikeLikeWeapon(item2)) {
            return true;
        }

        // 弓类武器
        if (isBowLikeWeapon(item1) && isBowLikeWeapon(item2)) {
            return true;
        }

        // 斧类武器
        if (isAxeLikeWeapon(item1) && isAxeLikeWeapon(item2)) {
            return true;
        }

        // 弩类武器
        if (isCrossbowLikeWeapon(item1) && isCrossbowLikeWeapon(item2)) {
            return true;
        }

        // 长矛类武器
        if (isLanceLikeWeapon(item1) && isLanceLikeWeapon(item2)) {
            return true;
        }

        // 盾牌类武器
        if (isShieldLikeItem(item1) && isShieldLikeItem(item2)) {
            return true;
        }

        return false;
    }

    /**
     * 检查物品在主手时是否有攻击伤害属性修饰符
     */
    private static boolean hasAttackDamageAttribute(ItemStack itemStack) {
        try {
            // A one-element array lets the lambda set a flag in this method; only MAINHAND
            // modifiers are visited, and any exception counts as no attack damage.
            boolean[] hasAttackDamage = {false};
            itemStack.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                if (attribute.equals(Attributes.ATTACK_DAMAGE)) {
                    hasAttackDamage[0] = true;
                }
            });
            return hasAttackDamage[0];
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检测物品是否是镐、铲、锄等工具类物品（非武器）
     */
    private static boolean isToolLikeItem(ItemStack itemStack) {
        // DiggerItem covers the vanilla digging tools; the tag checks add any item tagged as a
        // pickaxe, shovel or hoe.
        Item item = itemStack.getItem();

        // 检查原版工具
        if (item instanceof DiggerItem) {
            return true;
        }

        // 检查标签
        if (itemStack.is(ItemTags.PICKAXES) ||
            itemStack.is(ItemTags.SHOVELS) ||
            itemStack.is(ItemTags.HOES)) {
            return true;
        }

        return false;
    }
}
