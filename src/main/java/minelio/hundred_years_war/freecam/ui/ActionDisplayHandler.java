/*
 * Draws, in the bottom-left corner, one line per action type of the BaseCombatEntity instances
 * currently selected in SelectionHandler. renderActionList groups all their actions by runtime
 * class name and takes the first instance of each group as its representative. For toggle actions
 * it also computes a majority on/off state. Each line is then built by
 * getFormattedDescriptionComponent from a translated name, the name of the key found by
 * getKeyMappingById and a colored state. Nothing is cached between calls, so the list is
 * recomputed on every render.
 */
package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import minelio.hundred_years_war.entity.action.Action;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;

@Environment(EnvType.CLIENT)
public class ActionDisplayHandler {
    /**
     * The single instance is created lazily on the first getInstance call.
     */
    private static ActionDisplayHandler instance;

    // UI相关常量
    private static final int PADDING = 5;
    /**
     * This is both the row height and the row spacing. PADDING is both the gap to the screen edge
     * and the inset of the text.
     */
    private static final int ITEM_HEIGHT = 12;
    private static final int BACKGROUND_COLOR = 0x80000000; // 半透明黑色

    private ActionDisplayHandler() {
    }

    public static ActionDisplayHandler getInstance() {
        if (instance == null) {
            instance = new ActionDisplayHandler();
        }
        return instance;
    }

    // 动态获取动作对应的按键绑定
    private class_304 getKeyMappingById(String keyBindingId) {
        // A missing id yields null, which shows as an empty key name in the line.
        if (keyBindingId == null || keyBindingId.isEmpty()) {
            return null;
        }

        // 直接使用全局唯一ID进行匹配
        switch (keyBindingId) {
            // Ids must match these strings exactly; any other id also yields null rather than an
            // error.
            case "key.hyw.attackCommand":
                return HotKeyManager.getAttackCommandKey();
            case "key.hyw.holdToggle":
                return HotKeyManager.getHoldCommandKey();
            case "key.hyw.patrolToggle":
                return HotKeyManager.getPatrolToggleKey();
            case "key.hyw.cancelCommand":
                return HotKeyManager.getCancelCommandKey();
            case "key.hyw.siegeModeToggle":
                return HotKeyManager.getSiegeModeToggleKey();
            case "key.hyw.bombardPosition":
                return HotKeyManager.getBombardPositionKey();
            default:
                return null;
        }
    }

    private String getTranslationKey(String actionName) {
        // For example, an action named "Attack" maps to action.hundred_years_war.attack.
        return "action.hundred_years_war." + actionName.toLowerCase();
    }

    /**
     * 获取带有格式化的动作描述文本
     */
    private class_2561 getFormattedDescriptionComponent(Action action) {
        // Uses the action's own state, whereas renderActionList calls the two-argument form with
        // the merged state.
        return getFormattedDescriptionComponent(action, action.getCurrentState());
    }

    private class_2561 getFormattedDescriptionComponent(Action action, boolean currentState) {
        // 获取动作对应的按键绑定
        class_304 keyMapping = getKeyMappingById(action.getKeyBindingId());
        String keyName = (keyMapping != null) ? keyMapping.method_16007().getString() : "";

        // 翻译动作名称
        class_2561 actionNameComponent = class_2561.method_43471(getTranslationKey(action.getName()));

        // 获取开关状态文本
        if (action.isToggleAction()) {
            // The state becomes its own translated component, formatted with class_124.field_1060
            // when on and field_1061 when off, and is passed as the third format argument.
            String stateKey = currentState ? "action.hundred_years_war.state.on" : "action.hundred_years_war.state.off";
            class_2561 stateComponent = class_2561.method_43471(stateKey)
                    .method_27692(currentState ? class_124.field_1060 : class_124.field_1061);

            // 参数依次为动作名称、按键和开关状态
            return class_2561.method_43469("action.hundred_years_war.format.toggle",
                    actionNameComponent, keyName, stateComponent);
        }

        // 非开关动作，只显示动作名称和按键
        return class_2561.method_43469("action.hundred_years_war.format.basic",
                actionNameComponent, keyName);
    }

