/*
 * Carries a command-staff move order from client to server and applies it to the units recorded on
 * that staff. The handler clears the sending player's pathing tasks, then looks for the staff by
 * its UUID in the main hand and then the inventory. It rewrites the staff's stored move or
 * attack-move target in the staff's tag and turns the staff's list of unit UUIDs into combat
 * entities in the player's world. Those units then get either a formation move through the
 * formation manager or one shared-path move goal each, at the priority from the packet.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.entity.utils.FormationManager;
import minelio.hundred_years_war.entity.utils.PathingTaskManager;
import minelio.hundred_years_war.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.item.CommandStaffItem;
import minelio.hundred_years_war.mixins.EntityAccessor;

// 定义权杖移动指令数据包类
public class CommandStaffMovePacket {
    // 定义数据包的唯一标识ID
    public static final class_2960 ID = new class_2960("hundred_years_war", "command_staff_move_packet");
    /**
     * Compared with the ItemUUID entry in a stack's tag, so a staff stack without that entry is
     * never matched by any packet.
     */
    private final UUID staffUUID; // 权杖物品的UUID
    private final class_2338 targetPos; // 目标移动位置
    /**
     * Values other than 1 or 3 leave the staff tag's targets as they were, but the team is still
     * ordered to move with that priority.
     */
    private final int priority; // 指令优先级（1=普通移动，3=攻击移动）
    private final boolean formationMode; // 是否启用编队移动
    private final String formationType; // 编队类型

    /**
     * 构造函数
     * @param staffUUID 权杖物品的UUID
     * @param targetPos 目标移动位置
     * @param priority 指令优先级
     * @param formationMode 是否启用编队
     * @param formationType 编队类型
     */
    public CommandStaffMovePacket(UUID staffUUID, class_2338 targetPos, int priority, boolean formationMode, String formationType) {
        this.staffUUID = staffUUID;
        this.targetPos = targetPos;
        this.priority = priority;
        this.formationMode = formationMode;
        this.formationType = formationType;
    }

    /**
     * 从网络缓冲区解码构造数据包
     * @param buf 网络缓冲区
     */
    public CommandStaffMovePacket(class_2540 buf) {
        // Fields are read in the order encode writes them: UUID, position, int, boolean, string.
        // Changing one side without the other misreads every field after the change.
        this.staffUUID = buf.method_10790();
        this.targetPos = buf.method_10811();
        this.priority = buf.readInt();
        this.formationMode = buf.readBoolean();
        this.formationType = buf.method_19772();
    }

    /**
     * 编码数据包到网络缓冲区
     * @param buf 网络缓冲区
     */
    public void encode(class_2540 buf) {
        buf.method_10797(staffUUID);
        buf.method_10807(targetPos);
        buf.writeInt(priority);
        buf.writeBoolean(formationMode);
        buf.method_10814(formationType);
    }

    /**
     * 解码数据包
     * @param buf 网络缓冲区
     * @return 解码后的数据包实例
     */
    public static CommandStaffMovePacket decode(class_2540 buf) {
        return new CommandStaffMovePacket(buf);
    }

    /**
     * 处理权杖移动指令数据包的服务器端逻辑
     * @param player 发送指令的玩家
     * @param packet 接收到的数据包
     */
    public static void handle(class_3222 player, CommandStaffMovePacket packet) {
        // 获取服务器世界对象
        class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();
        
        // 查找玩家背包中对应的权杖物品
        class_1799 itemStack = findCommandStaffItem(player, packet.staffUUID);
        
        // 清除玩家的路径规划任务
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        PathingTaskManager manager = registry.getTaskManager(player.method_5667());
        // This runs before the item check below, so the player's pathing tasks are cleared even
        // when no matching staff is found and nothing else happens.
        manager.clearTasks();
        
        if (!itemStack.method_7960()) {
            // 获取（或创建）权杖物品的NBT数据
            class_2487 nbt = itemStack.method_7948();
            
            // Both branches drop AttackTargetEntity and leave at most one of TargetBlockPos and
            // AttackMoveBlockPos in the tag, so the staff never keeps a target from the other kind
            // of order.
            if (packet.priority == 1) {
                // 优先级1：普通移动指令 - 清除攻击移动目标和当前攻击目标
                nbt.method_10551("AttackTargetEntity");
                nbt.method_10551("AttackMoveBlockPos");

                // 添加普通移动目标位置
                class_2487 posTag = new class_2487();
                posTag.method_10569("X", packet.targetPos.method_10263());
                posTag.method_10569("Y", packet.targetPos.method_10264());
                posTag.method_10569("Z", packet.targetPos.method_10260());
                nbt.method_10566("TargetBlockPos", posTag);
            } else if (packet.priority == 3){
                // 优先级3：攻击移动指令 - 清除普通移动目标和当前攻击目标
                nbt.method_10551("TargetBlockPos");
                nbt.method_10551("AttackTargetEntity");

                // 添加攻击移动目标位置
                class_2487 posTag = new class_2487();
                posTag.method_10569("X", packet.targetPos.method_10263());
                posTag.method_10569("Y", packet.targetPos.method_10264());
                posTag.method_10569("Z", packet.targetPos.method_10260());
                nbt.method_10566("AttackMoveBlockPos", posTag);
            }

            // Stores the edited compound on the stack again, so the new target stays with the
            // staff item.
            itemStack.method_7980(nbt);

            // 检查权杖是否包含团队实体
            if (nbt.method_10573("TeamEntityUUIDs", 9)) { // 9 for ListTag
                // Only string entries are read. Any entry that fails UUID parsing, names no loaded
                // entity in this world, or is not a combat entity is skipped, so the resolved team
                // can be shorter than the list or empty.
                class_2499 uuidList = nbt.method_10554("TeamEntityUUIDs", 8); // 8 for String
                List<BaseCombatEntity> teamEntities = new ArrayList<>();
                // 遍历团队实体UUID列表
                for (int i = 0; i < uuidList.size(); i++) {
                    String uuidString = uuidList.method_10608(i);
                    try {
                        // 解析UUID并获取实体
                        UUID entityUUID = UUID.fromString(uuidString);
                        class_1297 entity = world.method_14190(entityUUID);
                        if (entity instanceof BaseCombatEntity combatEntity) {
                            teamEntities.add(combatEntity);
                        }
                    } catch (Exception e) {
                        // 忽略无效UUID
                    }
                }
                // 处理有效的战斗实体列表
                if (!teamEntities.isEmpty()) {
                    // Reached only when at least one unit was resolved; the staff tag above has
                    // been updated in either case.
                    if (packet.formationMode) {
                        // 使用编队管理器进行编队移动
                        FormationManager.commandStaffFormMove(packet.targetPos, packet.priority, teamEntities, packet.formationType);
                    } else {
                        // 创建共享的路径ID，确保所有实体使用相同的base路径
                        UUID formationUUID = UUID.randomUUID();

                        // 普通集体移动：所有实体移动到同一位置（中心点）
                        for (BaseCombatEntity combatEntity : teamEntities) {
                            // The path UUID created just above is generated once per packet,
                            // outside the loop, so every unit's goal gets the same value.
                            combatEntity.setHywTarget(null);
                            // 同时更新回家半径，至少为默认半径
                            double newRadius = Double.max(0.5 * teamEntities.size(), combatEntity.getDefaultHomeReturnRadius());
                            combatEntity.setHomeReturnRadius(newRadius);
                            // 使用共享的路径ID创建MoveToBlockGoal
                            MoveToBlockGoal moveGoal = new MoveToBlockGoal(combatEntity, 1.0, formationUUID);
                            moveGoal.setTargetPos(packet.targetPos);
                            // Clearing comes after the goal is built and before it is added, so
                            // the goal added next is not among those cleared.
                            combatEntity.clearCommandedGoals();
                            combatEntity.addCustomGoal(packet.priority, moveGoal);
                        }
                    }
                }
            }
        }
    }

    /**
     * 在玩家背包中查找指定UUID的权杖物品
     * @param player 玩家对象
     * @param staffUUID 权杖UUID
     * @return 找到的权杖物品，如果未找到则返回空物品
     */
    private static class_1799 findCommandStaffItem(class_3222 player, UUID staffUUID) {
        // 首先检查主手物品
        class_1799 mainHandItem = player.method_6047();
        // The held staff is returned before any inventory slot is scanned, so if more than one
        // stack carries the same UUID, the one in the main hand wins.
        if (!mainHandItem.method_7960() && mainHandItem.method_7909() instanceof CommandStaffItem) {
            // 获取物品的NBT数据
            class_2487 tag = mainHandItem.method_7969();
            // 验证权杖UUID是否匹配
            if (tag != null && tag.method_25928("ItemUUID") && tag.method_25926("ItemUUID").equals(staffUUID)) {
                return mainHandItem;
            }
        }
        
        // 遍历背包中的所有物品
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            // Slots are scanned from index 0 upward and the first staff whose ItemUUID matches is
            // returned. If none matches, the shared empty stack comes back, which handle detects
            // with its emptiness check.
            class_1799 stack = player.method_31548().method_5438(i);
            if (!stack.method_7960() && stack.method_7909() instanceof CommandStaffItem) {
                // 验证权杖UUID是否匹配
                class_2487 tag = stack.method_7969();
                if (tag != null && tag.method_25928("ItemUUID") && tag.method_25926("ItemUUID").equals(staffUUID)) {
                    return stack;
                }
            }
        }
        
        // 未找到匹配的权杖
        return class_1799.field_8037;
    }
}
