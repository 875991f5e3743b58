package minelio.hundred_years_war.handler;

import java.util.List;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_3222;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.utils.ServerRelationHelper;

public class WorshipEffectHandler {

    // 敬拜移动效果相关常量
    private static final int EFFECT_DURATION = 200; // 10秒 (200 ticks)
    private static final double CHECK_RANGE = 20.0; // 检测范围20格

    /**
     * 检查玩家的敬拜移动效果
     * @param player 要检查的玩家
     */
    public static void checkPlayerWorshipEffect(class_3222 player) {
        // The config switch is checked first, so when it is off, existing effects are neither
        // refreshed nor removed.
        if (!ServerModConfig.INSTANCE.isEnableWorshipMechanism()) {
            return;
        }

        if (player == null || player.method_37908().field_9236) {
            return;
        }

        // 获取玩家周围20格内所有实体
        class_238 searchArea = new class_238(
                player.method_23317() - CHECK_RANGE, player.method_23318() - CHECK_RANGE, player.method_23321() - CHECK_RANGE,
                player.method_23317() + CHECK_RANGE, player.method_23318() + CHECK_RANGE, player.method_23321() + CHECK_RANGE
        );

        // The player is passed as the excluded entity, so only other entities are counted.
        List<class_1297> nearbyEntities = player.method_37908().method_8335(player, searchArea);
        int controlledEntityCount = 0;

        player.method_5667();

        // 统计玩家控制的实体数量
        for (class_1297 entity : nearbyEntities) {
            if (entity instanceof BaseCombatEntity) {
                BaseCombatEntity combatEntity = (BaseCombatEntity) entity;
                if (ServerRelationHelper.hasControlOver(player, combatEntity)) {
                    controlledEntityCount++;
                }
            }
        }

        // 根据控制的实体数量计算抗性等级（0级=0个，1级=1-4个，2级=5-19个，3级=20-49个，4级=50+）
        int resistanceLevel = getResistanceLevel(controlledEntityCount);

        // 应用或移除抗性效果
        applyWorshipEffects(player, resistanceLevel);
    }

    /**
     * 根据实体数量确定抗性等级
     */
    private static int getResistanceLevel(int entityCount) {
        // Thresholds are tested from the highest down, so the first match wins; a count below 1
        // falls through to 0.
        if (entityCount >= 50) return 4;
        if (entityCount >= 20) return 3;
        if (entityCount >= 5) return 2;
        if (entityCount >= 1) return 1;
        return 0;
    }

    /**
     * 应用敬拜移动效果
     */
    private static void applyWorshipEffects(class_3222 player, int resistanceLevel) {
        // Level 0 is the only case that removes effects; any positive level refreshes both.
        if (resistanceLevel > 0) {
            // 应用抗性提升效果
            applyResistanceEffect(player, resistanceLevel);
            // 应用生命恢复效果（1级）
            applyRegenerationEffect(player);
        } else {
            // 移除敬拜移动产生的效果
            removeWorshipEffects(player);
        }
    }

    /**
     * 应用抗性提升效果
     */
    private static void applyResistanceEffect(class_3222 player, int level) {
        class_1291 resistanceType = class_1294.field_5907;
        class_1293 currentResistance = player.method_6112(resistanceType);

        boolean shouldApplyEffect = false;
        int worshipResistanceLevel = level - 1; // Minecraft效果等级从0开始

        if (currentResistance == null) {
            shouldApplyEffect = true;
        } else {
            int currentLevel = currentResistance.method_5578();
            int currentDuration = currentResistance.method_5584();

            // 等级不低于当前效果（或当前效果由敬拜移动产生）且剩余时间短于EFFECT_DURATION时才覆盖
            if ((worshipResistanceLevel >= currentLevel
                    || (currentResistance.method_5591() && !currentResistance.method_5581()))
                    && currentDuration < EFFECT_DURATION) {
                shouldApplyEffect = true;
            }
        }

        if (shouldApplyEffect) {
            class_1293 worshipResistance = new class_1293(
                    resistanceType,
                    EFFECT_DURATION,
                    worshipResistanceLevel,
                    true,  // ambient (环境效果，带有特殊标记)
                    false, // showParticles (不显示粒子)
                    false  // showIcon (不显示图标)
            );
            player.method_6092(worshipResistance);
        }
    }

    /**
     * 应用生命恢复效果（1级）
     */
    private static void applyRegenerationEffect(class_3222 player) {
        class_1291 regenerationType = class_1294.field_5924;
        class_1293 currentRegeneration = player.method_6112(regenerationType);

        boolean shouldApplyEffect = false;
        int worshipRegenLevel = 0; // 生命恢复等级0（I级）

        if (currentRegeneration == null) {
            shouldApplyEffect = true;
        } else {
            int currentLevel = currentRegeneration.method_5578();
            int currentDuration = currentRegeneration.method_5584();

            // 等级不低于当前效果且剩余时间短于EFFECT_DURATION时才覆盖
            if (worshipRegenLevel >= currentLevel && currentDuration < EFFECT_DURATION) {
                shouldApplyEffect = true;
            }
        }

        if (shouldApplyEffect) {
            class_1293 worshipRegeneration = new class_1293(
                    regenerationType,
                    EFFECT_DURATION,
                    worshipRegenLevel,
                    true,  // ambient (环境效果，带有特殊标记)
                    false, // showParticles (不显示粒子)
                    false  // showIcon (不显示图标)
            );
            player.method_6092(worshipRegeneration);
        }
    }

    /**
     * 移除敬拜移动产生的效果
     * 只移除由敬拜移动产生的效果，保留玩家自身的效果
     */
    private static void removeWorshipEffects(class_3222 player) {
        // 检查并移除由敬拜移动产生的抗性效果
        class_1293 currentResistance = player.method_6112(class_1294.field_5907);
        // Only an effect that passes the identification check is removed; one from any other
        // source stays.
        if (currentResistance != null && isWorshipResistanceEffect(currentResistance)) {
            player.method_6016(class_1294.field_5907);
        }

        // 检查并移除由敬拜移动产生的生命恢复效果
        class_1293 currentRegeneration = player.method_6112(class_1294.field_5924);
        if (currentRegeneration != null && isWorshipRegenerationEffect(currentRegeneration)) {
            player.method_6016(class_1294.field_5924);
        }
    }

    /**
     * 判断是否是敬拜移动产生的抗性效果
     * 通过检查持续时间和环境标记来判断
     */
    private static boolean isWorshipResistanceEffect(class_1293 effect) {
        // 敬拜移动效果的特征：
        // 1. ambient = true (环境效果标记)
        // 2. 持续时间接近EFFECT_DURATION (给予一些容错范围)
        return effect.method_5591() &&
                !effect.method_5581() &&
                Math.abs(effect.method_5584() - EFFECT_DURATION) <= 20; // 20 ticks容错
    }

    /**
     * 判断是否是敬拜移动产生的生命恢复效果
     * 敬拜移动的生命恢复固定为0级（I级）
     */
    private static boolean isWorshipRegenerationEffect(class_1293 effect) {
        // Same test as for Resistance plus amplifier 0, so a stronger Regeneration with matching
        // flags is never removed here.
        return effect.method_5591() &&
                !effect.method_5581() &&
                effect.method_5578() == 0 && // 敬拜移动的生命恢复固定为0级
                Math.abs(effect.method_5584() - EFFECT_DURATION) <= 20; // 20 ticks容错
    }
}
