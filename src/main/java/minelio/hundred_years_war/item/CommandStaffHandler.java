/*
 * Client-side mirror of the command staff held in the main hand, kept for rendering. clientTick
 * calls updateCurrentCommandStaff. With a staff in hand, that call rebuilds the team set and the
 * three render targets from the staff's NBT; with none, it clears them. Because the targets are
 * re-read from NBT on each such update, values written by the setters last only until the next
 * update while a staff is held. Formation mode is separate state that no update touches.
 */
package minelio.hundred_years_war.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_310;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

@Environment(EnvType.CLIENT)
public class CommandStaffHandler {
    /**
     * Created lazily by the first getInstance call and never reset by this class; no lock guards
     * the creation.
     */
    private static CommandStaffHandler instance;

    private class_1799 currentCommandStaff;
    private class_2338 targetBlockPos; // 移动目标点
    private class_1297 attackTargetEntity; // 攻击目标实体
    private class_2338 attackMoveBlockPos; // 攻击移动目标点
    /**
     * The same set object is cleared and refilled on every update, so a reference obtained from
     * getTeamEntities sees those changes.
     */
    private final Set<BaseCombatEntity> teamEntities = new HashSet<>();
    private boolean formationMode = false; // 阵型模式

    private CommandStaffHandler() {
    }

    public static CommandStaffHandler getInstance() {
        if (instance == null) {
            instance = new CommandStaffHandler();
        }
        return instance;
    }

    /**
     * 更新当前玩家的命令棒状态
     */
    public void updateCurrentCommandStaff(class_1657 player) {
        class_1799 mainHandItem = player.method_6047();
        if (!mainHandItem.method_7960() && mainHandItem.method_7909() instanceof CommandStaffItem) {
            // This holds the live stack rather than a copy, so its NBT is read as it stands at
            // each update.
            currentCommandStaff = mainHandItem;
            updateTeamEntities();
            updateRenderTargets();
        } else {
            currentCommandStaff = null;
            teamEntities.clear();
            clearRenderData();
        }
    }

    /**
     * 从命令棒NBT中更新团队实体列表
     */
    private void updateTeamEntities() {
        teamEntities.clear();
        class_310 client = class_310.method_1551();
        // With no client world, the team stays empty after the clear above.
        if (currentCommandStaff != null && client.field_1687 != null) {
            // 9 = 列表类型
            if (currentCommandStaff.method_7985() &&
                currentCommandStaff.method_7969().method_10573("TeamEntityUUIDs", 9)) {
                List<UUID> teamUUIDs = new ArrayList<>();
                // 读取团队实体UUID列表（8 = 字符串类型）
                class_2499 uuidList = currentCommandStaff.method_7969().method_10554("TeamEntityUUIDs", 8);
                for (int i = 0; i < uuidList.size(); i++) {
                    String uuidString = uuidList.method_10608(i);
                    // UUID.fromString throws on a string that is not a UUID, which ends the update
                    // before the render targets are read.
                    teamUUIDs.add(UUID.fromString(uuidString));
                }
                // 从客户端世界中查找对应的实体
                for (class_1297 entity : client.field_1687.method_18112()) {
                    if (entity instanceof BaseCombatEntity &&
                        teamUUIDs.contains(entity.method_5667())) {
                        teamEntities.add((BaseCombatEntity) entity);
                    }
                }
            }
        }
    }

