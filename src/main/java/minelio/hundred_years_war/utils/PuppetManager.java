/*
 * Turns a player in game mode class_1934.field_9215 into a rider on a puppet entity. The puppet's
 * kind (melee, bow or crossbow) follows the first weapon found in the main hand or inventory, and
 * the puppet takes the player's position, facing, armor, offhand, weapon and mount. When the
 * weapon comes from an inventory slot, it is swapped into the main hand and the swap is recorded
 * in a static map keyed by player UUID. removePuppetForPlayer consumes that record through
 * restoreOriginalWeapon and hands the puppet's mount back to the player. Puppets are found again
 * by owner UUID within a box around the player, and PuppetStateHandler saves state before removal
 * and restores it after creation.
 */
package minelio.hundred_years_war.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1496;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_1934;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.puppets.BowPuppetEntity;
import minelio.hundred_years_war.entity.entities.puppets.CrossbowPuppetEntity;
import minelio.hundred_years_war.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.entity.entities.puppets.MeleePuppetEntity;
import minelio.hundred_years_war.registry.HywEntityRegistry;

public class PuppetManager {

    public enum PuppetType {
        MELEE,
        BOW,
        CROSSBOW
    }

    /**
     * 记录玩家的原始武器位置，用于恢复
     */
    private static final Map<UUID, WeaponSwapInfo> originalWeaponPositions = new HashMap<>();

    /**
     * Snapshot of one swap: copies of the main-hand stack before the swap and of the weapon moved
     * in, plus the slot the weapon came from, which then holds the old main-hand item.
     * originalWeaponPositions keeps one entry per player UUID, so a second swap before a restore
     * overwrites the first.
     */
    private static class WeaponSwapInfo {
        public final class_1799 originalMainHand;
        public final int weaponSlotIndex;
        public final class_1799 weapon;

        public WeaponSwapInfo(class_1799 originalMainHand, int weaponSlotIndex, class_1799 weapon) {
            this.originalMainHand = originalMainHand;
            this.weaponSlotIndex = weaponSlotIndex;
            this.weapon = weapon;
        }
    }

    /**
     * Returns null when the player's game mode is not field_9215 or no puppet could be built. A
     * puppet already found for this player is discarded first, so repeated calls replace rather
     * than add.
     */
    public static IPuppet createPuppetForPlayer(class_3222 player) {
        if (player.field_13974.method_14257() != class_1934.field_9215) {
            return null;
        }

        IPuppet existingPuppet = findPlayerPuppet(player);
        if (existingPuppet != null) {
            ((class_1297) existingPuppet).method_31472();
        }

        // 决定傀儡类型和主手武器
        PuppetTypeAndWeapon result = determinePuppetTypeAndSwapWeapon(player);
        // With no recognised weapon anywhere, puppetType is null and a melee puppet is made;
        // copyPlayerEquipmentToPuppet then leaves its main hand empty. This default also keeps the
        // switch in createPuppetByType from receiving null.
        PuppetType puppetType = result.puppetType != null ? result.puppetType : PuppetType.MELEE;

        // 处理玩家坐骑
        class_1297 playerVehicle = null;
        // The mount is remembered and the player dismounted before the puppet exists, so the mount
        // can be handed to the puppet and the player seated on the puppet instead.
        if (player.method_5765()) {
            playerVehicle = player.method_5854();
            player.method_5848();
        }

        // 创建傀儡
        IPuppet puppet = createPuppetByType(puppetType, player);
        if (puppet == null) {
            return null;
        }

        // 设置傀儡位置和朝向
        class_1297 puppetEntity = (class_1297) puppet;
        // The position is set before the entity is added to the world, so it appears where the
        // player stands.
        puppetEntity.method_5814(player.method_23317(), player.method_23318(), player.method_23321());

        // 获取玩家真正的头部朝向（不是身体朝向）
        float headYaw = player.method_5791();
        puppetEntity.method_36456(headYaw);
        puppetEntity.method_36457(player.method_36455());

        // Combat puppets also get the head yaw through method_5847 and method_5636, so all their
        // yaw values agree with the player's head rather than body.
        if (puppetEntity instanceof BaseCombatEntity combatPuppet) {
            combatPuppet.method_5847(headYaw);
            combatPuppet.method_5636(headYaw);
        }

        // findPlayerPuppet later finds this puppet by comparing the player's UUID with the
        // puppet's method_6139 value.
        puppet.method_6732(player.method_5667());

        // 复制装备
        copyPlayerEquipmentToPuppet(player, puppet, puppetType);

        // 将傀儡添加到世界（但不立即设置为玩家的乘客）
        player.method_37908().method_8649(puppetEntity);

        // 先将玩家当前的坐骑转移到傀儡上
        if (playerVehicle != null) {
            // The puppet is forced onto the remembered mount only after it has been added to the
            // world.
            puppetEntity.method_5873(playerVehicle, true);

            // 确保傀儡朝向与坐骑一致
            if (playerVehicle instanceof class_1496 horse) {
                puppetEntity.method_36456(horse.method_36454());
                puppetEntity.method_5636(horse.method_36454());
                puppetEntity.method_5847(horse.method_36454());
            }
        }

        // 让玩家骑上傀儡（而不是让傀儡骑着玩家）
        player.method_5873(puppetEntity, true);

        // 同步朝向
        // 如果傀儡在坐骑上，使用坐骑的朝向
        if (puppetEntity.method_5765() && puppetEntity.method_5854() instanceof class_1496 horse) {
            player.method_36456(horse.method_36454());
            player.method_5847(horse.method_36454());
        } else {
            // 否则使用傀儡的朝向
            player.method_36456(puppetEntity.method_36454());
            player.method_5847(puppetEntity.method_36454());
        }

        // 恢复傀儡状态
        PuppetStateHandler.restorePuppetState(player, puppet);

        return puppet;
    }

