/*
 * Renders one row of a relation list: an icon chosen by entry type, the name tinted by the other
 * side's relation, and a button whose label shows this side's relation. createForRelationUI builds
 * a row from two system relation values and converts the button one to the local RelationType.
 * Each click moves the relation to the next value in the cycle, relabels the button, then either
 * hands the new system value to the callback or, when no callback or UUID is set, posts a chat
 * line. render repositions the button every frame, and mouseClicked forwards clicks to it through
 * the children list.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * 团队关系列表条目组件
 * <p>
 * 显示单个玩家或团队及其与当前团队的关系，并提供调整关系的按钮
 */
public class TeamRelationListEntry extends ContainerObjectSelectionList.Entry<TeamRelationListEntry>{
    // 实体类型：个人或团队
    public enum EntryType { PERSONAL, TEAM }

    // 常量
    private final String playerName;
    private final ContainerObjectSelectionList<?> parent;
    /**
     * Holds the relation button; mouseClicked, children() and narratables() all read this list, so
     * a replaced button must be swapped in here too, as setButtonClickHandler does.
     */
    private final List<GuiEventListener> children = new ArrayList<>();
    /**
     * Supplies the font for drawing the name and the chat used when a toggle has no callback.
     */
    private final Minecraft minecraft;

    // 控件
    private CustomButton relationButton;

    // 图标资源常量定义
    private static final ResourceLocation PERSONAL_ICON =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/personal.png");

    private static final ResourceLocation TEAM_ICON =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/team.png");

    /**
     * Passed to blit as both the drawn size and the texture size, so the icon file is drawn whole
     * at 16 by 16; the name's x offset is also built on it.
     */
    private static final int ICON_SIZE = 16;

    /**
     * Relation shown on the button, each with a translation key and an RGB label color; it maps to
     * the system relation type through the two convert methods.
     */
    public enum RelationType {
        HOSTILE(0, "relation.type.hostile", 0xFF5555),
        NEUTRAL(1, "relation.type.neutral", 0xFFFF55),
        /**
         * FRIENDLY uses the same yellow as NEUTRAL, so only the translated label tells the two
         * apart on the button.
         */
        FRIENDLY(2, "relation.type.friendly", 0xFFFF55),
        SHARED_CONTROL(3, "relation.type.control", 0x55FF55);

        private final int id;
        private final String translationKey;
        private final int color;

        RelationType(int id, String translationKey, int color) {
            this.id = id;
            this.translationKey = translationKey;
            this.color = color;
        }

        /**
         * Cycles by id rather than by ordinal, so the ids must stay 0..n-1 in declaration order;
         * e.g. SHARED_CONTROL has id 3, and (3 + 1) % 4 = 0 gives HOSTILE.
         */
        public RelationType next() {
            RelationType[] values = RelationType.values();
            return values[(id + 1) % values.length];
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public int getColor() {
            return color;
        }
    }

    // 状态变量
    protected RelationType currentRelation = RelationType.NEUTRAL;
    /**
     * Stays null for rows built with the plain constructor; onRelationToggle then falls back to
     * the chat message instead of the callback.
     */
    private UUID playerUUID; // 玩家或团队的UUID
    /**
     * Receives the UUID and the new value, already converted to the system type, after each click.
     */
    private java.util.function.BiConsumer<UUID, RelationSystem.RelationType> relationChangeCallback;
    /**
     * Set by the factory from the other side's relation; a row built directly keeps white.
     */
    private int nameColor = 0xFFFFFF; // 默认白色
    private EntryType entryType = EntryType.PERSONAL; // 默认为个人类型
    /**
     * Once setButtonText runs, this stays true for the life of the row, so render stops rebuilding
     * the label from currentRelation.
     */
    private boolean customButtonText = false;

    /**
     * 创建新的团队关系条目
     *
     * @param playerName 玩家/团队名称
     * @param parent 父容器
     */
    public TeamRelationListEntry(String playerName, ContainerObjectSelectionList<?> parent) {
        this.playerName = playerName;
        this.parent = parent;
        this.minecraft = Minecraft.getInstance();
        // Creating the button here means relationButton is non-null from construction onward,
        // which render relies on.
        updateRelationButton();
    }

    /**
     * 创建用于关系管理的条目 (简化版，主要用于外部调用)
     * 默认创建个人类型条目
     *
     * @param playerName 玩家名称
     * @param playerUUID 玩家UUID
     * @param myRelation 我的队伍与这个玩家的关系
     * @param theirRelation 这个玩家与我的队伍的关系
     * @param parent 父列表
     * @param callback 关系变更回调
     * @return 配置好的列表条目
     */
    public static TeamRelationListEntry createForRelationUI(
            String playerName,
            UUID playerUUID,
            RelationSystem.RelationType myRelation, // 我的视角关系
            RelationSystem.RelationType theirRelation, // 对方视角关系 (用于名字颜色)
            ContainerObjectSelectionList<?> parent,
            java.util.function.BiConsumer<UUID, RelationSystem.RelationType> callback
    ) {
        // Delegates with PERSONAL, so rows from this overload always show the personal icon.
        return createForRelationUI(playerName, playerUUID, myRelation, theirRelation, parent, callback, EntryType.PERSONAL);
    }

