/*
 * Helpers that puppet entities call for owner checks, removal, riding and damage.
 * checkOwnerFreecamStatus decides when a puppet has to go, removePuppetSafely takes it out while
 * putting player passengers back at their recorded position and facing, and the sync methods copy
 * health, the offhand item and rotation between the puppet and its first passenger. Most methods
 * that take an IPuppet cast it to class_1297, so the puppet must be that type.
 */
package minelio.hundred_years_war.utils;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1334;
import net.minecraft.class_1496;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

import minelio.hundred_years_war.entity.entities.puppets.IPuppet;

/**
 * 傀儡工具类
 * 包含傀儡实体的各种辅助方法
 */
public class PuppetUtils {
    // 傀儡不需要跳跃功能
    public static class FreecamJumpControl extends class_1334 {
        public FreecamJumpControl(class_1308 mob) {
            super(mob);
        }

        /**
         * Both methods here have empty bodies, so a mob given this control never acts on jump
         * requests through it.
         */
        @Override
        public void method_6233() {
            // 不执行任何操作 - 禁止跳跃
        }
        
        public void method_6234() {
            // 无需跳跃状态
        }
    }

    /**
     * The checks run in order. When field_9236 is true, nothing happens. A null method_6139
     * discards the puppet directly with method_31472, without the passenger handling of
     * removePuppetSafely. An owner not in freecam, or one found online in either listed game mode,
     * goes through removePuppetSafely. An owner missing from the player list passes the mode
     * check.
     */
    public static void checkOwnerFreecamStatus(IPuppet puppet) {
        class_1297 puppetEntity = (class_1297) puppet;
        
        if (puppetEntity.method_37908().field_9236) return; // 仅服务器端执行
        
        // 检查主人是否处于灵魂出窍状态
        if (puppet.method_6139() == null) {
            // 如果找不到主人，也移除傀儡
            puppetEntity.method_31472();
            return;
        }
        
        // 如果主人离开灵魂出窍状态，移除傀儡
        if (!FreecamStateManager.isPlayerInFreecam(puppet.method_6139())) {
            removePuppetSafely(puppet);
            return;
        }
        
        // 额外检查主人的游戏模式，如果主人处于创造模式或旁观者模式，也移除傀儡
        class_3222 owner = puppetEntity.method_37908().method_8503().method_3760()
                .method_14602(puppet.method_6139());
        if (owner != null && 
            (owner.field_13974.method_14257() == class_1934.field_9220 || 
             owner.field_13974.method_14257() == class_1934.field_9219)) {
            removePuppetSafely(puppet);
            return;
        }
    }
    
