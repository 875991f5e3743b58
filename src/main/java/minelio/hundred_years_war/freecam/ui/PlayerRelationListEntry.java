package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_6379;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.utils.RelationSystem;

/**
 * Entry for the player-relation list widget.
 */
@Environment(EnvType.CLIENT)
public class PlayerRelationListEntry extends class_4265.class_4266<PlayerRelationListEntry> {
    // Display types for the entry
    @Environment(EnvType.CLIENT)
    public enum EntryType {
        /**
         * Chooses the icon, and lets the list widget treat TEAM entries as team headers.
         */
        PERSONAL,   // 个人信息
        TEAM        // 团队信息
    }
    
    // Relationship types
    @Environment(EnvType.CLIENT)
    public enum RelationType {
        /**
         * The id must equal ordinal(): next() indexes values() with it. Reordering constants or
         * changing ids breaks the cycle.
         */
        HOSTILE(0, "relation.type.hostile", 0xFF5555),      // Red
        NEUTRAL(1, "relation.type.neutral", 0xFFFF55),      // Yellow
        /**
         * FRIENDLY has the same yellow as NEUTRAL, so the two are told apart only by their label.
         */
        FRIENDLY(2, "relation.type.friendly", 0xFFFF55),    // Yellow
        SHARED_CONTROL(3, "relation.type.control", 0x55FF55); // Green
        
        private final int id;
        private final String translationKey;
        private final int color;
        
        RelationType(int id, String translationKey, int color) {
            this.id = id;
            this.translationKey = translationKey;
            this.color = color;
        }
        
        public RelationType next() {
            RelationType[] values = values();
            // Wraps around: SHARED_CONTROL steps to HOSTILE, giving a cycle
            // HOSTILE→NEUTRAL→FRIENDLY→SHARED_CONTROL→HOSTILE.
            return values[(this.id + 1) % values.length];
        }
        
        public String getTranslationKey() {
            return translationKey;
        }
        
        public int getColor() {
            return color;
        }
    }
    
    private final String playerName;
    private final PlayerRelationListWidget parent;
    private final List<class_364> children = new ArrayList<>();
    private final class_310 minecraft;
    private CustomButton relationButton;
    
    // 图片资源
    private static final class_2960 PERSONAL_ICON = new class_2960("hundred_years_war", "textures/gui/personal.png");
    private static final class_2960 TEAM_ICON = new class_2960("hundred_years_war", "textures/gui/team.png");
    
    // 图标大小
    private static final int ICON_SIZE = 16;
    
    /**
     * This is my relation to them, shown on the button. nameColor reflects their relation to me.
     */
    protected RelationType currentRelation = RelationType.NEUTRAL;
    private UUID playerUUID; // Store the player's UUID for relation change
    private BiConsumer<UUID, RelationSystem.RelationType> relationChangeCallback;
    private int nameColor = 0xFFFFFF; // Default white color for player name
    private class_2561 customButtonText; // Label set through setButtonText, if any
    private EntryType entryType = EntryType.PERSONAL; // Default to personal type
    
    public PlayerRelationListEntry(String playerName, PlayerRelationListWidget parent) {
        this.playerName = playerName;
        this.parent = parent;
        this.minecraft = class_310.method_1551();
        
        // The button is created here, at construction, so relationButton is non-null for every
        // entry. setButtonText and setButtonClickHandler rely on that.
        updateRelationButton();
    }
    
    public static PlayerRelationListEntry createForRelationUI(
            String playerName, 
            UUID playerUUID,
            RelationSystem.RelationType myRelation, 
            RelationSystem.RelationType theirRelation,
            PlayerRelationListWidget parent,
            BiConsumer<UUID, RelationSystem.RelationType> callback) {
        return createForRelationUI(playerName, playerUUID, myRelation, theirRelation, parent, callback, EntryType.PERSONAL);
    }
    
