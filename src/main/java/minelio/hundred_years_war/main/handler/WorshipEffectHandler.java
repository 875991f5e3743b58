package minelio.hundred_years_war.main.handler;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Worship Effect Handler
 * 崇拜效果处理器
 *
 * When enabled, counts the combat entities a player controls within 20 blocks and grants
 * Resistance (level 1 to 4, by count) plus Regeneration I while at least one is nearby.
 */
public class WorshipEffectHandler {

    /** Effect duration in ticks (200 ticks = 10 seconds) */
    private static final int EFFECT_DURATION = 200;

    /** Range check distance in blocks */
    private static final double CHECK_RANGE = 20.0;

    /**
     * Check and apply worship effect for a single player
     * 检查并应用单个玩家的崇拜效果
     */
    public static void checkPlayerWorshipEffect(ServerPlayer player) {
        // When the mechanism is disabled, effects already granted are not removed here; they run
        // out within 200 ticks.
        if (!ServerModConfig.INSTANCE.isEnableWorshipMechanism()) {

            return;
        }
        
        // Effects are only granted on the server.
        if (player == null || player.level().isClientSide) {

            return;
        }

        // Create search area around player (20 block radius)
        AABB searchArea = new AABB(
                player.getX() - CHECK_RANGE, player.getY() - CHECK_RANGE, player.getZ() - CHECK_RANGE,
                player.getX() + CHECK_RANGE, player.getY() + CHECK_RANGE, player.getZ() + CHECK_RANGE
        );

        // Find all entities within search area
        List<Entity> nearbyEntities = player.level().getEntities(player, searchArea);
        // Count player's controlled entities nearby
        int controlledEntityCount = 0;
        // The search box is a cube, not a sphere, so corners reach about 34.6 blocks (20 × √3).
        // getEntities is passed the player as the excluded entity.
        for (Entity entity : nearbyEntities) {
            // Only BaseCombatEntity instances that the player controls add to the count.
            if (entity instanceof BaseCombatEntity combatEntity) {
                // Check if this entity is controlled by the player
                if (ServerRelationHelper.hasControlOver(player, combatEntity)) {
                    controlledEntityCount++;
                }
            }
        }

        // Calculate resistance level based on entity count
        // 根据控制实体数量计算抗性等级
        int resistanceLevel = getResistanceLevel(controlledEntityCount);

        // Apply or remove worship effects
        applyWorshipEffects(player, resistanceLevel);
    }

    /**
     * Get resistance level based on entity count
     * 根据控制实体数量获取抗性等级
     */
    private static int getResistanceLevel(int entityCount) {
        // The thresholds map counts 1–4 to level 1, 5–19 to 2, 20–49 to 3, and 50 or more to 4.
        // Zero gives 0, which strips the effects.
        if (entityCount >= 50) {
            return 4; // Resistance 4 (80% damage reduction)
        } else if (entityCount >= 20) {
            return 3; // Resistance 3 (60% damage reduction)
        } else if (entityCount >= 5) {
            return 2; // Resistance 2 (40% damage reduction)
        } else if (entityCount >= 1) {
            return 1; // Resistance 1 (20% damage reduction)
        } else {
            return 0; // No resistance
        }
    }

    /**
     * Apply worship effects to the player
     * 为玩家应用崇拜效果
     */
    private static void applyWorshipEffects(ServerPlayer player, int level) {
        // Level 0 removes only effects matching the worship signature. Level 1 or higher refreshes
        // both Resistance and Regeneration.
        if (level > 0) {
            // Apply Resistance effect
            applyResistanceEffect(player, level);

            // Apply Regeneration effect
            applyRegenerationEffect(player);
        } else {
            // Remove worship effects when level is 0 (no entities nearby)
            removeWorshipEffects(player);
        }
    }

