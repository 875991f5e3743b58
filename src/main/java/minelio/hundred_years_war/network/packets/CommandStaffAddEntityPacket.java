/*
 * Adds an entity to, or removes it from, the squad list stored in a command staff's item tag.
 * handle resolves the entity by UUID in the sender's world and accepts only a BaseCombatEntity. It
 * then finds the staff stack whose ItemUUID matches the packet, edits its TeamEntityUUIDs list of
 * UUID strings and writes the tag back to the stack. The attack and follow packets read that same
 * list to pick which entities to command.
 */
package minelio.hundred_years_war.network.packets;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.item.CommandStaffItem;
import minelio.hundred_years_war.mixins.EntityAccessor;

/**
 * CommandStaffAddEntityPacket类，用于在客户端发送数据到服务端，将实体添加到指挥杖的小队列表中或从中移除。
 */
public class CommandStaffAddEntityPacket {
        public static final class_2960 ID = new class_2960("hundred_years_war",
                "command_staff_add_entity_packet");

    /**
     * Compared against the ItemUUID tag of staff stacks, not against the item type alone.
     */
    private final UUID staffUUID;
    private final UUID entityUUID;
    private final boolean isAdding; // true 为添加，false 为移除

    // 构造函数
    public CommandStaffAddEntityPacket(UUID staffUUID, UUID entityUUID, boolean isAdding) {
        this.staffUUID = staffUUID;
        this.entityUUID = entityUUID;
        this.isAdding = isAdding;
    }

    // 从 PacketByteBuf 解码
    public CommandStaffAddEntityPacket(class_2540 buf) {
        this.staffUUID = buf.method_10790();
        // Both UUIDs are read in the same order encode writes them, staff first.
        this.entityUUID = buf.method_10790();
        this.isAdding = buf.readBoolean();
    }

    // 编码数据到 PacketByteBuf
    public void encode(class_2540 buf) {
        buf.method_10797(this.staffUUID);
        buf.method_10797(this.entityUUID);
        buf.writeBoolean(this.isAdding);
    }

    // 静态解码方法，用于数据包注册
    public static CommandStaffAddEntityPacket decode(class_2540 buf) {
        return new CommandStaffAddEntityPacket(buf);
    }

    /**
     * 服务端接收并处理数据包。
     *
     * @param player 发送数据包的服务器玩家。
     * @param packet 接收到的 CommandStaffAddEntityPacket 数据包。
     */
    public static void handle(class_3222 player, CommandStaffAddEntityPacket packet) {
        class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();
        // Looked up only in the sender's own world; a UUID that resolves to nothing or to another
        // type ends handling before the staff is touched.
        class_1297 entity = world.method_14190(packet.entityUUID);

        // 检查实体是否存在且是 BaseCombatEntity
        if (!(entity instanceof BaseCombatEntity)) {
            return;
        }

        // 在主手或物品栏中查找指挥杖
        class_1799 itemStack = findCommandStaffItem(player, packet.staffUUID);
        if (itemStack.method_7960()) {
            return;
        }

        class_2487 nbt = itemStack.method_7948();

        // 1. 生成 ItemUUID（只有在不存在时生成一次）
        if (!nbt.method_25928("ItemUUID")) {
            nbt.method_25927("ItemUUID", UUID.randomUUID());
        }

        // 2. 管理小队实体的 UUID 列表
        class_2499 uuidList;

        // A missing key, or one holding another type, starts an empty list, so the first add
        // creates the tag entry.
        if (nbt.method_10573("TeamEntityUUIDs", 9)) { // NbtList 类型
            uuidList = nbt.method_10554("TeamEntityUUIDs", 8); // 8 代表 String 类型
        } else {
            uuidList = new class_2499();
        }

        String entityUUIDString = packet.entityUUID.toString();

        // Entries are compared as strings, so a match needs the exact toString form of the UUID.
        // Example: list ["a","b"] with a removal of "b" matches at i=1, leaves ["a"] and sends the
        // removed message.
        boolean found = false;
        for (int i = 0; i < uuidList.size(); i++) {
            if (uuidList.method_10608(i).equals(entityUUIDString)) {
                found = true;
                if (!packet.isAdding) {
                    uuidList.method_10536(i);
                    player.method_7353(class_2561.method_43471("message.hundred_years_war.command_staff.entity_removed"),
                            true);
                }
                // Stops at the first match, so adding never creates a duplicate and a removal
                // drops only one entry.
                break;
            }
        }

        // Adding an entity already listed changes nothing and sends no message; removing one not
        // listed is likewise silent.
        if (packet.isAdding && !found) {
            uuidList.add(class_2519.method_23256(entityUUIDString));
            player.method_7353(class_2561.method_43471("message.hundred_years_war.command_staff.entity_added"), true);
        }

        // Written back even when nothing changed, which also stores an empty list when the key was
        // absent.
        nbt.method_10566("TeamEntityUUIDs", uuidList);
        // 保存更新后的 NBT 到物品
        itemStack.method_7980(nbt);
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
