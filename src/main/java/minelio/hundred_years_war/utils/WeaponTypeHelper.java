/*
 * Sorts item stacks into weapon families (sword, axe, bow, crossbow, pike, lance and shield) and
 * reads the parts of their registry ids. Each family check rejects empty stacks, then tests the
 * item class or an item tag, and finally falls back to substring tests on the full id string when
 * that string contains "tconstruct". isSameWeaponType runs these checks on two stacks and reports
 * whether any family holds both. A stack can fall into more than one family, so the checks are not
 * mutually exclusive.
 */
package minelio.hundred_years_war.utils;

import com.google.common.collect.Multimap;

import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1766;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1819;
import net.minecraft.class_1829;
import net.minecraft.class_2960;
import net.minecraft.class_3489;
import net.minecraft.class_5134;
import net.minecraft.class_7923;

import minelio.hundred_years_war.item.PikeItem;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class WeaponTypeHelper {

    /**
     * 获取物品的注册表名称
     * @param itemStack 物品堆
     * @return 物品注册表名称，如果物品为空则返回null
     */
    public static String getItemRegistryName(class_1799 itemStack) {
        // Empty stacks give null; otherwise the id comes from a registry lookup of the stack's
        // item.
        if (itemStack.method_7960()) {
            return null;
        }

        class_2960 itemId = class_7923.field_41178.method_10221(itemStack.method_7909());
        return itemId != null ? itemId.toString() : null;
    }

    /**
     * 获取物品的命名空间
     * @param itemStack 物品堆
     * @return 物品命名空间，如果物品为空则返回null
     */
    public static String getItemNamespace(class_1799 itemStack) {
        if (itemStack.method_7960()) {
            return null;
        }

        class_2960 itemId = class_7923.field_41178.method_10221(itemStack.method_7909());
        return itemId != null ? itemId.method_12836() : null;
    }

    /**
     * 获取物品的路径（不含命名空间）
     * @param itemStack 物品堆
     * @return 物品路径，如果物品为空则返回null
     */
    public static String getItemPath(class_1799 itemStack) {
        if (itemStack.method_7960()) {
            return null;
        }

        class_2960 itemId = class_7923.field_41178.method_10221(itemStack.method_7909());
        return itemId != null ? itemId.method_12832() : null;
    }

    /**
     * 检查物品是否是剑类武器
     * 支持原版剑、Tinkers' Construct的short_sword、sword等
     * @param itemStack 物品堆
     * @return 如果是剑类武器返回true，否则返回false
     */
    public static boolean isSwordLikeWeapon(class_1799 itemStack) {
        if (itemStack.method_7960()) {
            return false;
        }

        class_1792 item = itemStack.method_7909();

        // 检查原版剑
        if (item instanceof class_1829 && !(item instanceof PikeItem)) {
            return true;
        }

        // 检查标签中的剑类
        if (itemStack.method_31573(class_3489.field_42611)) {
            return true;
        }

        // 检查Tinkers' Construct的剑类武器
        String itemName = getItemRegistryName(itemStack);
        // Both tests are plain substring checks on the whole id, so "tconstruct" may appear
        // anywhere in it; for example, "tconstruct:sword" matches, while an id without "sword" or
        // "blade" does not.
        if (itemName != null && itemName.contains("tconstruct")) {
            // Tinkers' Construct的short_sword、sword等
            if (itemName.contains("sword") || itemName.contains("blade")) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查物品是否是斧类武器
     * 支持原版斧、Tinkers' Construct的斧类等
     * @param itemStack 物品堆
     * @return 如果是斧类武器返回true，否则返回false
     */
    public static boolean isAxeLikeWeapon(class_1799 itemStack) {
        if (itemStack.method_7960()) {
            return false;
        }

        class_1792 item = itemStack.method_7909();

        // 检查原版斧
        if (item instanceof class_1743) {
            return true;
        }

        // 检查标签中的斧类
        if (itemStack.method_31573(class_3489.field_42612)) {
            return true;
        }

        // 检查Tinkers' Construct的斧类武器
        String itemName = getItemRegistryName(itemStack);
        if (itemName != null && itemName.contains("tconstruct")) {
            // Tinkers' Construct的斧类
            if (itemName.contains("axe") && !itemName.contains("pickaxe")) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查物品是否是弓类武器
     * 支持原版弓、Tinkers' Construct的弓等
     * @param itemStack 物品堆
     * @return 如果是弓类武器返回true，否则返回false
     */
    public static boolean isBowLikeWeapon(class_1799 itemStack) {
        if (itemStack.method_7960()) {
            return false;
        }

        class_1792 item = itemStack.method_7909();

        // 检查原版弓
        if (item instanceof class_1753) {
            return true;
        }

        // 检查其他远程武器（不含弩）
        if (item instanceof class_1811 && !(item instanceof class_1764)) {
            return true;
        }

        // 检查Tinkers' Construct的弓类武器
        String itemName = getItemRegistryName(itemStack);
        if (itemName != null && itemName.contains("tconstruct")) {
            // Tinkers' Construct的弓类
            if (itemName.contains("bow") || itemName.contains("crossbow")) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查物品是否是弩类武器
     * 支持原版弩、Tinkers' Construct的弩等
     * @param itemStack 物品堆
     * @return 如果是弩类武器返回true，否则返回false
     */
    public static boolean isCrossbowLikeWeapon(class_1799 itemStack) {
        if (itemStack.method_7960()) {
            return false;
        }

        class_1792 item = itemStack.method_7909();

        // 检查原版弩
        if (item instanceof class_1764) {
            return true;
        }

        // 检查Tinkers' Construct的弩类武器
        String itemName = getItemRegistryName(itemStack);
        if (itemName != null && itemName.contains("tconstruct")) {
            // Tinkers' Construct的弩类
            if (itemName.contains("crossbow")) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查物品是否是矛类武器
     * @param itemStack 物品堆
     * @return 如果是矛类武器返回true，否则返回false
     */
    public static boolean isPikeLikeWeapon(class_1799 itemStack) {
        if (itemStack.method_7960()) {
            return false;
        }

        // 检查是否是PikeItem
        class_1792 item = itemStack.method_7909();
        // Pikes are recognised only by class, with no tag or name fallback.
        if (item instanceof PikeItem) {
            return true;
        }

        return false;
    }

    /**
     * 检查物品是否是长矛类武器
     * @param itemStack 物品堆
     * @return 如果是长矛类武器返回true，否则返回false
     */
    public static boolean isLanceLikeWeapon(class_1799 itemStack) {
        if (itemStack.method_7960()) {
            return false;
        }

        // 检查是否是HywItemRegistry中的长矛
        boolean isLance = itemStack.method_31574(HywItemRegistry.WOODEN_LANCE) ||
               itemStack.method_31574(HywItemRegistry.IRON_LANCE) ||
               itemStack.method_31574(HywItemRegistry.GOLDEN_LANCE) ||
               itemStack.method_31574(HywItemRegistry.DIAMOND_LANCE);
        // The four lances from HywItemRegistry are matched by exact item, before the name
        // fallback.
        if (isLance) {
            return true;
        }

        // 检查Tinkers' Construct的长矛类武器
        String itemName = getItemRegistryName(itemStack);
        if (itemName != null && itemName.contains("tconstruct")) {
            // Tinkers' Construct的长矛类
            if (itemName.contains("lance")) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查物品是否是盾牌类物品
     * 支持原版盾牌和Tinkers' Construct的盾牌
     * @param itemStack 物品堆
     * @return 如果是盾牌类物品返回true，否则返回false
     */
    public static boolean isShieldLikeItem(class_1799 itemStack) {
        if (itemStack.method_7960()) {
            return false;
        }

        class_1792 item = itemStack.method_7909();

        // 检查原版盾牌
        if (item instanceof class_1819) {
            return true;
        }

        // 检查Tinkers' Construct的盾牌
        String itemName = getItemRegistryName(itemStack);
        if (itemName != null && itemName.contains("tconstruct")) {
            // Tinkers' Construct的盾牌类
            if (itemName.contains("shield")) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查两个物品是否属于同一类型的武器
     * @param item1 第一个物品堆
     * @param item2 第二个物品堆
     * @return 如果属于同一类型返回true，否则返回false
     */
    public static boolean isSameWeaponType(class_1799 item1, class_1799 item2) {
        // An empty stack on either side never matches.
        if (item1.method_7960() || item2.method_7960()) {
            return false;
        }

        // 检查剑类
        if (isSwordLikeWeapon(item1) && isSwordLikeWeapon(item2)) {
            return true;
        }

        // 检查矛类
        if (isPikeLikeWeapon(item1) && isPikeLikeWeapon(item2)) {
            return true;
        }

        // 检查弓类
        if (isBowLikeWeapon(item1) && isBowLikeWeapon(item2)) {
            return true;
        }

        // 检查斧类
        if (isAxeLikeWeapon(item1) && isAxeLikeWeapon(item2)) {
            return true;
        }

        // 检查弩类
        if (isCrossbowLikeWeapon(item1) && isCrossbowLikeWeapon(item2)) {
            return true;
        }

        // 检查长矛类
        if (isLanceLikeWeapon(item1) && isLanceLikeWeapon(item2)) {
            return true;
        }

        // 检查盾牌类
        if (isShieldLikeItem(item1) && isShieldLikeItem(item2)) {
            return true;
        }

        return false;
    }

    /**
     * 检查物品是否具有攻击伤害属性
     * 这是一个通用的方法，可以检测任何具有攻击伤害属性的物品
     * @param itemStack 物品堆
     * @return 如果物品具有攻击伤害属性返回true，否则返回false
     */
    private static boolean hasAttackDamageAttribute(class_1799 itemStack) {
        // Any exception from reading the modifiers is turned into false.
        try {
            // 获取物品的主手属性修饰符
            Multimap<class_1320, class_1322> attributes =
                itemStack.method_7926(class_1304.field_6173);

            // 检查是否包含攻击伤害属性
            return attributes.containsKey(class_5134.field_23721);
        } catch (Exception e) {
            // 如果出现异常，安全地返回false
            return false;
        }
    }

    /**
     * 检查物品是否是工具类物品（如镐子、锄头等）
     * 这些物品通常也具有攻击伤害属性
     * @param itemStack 物品堆
     * @return 如果是工具类物品返回true，否则返回false
     */
    private static boolean isToolLikeItem(class_1799 itemStack) {
        // Unlike the public checks, this does not test for an empty stack first.
        class_1792 item = itemStack.method_7909();

        // 检查原版工具
        if (item instanceof class_1766) {
            return true;
        }

        // 检查标签中的工具类
        if (itemStack.method_31573(class_3489.field_42614) || itemStack.method_31573(class_3489.field_42615) || itemStack.method_31573(class_3489.field_42613)) {
            return true;
        }

        return false;
    }
}
