/*
 * Carries a client request to make the squad of a command staff follow the sending player again,
 * and applies it on the server. The packet holds only the staff UUID. handle queues work on the
 * server thread that finds the staff in the sender's hands and strips the move, attack-move and
 * attack-target markers from its NBT. Then, for each squad UUID on the staff that resolves to a
 * combat entity in the sender's level, it clears that member's commanded goals and sets the player
 * as its follow target.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

/**
 * 指挥法杖跟随命令数据包
 * 用于从客户端发送到服务端，使小队重新跟随玩家
 */
public class CommandStaffFollowPacket {
    /**
     * Compared with the UUID of the staff in the main hand first, then the off hand.
     */
    private final UUID staffUUID;
    
    public CommandStaffFollowPacket(UUID staffUUID) {
        this.staffUUID = staffUUID;
    }
    
    public static void encode(CommandStaffFollowPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.staffUUID);
    }
    
    
    public static CommandStaffFollowPacket decode(FriendlyByteBuf buf) {
        UUID staffUUID = buf.readUUID();
        return new CommandStaffFollowPacket(staffUUID);
    }
    
    public static void handle(CommandStaffFollowPacket packet, Supplier<PacketContext> ctx) {
        // Runs on the server thread; a missing sender or staff ends the request without changes.
        ctx.get().enqueueWork(() -> {
            // 获取发送方玩家
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ServerLevel level = player.serverLevel();
            // 处理跟随命令逻辑
            UUID staffUUID = packet.staffUUID;
            // 获取指挥法杖物品
            ItemStack staffItem = findCommandStaffItem(player, staffUUID);
            if (staffItem.isEmpty()) {
                return;
            }
            // 清除法杖中的所有指令标记
            CompoundTag nbt = ItemStackNbtCompat.getOrCreateTag(staffItem);
            // Removing all three markers leaves the staff holding no move, attack-move or
            // attack-target command.
            nbt.remove("TargetBlockPos");
            nbt.remove("AttackMoveBlockPos");
            nbt.remove("AttackTargetEntity");
            // Stores the edited tag back on the held stack.
            ItemStackNbtCompat.setTag(staffItem, nbt);
            // 设置小队跟随玩家
            if (nbt.contains("TeamEntityUUIDs", 9)) { // 9 = List type
                ListTag uuidList = nbt.getList("TeamEntityUUIDs", 8); // 8 = String type
                
                // 为每个小队成员设置跟随目标
                for (int i = 0; i < uuidList.size(); i++) {
                    // A malformed string throws in UUID.fromString, and the catch skips only that
                    // entry.
                    String uuidString = uuidList.getString(i);
                    try {
                        UUID entityUUID = UUID.fromString(uuidString);
                        Entity entity = level.getEntity(entityUUID);
                        // Any BaseCombatEntity qualifies here, NonCombatUnit members included;
                        // entities not found in the sender's level are skipped.
                        if (entity instanceof BaseCombatEntity combatEntity) {
                            // Commanded goals are cleared before following is set, so an earlier
                            // move or attack goal does not keep running.
                            combatEntity.clearCommandedGoals();
                            // 设置跟随目标
                            combatEntity.setFollowTarget(player);
                        }
                    } catch (Exception e) {
                        // 无效的UUID或实体不存在，跳过
                    }
                }
            }
        });
        // Marked handled at once, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * 从玩家主手和副手查找指挥法杖
     */
    private static ItemStack findCommandStaffItem(ServerPlayer player, UUID staffUUID) {
        // 检查主手
        ItemStack mainHandItem = player.getMainHandItem();
        // The main hand wins when both hands hold a matching staff.
        if (!mainHandItem.isEmpty() && mainHandItem.getItem() instanceof CommandStaffItem) {
            UUID itemUUID = CommandStaffItem.getItemUUID(mainHandItem);
            if (itemUUID.equals(staffUUID)) {
                return mainHandItem;
            }
        }
        
        // 检查副手
        ItemStack offHandItem = player.getOffhandItem();
        if (!offHandItem.isEmpty() && offHandItem.getItem() instanceof CommandStaffItem) {
            UUID itemUUID = CommandStaffItem.getItemUUID(offHandItem);
            if (itemUUID.equals(staffUUID)) {
                return offHandItem;
            }
        }
        
        return ItemStack.EMPTY;
    }
    
    /**
     * 从指挥法杖NBT中获取小队成员UUID列表
     */
    private static List<UUID> getTeamEntityUUIDs(ItemStack staffItem) {
        List<UUID> result = new ArrayList<>();
        CompoundTag nbt = ItemStackNbtCompat.getTag(staffItem);
        
        if (nbt != null && nbt.contains("TeamEntityUUIDs", 9)) { // 9 = List type
            ListTag teamList = nbt.getList("TeamEntityUUIDs", 8); // 8 = String type
            for (int i = 0; i < teamList.size(); i++) {
                String uuidString = teamList.getString(i);
                try {
                    UUID entityUUID = UUID.fromString(uuidString);
                    result.add(entityUUID);
                } catch (IllegalArgumentException e) {
                    // 忽略无效的UUID
                }
            }
        }
        return result;
    }
}