    /**
     * 安全移除傀儡
     * 此方法用于确保傀儡被安全移除，同时保留任何乘客
     */
    public static void removePuppetSafely(IPuppet puppet) {
        // The vehicle is recorded before anything dismounts, because the puppet leaves it at the
        // end and passengers are remounted onto it.
        class_1297 puppetEntity = (class_1297) puppet;
        
        if (puppetEntity.method_37908().field_9236) return; // 仅在服务器端执行
        
        // 保存傀儡当前所在的载具（如果有）
        class_1297 puppetVehicle = null;
        if (puppetEntity.method_5765()) {
            puppetVehicle = puppetEntity.method_5854();
        }
        
        // 处理所有乘客
        if (!puppetEntity.method_5685().isEmpty()) {
            // 对每个乘客进行处理
            for (class_1297 passenger : puppetEntity.method_5685()) {
                // Only class_3222 passengers are handled; other passengers get no special
                // treatment here.
                if (passenger instanceof class_3222 player) {
                    // 记录乘客当前的位置和视角
                    double playerX = player.method_23317();
                    double playerY = player.method_23318();
                    double playerZ = player.method_23321();
                    float playerYRot = player.method_36454(); // 水平旋转
                    float playerXRot = player.method_36455(); // 垂直旋转
                    
                    // 解除傀儡与乘客的关系
                    player.method_5848(); // 强制乘客下车，不使用force参数
                    
                    // 确保玩家位置设置正确
                    player.method_5859(playerX, playerY, playerZ);
                    
                    // 恢复玩家的视角
                    player.method_36456(playerYRot); // 确保头部朝向正确
                    player.method_36457(playerXRot); // 同步垂直视角
                    
                    // 如果傀儡原本骑在其他东西上，让玩家骑上去
                    if (puppetVehicle != null && !puppetVehicle.method_31481()) {
                        // Passengers are moved onto the puppet's former vehicle only if
                        // method_31481 is false for it.
                        player.method_5873(puppetVehicle, true);
                        
                        // 如果载具是可控制转向的，确保转向同步
                        if (puppetVehicle instanceof class_1496 horse) {
                            // 重置玩家的转向角度以匹配马的角度
                            player.method_36456(horse.method_36454());
                            // For a class_1496 vehicle, the player's yaw and head yaw both take
                            // the vehicle's yaw.
                            player.method_5847(horse.method_36454());
                        }
                    }
                }
            }
        }
        
        // 解除傀儡与其当前载具的关系
        if (puppetEntity.method_5765()) {
            // The puppet leaves its vehicle only after the passengers have been put on it, and is
            // then discarded.
            puppetEntity.method_5848(); // 强制傀儡下车，不使用force参数
        }
        
        // 移除傀儡
        puppetEntity.method_31472();
    }
    
    /**
     * Uses only the first passenger, which has to be a class_1309, and the puppet also has to be
     * one. Max health is set through the attribute before current health is copied. Example: a
     * passenger at 30 of 40 against a puppet at 20 of 20 sets the base value to 40, then health to
     * 30.
     */
    public static void syncHealthWithPassenger(IPuppet puppet) {
        class_1297 puppetEntity = (class_1297) puppet;
        
        if (puppet.method_31483() instanceof class_1309 passenger) {
            if (!(puppetEntity instanceof class_1309 livingPuppet)) return;
            
            // 同步最大生命值
            float passengerMaxHealth = passenger.method_6063();
            // The float comparison is exact; a value is written only when it differs.
            if (livingPuppet.method_6063() != passengerMaxHealth) {
                livingPuppet.method_5996(class_5134.field_23716).method_6192(passengerMaxHealth);
            }
            
            // 同步当前生命值
            float passengerHealth = passenger.method_6032();
            if (livingPuppet.method_6032() != passengerHealth) {
                livingPuppet.method_6033(passengerHealth);
            }
            
            // 如果乘客是玩家，同步副手物品
            if (passenger instanceof class_3222 player && !puppetEntity.method_37908().field_9236) {
                syncOffhandItem(player, livingPuppet);
            }
        }
    }
    
    /**
     * 同步玩家副手物品到傀儡
     * 支持所有物品的同步，而不仅仅是不死图腾
     */
    private static void syncOffhandItem(class_3222 player, class_1309 puppet) {
        // There are two cases. If the puppet holds field_8288 while the player's offhand is empty,
        // the puppet gets a copy of the next one found in the player's inventory, or an empty
        // stack if none is found. Otherwise, a copy of the player's offhand replaces the puppet's
        // whenever method_7973 reports the two stacks as different.
        class_1799 playerOffhand = player.method_6079();
        class_1799 puppetOffhand = puppet.method_6079();
        
        // 特殊处理不死图腾逻辑
        if (puppetOffhand.method_31574(class_1802.field_8288) && playerOffhand.method_7960()) {
            // 傀儡使用了图腾，寻找玩家背包中的其他图腾
            class_1799 newTotem = findAndEquipNewTotem(player);
            
            if (!newTotem.method_7960()) {
                // 找到新图腾，装备上
                puppet.method_5673(class_1304.field_6171, newTotem.method_7972());
            } else {
                // 没找到新图腾，清空副手
                puppet.method_5673(class_1304.field_6171, class_1799.field_8037);
            }
        } else if (!class_1799.method_7973(playerOffhand, puppetOffhand)) {
            // 同步所有其他物品
            puppet.method_5673(class_1304.field_6171, playerOffhand.method_7972());
        }
    }
    
