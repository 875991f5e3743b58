/*
 * Draws a text panel in the top-left corner, while freecam is on and build mode is off, describing
 * whatever units are currently selected. render takes a snapshot of the selection under the list's
 * own lock and drops repeated entries while keeping their order. A single entity gets a detailed
 * view, or a seat-occupancy view if it is a multi-seat vehicle. Several entities get a summary: a
 * total, health totals per formation, and counts per unit type. Horses carrying riders are
 * described by their first passenger through getEffectiveEntity, and each row sits LINE_HEIGHT
 * below the previous one, starting at MARGIN_TOP.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.utils.FormationTypes;

/**
 * 选择信息HUD
 * 在屏幕左上角显示选中单位的信息
 */
public class SelectionHUD {
    /**
     * Left x of every row in pixels; rows start at MARGIN_TOP and step by LINE_HEIGHT, so row n
     * sits at y = 5 + 10n, e.g. the third row at y = 25.
     */
    private static final int MARGIN_LEFT = 5;
    private static final int MARGIN_TOP = 5;
    private static final int LINE_HEIGHT = 10;

    public static void render(GuiGraphics guiGraphics) {
        // Nothing is drawn when freecam is off or build mode is on.
        if (!Freecam.isEnabled() || HotKeyManager.isBuildModeEnabled()) return;

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<Entity> selectedEntitiesWithDuplicates = selectionHandler.getSelectedEntities();

        // 创建安全的快照副本
        List<Entity> selectedEntities;
        // The copy is made while holding the list's monitor, so all later iteration works on a
        // snapshot instead of the live selection list.
        synchronized (selectedEntitiesWithDuplicates) {
            selectedEntities = new ArrayList<>(selectedEntitiesWithDuplicates);
        }

        // 去重处理
        List<Entity> uniqueEntities = new ArrayList<>(new java.util.LinkedHashSet<>(selectedEntities));

        // The LinkedHashSet above drops repeated references but keeps the order of first
        // selection; an empty selection draws nothing.
        if (uniqueEntities.isEmpty()) return;

        // 根据选中单位数量显示不同信息
        if (uniqueEntities.size() == 1) {
            // 单个单位：显示详细信息
            renderSingleEntityInfo(guiGraphics, uniqueEntities.get(0));
        } else {
            // 多个单位：显示兵种类型和数量
            renderMultipleEntitiesInfo(guiGraphics, uniqueEntities);
        }
    }

    /**
     * 获取实际实体
     * 如果是马上的乘客，返回乘客实体
     */
    private static Entity getEffectiveEntity(Entity entity) {
        // A horse with riders resolves to its first passenger, so selecting a mount shows the
        // rider's stats; a riderless horse or any other entity is returned unchanged.
        if (entity instanceof AbstractHorse && !entity.getPassengers().isEmpty()) {
            return entity.getPassengers().get(0);
        }
        return entity;
    }

    /**
     * 渲染单个实体信息（详细信息）
     */
    private static void renderSingleEntityInfo(GuiGraphics guiGraphics, Entity entity) {
        // 检查是否是载具，需要显示乘客信息
        if (entity instanceof MultiSeatVehicle multiSeatVehicle) {
            // The vehicle check runs before horse resolution, so a multi-seat vehicle always gets
            // the passenger layout rather than the single-unit one.
            renderVehiclePassengerInfo(guiGraphics, multiSeatVehicle, entity);
            return;
        }
        
        // 获取实际实体（处理马上的乘客）
        Entity effectiveEntity = getEffectiveEntity(entity);
        
        // Only combat units get a panel; anything else, including a riderless horse, draws
        // nothing.
        if (!(effectiveEntity instanceof BaseCombatEntity)) return;

        int yOffset = MARGIN_TOP;

        // 显示兵种类型
        String entityType = effectiveEntity.getType().getDescriptionId();
        // The row is a translated label, a colon, then the translated entity type name.
        Component typeText = Component.translatable("hud.hundred_years_war.unit_type").append(": ")
                .append(Component.translatable(entityType));
        UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, typeText, MARGIN_LEFT, yOffset, 0xFFFFFF);
        yOffset += LINE_HEIGHT;

        // 显示基础信息
        if (effectiveEntity instanceof LivingEntity livingEntity) {
            // 血量信息
            Component healthText = Component.literal(String.format("%.1f/%.1f", 
                    livingEntity.getHealth(), livingEntity.getMaxHealth()));
            // Health uses one decimal in the default locale, e.g. "17.5/20.0".
            UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, healthText, MARGIN_LEFT, yOffset, 0xFFFFFF);
            yOffset += LINE_HEIGHT;

