/*
 * Carries a client order to move the squad of a command staff to a block, or to attack-move there,
 * and applies it on the server. The packet holds the staff UUID, target position, a goal priority,
 * a direct-placement flag and a formation type string, serialized in one fixed order. handlePacket
 * finds the staff in the main hand or inventory, records the order as a position marker in the
 * staff's NBT and resolves the squad UUIDs stored on it. After clearing their pathing tasks, it
 * hands the squad to FormationManager if any member is in a formation group. Otherwise it gives
 * each member a MoveToBlockGoal, all sharing one random UUID.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

/**
 * 指挥法杖移动命令数据包
 * 用于从客户端发送到服务端，使小队向指定方块移动
 */
public class CommandStaffMovePacket {
    private final UUID staffUUID;
    private final net.minecraft.core.BlockPos targetPos;
    /**
     * Chooses which NBT marker is written and is also the goal priority on the plain move path; a
     * value other than 1 or 3 writes no marker but is still passed on to goals and
     * FormationManager.
     */
    private final int priority;    // 1:移动 3:原地攻击
    /**
     * Takes effect only with priority 1, and only when the squad has a formation group.
     */
    private final boolean directFormationPlacement; // 是否直接按队形点位放置
    private final String formationType; // 队形类型
    
    public CommandStaffMovePacket(UUID staffUUID, net.minecraft.core.BlockPos targetPos, int priority, boolean directFormationPlacement, String formationType) {
        this.staffUUID = staffUUID;
        this.targetPos = targetPos;
        this.priority = priority;
        this.directFormationPlacement = directFormationPlacement;
        this.formationType = formationType;
    }
    
    // 兼容性构造函数，默认使用散开类型
    public CommandStaffMovePacket(UUID staffUUID, net.minecraft.core.BlockPos targetPos, int priority, boolean directFormationPlacement) {
        // Delegates with the formation type "loose".
        this(staffUUID, targetPos, priority, directFormationPlacement, "loose");
    }
    
