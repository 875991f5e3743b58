/*
 * Asks for a stored squad by index and, in handle, makes that squad the player's current
 * selection. handle finds the player's squad list by UUID, checks the index, resolves each squad
 * UUID in the player's world, keeps only BaseCombatEntity instances, stores them as a new
 * Selection, and replies with a SquadPacket listing the squad's UUIDs.
 */
package minelio.hundred_years_war.network.packets;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.mixins.EntityAccessor;
import minelio.hundred_years_war.selection.SelectionSystem;

public class SquadSelectPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "squad_select_packet");
    private final int number;

    public SquadSelectPacket(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static SquadSelectPacket decode(class_2540 buf) {
        int number = buf.readInt(); // 从字节缓冲区读取 squadNumber
        return new SquadSelectPacket(number);
    }

    public void encode(class_2540 buf) {
        buf.writeInt(number); // 将 squadNumber 编码到字节缓冲区
    }

    public static void handle(class_3222 player, SquadSelectPacket packet) {
        // computeIfAbsent below stores an empty list for a player with no squads, so every index
        // then fails the range check. With three squads, number 2 passes and number 3 does not.
        int number = packet.getNumber();

        // 获取对应玩家的队形列表
        List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().computeIfAbsent(player.method_5667(), k -> new ArrayList<>());

        // 检查 playerSquads 是否在有效范围内且不为 null
        if (number >= 0 && number < playerSquads.size() && playerSquads.get(number) != null) {
            SelectionSystem.Squad squad = playerSquads.get(number);
            List<UUID> entityUUIDs = squad.getEntityUUIDs();

            // 从服务端上下文中获取实体
            List<BaseCombatEntity> selectedEntities = new ArrayList<>();
            for (UUID uuid : entityUUIDs) {
                // UUIDs that aren't found in the world, or that don't resolve to a
                // BaseCombatEntity, are left out of the new selection.
                class_3218 serverWorld = (class_3218) ((EntityAccessor) player).getLevel();
                class_1297 entity = serverWorld.method_14190(uuid);
                if (entity instanceof BaseCombatEntity) {
                    selectedEntities.add((BaseCombatEntity) entity);
                }
            }

            // 更新玩家的选择
            SelectionSystem.getSelections().put(player, new SelectionSystem.Selection(selectedEntities));

            // 反馈UUID给玩家，通知客户端选择已更新
            SquadPacket responsePacket = new SquadPacket(entityUUIDs);
            class_2540 responseBuf = new class_2540(Unpooled.buffer());
            responsePacket.encode(responseBuf);
            // The reply lists all of the squad's UUIDs, including any left out above, not just the
            // entities that went into the selection.
            ServerPlayNetworking.send(player, SquadPacket.ID, responseBuf);
        }
    }
}