    /**
     * 创建用于关系管理的条目 (完整版)
     * 包含实体类型参数
     *
     * @param playerName 玩家名称
     * @param playerUUID 玩家UUID
     * @param myRelation 我的队伍与这个玩家的关系
     * @param theirRelation 这个玩家与我的队伍的关系
     * @param parent 父列表
     * @param callback 关系变更回调
     * @param entryType 条目类型（个人或团队）
     * @return 配置好的列表条目
     */
    public static TeamRelationListEntry createForRelationUI(
            String playerName,
            UUID playerUUID,
            RelationSystem.RelationType myRelation, // 我的视角关系
            RelationSystem.RelationType theirRelation, // 对方视角关系 (用于名字颜色)
            ContainerObjectSelectionList<?> parent,
            java.util.function.BiConsumer<UUID, RelationSystem.RelationType> callback,
            EntryType entryType
    ) {
        // The two relation arguments feed different parts of the row: theirRelation only tints the
        // name, myRelation only sets the button, and the callback later reports changes on the
        // button side.
        TeamRelationListEntry entry = new TeamRelationListEntry(playerName, parent);
        entry.playerUUID = playerUUID;
        entry.relationChangeCallback = callback;
        entry.entryType = entryType;

        // 设置名字颜色 (基于对方视角的关系)
        entry.nameColor = getColorForRelationType(theirRelation);

        // 设置按钮关系 (基于我的视角的关系)
        entry.setRelation(convertFromSystemRelation(myRelation));

        return entry;
    }

    /**
     * 设置关系类型
     */
    public void setRelation(RelationType relation) {
        // Updates the label at once but does not invoke the callback; only a click through
        // onRelationToggle reports a change.
        this.currentRelation = relation;
        updateRelationButton(); // 更新按钮
    }

    /**
     * 设置实体类型
     */
    public void setEntryType(EntryType type) {
        // TeamRelationListWidget reads the type when the row is added, so changing it afterwards
        // only affects which icon render draws.
        this.entryType = type;
    }

    /**
     * 获取实体类型
     */
    public EntryType getEntryType() {
        return this.entryType;
    }

    /**
     * 获取玩家/团队UUID
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * 将系统关系类型转换为UI关系类型
     */
    public static RelationType convertFromSystemRelation(RelationSystem.RelationType systemType) {
        // A null argument throws NullPointerException from the switch; any constant not listed
        // falls back to NEUTRAL.
        return switch (systemType) {
            case HOSTILE -> RelationType.HOSTILE;
            case NEUTRAL -> RelationType.NEUTRAL;
            case FRIENDLY -> RelationType.FRIENDLY;
            case CONTROL -> RelationType.SHARED_CONTROL;
            default -> RelationType.NEUTRAL;
        };
    }

    /**
     * 将UI关系类型转换为系统关系类型
     */
    public static RelationSystem.RelationType convertToSystemRelation(RelationType uiType) {
        // Inverse of convertFromSystemRelation for the four UI values, so converting a button
        // value out and back yields the same constant.
        return switch (uiType) {
            case HOSTILE -> RelationSystem.RelationType.HOSTILE;
            case NEUTRAL -> RelationSystem.RelationType.NEUTRAL;
            case FRIENDLY -> RelationSystem.RelationType.FRIENDLY;
            case SHARED_CONTROL -> RelationSystem.RelationType.CONTROL;
            default -> RelationSystem.RelationType.NEUTRAL;
        };
    }

    /**
     * 获取关系类型对应的颜色
     */
    public static int getColorForRelationType(RelationSystem.RelationType type) {
        // Same palette as the UI enum's colors; unmatched constants get white, the same as the
        // default nameColor.
        return switch (type) {
            case HOSTILE -> 0xFF5555; // 红色
            case NEUTRAL -> 0xFFFF55; // 黄色
            case FRIENDLY -> 0xFFFF55; // 黄色
            case CONTROL -> 0x55FF55; // 绿色
            default -> 0xFFFFFF; // 白色
        };
    }

    /**
     * 更新关系按钮文本和样式
     */
    private void updateRelationButton() {
        // The first call, from the constructor, creates the button at a placeholder 100x18 at 0,0
        // and registers it as the row's only child; later calls only replace its message, so the
        // button object and its children slot stay the same.
        if (relationButton == null) {
            relationButton = new CustomButton(
                    0, 0, 100, 18, // 尺寸和位置会在 render 中动态设置
                    Component.translatable(currentRelation.getTranslationKey())
                            .withStyle(style -> style.withColor(currentRelation.getColor())),
                    btn -> onRelationToggle()
            );
            children.add(relationButton);
        } else {
            relationButton.setMessage(
                    Component.translatable(currentRelation.getTranslationKey())
                            .withStyle(style -> style.withColor(currentRelation.getColor()))
            );
        }
    }

