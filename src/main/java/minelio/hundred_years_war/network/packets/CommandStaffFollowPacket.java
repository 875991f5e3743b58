/*
 * Orders a command staff's squad to follow the sending player. handle finds the sender's staff
 * stack by ItemUUID and removes all three stored order keys from its tag. Then, for each UUID
 * string in TeamEntityUUIDs that resolves to a BaseCombatEntity, it clears that entity's commanded
 * goals and sets the player as its follow target.
 */
package minelio.hundred_years_war.network.packets;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.item.CommandStaffItem;
import minelio.hundred_years_war.mixins.EntityAccessor;

public class CommandStaffFollowPacket {
        public static final class_2960 ID = new class_2960("hundred_years_war",
                "command_staff_follow_packet");

    /**
     * The only payload; the follow target is always the sender, so nothing else needs sending.
     */
    private final UUID staffUUID;
    // 构造函数
    public CommandStaffFollowPacket(UUID staffUUID) {
        this.staffUUID = staffUUID;
    }

    // 从 PacketByteBuf 解码
    public CommandStaffFollowPacket(class_2540 buf) {
        this.staffUUID = buf.method_10790();
    }

    // 编码数据到 PacketByteBuf
    public void encode(class_2540 buf) {
        buf.method_10797(this.staffUUID);
    }

    // 静态解码方法，用于数据包注册
    public static CommandStaffFollowPacket decode(class_2540 buf) {
        return new CommandStaffFollowPacket(buf);
    }

    /**
     * 服务端接收并处理数据包。
     *
     * @param player 发送数据包的服务器玩家。
     * @param packet 接收到的 CommandStaffFollowPacket 数据包。
     */
    public static void handle(class_3222 player, CommandStaffFollowPacket packet) {
        // Fetched before the staff lookup, though only the squad loop uses it.
        class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();

        class_1799 itemStack = findCommandStaffItem(player, packet.staffUUID);
        if (itemStack.method_7960()) {
            return;
        }
        class_2487 nbt = itemStack.method_7948();
        // With all three keys removed the staff stores no attack or move order, so following
        // replaces whatever CommandStaffAttackPacket recorded.
        nbt.method_10551("TargetBlockPos");
        nbt.method_10551("AttackMoveBlockPos");
        nbt.method_10551("AttackTargetEntity");
        // Written back before the squad loop, so the cleared state is kept even when the list is
        // absent.
        itemStack.method_7980(nbt);
        if (nbt.method_10573("TeamEntityUUIDs", 9)) { // NbtList 类型
            // 读取现有的 UUID 列表
            class_2499 uuidList = nbt.method_10554("TeamEntityUUIDs", 8); // 8 代表 String 类型

            for (int i = 0; i < uuidList.size(); i++) {
                String uuidString = uuidList.method_10608(i);

                // 解析 UUID
                try {
                    UUID entityUUID = UUID.fromString(uuidString);
                    // Unloaded members and other entity types are skipped silently.
                    class_1297 entity = world.method_14190(entityUUID);

                    if (entity instanceof BaseCombatEntity combatEntity) {
                        // Clearing before setFollowTarget means following replaces earlier orders;
                        // this command has no queue mode.
                        combatEntity.clearCommandedGoals();
                        combatEntity.setFollowTarget(player);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    /**
     * 辅助方法，用于在玩家的主手或物品栏中查找指定 ID 的 CommandStaffItem。
     *
     * @param player    发送数据包的服务器玩家。
     * @param staffUUID 指挥杖的唯一标识符。
     * @return 包含 CommandStaffItem 的 ItemStack，如果未找到则返回空的 ItemStack。
     */
    private static class_1799 findCommandStaffItem(class_3222 player, UUID staffUUID) {
        class_1799 mainHandItem = player.method_6047();
        if (!mainHandItem.method_7960() && mainHandItem.method_7909() instanceof CommandStaffItem) {
            class_2487 tag = mainHandItem.method_7969();
            if (tag != null && tag.method_25928("ItemUUID") && tag.method_25926("ItemUUID").equals(staffUUID)) {
                return mainHandItem;
            }
        }
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (!stack.method_7960() && stack.method_7909() instanceof CommandStaffItem) {
                class_2487 tag = stack.method_7969();
                if (tag != null && tag.method_25928("ItemUUID") && tag.method_25926("ItemUUID").equals(staffUUID)) {
                    return stack;
                }
            }
        }
        return class_1799.field_8037;
    }

}