    /**
     * Position and rotation are captured before anything changes, so dismounting from the puppet
     * does not move or turn the player.
     */
    public static void removePuppetForPlayer(class_3222 player) {
        // 保存玩家当前位置和朝向
        double playerX = player.method_23317();
        double playerY = player.method_23318();
        double playerZ = player.method_23321();
        float playerYRot = player.method_36454();
        float playerXRot = player.method_36455();

        IPuppet puppet = findPlayerPuppet(player);
        class_1297 puppetVehicle = null;

        // 保存傀儡状态
        if (puppet != null) {
            // State is saved while the puppet still exists, before it is dismounted and discarded.
            PuppetStateHandler.savePuppetState(player, puppet);
        }

        // 如果傀儡在坐骑上，记录坐骑信息
        if (puppet != null) {
            class_1297 puppetEntity = (class_1297) puppet;
            // The mount is recorded here because dismounting the puppet further down clears its
            // vehicle.
            if (puppetEntity.method_5765()) {
                puppetVehicle = puppetEntity.method_5854();
            }
        }

        // 处理玩家当前的状态
        if (player.method_5765()) {
            class_1297 vehicle = player.method_5854();

            // 如果玩家骑着傀儡
            if (vehicle instanceof IPuppet) {
                // 让玩家下马
                player.method_5848();

                // 恢复玩家位置和朝向
                player.method_5859(playerX, playerY, playerZ);
                player.method_36456(playerYRot);
                player.method_36457(playerXRot);
            }
        }

        // 处理傀儡
        if (puppet != null) {
            class_1297 puppetEntity = (class_1297) puppet;

            // 如果傀儡在骑着坐骑，先让傀儡下马
            if (puppetEntity.method_5765()) {
                puppetEntity.method_5848();
            }

            // 删除傀儡
            puppetEntity.method_31472();

            // 如果傀儡原本在坐骑上，让玩家骑上那个坐骑
            if (puppetVehicle != null && !puppetVehicle.method_31481()) {
                // The player only takes over the mount if it was not removed (method_31481) while
                // the puppet rode it.
                player.method_5873(puppetVehicle, true);

                // 确保玩家朝向与坐骑一致
                if (puppetVehicle instanceof class_1496 horse) {
                    player.method_36456(horse.method_36454());
                    player.method_5847(horse.method_36454());
                }
            }
        }

        // 恢复原始武器位置
        restoreOriginalWeapon(player);
    }