    /**
     * 从命令棒NBT中更新渲染目标数据
     */
    private void updateRenderTargets() {
        // All three targets are cleared first, so a key missing from the NBT removes the previous
        // target.
        targetBlockPos = null;
        attackTargetEntity = null;
        attackMoveBlockPos = null;

        if (currentCommandStaff != null && currentCommandStaff.method_7985()) {
            class_2487 nbt = currentCommandStaff.method_7969();
            class_310 client = class_310.method_1551();

            // 读取目标块位置（移动目标），10 = 复合标签类型
            if (nbt.method_10573("TargetBlockPos", 10)) {
                class_2487 posTag = nbt.method_10562("TargetBlockPos");
                // X, Y and Z are read as separate ints; the compound's presence is checked, but
                // the presence of each key is not.
                targetBlockPos = new class_2338(
                    posTag.method_10550("X"),
                    posTag.method_10550("Y"),
                    posTag.method_10550("Z")
                );
            }

            // 读取攻击移动目标块位置
            if (nbt.method_10573("AttackMoveBlockPos", 10)) {
                class_2487 posTag = nbt.method_10562("AttackMoveBlockPos");
                attackMoveBlockPos = new class_2338(
                    posTag.method_10550("X"),
                    posTag.method_10550("Y"),
                    posTag.method_10550("Z")
                );
            }

            // 读取攻击目标实体，11 = 整数数组类型（UUID）
            if (nbt.method_10573("AttackTargetEntity", 11) && client.field_1687 != null) {
                UUID targetUUID = nbt.method_25926("AttackTargetEntity");
                // 从客户端世界中查找目标实体
                for (class_1297 entity : client.field_1687.method_18112()) {
                    if (entity.method_5667().equals(targetUUID)) {
                        attackTargetEntity = entity;
                        break;
                    }
                }
            }
        }
    }

    /**
     * 设置目标位置（移动目标）
     */
    public void setTargetBlockPos(class_2338 pos) {
        this.targetBlockPos = pos;
    }

    /**
     * 设置攻击移动目标位置
     */
    public void setAttackMoveBlockPos(class_2338 pos) {
        this.attackMoveBlockPos = pos;
    }

    /**
     * 设置目标实体（移动目标）
     */
    public void setTargetEntity(class_1297 entity) {
        // 清除所有目标，传入的实体不被使用
        this.targetBlockPos = null;
        this.attackMoveBlockPos = null;
        this.attackTargetEntity = null;
    }

    /**
     * 设置攻击目标实体
     */
    public void setAttackTargetEntity(class_1297 entity) {
        this.targetBlockPos = null; // 清除移动目标点
        this.attackMoveBlockPos = null; // 清除攻击移动目标点
        // Unlike setTargetBlockPos and setAttackMoveBlockPos, this clears the other two targets,
        // so an attack target is shown alone.
        this.attackTargetEntity = entity;
    }

    /**
     * 获取移动目标块位置
     */
    public class_2338 getTargetBlockPos() {
        return targetBlockPos;
    }

    /**
     * 获取攻击移动目标块位置
     */
    public class_2338 getAttackMoveBlockPos() {
        return attackMoveBlockPos;
    }

    /**
     * 获取攻击目标实体
     */
    public class_1297 getAttackTargetEntity() {
        return attackTargetEntity;
    }

    /**
     * 获取团队实体列表
     */
    public Set<BaseCombatEntity> getTeamEntities() {
        return teamEntities;
    }

    /**
     * 检查实体是否是当前命令棒的团队成员
     */
    public boolean isEntityInTeam(class_1297 entity) {
        // Non-combat entities are never members.
        return entity instanceof BaseCombatEntity && teamEntities.contains((BaseCombatEntity) entity);
    }

    /**
     * 清除渲染数据
     */
    public void clearRenderData() {
        // The team set and the current staff are left unchanged.
        targetBlockPos = null;
        attackMoveBlockPos = null;
        attackTargetEntity = null;
    }

    /**
     * 切换阵型模式
     */
    public void toggleFormationMode() {
        formationMode = !formationMode;
    }

    /**
     * 获取阵型模式状态
     */
    public boolean isFormationMode() {
        return formationMode;
    }

    /**
     * 客户端 tick 方法，更新命令棒状态
     */
    public void clientTick() {
        class_310 client = class_310.method_1551();
        // With no player there is nothing to read, and the previous state is kept untouched.
        if (client.field_1724 == null) {
            return;
        }

        updateCurrentCommandStaff(client.field_1724);
    }
}
