package minelio.hundred_years_war.main.entity.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Remembers, for a while, who attacked a unit, so that the unit may strike back at an attacker it
 * would otherwise leave alone (a neutral player or a unit of a friendly team). Entries expire on
 * their own after HOSTILE_DURATION_TICKS of the unit's ticks; a new hit renews them.
 */
public final class TemporaryHostileTargetManager {
    /** 30 seconds at 20 ticks per second. */
    public static final int HOSTILE_DURATION_TICKS = 600;

    /** Unit UUID, then attacker UUID, then the unit's tick count at which the entry runs out. */
    private static final Map<UUID, Map<UUID, Integer>> HOSTILE = new HashMap<>();

    private TemporaryHostileTargetManager() {
    }

    public static synchronized void markHostile(BaseCombatEntity entity, LivingEntity attacker) {
        // A unit never marks itself, and null arguments are ignored.
        if (entity == null || attacker == null || entity == attacker) {
            return;
        }
        // The expiry uses the unit's own tickCount, not world time: at tickCount 1000 the mark
        // lasts until 1600. A new hit overwrites the old value.
        HOSTILE.computeIfAbsent(entity.getUUID(), k -> new HashMap<>())
                .put(attacker.getUUID(), entity.tickCount + HOSTILE_DURATION_TICKS);
    }

    /**
     * True while the attacker's mark on this unit has not run out; expired marks are dropped here.
     */
    public static synchronized boolean isHostile(BaseCombatEntity entity, LivingEntity target) {
        if (entity == null || target == null) {
            return false;
        }
        Map<UUID, Integer> attackers = HOSTILE.get(entity.getUUID());
        if (attackers == null) {
            return false;
        }
        Integer until = attackers.get(target.getUUID());
        if (until == null) {
            return false;
        }
        // Expired marks are removed only when looked up here or by clear, so a mark that is never
        // checked again stays in the map.
        if (entity.tickCount >= until) {
            attackers.remove(target.getUUID());
            if (attackers.isEmpty()) {
                // Drops the unit's emptied inner map so it does not linger.
                HOSTILE.remove(entity.getUUID());
            }
            return false;
        }
        return true;
    }

    public static synchronized void clear(BaseCombatEntity entity) {
        if (entity != null) {
            HOSTILE.remove(entity.getUUID());
        }
    }

    public static synchronized void clearAll() {
        HOSTILE.clear();
    }
}