    /**
     * 在玩家背包中查找并装备新的不死图腾
     * @return 找到的图腾，如果没找到则返回空物品栈
     */
    private static class_1799 findAndEquipNewTotem(class_3222 player) {
        // Scans slots from index 0 upward and takes the first match. A copy goes into the player's
        // offhand slot, the inventory slot is emptied, and the found stack is returned so the
        // caller can copy it onto the puppet. Returns field_8037 when no slot matches.
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_31574(class_1802.field_8288)) {
                player.method_5673(class_1304.field_6171, stack.method_7972());
                player.method_31548().method_5447(i, class_1799.field_8037);
                return stack;
            }
        }
        return class_1799.field_8037;
    }
    
    /**
     * 处理傀儡受伤时将伤害转发给乘客
     * 
     * @param puppet 傀儡实体
     * @param source 伤害来源
     * @param amount 伤害量
     * @return 是否拦截了伤害（不拦截，让伤害实际作用于傀儡）
     */
    public static boolean handleHurt(IPuppet puppet, class_1282 source, float amount) {
        // When field_9236 is false and the first passenger is a class_1309, the same source and
        // amount are applied to that passenger. The result is false on every path, so the puppet
        // takes the damage too.
        class_1297 puppetEntity = (class_1297) puppet;
        
        // 只在服务器端处理
        if (!puppetEntity.method_37908().field_9236) {
            // 处理乘客和傀儡的伤害
            if (puppet.method_31483() instanceof class_1309 passenger) {
                // 让乘客也受到相同类型和数量的伤害
                passenger.method_5643(source, amount);
                
                // 不拦截傀儡受伤，让伤害正常作用于傀儡
                return false;
            }
        }
        
        // 不拦截伤害，允许正常处理
        return false;
    }
    
    /**
     * 获取乘客下车位置
     */
    public static class_243 getDismountLocationForPassenger(IPuppet puppet, class_1309 passenger) {
        // 直接在乘客当前位置下车
        return passenger.method_19538();
    }
    
    /**
     * 获取第一个乘客在傀儡上骑乘的额外高度偏移
     * @return 高度偏移量
     */
    public static double getPassengersRidingOffset() {
        // The float literal is widened to double, so callers get about 0.3499999940 rather than
        // exactly 0.35.
        return 0.35f;
    }
    
    /**
     * 将傀儡的朝向同步到骑乘的玩家，当傀儡骑在马上时，同步马的朝向到玩家
     */
    public static void syncPuppetHeadRotationToPlayer(IPuppet puppet) {
        class_1297 puppetEntity = (class_1297) puppet;
        // Acts only when the first passenger is a class_1657 and the puppet is a class_1309, and
        // unlike the removal methods it does not check field_9236. Head yaw, body yaw and pitch
        // come from the vehicle when it is a class_1496, otherwise from the puppet.
        class_1297 firstPassenger = puppet.method_31483();
        
        if (firstPassenger instanceof class_1657 player && puppetEntity instanceof class_1309 livingPuppet) {
            // 如果傀儡骑在马上，使用马的视角
            if (puppetEntity.method_5854() instanceof class_1496 horse) {
                // 从马同步视角到玩家
                float horseYaw = horse.method_36454();
                player.method_5847(horseYaw); // 头部朝向
                player.method_36456(horseYaw); // 身体朝向
                player.method_36457(horse.method_36455()); // 垂直视角
            } else {
                // 从傀儡同步头部朝向到玩家
                float puppetYaw = livingPuppet.method_36454();
                player.method_5847(puppetYaw); // 头部朝向
                player.method_36456(puppetYaw); // 身体朝向
                player.method_36457(livingPuppet.method_36455()); // 垂直视角
            }
        }
    }
}
