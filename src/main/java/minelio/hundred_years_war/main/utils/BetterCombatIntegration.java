/*
 * Decides whether Better Combat compatibility applies and forwards combat calls to
 * BetterCombatCompatBridge only when it does. There are two gates: isModLoaded alone admits the
 * tick hooks, the weapon check and the wielding checks, while isActivated also needs the server
 * config switch and Epic Fight to be inactive. The mod-list lookup runs once and is cached in two
 * static flags that every public method reads through isModLoaded. When the gate is closed, each
 * method returns a neutral value (false, 0, no action) or falls back to this project's own reach.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Better Combat 集成管理器。
 *
 * <p>该管理器只负责做“是否启用 Better Combat”的统一判定，以及对底层桥接调用做最小包装，
 * 不承担 BaseCombatEntity 的状态机职责。
 */
public class BetterCombatIntegration {

    private static final String MOD_ID = "bettercombat";
    /**
     * Set only after the first lookup, so later calls return the cached betterCombatLoaded without
     * querying ModList again.
     */
    private static boolean checkPerformed = false;
    private static boolean betterCombatLoaded = false;

    private static void checkBetterCombat() {
        if (checkPerformed) {
            return;
        }
        try {
            betterCombatLoaded = ModList.get().isLoaded(MOD_ID);
        } catch (Throwable t) {
            betterCombatLoaded = false;
        }
        checkPerformed = true;
    }

    /**
     * 判断当前环境是否已加载 Better Combat。
     *
     * <p>这里不会直接触发桥接类加载，只查询模组列表。
     */
    public static boolean isBetterCombatLoaded() {
        return isModLoaded();
    }

    /**
     * 兼容命名的模组加载检测入口。
     */
    public static boolean isModLoaded() {
        checkBetterCombat();
        return betterCombatLoaded;
    }

    /**
     * 同时满足“模组已加载 + 配置开启 + 没有启用 Epic Fight”时，
     * 才视为启用 Better Combat 兼容。
     */
    public static boolean isActivated() {
        // Epic Fight is checked last, so Better Combat counts as inactive whenever Epic Fight is
        // active, even if the mod is loaded and the config allows it.
        return isModLoaded()
                && ServerModConfig.INSTANCE.isEnableBetterCombatCompat()
                && !EpicFightIntegration.isActivated();
    }

    /**
     * 单位 tick 开始时通知 Better Combat 桥接层。
     */
    public static void onEntityTickStart(BaseCombatEntity entity) {
        if (!isModLoaded() || entity == null) {
            return;
        }
        // The tick hooks need only the mod to be present; isActivated is re-evaluated on each call
        // and passed along, so a config change takes effect on the next tick.
        BetterCombatCompatBridge.onEntityTickStart(entity, isActivated());
    }

    /**
     * 单位 tick 结束时通知 Better Combat 桥接层。
     */
    public static void onEntityTickEnd(BaseCombatEntity entity) {
        if (!isModLoaded() || entity == null) {
            return;
        }
        BetterCombatCompatBridge.onEntityTickEnd(entity, isActivated());
    }

    /**
     * 判断物品是否为 Better Combat 武器。
     */
    public static boolean isBetterCombatWeapon(ItemStack itemStack) {
        if (!isModLoaded()) {
            return false;
        }
        return BetterCombatCompatBridge.isBetterCombatWeapon(itemStack);
    }

    /**
     * 通过 Better Combat 执行一次攻击。
     */
    public static boolean performBetterCombatAttack(BaseCombatEntity entity, LivingEntity target) {
        if (!isActivated() || entity == null || target == null) {
            return false;
        }
        return BetterCombatCompatBridge.performAttack(entity, target);
    }

    /**
     * 查询当前 Better Combat 视角下的剩余冷却。
     */
    public static int getCurrentAttackCooldown(BaseCombatEntity entity) {
        if (!isActivated() || entity == null) {
            return 0;
        }
        return BetterCombatCompatBridge.getCurrentAttackCooldown(entity);
    }

    /**
     * 获取当前命中判定应使用的攻击距离。
     */
    public static double getCurrentAttackRange(BaseCombatEntity entity) {
        if (!isActivated() || entity == null) {
            // With a null entity this yields 0.0; otherwise it yields the entity's own
            // getAttackReach, for example 3.0, unchanged by any weapon data.
            return entity == null ? 0.0 : entity.getAttackReach();
        }
        return BetterCombatCompatBridge.getCurrentAttackRange(entity);
    }

    /**
     * 重置连击计数。
     */
    public static void resetComboCount(BaseCombatEntity entity) {
        if (!isActivated() || entity == null) {
            return;
        }
        BetterCombatCompatBridge.resetComboCount(entity);
    }

    /**
     * 取消当前挂起的 Better Combat 攻击。
     */
    public static void cancelCurrentAttack(BaseCombatEntity entity) {
        if (!isActivated() || entity == null) {
            return;
        }
        BetterCombatCompatBridge.cancelCurrentAttack(entity);
    }

    /**
     * 判断目标是否位于 Better Combat 当前攻击范围内。
     *
     * <p>未启用兼容时，退回本项目默认攻击距离公式。
     */
    public static boolean isWithinBetterCombatRange(BaseCombatEntity entity, LivingEntity target) {
        // A null entity or target reaches isWithinDefaultRange, which returns false for either.
        if (!isActivated() || entity == null || target == null) {
            return isWithinDefaultRange(entity, target);
        }
        return BetterCombatCompatBridge.isWithinAttackRange(entity, target);
    }

    /**
     * 判断实体是否处于双持兼容链路。
     *
     * <p>这里只要求模组已加载，不判断当前是否激活 Better Combat。
     */
    public static boolean isDualWielding(LivingEntity entity) {
        // Short-circuiting keeps the bridge from being invoked when the mod is absent or the
        // entity is null.
        return isModLoaded() && entity != null && BetterCombatCompatBridge.isDualWielding(entity);
    }

    /**
     * 判断实体是否处于双手持握兼容链路。
     */
    public static boolean isTwoHandedWielding(LivingEntity entity) {
        return isModLoaded() && entity != null && BetterCombatCompatBridge.isTwoHandedWielding(entity);
    }

    private static boolean isWithinDefaultRange(BaseCombatEntity entity, LivingEntity target) {
        if (entity == null || target == null) {
            return false;
        }
        // Compares squared values to avoid a square root: with a reach of 3.0 the limit is 9.0, so
        // a target 2.5 blocks away (6.25) is in range and one 3.1 away (9.61) is not.
        double distanceSq = entity.distanceToSqr(target);
        float attackReach = entity.getAttackReach();
        return distanceSq <= attackReach * attackReach;
    }

}