    public void renderActionList(class_332 guiGraphics) {
        class_310 minecraft = class_310.method_1551();
        SelectionHandler selectionHandler = SelectionHandler.getInstance();

        // 如果没有选中实体，不显示
        if (!selectionHandler.hasSelectedEntities()) {
            return;
        }

        // 获取所有选中的战斗实体
        List<class_1297> selectedEntities = selectionHandler.getSelectedEntities();
        // Selected entities that are not BaseCombatEntity are dropped, and the stream works on a
        // copy of the selection list.
        List<BaseCombatEntity> combatEntities = new ArrayList<>(selectedEntities).stream()
                .filter(entity -> entity instanceof BaseCombatEntity)
                .map(entity -> (BaseCombatEntity) entity)
                .collect(Collectors.toList());

        // A selection holding only non-combat entities draws nothing.
        if (combatEntities.isEmpty()) {
            return;
        }

        // 创建一个按动作类型分组的映射
        Map<String, List<Action>> actionsByType = new LinkedHashMap<>();

        // 初始化映射
        if (!combatEntities.isEmpty()) {
            // The first entity's actions seed the LinkedHashMap, so its action order fixes the
            // line order. Classes found only on later entities are appended in the order they are
            // met.
            BaseCombatEntity firstEntity = combatEntities.get(0);
            for (Action action : firstEntity.getActions()) {
                String actionClass = action.getClass().getName();
                actionsByType.put(actionClass, new ArrayList<>());
            }
        }

        // 收集所有实体的动作
        for (BaseCombatEntity entity : combatEntities) {
            for (Action action : entity.getActions()) {
                // Because grouping is by class name, two actions of the same class share one line,
                // even when both belong to one entity.
                String actionClass = action.getClass().getName();
                if (!actionsByType.containsKey(actionClass)) {
                    actionsByType.put(actionClass, new ArrayList<>());
                }
                actionsByType.get(actionClass).add(action);
            }
        }

        // 获取动作列表（使用每种动作类型的第一个动作实例）
        List<Action> mergedActions = new ArrayList<>();
        List<Boolean> mergedStates = new ArrayList<>();

        for (Map.Entry<String, List<Action>> entry : actionsByType.entrySet()) {
            List<Action> actions = entry.getValue();
            if (!actions.isEmpty()) {
                // 检查动作是否是开关类型
                if (actions.get(0).isToggleAction()) {
                    // 计算多数实体的状态
                    int enabledCount = (int) actions.stream()
                            .filter(Action::getCurrentState)
                            .count();

                    // 使用第一个动作实例，并显示多数状态
                    Action representative = actions.get(0);
                    // Strict majority: with 4 actions, 2 enabled gives 2 > 2, which is false, so a
                    // tie shows as off. The state is only displayed and is not written back onto
                    // any action object.
                    mergedStates.add(enabledCount > actions.size() / 2);
                    // The representative's own state is not shown; the majority flag stored at the
                    // same index is what gets displayed.
                    mergedActions.add(representative);
                } else {
                    // 非开关动作，直接添加
                    mergedActions.add(actions.get(0));
                    // This placeholder keeps mergedStates aligned index by index with
                    // mergedActions; the basic format ignores it.
                    mergedStates.add(false);
                }
            }
        }

        // 设置UI参数
        minecraft.method_22683().method_4486();
        int screenHeight = minecraft.method_22683().method_4502();

        int listWidth = 140;
        // Example: 3 lines take 3 * 12 + 2 * 5 = 46 pixels. On a 240-pixel-high screen, startY is
        // 240 - 46 - 5 = 189 and the first line is drawn at y 194.
        int listHeight = mergedActions.size() * ITEM_HEIGHT + PADDING * 2;

        int startX = PADDING;
        int startY = screenHeight - listHeight - PADDING;

        // 获取字体渲染器
        class_327 font = minecraft.field_1772;

        // 渲染每个动作（仅显示唯一动作类型）
        for (int i = 0; i < mergedActions.size(); i++) {
            Action action = mergedActions.get(i);

            // 获取格式化的动作描述文本
            class_2561 text = getFormattedDescriptionComponent(action, mergedStates.get(i));

            // 渲染动作文本
            int textY = startY + PADDING + i * ITEM_HEIGHT;

            // Text starts at x 10 in white, and the state part keeps its own color formatting from
            // the component.
            guiGraphics.method_27535(
                    font,
                    text,
                    startX + PADDING,
                    textY,
                    0xFFFFFF
            );
        }
    }
}