    /**
     * The main hand is checked first; only when it holds no recognised weapon is the inventory
     * scanned. Slots are scanned in index order, so the lowest-indexed match wins: a BOW item in
     * slot 3 and a MELEE item in slot 5 give BOW.
     */
    private static PuppetTypeAndWeapon determinePuppetTypeAndSwapWeapon(class_3222 player) {
        class_1799 mainhandItem = player.method_6047();
        PuppetType mainHandType = getTypeForItem(mainhandItem);

        if (mainHandType != null) {
            // 主手可用武器，不需要交换
            return new PuppetTypeAndWeapon(mainHandType, null);
        } else {
            // 主手不可用，查找其他武器
            for (int i = 0; i < player.method_31548().method_5439(); i++) {
                class_1799 stack = player.method_31548().method_5438(i);
                PuppetType itemType = getTypeForItem(stack);
                if (itemType != null) {
                    // 交换到主手
                    swapWeaponToMainHand(player, i, stack);
                    return new PuppetTypeAndWeapon(itemType, stack);
                }
            }

            // 没找到武器
            return new PuppetTypeAndWeapon(null, null);
        }
    }

    /**
     * Copies are stored and placed, so later changes to the player's stacks do not alter the
     * record. Afterwards the slot holds the old main-hand item and the main hand holds the weapon.
     */
    private static void swapWeaponToMainHand(class_3222 player, int weaponSlotIndex, class_1799 weapon) {
        class_1799 originalMainHand = player.method_6047().method_7972();

        // 记录交换信息
        originalWeaponPositions.put(player.method_5667(),
                new WeaponSwapInfo(originalMainHand, weaponSlotIndex, weapon.method_7972()));

        // 执行交换
        player.method_31548().method_5447(weaponSlotIndex, originalMainHand);
        player.method_6122(class_1268.field_5808, weapon.method_7972());
    }

    /**
     * The entry is removed up front, so one swap is undone at most once; with no entry nothing
     * changes. The four branches depend on whether the main hand still matches the recorded weapon
     * and whether the slot still matches the recorded main-hand item, both compared with
     * method_31577.
     */
    private static void restoreOriginalWeapon(class_3222 player) {
        WeaponSwapInfo swapInfo = originalWeaponPositions.remove(player.method_5667());
        if (swapInfo == null) return;

        class_1799 currentMainHand = player.method_6047();
        class_1799 originalWeapon = swapInfo.weapon;
        class_1799 originalMainHand = swapInfo.originalMainHand;
        int weaponSlotIndex = swapInfo.weaponSlotIndex;

        // 检查当前主手是否还是之前交换的武器
        boolean isOriginalWeapon = class_1799.method_31577(currentMainHand, originalWeapon);

        // 检查原来的武器位置是否还放着原主手物品
        class_1799 currentSlotItem = player.method_31548().method_5438(weaponSlotIndex);
        boolean isOriginalMainHandInSlot = class_1799.method_31577(currentSlotItem, originalMainHand);

        // Example: weapon W came from slot 7 and old main-hand stack A went there. If W is still
        // in hand and A is still in slot 7, slot 7 gets W and the hand gets A.
        if (isOriginalWeapon && isOriginalMainHandInSlot) {
            // 正常交换回位置
            player.method_31548().method_5447(weaponSlotIndex, currentMainHand.method_7972());
            player.method_6122(class_1268.field_5808, originalMainHand);
        } else if (isOriginalWeapon) {
            // 武器还在，但原位置被占用，尝试放到其他空位
            if (findAndPlaceItem(player, currentMainHand)) {
                player.method_6122(class_1268.field_5808, class_1799.field_8037);
            } else {
                player.method_7328(currentMainHand, false);
                player.method_6122(class_1268.field_5808, class_1799.field_8037);
            }
        } else {
            // 主手武器不是之前交换的武器了，可能被拿走或丢失
            // 需要分别处理两个物品
            if (!isOriginalMainHandInSlot) {
                // 处理主手上的新物品，找不到空位则丢弃
                if (!currentMainHand.method_7960() && !findAndPlaceItem(player, currentMainHand)) {
                    player.method_7328(currentMainHand, false);
                }

                // 原主手物品已不在原位置，清空主手
                player.method_6122(class_1268.field_5808, class_1799.field_8037);

                // 尝试找到武器的其他位置，若原位置为空则移回原位置
                for (int i = 0; i < player.method_31548().method_5439(); i++) {
                    class_1799 stack = player.method_31548().method_5438(i);
                    if (class_1799.method_31577(stack, originalWeapon)) {
                        if (player.method_31548().method_5438(weaponSlotIndex).method_7960()) {
                            player.method_31548().method_5447(weaponSlotIndex, stack.method_7972());
                            player.method_31548().method_5447(i, class_1799.field_8037);
                        }
                        return;
                    }
                }
                return;
            }

            // 原主手物品仍在武器位置：收起主手上的新物品，再把原主手物品拿回主手
            if (!currentMainHand.method_7960() && !findAndPlaceItem(player, currentMainHand)) {
                player.method_7328(currentMainHand, false);
            }
            // Here A is still in slot 7 while the hand holds something other than W: that stack is
            // stored or dropped, A returns to the hand and slot 7 is cleared.
            player.method_6122(class_1268.field_5808, currentSlotItem);
            player.method_31548().method_5447(weaponSlotIndex, class_1799.field_8037);
        }
    }