    /**
     * Apply Resistance effect to player
     * 为玩家应用抗性效果
     */
    private static void applyResistanceEffect(ServerPlayer player, int level) {
        // Convert level to amplifier (Resistance 1 = amplifier 0, Resistance 2 = amplifier 1, etc.)
        Holder<net.minecraft.world.effect.MobEffect> resistance = MobEffects.DAMAGE_RESISTANCE;
        MobEffectInstance currentResistance = player.getEffect(resistance);

        // Calculate worship effect amplifier (level - 1 because amplifier 0 = level 1)
        int worshipAmplifier = level - 1;

        boolean shouldApplyEffect = false;

        // Refresh rule: apply when no Resistance is present. If one is present, apply only when it
        // is not stronger or carries the worship flags, and has under 200 ticks left. A stronger
        // effect from elsewhere is left untouched.
        if (currentResistance == null) {
            // No resistance effect - apply worship effect
            shouldApplyEffect = true;
        } else {
            int currentAmplifier = currentResistance.getAmplifier();
            int remainingDuration = currentResistance.getDuration();

            // Apply if worship effect amplifier is >= current amplifier
            // AND current duration is less than EFFECT_DURATION
            if ((worshipAmplifier >= currentAmplifier
                    || (currentResistance.isAmbient() && !currentResistance.isVisible()))
                    && remainingDuration < EFFECT_DURATION) {
                shouldApplyEffect = true;
            }
        }

        // Ambient, no particles and no icon are the flags that isWorshipResistanceEffect and
        // isWorshipRegenerationEffect look for.
        if (shouldApplyEffect) {
            // Create new resistance effect with worship parameters
            MobEffectInstance worshipResistance = new MobEffectInstance(
                    resistance,
                    EFFECT_DURATION,  // 10 seconds
                    worshipAmplifier, // Worship resistance level (0-3)
                    true,            // Ambient to reduce particles
                    false,           // Don't show particles
                    false            // Don't show icon
            );

            player.addEffect(worshipResistance);
        }
    }

    /**
     * Apply Regeneration effect to player
     * 为玩家应用生命回复效果
     *
     * Only applies if current Regeneration is missing, or is level 1 with less than 10s remaining.
     */
    private static void applyRegenerationEffect(ServerPlayer player) {
        Holder<net.minecraft.world.effect.MobEffect> regeneration = MobEffects.REGENERATION;
        MobEffectInstance currentRegeneration = player.getEffect(regeneration);

        int worshipAmplifier = 0; // Regeneration level 1

        boolean shouldApplyEffect = false;

        if (currentRegeneration == null) {
            // No regeneration effect - apply worship effect
            shouldApplyEffect = true;
        } else {
            int currentAmplifier = currentRegeneration.getAmplifier();
            int remainingDuration = currentRegeneration.getDuration();

            // Only apply if current amplifier <= worship level and duration needs refresh
            if (worshipAmplifier >= currentAmplifier && remainingDuration < EFFECT_DURATION) {
                shouldApplyEffect = true;
            }
        }

        if (shouldApplyEffect) {
            // Create new regeneration effect with worship parameters
            MobEffectInstance worshipRegeneration = new MobEffectInstance(
                    regeneration,
                    EFFECT_DURATION,  // 10 seconds
                    worshipAmplifier, // Level 1
                    true,            // Ambient to reduce particles
                    false,           // Don't show particles
                    false            // Don't show icon
            );

            player.addEffect(worshipRegeneration);
        }
    }

    /**
     * Remove worship effects from player when no entities are nearby
     * 当附近没有实体时移除玩家的崇拜效果
     */
    private static void removeWorshipEffects(ServerPlayer player) {
        // Remove worship Resistance effect
        MobEffectInstance currentResistance = player.getEffect(MobEffects.DAMAGE_RESISTANCE);
        // Resistance is removed only when ambient, hidden and with a remaining duration of 180 to
        // 220 ticks; its level is not checked.
        if (currentResistance != null && isWorshipResistanceEffect(currentResistance)) {
            player.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        }

        // Remove worship Regeneration effect
        MobEffectInstance currentRegeneration = player.getEffect(MobEffects.REGENERATION);
        // Regeneration also has to be amplifier 0 before it is removed.
        if (currentRegeneration != null && isWorshipRegenerationEffect(currentRegeneration)) {
            player.removeEffect(MobEffects.REGENERATION);
        }
    }

    /**
     * Check if the effect looks like a worship-applied resistance effect
     * 检查是否为崇拜应用的抗性效果
     */
    private static boolean isWorshipResistanceEffect(MobEffectInstance effect) {
        // Worship effects are ambient, don't show particles, and have ~200 tick duration
        return effect.isAmbient() &&
                !effect.isVisible() &&
                Math.abs(effect.getDuration() - EFFECT_DURATION) <= 20;
    }

    /**
     * Check if the effect looks like a worship-applied regeneration effect
     * 检查是否为崇拜应用的生命回复效果
     */
    private static boolean isWorshipRegenerationEffect(MobEffectInstance effect) {
        // Worship regeneration: ambient, no particles, level 1 (amplifier 0), ~200 tick duration
        return effect.isAmbient() &&
                !effect.isVisible() &&
                effect.getAmplifier() == 0 &&
                Math.abs(effect.getDuration() - EFFECT_DURATION) <= 20;
    }
}