    /**
     * Write order must match decode exactly: UUID, position, priority, flag, then the formation
     * string.
     */
    public static void encode(CommandStaffMovePacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.staffUUID);
        buf.writeBlockPos(packet.targetPos);
        buf.writeInt(packet.priority);
        buf.writeBoolean(packet.directFormationPlacement);
        buf.writeUtf(packet.formationType);
    }
    
    public static CommandStaffMovePacket decode(FriendlyByteBuf buf) {
        UUID staffUUID = buf.readUUID();
        net.minecraft.core.BlockPos targetPos = buf.readBlockPos();
        int priority = buf.readInt();
        boolean directFormationPlacement = buf.readBoolean();
        String formationType = buf.readUtf();
        return new CommandStaffMovePacket(staffUUID, targetPos, priority, directFormationPlacement, formationType);
    }
    
    public static void handle(CommandStaffMovePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Runs on the server thread; with a null sender nothing is done.
        context.enqueueWork(() -> {
            // 获取发送方玩家
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // Marked handled right after queuing, before the work runs.
        context.setPacketHandled(true );
    }
    
    /**
     * 处理指挥法杖移动命令数据包
     */
    public static void handlePacket(ServerPlayer player, CommandStaffMovePacket packet) {
        ServerLevel level = player.serverLevel();
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        // 处理移动到指定方块的命令
        UUID staffUUID = packet.staffUUID;
        net.minecraft.core.BlockPos targetPos = packet.targetPos;
        int priority = packet.priority;
        // 获取指挥法杖物品
        ItemStack staffItem = findCommandStaffItem(player, staffUUID);
        // If no staff with this UUID is in the main hand or inventory, the request ends before any
        // NBT or goal change.
        if (staffItem.isEmpty()) {
            return;
        }
        // 在法杖中记录目标方块位置，根据优先级设置不同的标记
        CompoundTag nbt = ItemStackNbtCompat.getOrCreateTag(staffItem);
        // 根据优先级设置目标位置标记
        if (priority == 1) { // 移动指令
            // 清除其他指令标记
            nbt.remove("AttackTargetEntity");
            nbt.remove("AttackMoveBlockPos");
            // 设置移动目标标记
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("X", targetPos.getX());
            posTag.putInt("Y", targetPos.getY());
            posTag.putInt("Z", targetPos.getZ());
            // Stored as a compound of separate X, Y and Z ints, replacing any earlier move target
            // on this staff.
            nbt.put("TargetBlockPos", posTag);
        } else if (priority == 3) { // 原地攻击指令
            // 清除其他指令标记
            nbt.remove("TargetBlockPos");
            nbt.remove("AttackTargetEntity");
            // 设置原地攻击目标标记
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("X", targetPos.getX());
            posTag.putInt("Y", targetPos.getY());
            posTag.putInt("Z", targetPos.getZ());
            nbt.put("AttackMoveBlockPos", posTag);
        }
        // Also runs when priority is neither 1 nor 3, in which case the tag only has its markers
        // left as they were.
        ItemStackNbtCompat.setTag(staffItem, nbt);
        // 收集并分组小队成员
        if (nbt.contains("TeamEntityUUIDs", 9)) { // 9 = List type in CompoundTag
            ListTag uuidList = nbt.getList("TeamEntityUUIDs", 8); // 8 = String type
            List<BaseCombatEntity> teamEntities = new ArrayList<>();
            // 收集所有有效的小队成员
            for (int i = 0; i < uuidList.size(); i++) {
                // Malformed strings throw in UUID.fromString and are skipped one by one.
                String uuidString = uuidList.getString(i);
                try {
                    UUID entityUUID = UUID.fromString(uuidString);
                    Entity entity = level.getEntity(entityUUID);
                    
                    // Every BaseCombatEntity found in the sender's level is kept, NonCombatUnit
                    // members included.
                    if (entity instanceof BaseCombatEntity combatEntity) {
                        teamEntities.add(combatEntity);
                    }
                } catch (Exception e) {
                    // 无效的UUID或实体不存在，跳过
                }
            }
            // When no member resolves, the marker written above stays on the staff, but no tasks
            // or goals are touched.
            if (teamEntities.isEmpty()) {
                return;
            }
            // 清除所有相关的路径点任务
            registry.clearTasksForEntities(teamEntities);
            // 检查是否有组合队形或活跃队形组
            boolean hasFormationGroup = teamEntities.stream().anyMatch(entity -> 
                entity.hasCombinedFormation() || 
                (entity.getFormationGroupId() != null && FormationTypes.isActive(entity.getFormationType()))
            );
            // One member in a combined formation, or in a formation group whose type is active, is
            // enough to send the whole squad through FormationManager.
            if (hasFormationGroup) {
                // 使用队形移动（包括组合队形和活跃队形）
                if (packet.directFormationPlacement && packet.priority == 1) { // 只有移动优先级才支持直接队形放置
                    // Places the groups in formation at the target, facing along the player's
                    // current yaw.
                    FormationManager.formByFormationGroupsAtTarget(teamEntities, packet.targetPos, player.getYRot());
                } else {
                    // 统一使用封装好的移动逻辑
                    FormationManager.moveByFormationGroups(teamEntities, packet.targetPos, packet.priority, false);
                }
            } else {
                // 为原有单位设置移动目标（传统移动方式）
                UUID formationUUID = UUID.randomUUID();
                // Every goal made in this loop receives the same randomly generated formationUUID.
                for (BaseCombatEntity combatEntity : teamEntities) {
                    // 清除旧的目标
                    combatEntity.setHywTarget(null);
                    // 按小队总占地面积换算的圆半径设置抵达半径，不小于默认抵达距离
                    double totalArea = teamEntities.stream().mapToDouble(BaseCombatEntity::getUnitOccupiedArea).sum();
                    // The arrival distance is the radius of a circle whose area equals the squad's
                    // total occupied area, floored at the member's default. For example, a total
                    // area of 50 gives sqrt(50/π) ≈ 3.99, so a default of 2 becomes 3.99 while a
                    // default of 5 stays 5. The sum is recomputed for each member but is the same
                    // every time.
                    double arrivalDistance = Math.max(Math.sqrt(totalArea / Math.PI), combatEntity.getDefaultArrivalDistance());
                    combatEntity.setArrivalDistance(arrivalDistance);
                    MoveToBlockGoal moveGoal = new MoveToBlockGoal(combatEntity, 1.0, formationUUID);
                    moveGoal.setTargetPos(packet.targetPos);
                    // 清理之前的指挥目标
                    combatEntity.clearCommandedGoals();
                    // 添加新的移动目标，使用发送的优先级
                    combatEntity.addCustomGoal(packet.priority, moveGoal);
                }
            }
        }
    }
    
    /**
     * 从玩家主手和物品栏查找指挥法杖
     */
    private static ItemStack findCommandStaffItem(ServerPlayer player, UUID staffUUID) {
        // 首先检查主手
        ItemStack mainHandItem = player.getMainHandItem();
        // The main hand is checked first, reading the ItemUUID tag directly; a staff without that
        // tag never matches.
        if (!mainHandItem.isEmpty() && mainHandItem.getItem() instanceof CommandStaffItem) {
            CompoundTag tag = ItemStackNbtCompat.getTag(mainHandItem);
            if (tag != null && tag.hasUUID("ItemUUID") && 
                tag.getUUID("ItemUUID").equals(staffUUID)) {
                return mainHandItem;
            }
        }
        
        // 然后检查整个物品栏
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            // Otherwise every inventory slot is scanned in index order and the first matching
            // staff is returned, so the staff need not be held.
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof CommandStaffItem) {
                CompoundTag tag = ItemStackNbtCompat.getTag(stack);
                if (tag != null && tag.hasUUID("ItemUUID") && 
                    tag.getUUID("ItemUUID").equals(staffUUID)) {
                    return stack;
                }
            }
        }
        
        // EMPTY tells the caller, through its isEmpty check, that nothing matched.
        return ItemStack.EMPTY;
    }
}
