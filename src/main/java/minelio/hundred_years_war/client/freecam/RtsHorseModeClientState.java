package minelio.hundred_years_war.client.freecam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;

/**
 * Client view of the horse mode of the selected units. A toggle request is remembered per unit
 * until the unit reports the requested state (or the request grows old), so the display and the
 * next toggle follow the request at once instead of waiting for the server.
 */
public final class RtsHorseModeClientState {
    /**
     * How long a request is trusted without the unit confirming it.
     */
    private static final long PENDING_TIMEOUT_MILLIS = 5000L;

    /**
     * Keyed by UUID. An entry goes only when effectiveState reads it as settled, or on clear. A
     * unit that is never checked again keeps its entry until clear.
     */
    private static final Map<UUID, PendingState> PENDING = new HashMap<>();

    private record PendingState(boolean target, long requestedAt) {
    }

    private RtsHorseModeClientState() {
    }

    /**
     * Horse mode as shown for the selection: on when any horse-capable unit in it is (or was asked
     * to be) mounted. Units that cannot ride are left out; a selection with none shows off.
     */
    public static boolean getDisplayState(List<Entity> selectedEntities) {
        // Wall-clock time; only differences against the 5000 ms timeout matter.
        long now = System.currentTimeMillis();
        for (Entity entity : selectedEntities) {
            // Stops at the first mounted unit, so pending entries of later units are not checked
            // or expired here.
            if (entity instanceof CavalryMountToggleable toggleable && effectiveState(entity, toggleable, now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The state a toggle of this selection asks for (the opposite of the shown state), remembered
     * for every horse-capable unit in it.
     */
    public static boolean toggleTargetState(List<Entity> selectedEntities) {
        // Example: one of two riders mounted shows on, so the toggle asks both for off.
        boolean target = !getDisplayState(selectedEntities);
        long now = System.currentTimeMillis();
        for (Entity entity : selectedEntities) {
            if (entity instanceof CavalryMountToggleable) {
                // A new request replaces any older one and restarts its timeout.
                PENDING.put(entity.getUUID(), new PendingState(target, now));
            }
        }
        return target;
    }

    public static void clear() {
        PENDING.clear();
    }

    private static boolean effectiveState(Entity entity, CavalryMountToggleable toggleable, long now) {
        boolean actual = toggleable.isHorseEnabled();
        PendingState pending = PENDING.get(entity.getUUID());
        if (pending == null) {
            return actual;
        }
        // Confirmed by the unit, or too old to trust: the unit's own state counts again.
        if (pending.target() == actual || now - pending.requestedAt() > PENDING_TIMEOUT_MILLIS) {
            PENDING.remove(entity.getUUID());
            return actual;
        }
        return pending.target();
    }
}