    /**
     * 创建一个新的PlayerRelationListEntry实例
     * 
     * @param entryType 条目类型：PERSONAL（个人信息）或TEAM（团队信息）
     */
    public static PlayerRelationListEntry createForRelationUI(
            String playerName, 
            UUID playerUUID,
            RelationSystem.RelationType myRelation, 
            RelationSystem.RelationType theirRelation,
            PlayerRelationListWidget parent,
            BiConsumer<UUID, RelationSystem.RelationType> callback,
            EntryType entryType) {
        // The constructor has already built the button with NEUTRAL. setRelation below relabels it
        // rather than creating a second one.
        PlayerRelationListEntry entry = new PlayerRelationListEntry(playerName, parent);
        entry.playerUUID = playerUUID;
        entry.relationChangeCallback = callback;
        entry.entryType = entryType;
        
        // Set the name color based on their relation to me
        entry.nameColor = getColorForRelationType(theirRelation);
        
        // Set my relation to them
        RelationType relationType = convertFromSystemRelation(myRelation);
        entry.setRelation(relationType);
        
        return entry;
    }
    
    public void setRelation(RelationType relation) {
        this.currentRelation = relation;
        updateRelationButton();
    }
    
    /**
     * 设置条目类型
     * @param entryType 条目类型：PERSONAL（个人信息）或TEAM（团队信息）
     */
    public void setEntryType(EntryType entryType) {
        this.entryType = entryType;
    }
    
    /**
     * 获取条目类型
     * @return 条目类型：PERSONAL（个人信息）或TEAM（团队信息）
     */
    public EntryType getEntryType() {
        return entryType;
    }
    
    /**
     * 获取玩家 UUID
     * @return 玩家 UUID
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    
    /**
     * Convert from RelationSystem.RelationType to UI RelationType
     */
    public static RelationType convertFromSystemRelation(RelationSystem.RelationType systemRelation) {
        // A null argument throws here, because switching on a null enum throws
        // NullPointerException. Unknown values fall back to NEUTRAL.
        switch (systemRelation) {
            case HOSTILE: return RelationType.HOSTILE;
            case NEUTRAL: return RelationType.NEUTRAL;
            case FRIENDLY: return RelationType.FRIENDLY;
            case CONTROL: return RelationType.SHARED_CONTROL;
            default: return RelationType.NEUTRAL;
        }
    }
    
    /**
     * Convert from UI RelationType to RelationSystem.RelationType
     */
    public static RelationSystem.RelationType convertToSystemRelation(RelationType uiRelation) {
        switch (uiRelation) {
            case HOSTILE: return RelationSystem.RelationType.HOSTILE;
            case NEUTRAL: return RelationSystem.RelationType.NEUTRAL;
            case FRIENDLY: return RelationSystem.RelationType.FRIENDLY;
            case SHARED_CONTROL: return RelationSystem.RelationType.CONTROL;
            default: return RelationSystem.RelationType.NEUTRAL;
        }
    }
    
    /**
     * Get color for a relation type (for display purposes)
     */
    public static int getColorForRelationType(RelationSystem.RelationType relationType) {
        // Matches the colors in the RelationType enum. Keep the two in step when changing either.
        switch (relationType) {
            case HOSTILE: return 0xFF5555;     // Red
            case NEUTRAL: return 0xFFFF55;     // Yellow
            case FRIENDLY: return 0xFFFF55;    // Yellow
            case CONTROL: return 0x55FF55;     // Green
            default: return 0xFFFFFF;
        }
    }
    
    private void updateRelationButton() {
        // The button is created once and later only relabeled, so children never holds more than
        // one relation button from this path.
        if (relationButton == null) {
            // Create the button with an initial size; it is repositioned on render
            relationButton = new CustomButton(
                0, 0, 100, 18,
                class_2561.method_43471(currentRelation.getTranslationKey())
                    .method_27694(style -> style.method_36139(currentRelation.getColor())),
                (button) -> onRelationToggle()
            );
            children.add(relationButton);
        } else {
            relationButton.method_25355(class_2561.method_43471(currentRelation.getTranslationKey())
                    .method_27694(style -> style.method_36139(currentRelation.getColor())));
        }
    }
    