    /**
     * 处理关系按钮点击事件
     */
    protected void onRelationToggle() {
        // 切换到下一个关系类型
        currentRelation = currentRelation.next();

        // 更新按钮显示
        updateRelationButton();

        // 如果有回调函数且有有效的UUID，则通知关系变更
        if (relationChangeCallback != null && playerUUID != null) {
            // 将UI关系类型转换为系统关系类型
            RelationSystem.RelationType systemType = convertToSystemRelation(currentRelation);
            // Example: a click on a FRIENDLY row moves it to SHARED_CONTROL, and the callback
            // receives RelationSystem.RelationType.CONTROL.
            relationChangeCallback.accept(playerUUID, systemType);
        } else {
            // 否则仅显示消息
            minecraft.gui.getChat().addMessage(
                    Component.literal("设置与 " + playerName + " 的关系为: " +
                            Component.translatable(currentRelation.getTranslationKey()).getString())
            );
        }
    }

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                       int mouseX, int mouseY, boolean hovered, float partialTick) {
        // The hover tint is a translucent white (alpha 0x30), inset 2 pixels horizontally and 1
        // pixel vertically from the row bounds.
        if (hovered) {
            guiGraphics.fill(left + 2, top + 1, left + width - 2, top + height - 1, 0x30FFFFFF);
        }

        int buttonY = top + 3;
        int buttonWidth = 60;
        // The button is pinned to the right edge with a 10 pixel margin; e.g. left 0 and width 300
        // give buttonX = 300 - 60 - 10 = 230.
        int buttonX = left + width - buttonWidth - 10;

        // --- 渲染图标 (根据 entryType 选择) ---
        ResourceLocation iconToUse = entryType == EntryType.TEAM ? TEAM_ICON : PERSONAL_ICON;
        int iconX = left + 5;
        int iconY = top + 4;

        guiGraphics.blit(iconToUse, iconX, iconY, 0.0f, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);

        // --- 渲染名字 (调整x坐标) ---
        int nameStartX = left + 6 + ICON_SIZE; // 图标右侧 + padding
        // Name space runs from the icon's right side to 8 pixels before the button; with the
        // numbers above, 230 - 22 - 8 = 200. Math.max keeps it at least 1 when the row is too
        // narrow.
        int nameMaxWidth = Math.max(1, buttonX - nameStartX - 8);
        UIStyle.drawScrollingClippedString(guiGraphics, minecraft.font, Component.literal(playerName), nameStartX, top + 8, nameMaxWidth, nameColor, 0.85f);

        // --- 渲染关系按钮 ---
        relationButton.setX(buttonX);
        // Position and width are reapplied every frame because the row's coordinates arrive only
        // as render arguments and change with scrolling.
        relationButton.setY(buttonY);
        relationButton.setWidth(buttonWidth);
        // The label is rebuilt from currentRelation every frame unless text was set through
        // setButtonText.
        if (!customButtonText) {
            relationButton.setMessage(
                    Component.translatable(currentRelation.getTranslationKey())
                            .withStyle(style -> style.withColor(currentRelation.getColor()))
            );
        }

        relationButton.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click is consumed only when the pointer is over the button and the button accepts it;
        // otherwise false is returned and the click is not consumed here.
        for (GuiEventListener child : children) {
            // children 里目前只有 relationButton
            if (child.isMouseOver(mouseX, mouseY) && child.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public @NotNull List<? extends GuiEventListener> children() {
        return children;
    }

    @Override
    public @NotNull List<? extends NarratableEntry> narratables() {
        // Only children that implement NarratableEntry are passed on for narration.
        return children.stream()
                .filter(child -> child instanceof NarratableEntry)
                .map(child -> (NarratableEntry) child)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    /**
     * 提供一个方法让外部设置按钮文本
     */
    public void setButtonText(Component text) {
        // The text stays until the next updateRelationButton call, which a click still makes
        // unless setButtonClickHandler has replaced the toggle action.
        if(relationButton != null) {
            customButtonText = true;
            relationButton.setMessage(text);
        }
    }

    /**
     * 提供一个方法让外部设置按钮点击回调
     */
    public void setButtonClickHandler(Runnable handler) {
        if(relationButton != null) {
            // 用带新回调的按钮替换原按钮，保留位置、尺寸和文本
            int currentX = relationButton.getX();
            int currentY = relationButton.getY();
            int currentWidth = relationButton.getWidth();
            int currentHeight = relationButton.getHeight();
            Component currentMessage = relationButton.getMessage();

            // The new button runs only the given handler, so clicks no longer cycle the relation
            // or reach relationChangeCallback; render still repositions it each frame.
            relationButton = new CustomButton(currentX, currentY, currentWidth, currentHeight, currentMessage, btn -> handler.run());

            // 替换 children 中的按钮
            for(int i=0; i<children.size(); i++) {
                // Swaps the first CustomButton found, which is the old button because it is the
                // only child.
                if(children.get(i) instanceof CustomButton) { // children 中只有一个按钮
                    children.set(i, relationButton);
                    break;
                }
            }
        }
    }
}
