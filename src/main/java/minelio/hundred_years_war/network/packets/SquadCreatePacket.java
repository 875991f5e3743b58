/*
 * Carries a squad number from client to server and, on the server, saves the player's current
 * selection into that squad slot. The number travels as a single int. handle ignores the request
 * unless a selection exists and the number is 0 to 9. It then grows the player's squad list so the
 * slot exists and stores a new Squad there. Finally it updates or clears puppet squad state,
 * depending on whether any selected entity is a puppet tied to this player.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.mixins.EntityAccessor;
import minelio.hundred_years_war.selection.SelectionSystem;
import minelio.hundred_years_war.utils.PuppetStateHandler;

public class SquadCreatePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "squad_create_packet");
    // Squad numbers come from the digit keys 0-9
    private static final int MAX_SQUAD_NUMBER = 9;
    private final int number;

    public SquadCreatePacket(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Must read exactly what encode writes, one int and nothing else.
     */
    public static SquadCreatePacket decode(class_2540 buf) {
        int number = buf.readInt(); // 从字节缓冲区读取 squadNumber
        return new SquadCreatePacket(number);
    }

    public void encode(class_2540 buf) {
        buf.writeInt(number); // 将 squadNumber 编码到字节缓冲区
    }

    public static void handle(class_3222 player, SquadCreatePacket packet) {
        int number = packet.getNumber();
        // 获取当前玩家的选择
        SelectionSystem.Selection currentSelection = SelectionSystem.getSelection(player);

        // A missing selection or an out-of-range number drops the request silently, with no reply.
        if (currentSelection != null && number >= 0 && number <= MAX_SQUAD_NUMBER) {
            // 获取对应玩家的队形列表，如果不存在则创建
            SelectionSystem.getSquads().computeIfAbsent(player.method_5667(), k -> new ArrayList<>());
            List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().get(player.method_5667());

            // 确保列表的大小大于等于 number + 1，如果不满足则向其中添加 null
            while (playerSquads.size() <= number) {
                playerSquads.add(null);
            }

            // 将选择中的实体转换为 UUID 并添加到对应的队形中
            List<UUID> entityUUIDs = currentSelection.getEntityUUIDs();
            SelectionSystem.Squad squad = new SelectionSystem.Squad(entityUUIDs);

            // 将队形设置到 playerSquads 的指定位置
            playerSquads.set(number, squad);

            // 检查是否存在 PuppetEntity 在队形内，并处理状态
            if (containsPuppetEntity(player, entityUUIDs)) {
                PuppetStateHandler.updatePuppetSquadState(player.method_5667(), number, entityUUIDs);
            } else {
                PuppetStateHandler.clearPuppetSquadState(player.method_5667(), number);
            }
        }
    }

    /**
     * Returns true at the first selected entity that is an IPuppet whose method_6139 value equals
     * the player's UUID. An unresolved UUID gives null, which fails instanceof and is skipped.
     */
    private static boolean containsPuppetEntity(class_3222 player, List<UUID> entityUUIDs) {
        class_3218 serverWorld = (class_3218) ((EntityAccessor) player).getLevel();
        for (UUID entityUUID : entityUUIDs) {
            class_1297 entity = serverWorld.method_14190(entityUUID);
            if (entity instanceof IPuppet puppet && player.method_5667().equals(puppet.method_6139())) {
                return true;
            }
        }
        return false;
    }
}
