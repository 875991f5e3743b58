/*
 * Carries a client request to make the squad bound to a command staff attack one living entity,
 * and applies it on the server. A packet holds two UUIDs, the staff's and the target's, and encode
 * and decode handle them in that order. handle defers the work to the server thread. There it
 * finds the staff in the sender's hands and rewrites the staff's NBT so the attack target is its
 * only command marker. It then resolves each squad UUID stored on the staff and gives every
 * eligible member a fresh attack goal, after clearing the group's pathing tasks and each member's
 * earlier commanded goals.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

/**
 * 指挥法杖攻击目标生物数据包
 * 用于从客户端发送到服务端，设置小队攻击指定目标
 */
public class CommandStaffAttackPacket {
    /**
     * Matched against the UUID stored on a staff held in either hand; it is not a slot index.
     */
    private final UUID staffUUID;
    /**
     * Looked up by the handler only in the sender's own current level, when the queued work runs.
     */
    private final UUID targetEntityUUID;
    
    public CommandStaffAttackPacket(UUID staffUUID, UUID targetEntityUUID) {
        this.staffUUID = staffUUID;
        this.targetEntityUUID = targetEntityUUID;
    }
    
    /**
     * Field order here must match decode: staff UUID first, then target UUID.
     */
    public static void encode(CommandStaffAttackPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.staffUUID);
        buf.writeUUID(packet.targetEntityUUID);
    }
    
    
    public static CommandStaffAttackPacket decode(FriendlyByteBuf buf) {
        UUID staffUUID = buf.readUUID();
        UUID targetEntityUUID = buf.readUUID();
        return new CommandStaffAttackPacket(staffUUID, targetEntityUUID);
    }
    
    public static void handle(CommandStaffAttackPacket packet, Supplier<PacketContext> ctx) {
        // The lambda runs later on the server thread, where world access is allowed; each early
        // return inside it drops the request without any change.
        ctx.get().enqueueWork(() -> {
            // 获取发送方玩家
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ServerLevel level = player.serverLevel();
            // 处理攻击目标生物逻辑
            UUID staffUUID = packet.staffUUID;
            UUID targetEntityUUID = packet.targetEntityUUID;
            // 获取指挥法杖物品
            ItemStack staffItem = findCommandStaffItem(player, staffUUID);
            // An empty stack means neither hand holds a staff with a matching UUID, so no markers
            // or goals are changed.
            if (staffItem.isEmpty()) {
                return;
            }
            // 获取目标实体
            Entity targetEntity = level.getEntity(targetEntityUUID);
            // level.getEntity searches only the sender's current level, so a target in another
            // level, already removed, or not a LivingEntity ends the request here.
            if (!(targetEntity instanceof net.minecraft.world.entity.LivingEntity targetLiving)) {
                return; // 目标不是生物
            }
            // 在法杖中记录目标实体UUID
            CompoundTag nbt = ItemStackNbtCompat.getOrCreateTag(staffItem);
            nbt.remove("TargetBlockPos"); // 清除目标方块，确保指令优先级
            nbt.remove("AttackMoveBlockPos"); // 清除原地攻击方块，确保指令优先级
            nbt.putUUID("AttackTargetEntity", targetEntityUUID);
            // Writes the edited tag back onto the stack found in the hand, so the marker stays on
            // the player's staff.
            ItemStackNbtCompat.setTag(staffItem, nbt);
            // 设置小队攻击目标实体
            if (nbt.contains("TeamEntityUUIDs", 9)) { // 9 = List type in CompoundTag
                ListTag uuidList = nbt.getList("TeamEntityUUIDs", 8); // 8 = String type
                List<BaseCombatEntity> teamEntities = new ArrayList<>();
                
                // 收集所有有效的小队成员
                for (int i = 0; i < uuidList.size(); i++) {
                    // Each list entry is a UUID string; a malformed one makes UUID.fromString
                    // throw, and the catch below skips just that entry.
                    String uuidString = uuidList.getString(i);
                    try {
                        UUID entityUUID = UUID.fromString(uuidString);
                        Entity entity = level.getEntity(entityUUID);
                        
                        // Members that are gone, in another level, not combat entities, or tagged
                        // NonCombatUnit are left out and keep their current goals.
                        if (entity instanceof BaseCombatEntity combatEntity 
                                && !(combatEntity instanceof NonCombatUnit)) {
                            teamEntities.add(combatEntity);
                        }
                    } catch (Exception e) {
                        // 无效的UUID或实体不存在，跳过
                    }
                }
                
                // 清除所有相关的路径点任务
                PathingTaskManagerRegistry.getInstance().clearTasksForEntities(teamEntities);
                
                // Pathing tasks for the whole collected group are cleared before any goal is
                // assigned. Each member then gets a TargetAttackGoal at speed 1.0 that uses its
                // own attack reach. With no valid members this loop assigns nothing.
                for (BaseCombatEntity combatEntity : teamEntities) {
                    // 创建攻击目标实体的新目标
                    TargetAttackGoal attackGoal = new TargetAttackGoal(
                        combatEntity, 
                        1.0, // speed modifier
                        combatEntity.getAttackReach(), 
                        targetLiving // 直接攻击目标生物
                    );
                    
                    // 清理之前的指挥目标并设置新的攻击目标
                    combatEntity.clearCommandedGoals();
                    // Commanded goals are cleared before the new goal is added at priority 1, so
                    // the member does not keep an older move or attack command alongside this one.
                    combatEntity.addCustomGoal(1, attackGoal);
                }
            }
        });
        // Marks the packet handled right after queuing, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * 从玩家主手和副手查找指挥法杖
     */
    private static ItemStack findCommandStaffItem(ServerPlayer player, UUID staffUUID) {
        // 检查主手
        ItemStack mainHandItem = player.getMainHandItem();
        // The main hand is checked first, so if both hands hold a staff with this UUID the
        // main-hand stack is returned.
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
        
        // Returning the shared empty stack lets the caller test with isEmpty instead of null.
        return ItemStack.EMPTY;
    }
    
    /**
     * 从指挥法杖NBT中获取小队成员UUID列表
     */
    private static List<UUID> getTeamEntityUUIDs(ItemStack staffItem) {
        List<UUID> result = new ArrayList<>();
        CompoundTag nbt = ItemStackNbtCompat.getTag(staffItem);
        
        if (nbt != null && nbt.contains("TeamEntityUUIDs", 9)) { // 9 = List type in CompoundTag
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
