/*
 * Tracks which players puppet mode has hidden, keyed by UUID, with a snapshot of their
 * invisibility from before. hideForPuppet records the snapshot and hides the player,
 * maintainHidden re-hides only tracked players, and restore drops the entry and recomputes
 * visibility.
 */
package minelio.hundred_years_war.main.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

/**
 * Owns the invisibility state that belongs to puppet mode itself.
 * Saves the player's original invisibility exactly once and restores only that state.
 */
public final class PuppetPlayerVisibilityManager {
    private static final Map<UUID, VisibilityState> STATES = new HashMap<>();

    private PuppetPlayerVisibilityManager() {}

    public static void hideForPuppet(ServerPlayer player) {
        // computeIfAbsent keeps the first snapshot, so a repeated call cannot record the
        // already-hidden state as original.
        STATES.computeIfAbsent(player.getUUID(),
            ignored -> new VisibilityState(player.isInvisible(), player.hasEffect(MobEffects.INVISIBILITY)));
        maintainHidden(player);
    }

    public static void maintainHidden(ServerPlayer player) {
        if (STATES.containsKey(player.getUUID()) && !player.isInvisible()) {
            player.setInvisible(true);
        }
    }

    public static void restore(ServerPlayer player) {
        VisibilityState state = STATES.remove(player.getUUID());
        if (state == null) {
            return;
        }

        // Invisibility is kept only if it did not come from the effect. For example, if the player
        // was invisible with the effect and it has since expired, the result is visible.
        boolean externallyInvisible = state.wasInvisible() && !state.hadVanillaInvisibilityEffect();
        player.setInvisible(externallyInvisible || player.hasEffect(MobEffects.INVISIBILITY) || player.isSpectator());
    }

    public static void clearAll() {
        STATES.clear();
    }

    private record VisibilityState(boolean wasInvisible, boolean hadVanillaInvisibilityEffect) {}
}