    /**
     * Cycles locally first, so the label updates even when no callback is set. With no callback or
     * no UUID, the change is only echoed to chat and nothing else is notified.
     */
    protected void onRelationToggle() {
        currentRelation = currentRelation.next();
        updateRelationButton();
        
        // Call the relation change callback if available
        if (relationChangeCallback != null && playerUUID != null) {
            RelationSystem.RelationType systemRelation = convertToSystemRelation(currentRelation);
            relationChangeCallback.accept(playerUUID, systemRelation);
        } else {
            // Fallback: show message if no callback or UUID
            minecraft.field_1705.method_1743().method_1812(
                class_2561.method_43470("设置与 " + playerName + " 的关系为: " + 
                    class_2561.method_43471(currentRelation.getTranslationKey()).getString())
            );
        }
    }
    
    /**
     * Position, width and (unless a custom label was set) label are reapplied every frame, so the
     * list can scroll or resize without the entry tracking layout itself.
     */
    @Override
    public void method_25343(class_332 guiGraphics, int index, int top, int left, int width, int height, 
                           int mouseX, int mouseY, boolean isHovered, float partialTick) {
        // 根据条目类型选择图标
        class_2960 iconResource = entryType == EntryType.TEAM ? TEAM_ICON : PERSONAL_ICON;
        
        // 计算图标位置
        int iconX = left + 5;
        int iconY = top + 4;
        
        // 渲染图标
        guiGraphics.method_25290(iconResource, iconX, iconY, 0.0f, 0.0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        
        // 计算文本位置（在图标右侧）
        int textX = left + 5 + ICON_SIZE + 1;
        int textY = top + 8;
        
        // Render player name with color based on their relation to me
        guiGraphics.method_25303(
                minecraft.field_1772,
                playerName,
                textX,
                textY,
                nameColor
        );
        
        // Position the button on the right side
        int buttonY = top + 3;
        // Fixed at 60, which overrides the 100 given at creation. The button starts 10px inside
        // the right edge.
        int buttonWidth = 60;
        int padding = 10; // Space between elements and button
        int buttonsLeft = left + width - buttonWidth - padding;
        
        // Update the button position
        relationButton.method_46421(buttonsLeft);
        relationButton.method_46419(buttonY);
        
        // Update button width to ensure consistent size
        relationButton.method_25358(buttonWidth);
        
        // Update button text in case relation changed
        if (customButtonText == null) {
            relationButton.method_25355(
                    class_2561.method_43471(currentRelation.getTranslationKey())
                            .method_27694(style -> style.method_36139(currentRelation.getColor())));
        }
        
        // Render the button
        relationButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Check if any child was clicked
        for (class_364 listener : new ArrayList<>(children)) {
            // Iterates over a copy, so a click handler that swaps buttons (setButtonClickHandler)
            // does not disturb this loop.
            if (listener.method_25402(mouseX, mouseY, button)) {
                return true;
            }
        }
        
        return false;
    }
    
    @NotNull
    @Override
    public List<? extends class_364> method_25396() {
        return children;
    }
    
    @NotNull
    @Override
    public List<? extends class_6379> method_37025() {
        List<class_6379> result = new ArrayList<>();
        for (class_364 child : children) {
            if (child instanceof class_6379) {
                result.add((class_6379) child);
            }
        }
        return result;
    }
    
    /**
     * Hides the relation button
     */
    public void hideRelationButton() {
        if (relationButton != null) {
            // Hidden, but still in children. Whether it still takes clicks depends on the button's
            // own visibility check.
            relationButton.field_22764 = false;
        }
    }
    
    /**
     * Changes the text displayed on the relation button
     * @param text The new text to display on the button
     */
    public void setButtonText(class_2561 text) {
        customButtonText = text;
        relationButton.method_25355(text);
    }
    
    /**
     * Changes the click handler for the relation button
     * @param handler The new click handler
     */
    public void setButtonClickHandler(Runnable handler) {
        // 用新的点击处理重新创建按钮，保留位置、尺寸和文本
        CustomButton newButton = new CustomButton(
            relationButton.method_46426(),
            relationButton.method_46427(),
            relationButton.method_25368(),
            relationButton.method_25364(),
            relationButton.method_25369(),
            (button) -> handler.run()
        );
        
        // 替换按钮
        children.remove(relationButton);
        // The old button is dropped from children before the new one is added, so exactly one
        // button stays and stays last.
        relationButton = newButton;
        children.add(relationButton);
    }
}
