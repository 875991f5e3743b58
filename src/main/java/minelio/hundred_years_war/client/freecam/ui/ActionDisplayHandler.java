/*
 * Draws a merged list of actions for the selected combat units in the lower-left corner of the
 * GUI. Each entry shows the action name and its bound key, and toggles and modes also show a
 * coloured state. renderActionList collects the selected BaseCombatEntity instances and groups
 * their actions by concrete class. It reduces each group to one representative, temporarily writes
 * the majority state onto it, formats the entry, then restores the original state. A
 * formation-facing entry is added when any selected combat unit is alive.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.client.freecam.RtsHorseModeClientState;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.ModeAction;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * 动作列表显示处理器
 * 负责在屏幕左下角显示当前选中单位的动作列表
 */
public class ActionDisplayHandler {

    /**
     * Created on the first call to getInstance and reused for every later call.
     */
    private static ActionDisplayHandler instance;

    /**
     * Used both as the gap from the screen edges and as the inner margin above the first entry.
     */
    private static final int PADDING = 5;
    /**
     * Vertical step between consecutive entries, in GUI-scaled pixels.
     */
    private static final int ITEM_HEIGHT = 12;
    // 背景色 (黑色，50%透明度)
    private static final int BACKGROUND_COLOR = 0x80000000;

    private ActionDisplayHandler() {}

    public static ActionDisplayHandler getInstance() {
        if (instance == null) {
            instance = new ActionDisplayHandler();
        }
        return instance;
    }

    /**
     * Resolves an action's binding id to the matching HotKeyManager mapping. Null, empty or
     * unknown ids give null, which the formatters render as an empty key name.
     */
    private KeyMapping getKeyMappingById(String keyBindingId) {
        if (keyBindingId == null || keyBindingId.isEmpty()) return null;

        switch (keyBindingId) {
            case "key.hyw.attackCommand": return HotKeyManager.getAttackCommandKey();
            case "key.hyw.holdToggle": return HotKeyManager.getHoldCommandKey();
            case "key.hyw.patrolToggle": return HotKeyManager.getPatrolToggleKey();
            case "key.hyw.cancelCommand": return HotKeyManager.getCancelCommandKey();
            case "key.hyw.siegeModeToggle": return HotKeyManager.getSiegeModeToggleKey();
            case "key.hyw.horseToggle": return HotKeyManager.getHorseModeToggleKey();
            case "key.hyw.dismount": return HotKeyManager.getDismountKey();
            case "key.hyw.bombardPosition": return HotKeyManager.getBombardPositionKey();
            case "key.hyw.unloadPassengers": return HotKeyManager.getUnloadPassengersKey();
            case "key.hyw.shieldModeToggle": return HotKeyManager.getShieldModeToggleKey();
            case "key.hyw.archerAttackModeToggle": return HotKeyManager.getArcherAttackModeToggleKey();
            case "key.hyw.combatFormToggle": return HotKeyManager.getCombatFormToggleKey();
            default: return null;
        }
    }

    /**
     * For example, an action named "Charge" becomes the key action.hundred_years_war.charge.
     */
    private String getTranslationKey(String actionName) {
        return "action.hundred_years_war." + actionName.toLowerCase();
    }

    /**
     * ModeAction is tested first, so its isToggleAction result is never consulted. Other toggles
     * get a green on or red off state, and every remaining action uses the basic format with only
     * the name and key.
     */
    private Component getFormattedDescriptionComponent(Action action) {
        KeyMapping keyMapping = getKeyMappingById(action.getKeyBindingId());
        String keyName = (keyMapping != null) ? keyMapping.getTranslatedKeyMessage().getString() : "";
        Component actionNameComponent = Component.translatable(getTranslationKey(action.getName()));

        if (action instanceof ModeAction modeAction) {
            Component stateComponent = formatStateComponent(modeAction.getStateKey());
            return Component.translatable("action.hundred_years_war.format.toggle", actionNameComponent, keyName, stateComponent);
        } else if (action.isToggleAction()) {
            String stateKey = action.getCurrentState() ? "action.hundred_years_war.state.on" : "action.hundred_years_war.state.off";
            Component stateComponent = Component.translatable(stateKey).withStyle(action.getCurrentState() ? ChatFormatting.GREEN : ChatFormatting.RED);
            return Component.translatable("action.hundred_years_war.format.toggle", actionNameComponent, keyName, stateComponent);
        } else {
            return Component.translatable("action.hundred_years_war.format.basic", actionNameComponent, keyName);
        }
    }

