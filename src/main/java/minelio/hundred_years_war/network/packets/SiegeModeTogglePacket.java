/*
 * Carries one boolean and, in handle, applies it as the siege-mode state of the entities in the
 * player's selection. encode and decode each move that single boolean, so the two must stay in
 * step. handle walks the UUIDs of the player's selection, resolves each within a radius of 200
 * around the player, and changes only entities that implement SiegeMode; with no selection nothing
 * happens.
 */
package minelio.hundred_years_war.network.packets;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.siege.SiegeMode;
import minelio.hundred_years_war.selection.SelectionSystem;

public class SiegeModeTogglePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "siege_mode_toggle");
    private final boolean siegeModeActive;

    public SiegeModeTogglePacket(boolean siegeModeActive) {
        this.siegeModeActive = siegeModeActive;
    }

    public boolean isSiegeModeActive() {
        return siegeModeActive;
    }

    public void encode(class_2540 buf) {
        buf.writeBoolean(siegeModeActive);
    }

    public static SiegeModeTogglePacket decode(class_2540 buf) {
        boolean siegeModeActive = buf.readBoolean();
        return new SiegeModeTogglePacket(siegeModeActive);
    }

    public static void handle(class_3222 player, SiegeModeTogglePacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        int searchRadius = 200;  // 设置搜索半径

        if (selection != null) {
            List<UUID> entityUUIDs = selection.getEntityUUIDs();
            for (UUID uuid : entityUUIDs) {
                // 在指定半径内寻找实体
                class_1297 entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, searchRadius);
                // A null lookup result fails this instanceof check, so selected UUIDs that don't
                // resolve are skipped.
                if (entity instanceof SiegeMode) {
                    ((SiegeMode) entity).setSiegeModeEnabled(packet.siegeModeActive);
                }
            }
        }
    }
}