    /**
     * Returns true for an empty stack. It first merges into matching stacks up to method_7914,
     * then puts a copy into the first empty slot. Example with a cap of 64: existing 60 plus item
     * 10 sets existing to 64 and item to 6, and scanning goes on. On false, the item may still
     * have been reduced by merges.
     */
    private static boolean findAndPlaceItem(class_3222 player, class_1799 item) {
        if (item.method_7960()) return true;

        // 尝试堆叠
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 existing = player.method_31548().method_5438(i);
            // The identity check keeps the stack from merging with itself when the same object
            // sits in the inventory, as the main-hand stack can.
            if (existing != item && class_1799.method_31577(existing, item)) {
                int maxStack = item.method_7914();
                int currentCount = existing.method_7947();
                int itemCount = item.method_7947();

                if (currentCount + itemCount <= maxStack) {
                    existing.method_7939(currentCount + itemCount);
                    return true;
                } else if (currentCount < maxStack) {
                    int canAdd = maxStack - currentCount;
                    existing.method_7939(maxStack);
                    item.method_7939(itemCount - canAdd);
                }
            }
        }

        // 找空位
        if (!item.method_7960()) {
            for (int i = 0; i < player.method_31548().method_5439(); i++) {
                class_1799 existing = player.method_31548().method_5438(i);
                if (existing.method_7960()) {
                    player.method_31548().method_5447(i, item.method_7972());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Maps class_1829 and class_1743 items to MELEE, class_1753 to BOW and class_1764 to CROSSBOW;
     * empty stacks and all other items give null.
     */
    private static PuppetType getTypeForItem(class_1799 itemStack) {
        if (itemStack.method_7960()) return null;

        class_1792 item = itemStack.method_7909();
        if (item instanceof class_1829 || item instanceof class_1743) {
            return PuppetType.MELEE;
        } else if (item instanceof class_1753) {
            return PuppetType.BOW;
        } else if (item instanceof class_1764) {
            return PuppetType.CROSSBOW;
        }

        return null;
    }

    /**
     * Each case casts the new entity from method_5883 to its puppet class. The type must not be
     * null, since a switch on a null enum throws.
     */
    private static IPuppet createPuppetByType(PuppetType type, class_3222 player) {
        return switch (type) {
            case MELEE -> (MeleePuppetEntity) HywEntityRegistry.MELEE_PUPPET.method_5883(player.method_37908());
            case BOW -> (BowPuppetEntity) HywEntityRegistry.BOW_PUPPET.method_5883(player.method_37908());
            case CROSSBOW -> (CrossbowPuppetEntity) HywEntityRegistry.CROSSBOW_PUPPET.method_5883(player.method_37908());
        };
    }

    /**
     * Only BaseCombatEntity puppets get equipment, and armor and offhand are copied stacks. The
     * weapon is searched again with the main hand first; after a swap, that finds the swapped-in
     * weapon.
     */
    private static void copyPlayerEquipmentToPuppet(class_3222 player, IPuppet puppet, PuppetType puppetType) {
        if (!(puppet instanceof BaseCombatEntity combatEntity)) return;

        // 复制护甲
        copyArmorToPuppet(player, combatEntity);

        // 复制副手物品
        class_1799 offhandItem = player.method_6079();
        if (!offhandItem.method_7960()) {
            combatEntity.method_5673(class_1304.field_6171, offhandItem.method_7972());
        }

        // 设置主手武器
        class_1799 weaponToEquip = switch (puppetType) {
            case MELEE -> findMeleeWeaponForPlayer(player);
            case BOW -> findBowForPlayer(player);
            case CROSSBOW -> findCrossbowForPlayer(player);
        };

        // An empty result only clears the main hand for MELEE; for BOW and CROSSBOW the slot is
        // left as the new entity had it.
        if (!weaponToEquip.method_7960()) {
            combatEntity.method_5673(class_1304.field_6173, weaponToEquip);
        } else if (puppetType == PuppetType.MELEE) {
            combatEntity.method_5673(class_1304.field_6173, class_1799.field_8037);
        }
    }

    /**
     * Each of the four armor slots is copied only when the player's slot is not empty; empty ones
     * stay as the new entity had them.
     */
    private static void copyArmorToPuppet(class_3222 player, BaseCombatEntity combatEntity) {
        class_1799 helmet = player.method_6118(class_1304.field_6169);
        if (!helmet.method_7960()) {
            combatEntity.method_5673(class_1304.field_6169, helmet.method_7972());
        }

        class_1799 chestplate = player.method_6118(class_1304.field_6174);
        if (!chestplate.method_7960()) {
            combatEntity.method_5673(class_1304.field_6174, chestplate.method_7972());
        }

        class_1799 leggings = player.method_6118(class_1304.field_6172);
        if (!leggings.method_7960()) {
            combatEntity.method_5673(class_1304.field_6172, leggings.method_7972());
        }

        class_1799 boots = player.method_6118(class_1304.field_6166);
        if (!boots.method_7960()) {
            combatEntity.method_5673(class_1304.field_6166, boots.method_7972());
        }
    }

    /**
     * Main hand first, then the first matching inventory slot; the result is a copy, or field_8037
     * when nothing matches.
     */
    private static class_1799 findMeleeWeaponForPlayer(class_3222 player) {
        class_1799 mainhandItem = player.method_6047();
        if (isMeleeWeapon(mainhandItem)) {
            return mainhandItem.method_7972();
        }
        return findItemInInventory(player, PuppetManager::isMeleeWeapon);
    }

    private static class_1799 findBowForPlayer(class_3222 player) {
        class_1799 mainhandItem = player.method_6047();
        if (mainhandItem.method_7909() instanceof class_1753) {
            return mainhandItem.method_7972();
        }
        return findItemInInventory(player, stack -> stack.method_7909() instanceof class_1753);
    }

    private static class_1799 findCrossbowForPlayer(class_3222 player) {
        class_1799 mainhandItem = player.method_6047();
        if (mainhandItem.method_7909() instanceof class_1764) {
            return mainhandItem.method_7972();
        }
        return findItemInInventory(player, stack -> stack.method_7909() instanceof class_1764);
    }

    /**
     * Uses the same two item classes that getTypeForItem maps to MELEE, so the type choice and the
     * weapon search agree.
     */
    private static boolean isMeleeWeapon(class_1799 itemStack) {
        if (itemStack.method_7960()) return false;
        class_1792 item = itemStack.method_7909();
        return item instanceof class_1829 || item instanceof class_1743;
    }

    /**
     * Returns a copy of the first stack, by slot index, that passes the predicate, or field_8037
     * if none does.
     */
    private static class_1799 findItemInInventory(class_3222 player, Predicate<class_1799> predicate) {
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (predicate.test(stack)) {
                return stack.method_7972();
            }
        }
        return class_1799.field_8037;
    }

    /**
     * Searches entities in the player's bounding box grown by 50.0 and returns the first IPuppet
     * whose owner equals the player's UUID. It returns null when the puppet lies outside that box.
     */
    public static IPuppet findPlayerPuppet(class_3222 player) {
        List<class_1297> nearbyEntities = player.method_37908().method_8333(
                player,
                player.method_5829().method_1014(50.0),
                entity -> entity instanceof IPuppet
        );

        for (class_1297 entity : nearbyEntities) {
            if (entity instanceof IPuppet puppet) {
                if (player.method_5667().equals(puppet.method_6139())) {
                    return puppet;
                }
            }
        }

        return null;
    }

    /**
     * A null puppetType means no recognised weapon was found; weapon holds the swapped-in stack,
     * or null when the main hand was already usable.
     */
    private static class PuppetTypeAndWeapon {
        public final PuppetType puppetType;
        public final class_1799 weapon;

        public PuppetTypeAndWeapon(PuppetType puppetType, class_1799 weapon) {
            this.puppetType = puppetType;
            this.weapon = weapon;
        }
    }
}