    /**
     * Colour is chosen only by the key's suffix: ".on" is green, ".off" is red, and any other
     * state key is yellow.
     */
    private Component formatStateComponent(String stateKey) {
        MutableComponent stateComponent = Component.translatable(stateKey);
        if (stateKey.endsWith(".on")) {
            return stateComponent.withStyle(ChatFormatting.GREEN);
        } else if (stateKey.endsWith(".off")) {
            return stateComponent.withStyle(ChatFormatting.RED);
        }
        return stateComponent.withStyle(ChatFormatting.YELLOW);
    }


    // 只要有一个存活的战斗单位即支持阵型朝向
    private boolean hasFacingSupport(List<BaseCombatEntity> combatEntities) {
        // A null or empty list means no facing entry; otherwise a single living non-null unit is
        // enough.
        if (combatEntities == null || combatEntities.isEmpty()) {
            return false;
        }
        for (BaseCombatEntity combatEntity : combatEntities) {
            if (combatEntity != null && combatEntity.isAlive()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Same basic format as plain actions, but takes the translation key and mapping directly for
     * entries that have no Action object behind them.
     */
    private Component getFormattedBasicActionComponent(String actionTranslationKey, KeyMapping keyMapping) {
        String keyName = (keyMapping != null) ? keyMapping.getTranslatedKeyMessage().getString() : "";
        Component actionNameComponent = Component.translatable(actionTranslationKey);
        return Component.translatable("action.hundred_years_war.format.basic", actionNameComponent, keyName);
    }


    /**
     * 渲染动作列表
     */
    public void renderActionList(GuiGraphics guiGraphics) {
        // Build mode hides the list entirely, before any selection work is done.
        if (HotKeyManager.isBuildModeEnabled()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        SelectionHandler selectionHandler = SelectionHandler.getInstance();

        if (!selectionHandler.hasSelectedEntities()) {
            return;
        }

        // 获取选中实体列表
        List<Entity> selectedEntities = selectionHandler.getSelectedEntities();
        // 过滤出所有 BaseCombatEntity 类型的实体
        List<BaseCombatEntity> combatEntities = new ArrayList<>(selectedEntities).stream()
                .filter(e -> e instanceof BaseCombatEntity)
                .map(e -> (BaseCombatEntity) e)
                .collect(Collectors.toList());

        // The selection may hold only non-combat entities, in which case nothing is drawn.
        if (combatEntities.isEmpty()) {
            return;
        }

        // ---- 智能动作合并 ----
        // 步骤 1: 按“动作类名”对所有实体的动作进行分组。
        LinkedHashMap<String, List<Action>> actionsByType = new LinkedHashMap<>();

        // 首先添加基础动作类型，设定固定顺序
        if (!combatEntities.isEmpty()) {
            // Seeding the map with the first unit's action classes fixes the display order to that
            // unit's order. Classes found only on later units are appended after them.
            BaseCombatEntity firstEntity = combatEntities.get(0);
            for (Action action : firstEntity.getActions()) {
                String actionClass = action.getClass().getName();
                actionsByType.put(actionClass, new ArrayList<>());
            }
        }

        // 然后填充每种类型的动作列表
        for (BaseCombatEntity entity : combatEntities) {
            for (Action action : entity.getActions()) {
                String actionClass = action.getClass().getName();
                // 确保即使是基础列表里没有的动作也被包含
                if (!actionsByType.containsKey(actionClass)) {
                    actionsByType.put(actionClass, new ArrayList<>());
                }
                // Grouping is by class name, so two actions of the same class on one unit fall
                // into the same group.
                actionsByType.get(actionClass).add(action);
            }
        }

        List<Action> mergedActions = new ArrayList<>();
        List<Runnable> restores = new ArrayList<>();
        // 步骤 2: 遍历每组动作，进行智能合并或直接添加。
        for (Map.Entry<String, List<Action>> entry : actionsByType.entrySet()) {
            List<Action> actions = entry.getValue();
            if (actions.isEmpty()) continue;

            // The first action's class decides how the whole group is merged, and its instance is
            // reused as the representative, so the merged state is written onto the first
            // selected entity's action object only while the entries are built, then restored.
            if (actions.get(0) instanceof ModeAction) {
                // --- 对于 ModeAction 类型，寻找出现次数最多的状态。---
                int stateCount = ((ModeAction) actions.get(0)).getStateCount();
                // The counts array is sized from the first action's state count. Indices from
                // other units that fall outside that range are not counted.
                int[] counts = new int[stateCount];
                for (Action action : actions) {
                    if (action instanceof ModeAction) {
                        int index = ((ModeAction) action).getStateIndex();
                        if (index >= 0 && index < stateCount) {
                            counts[index]++;
                        }
                    }
                }

                // Ties go to the lowest index. For example, counts [2, 2, 1] select index 0.
                int majorityIndex = 0;
                for (int i = 1; i < stateCount; i++) {
                    if (counts[i] > counts[majorityIndex]) {
                        majorityIndex = i;
                    }
                }

                ModeAction representative = (ModeAction) actions.get(0);
                int originalIndex = representative.getStateIndex();
                // The restore is registered before the mutation, so the original index is captured
                // first.
                restores.add(() -> representative.setStateIndex(originalIndex));
                representative.setStateIndex(majorityIndex);
                mergedActions.add(representative);

            } else if (actions.get(0).isToggleAction()) {
                // --- 对于普通开关动作，如果大多数开启，则显示开启；骑马开关使用客户端显示状态。---
                long enabledCount = actions.stream().filter(Action::getCurrentState).count();
                Action representative = actions.get(0);
                boolean originalState = representative.getCurrentState();
                restores.add(() -> representative.setCurrentState(originalState));
                // The horse toggle ignores the vote and takes its state from the full selection,
                // including non-combat entities.
                if ("key.hyw.horseToggle".equals(representative.getKeyBindingId())) {
                    representative.setCurrentState(RtsHorseModeClientState.getDisplayState(selectedEntities));
                } else {
                    // A strict majority is needed. With 2 of 4 enabled, 2 > 2 is false and the
                    // entry shows off; with 3 of 5, 3 > 2 and it shows on.
                    representative.setCurrentState(enabledCount > actions.size() / 2);
                }
                mergedActions.add(representative);
            } else {
                // --- 其他动作类型，直接添加第一个作为代表。---
                mergedActions.add(actions.get(0));
            }
        }


        // --- 渲染逻辑，使用合并后的动作列表 ---
        List<Component> displayEntries = new ArrayList<>();
        for (Action mergedAction : mergedActions) {
            displayEntries.add(getFormattedDescriptionComponent(mergedAction));
        }
        // Restores run only after every entry is built, because each component reads the
        // overwritten state when it is created. Restoring earlier would display each first unit's
        // own state instead of the merged one.
        restores.forEach(Runnable::run);

        // 传递实体列表进行检查
        if (hasFacingSupport(combatEntities)) {
            // The facing entry always comes last, after every merged action.
            displayEntries.add(getFormattedBasicActionComponent(
                    "action.hundred_years_war.formationfacing",
                    HotKeyManager.getFormationFacingKey()
            ));
        }

        // Empty only when the combat units expose no actions and none of them is alive.
        if (displayEntries.isEmpty()) {
            return;
        }

        // 计算显示位置
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();

        int listWidth = 140;
        int listHeight = displayEntries.size() * ITEM_HEIGHT + PADDING * 2;
        int startX = PADDING;
        // The list is anchored to the bottom edge. With a screen height of 240 and 3 entries,
        // listHeight is 3*12+10 = 46, so startY is 240-46-5 = 189.
        int startY = screenHeight - listHeight - PADDING;

        Font font = minecraft.font;

        for (int i = 0; i < displayEntries.size(); i++) {
            Component text = displayEntries.get(i);
            // The first entry sits PADDING below startY. In the example above the rows are at y
            // 194, 206 and 218.
            int textY = startY + PADDING + i * ITEM_HEIGHT;
            // White is passed as the base colour; the green, red and yellow styles on state parts
            // come from the components themselves.
            UIStyle.drawString(guiGraphics, font, text,
                    startX + PADDING, textY, 0xFFFFFF);
        }
    }
}
