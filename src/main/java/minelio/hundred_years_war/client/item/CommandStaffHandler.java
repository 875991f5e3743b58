/*
 * Keeps client-side state for the command staff held in the main hand, refreshed once per client
 * tick. Each tick reads the staff's NBT to rebuild the set of loaded team units and the rendered
 * move, attack-move and attack targets. It then mirrors living, controllable team units into the
 * freecam selection list, tracking the entries it added so it can remove them again, and sends a
 * selection packet when the list changes. suppressTargetRenderUntilNextCommand keeps NBT targets
 * hidden until a set method clears the flag. All state lives in one lazily created instance.
 */
package minelio.hundred_years_war.client.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public class CommandStaffHandler {
    private static CommandStaffHandler instance;
    /**
     * Null whenever the main hand holds no command staff.
     */
    private ItemStack currentCommandStaff;
    private BlockPos targetBlockPos;
    private Entity attackTargetEntity;
    private BlockPos attackMoveBlockPos; // 移动+攻击地面位置
    /**
     * Holds only units loaded in the client level whose UUID is in the staff's TeamEntityUUIDs
     * list, rebuilt every tick.
     */
    private final Set<BaseCombatEntity> teamEntities = new HashSet<>(); // 指挥法杖绑定的单位集合
    /** 由法杖小队临时加入选中列表 {@code selectedEntities} 的实体 ID。 */
    private final Set<UUID> temporarySelectionEntityIds = new LinkedHashSet<>();

    // 抑制目标渲染数据：由 suppressTargetRenderUntilNextCommand 设置
    // 在下一次有效命令（设置目标/攻击）到来时重置
    private boolean suppressRenderFromNbt = false;

    private CommandStaffHandler() {}

    /**
     * Created on first call, without locking.
     */
    public static CommandStaffHandler getInstance() {
        if (instance == null) {
            instance = new CommandStaffHandler();
        }
        return instance;
    }

    /**
     * Only the main hand counts: a staff in the offhand is treated as no staff, which clears the
     * team, the targets and the suppress flag.
     */
    public void updateCurrentCommandStaff(Player player) {
        ItemStack mainHandItem = player.getMainHandItem();
        if (!mainHandItem.isEmpty() && mainHandItem.getItem() instanceof CommandStaffItem) {
            this.currentCommandStaff = mainHandItem;
            updateTeamEntities();
            updateRenderTargets();
        } else {
            this.currentCommandStaff = null;
            this.teamEntities.clear();
            clearRenderData();
            // 未持有法杖时重置抑制标志
            this.suppressRenderFromNbt = false;
        }
    }

    private void updateTeamEntities() {
        teamEntities.clear();
        Minecraft mc = Minecraft.getInstance();
        // NBT type 9 is a list tag and type 8 a string tag, so TeamEntityUUIDs must be a list of
        // UUID strings.
        if (currentCommandStaff != null && mc.level != null && ItemStackNbtCompat.hasTag(currentCommandStaff) && ItemStackNbtCompat.getTag(currentCommandStaff).contains("TeamEntityUUIDs", 9)) {
            List<UUID> teamUUIDs = new ArrayList<>();
            ListTag uuidList = ItemStackNbtCompat.getTag(currentCommandStaff).getList("TeamEntityUUIDs", 8);
            for (int i = 0; i < uuidList.size(); i++) {
                String uuidString = uuidList.getString(i);
                teamUUIDs.add(UUID.fromString(uuidString));
            }
            // 遍历所有实体，查找匹配的单位
            for (Entity entity : mc.level.entitiesForRendering()) {
                // Team members not loaded on the client are left out, so the set can be smaller
                // than the UUID list.
                if (entity instanceof BaseCombatEntity && teamUUIDs.contains(entity.getUUID())) {
                    teamEntities.add((BaseCombatEntity) entity);
                }
            }
        }
    }

    /**
     * Resets and reloads all three targets from NBT every tick, so values from the set methods
     * last only until the next tick unless the stack's NBT holds them too.
     */
    private void updateRenderTargets() {
        // 先重置；之后可从 NBT 恢复
        targetBlockPos = null;
        attackTargetEntity = null;
        attackMoveBlockPos = null;

        // 如果处于抑制状态，直接返回（保持上面的 null）
        if (suppressRenderFromNbt) {
            return;
        }

        if (currentCommandStaff == null || !ItemStackNbtCompat.hasTag(currentCommandStaff)) {
            return;
        }
        CompoundTag nbt = ItemStackNbtCompat.getTag(currentCommandStaff);
        Minecraft mc = Minecraft.getInstance();

        // Type 10 is a compound tag with X, Y and Z ints; AttackMoveBlockPos uses the same layout.
        if (nbt.contains("TargetBlockPos", 10)) {
            CompoundTag posTag = nbt.getCompound("TargetBlockPos");
            targetBlockPos = new BlockPos(posTag.getInt("X"), posTag.getInt("Y"), posTag.getInt("Z"));
        }
        if (nbt.contains("AttackMoveBlockPos", 10)) {
            CompoundTag posTag = nbt.getCompound("AttackMoveBlockPos");
            attackMoveBlockPos = new BlockPos(posTag.getInt("X"), posTag.getInt("Y"), posTag.getInt("Z"));
        }
        // Type 11 is an int array, the form CompoundTag stores UUIDs in; the entity is found by
        // scanning rendered entities and stays null if it is not loaded.
        if (nbt.contains("AttackTargetEntity", 11) && mc.level != null) {
            UUID targetUUID = nbt.getUUID("AttackTargetEntity");
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity.getUUID().equals(targetUUID)) {
                    attackTargetEntity = entity;
                    break;
                }
            }
        }
    }

    /** 设置目标方块位置 */
    public void setTargetBlockPos(BlockPos pos) {
        // 新的有效命令，解除渲染抑制
        suppressRenderFromNbt = false;
        // The other targets are kept, unlike the two entity setters, which clear the block
        // targets.
        this.targetBlockPos = pos;
    }

    /** 设置移动+攻击地面位置 */
    public void setAttackMoveBlockPos(BlockPos pos) {
        suppressRenderFromNbt = false;
        this.attackMoveBlockPos = pos;
    }

    /** 设置目标实体 */
    public void setTargetEntity(Entity entity) {
        suppressRenderFromNbt = false;
        this.targetBlockPos = null; // 清除方块目标
        this.attackMoveBlockPos = null; // 清除移动+攻击地面目标
        this.attackTargetEntity = null; // 清除攻击目标
    }

    /** 设置攻击目标实体 */
    public void setAttackTargetEntity(Entity entity) {
        // Leaves only the attack target set, so the block and attack-move markers disappear at
        // once.
        suppressRenderFromNbt = false;
        this.targetBlockPos = null; // 清除方块目标
        this.attackMoveBlockPos = null; // 清除移动+攻击地面目标
        this.attackTargetEntity = entity;
    }

    public BlockPos getTargetBlockPos() { return targetBlockPos; }
    public BlockPos getAttackMoveBlockPos() { return attackMoveBlockPos; }
    public Entity getAttackTargetEntity() { return attackTargetEntity; }
    /**
     * Returns the live set, which is rebuilt on each tick.
     */
    public Set<BaseCombatEntity> getTeamEntities() { return teamEntities; }

    /**
     * 获取当前指挥法杖绑定的ID列表（从 NBT 读取），无法解析的 ID 会被跳过。
     */
    public List<UUID> getTeamEntityIds() {
        if (currentCommandStaff == null || !ItemStackNbtCompat.hasTag(currentCommandStaff)) {
            return Collections.emptyList();
        }
        CompoundTag tag = ItemStackNbtCompat.getTag(currentCommandStaff);
        if (tag == null || !tag.contains("TeamEntityUUIDs", 9)) {
            return Collections.emptyList();
        }
        ListTag uuidList = tag.getList("TeamEntityUUIDs", 8);
        List<UUID> out = new ArrayList<>();
        for (int i = 0; i < uuidList.size(); i++) {
            String s = uuidList.getString(i);
            // Malformed strings are skipped; for example, a list with one valid and one bad entry
            // yields a one-element list in NBT order.
            try {
                out.add(UUID.fromString(s));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * 检查当前指挥法杖绑定的单位中是否有阵型。
     */
    public boolean hasActiveFormationInTeam() {
        // Only loaded team units are checked, and the method returns at the first match.
        for (BaseCombatEntity entity : teamEntities) {
            // 合并阵型，或属于阵型组且阵型处于活动状态，即视为有阵型
            if (
                entity.hasCombinedFormation()
                || (
                    entity.getFormationGroupId() != null
                    && FormationTypes.isActive(entity.getFormationType())
                )
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Membership is checked against the loaded entity objects from the last tick's rebuild.
     */
    public boolean isEntityInTeam(Entity entity) {
        return entity instanceof BaseCombatEntity && teamEntities.contains((BaseCombatEntity) entity);
    }

    /**
     * 清除渲染用的数据缓存，但不改变NBT
     */
    public void clearRenderData() {
        // Leaves the suppress flag unchanged, so the next tick may load the targets from NBT
        // again.
        this.targetBlockPos = null;
        this.attackMoveBlockPos = null;
        this.attackTargetEntity = null;
    }

    /**
     * 抑制从 NBT 恢复的目标渲染，直到下一条有效命令
     * 用于清除目标命令：保持渲染为空，但不把 NBT 设为空（等待下次命令并覆盖）
     */
    public void suppressTargetRenderUntilNextCommand() {
        // With the flag set, updateRenderTargets returns right after nulling, so targets stay
        // empty each tick while NBT still holds them, until a set method runs or the staff leaves
        // the main hand.
        this.suppressRenderFromNbt = true;
        // 立刻清除显示（即使 NBT 中有值）
        clearRenderData();
    }

    /** 每个客户端Tick调用一次 */
    public void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            // Without a player the tracked IDs are dropped without touching the selection list or
            // sending a packet.
            temporarySelectionEntityIds.clear();
            return;
        }

        // Staff state must be refreshed first, because the bridge reads currentCommandStaff and
        // teamEntities.
        updateCurrentCommandStaff(mc.player);
        syncSelectionBridgeToRegularSelection();
    }

    /**
     * 将法杖小队中存活且可控制的单位临时加入选中列表，
     * 并移除已不在小队中的临时选中单位；有变化时同步选中包。
     */
    private void syncSelectionBridgeToRegularSelection() {
        if (currentCommandStaff == null) {
            // Losing the staff removes every unit the bridge added and syncs only if one was
            // actually removed.
            clearTemporaryBridgeSelection(true);
            return;
        }

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<Entity> selectedEntities = selectionHandler.getSelectedEntities();
        if (selectedEntities == null) {
            // Without a selection list the tracked IDs are simply forgotten.
            temporarySelectionEntityIds.clear();
            return;
        }

        boolean changed = false;
        Set<UUID> currentTeamIds = new LinkedHashSet<>();
        for (BaseCombatEntity entity : teamEntities) {
            // Dead or uncontrollable units are neither added nor counted as current, so one
            // bridged earlier is removed in the pass below.
            if (entity == null || !entity.isAlive() || !selectionHandler.hasControl(entity)) {
                continue;
            }

            UUID id = entity.getUUID();
            currentTeamIds.add(id);
            // Units the player had already selected are not recorded as temporary, so the bridge
            // never removes them.
            if (!selectedEntities.contains(entity)) {
                selectedEntities.add(entity);
                temporarySelectionEntityIds.add(id);
                // Patrol points are requested only for newly added units that have no cached
                // entry.
                if (!selectionHandler.getPatrolPointsMap().containsKey(entity)) {
                    ClientPacketHandler.sendPatrolPointsRequestPacket(entity);
                }
                changed = true;
            }
        }

        // Removal pass: for example, if units A and B were bridged and B leaves the team, B is
        // removed from the selection and from the tracked IDs while A stays.
        Iterator<UUID> iterator = temporarySelectionEntityIds.iterator();
        while (iterator.hasNext()) {
            UUID id = iterator.next();
            if (currentTeamIds.contains(id)) {
                continue;
            }
            boolean removed = selectedEntities.removeIf(entity -> id.equals(entity.getUUID()));
            // The ID is dropped even if the unit was already gone from the list, but only an
            // actual removal counts as a change.
            iterator.remove();
            if (removed) {
                changed = true;
            }
        }

        if (changed) {
            syncSelectionPacket(selectionHandler, selectedEntities);
        }
    }

    private void clearTemporaryBridgeSelection(boolean syncPacket) {
        // Nothing tracked means nothing to undo, so no packet is sent either.
        if (temporarySelectionEntityIds.isEmpty()) {
            return;
        }

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<Entity> selectedEntities = selectionHandler.getSelectedEntities();
        boolean changed = false;
        if (selectedEntities != null) {
            changed = selectedEntities.removeIf(entity -> temporarySelectionEntityIds.contains(entity.getUUID()));
        }
        // Tracked IDs are cleared even when the selection list is null.
        temporarySelectionEntityIds.clear();

        if (syncPacket && changed) {
            syncSelectionPacket(selectionHandler, selectedEntities);
        }
    }

    private void syncSelectionPacket(
        SelectionHandler selectionHandler,
        List<Entity> selectedEntities
    ) {
        if (selectedEntities == null) {
            return;
        }
        // Only controllable combat units are sent, deduplicated by UUID in list order; other
        // selected entities stay in the list but are left out of the packet.
        Set<UUID> selectedIds = new LinkedHashSet<>();
        for (Entity entity : selectedEntities) {
            if (entity instanceof BaseCombatEntity && selectionHandler.hasControl(entity)) {
                selectedIds.add(entity.getUUID());
            }
        }
        ClientPacketHandler.sendSelectionPacket(new ArrayList<>(selectedIds));
    }
}