            // 如果是BaseCombatEntity，显示额外信息
            if (effectiveEntity instanceof BaseCombatEntity baseCombatEntity) {
                // 傀儡不显示等级和击杀数信息
                if (!(effectiveEntity instanceof IPuppet)) {
                    // 等级
                    Component levelText = Component.translatable("hud.hundred_years_war.level").append(": ")
                            .append(String.valueOf(baseCombatEntity.getLevel()));
                    // Puppets skip this block, so they show only the type and health rows.
                    UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, levelText, MARGIN_LEFT, yOffset, 0xFFFFFF);
                    yOffset += LINE_HEIGHT;

                    // 击杀数
                    Component killsText = Component.translatable("hud.hundred_years_war.kills").append(": ")
                            .append(String.valueOf(baseCombatEntity.getKillCount()));
                    // Kills is the final row, so yOffset is not advanced afterwards.
                    UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, killsText, MARGIN_LEFT, yOffset, 0xFFFFFF);
                }
            }
        }
    }

    /**
     * 渲染多个实体信息（兵种分类和数量）
     */
    private static void renderMultipleEntitiesInfo(GuiGraphics guiGraphics, List<Entity> entities) {
        // Counts only combat units, again resolving horses to their riders, then draws rows in
        // this order: total, combined-formation rows, formation rows, then one row per unit type.
        int yOffset = MARGIN_TOP;

        // 统计不同兵种的数量
        Map<String, Integer> entityCounts = new LinkedHashMap<>();
        // Each unit feeds at most one summary. A combined formation id takes priority; a plain
        // formation group counts only if its formation type is active. For example, 3 units
        // sharing combined id A and 2 units in active group B give one combined row for 3 and one
        // formation row for 2.
        Map<UUID, FormationSummary> combinedFormationSummaries = new LinkedHashMap<>();
        Map<UUID, FormationSummary> formationSummaries = new LinkedHashMap<>();
        int totalUnits = 0;

        for (Entity entity : entities) {
            // 获取实际实体（处理马上的乘客）
            Entity effectiveEntity = getEffectiveEntity(entity);
            
            if (effectiveEntity instanceof BaseCombatEntity baseCombatEntity) {
                String entityType = effectiveEntity.getType().getDescriptionId();
                // merge starts each type at 1 and adds 1 for each repeat; the LinkedHashMap keeps
                // first-seen order, so type rows follow selection order.
                entityCounts.merge(entityType, 1, Integer::sum);
                totalUnits++;
                UUID combinedFormationId = baseCombatEntity.getCombinedFormationId();
                UUID formationGroupId = baseCombatEntity.getFormationGroupId();
                if (combinedFormationId != null) {
                    combinedFormationSummaries.computeIfAbsent(combinedFormationId, ignored -> new FormationSummary())
                            .add(baseCombatEntity);
                } else if (formationGroupId != null && FormationTypes.isActive(baseCombatEntity.getFormationType())) {
                    formationSummaries.computeIfAbsent(formationGroupId, ignored -> new FormationSummary())
                            .add(baseCombatEntity);
                }
            }
        }

        // 显示总数
        Component totalText = Component.translatable("hud.hundred_years_war.selected_units_count").append(": ")
                .append(String.valueOf(totalUnits));
        // The total counts only entities that resolved to combat units, so it can be smaller than
        // the number of selected entities.
        UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, totalText, MARGIN_LEFT, yOffset, 0xFFFFFF);
        yOffset += LINE_HEIGHT;

        for (FormationSummary summary : combinedFormationSummaries.values()) {
            UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, summary.asCombinedFormationDisplayComponent(),
                    MARGIN_LEFT, yOffset, 0xFFFFFF);
            yOffset += LINE_HEIGHT;
        }

        for (FormationSummary summary : formationSummaries.values()) {
            UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, summary.asDisplayComponent(), MARGIN_LEFT,
                    yOffset, 0xFFFFFF);
            yOffset += LINE_HEIGHT;
        }

        // 显示各兵种数量
        for (Map.Entry<String, Integer> entry : entityCounts.entrySet()) {
            Component unitText = Component.translatable(entry.getKey()).append(": ")
                    .append(String.valueOf(entry.getValue()));
            UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, unitText, MARGIN_LEFT, yOffset, 0xFFFFFF);
            yOffset += LINE_HEIGHT;
        }
    }
    
    /**
     * 渲染载具乘客信息
     */
    private static void renderVehiclePassengerInfo(GuiGraphics guiGraphics, MultiSeatVehicle multiSeatVehicle, Entity vehicleEntity) {
        // Rows are the vehicle type, its health (only if it is a LivingEntity), occupancy, then a
        // count per passenger type.
        int yOffset = MARGIN_TOP;
        
        // 显示载具信息
        String vehicleType = vehicleEntity.getType().getDescriptionId();
        Component typeText = Component.translatable("hud.hundred_years_war.unit_type").append(": ")
                .append(Component.translatable(vehicleType));
        UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, typeText, MARGIN_LEFT, yOffset, 0xFFFFFF);
        yOffset += LINE_HEIGHT;
        
        // 显示载具血量
        if (vehicleEntity instanceof LivingEntity livingVehicle) {
            Component healthText = Component.literal(String.format("%.1f/%.1f", 
                    livingVehicle.getHealth(), livingVehicle.getMaxHealth()));
            UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, healthText, MARGIN_LEFT, yOffset, 0xFFFFFF);
            yOffset += LINE_HEIGHT;
        }
        
        // 显示乘客数量
        int currentPassengers = multiSeatVehicle.getPassengerCount();
        int maxPassengers = multiSeatVehicle.getMaxPassengers();
        // Occupancy comes from the vehicle's own counters and reads like "3/8", whatever the raw
        // passenger list holds.
        Component passengerCountText = Component.translatable("hud.hundred_years_war.passenger_count").append(": ")
                .append(String.valueOf(currentPassengers)).append("/").append(String.valueOf(maxPassengers));
        UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, passengerCountText, MARGIN_LEFT, yOffset, 0xFFFFFF);
        yOffset += LINE_HEIGHT;
        
        // 显示乘客兵种信息
        List<Entity> passengers = new ArrayList<>(vehicleEntity.getPassengers());
        // The passenger list is copied before counting; a vehicle with no passengers stops after
        // the occupancy row.
        if (!passengers.isEmpty()) {
            // A HashMap here means passenger type rows have no fixed order, unlike the
            // insertion-ordered rows of the multi-selection view.
            Map<String, Integer> passengerCounts = new java.util.HashMap<>();
            int totalPassengers = 0;
            
            for (Entity passenger : passengers) {
                // Each passenger is unwrapped too, so a horse in a seat reports its rider's type.
                Entity effectivePassenger = getEffectiveEntity(passenger);
                if (effectivePassenger instanceof BaseCombatEntity) {
                    String passengerType = effectivePassenger.getType().getDescriptionId();
                    passengerCounts.merge(passengerType, 1, Integer::sum);
                    totalPassengers++;
                }
            }
            
            // 显示各兵种乘客数量
            for (Map.Entry<String, Integer> entry : passengerCounts.entrySet()) {
                Component passengerText = Component.translatable(entry.getKey()).append(": ")
                        .append(String.valueOf(entry.getValue()));
                UIStyle.drawString(guiGraphics, Minecraft.getInstance().font, passengerText, MARGIN_LEFT, yOffset, 0xFFFFFF);
                yOffset += LINE_HEIGHT;
            }
        }
    }

    /**
     * Accumulates unit count and summed current and maximum health for one formation id; the two
     * display methods differ only in their translation key.
     */
    private static final class FormationSummary {
        private int unitCount;
        private float totalHealth;
        private float totalMaxHealth;

        private void add(BaseCombatEntity entity) {
            unitCount++;
            totalHealth += entity.getHealth();
            totalMaxHealth += entity.getMaxHealth();
        }

        private Component asDisplayComponent() {
            // The count and both health totals fill the translation's placeholders; Locale.ROOT
            // always gives a dot decimal, e.g. four units of 20 max health give "80.0".
            return Component.translatable("hud.hundred_years_war.formation_summary", unitCount,
                    String.format(Locale.ROOT, "%.1f", totalHealth), String.format(Locale.ROOT, "%.1f", totalMaxHealth));
        }

        private Component asCombinedFormationDisplayComponent() {
            return Component.translatable("hud.hundred_years_war.combined_formation_summary", unitCount,
                    String.format(Locale.ROOT, "%.1f", totalHealth), String.format(Locale.ROOT, "%.1f", totalMaxHealth));
        }
    }
}
