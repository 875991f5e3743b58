/*
 * Carries a list of entity UUIDs and, in handle, replaces the given player's selection with them.
 * The buffer constructor, which decode calls, reads an int count followed by that many UUIDs, the
 * same layout encode writes. handle clears any existing selection before adding the received
 * UUIDs, so an empty list leaves the player with nothing selected.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.selection.SelectionSystem;

public class SelectionPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "selection_packet");
    private final List<UUID> selectedEntityIds;

    public SelectionPacket(List<UUID> selectedEntityIds) {
        this.selectedEntityIds = selectedEntityIds;
    }

    /**
     * Reads as many UUIDs as the count says; a count of zero or less gives an empty list.
     */
    public SelectionPacket(class_2540 buf) {
        int size = buf.readInt();
        selectedEntityIds = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            UUID id = buf.method_10790();
            selectedEntityIds.add(id);
        }
    }

    public void encode(class_2540 buf) {
        buf.writeInt(selectedEntityIds.size());
        for (UUID id : selectedEntityIds) {
            buf.method_10797(id);
        }
    }

    public static SelectionPacket decode(class_2540 buf) {
        return new SelectionPacket(buf);
    }

    /**
     * Optional.ofNullable skips the clear when the player has no selection yet.
     */
    public static void handle(class_3222 player, SelectionPacket packet) {
        // 清空当前玩家的选择
        Optional.ofNullable(SelectionSystem.getSelection(player))
                .ifPresent(SelectionSystem.Selection::clear);

        // 如果有选中的UUID列表，则添加到选择中
        if (!packet.selectedEntityIds.isEmpty()) {
            SelectionSystem.addEntitiesToSelection(player, packet.selectedEntityIds);
        }
    }
}
