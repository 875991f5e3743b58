/*
 * Builds one row of a player-relations list: an icon for a personal or team row, the player's name
 * clipped and scrolled to fit, and a single button whose label shows the relation set from our
 * side. Rows are normally made through createForRelationUI, which converts the shared
 * RelationSystem value into the local RelationType for the button and colors the name by the other
 * side's relation. Clicking the button cycles the local relation and hands the new value,
 * converted back, to a callback keyed by UUID. Callers may instead fix the label or replace the
 * click action entirely. The button is laid out again on every render, so its position comes from
 * the list rather than from construction.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.utils.RelationSystem;

public class PlayerRelationListEntry extends ContainerObjectSelectionList.Entry<PlayerRelationListEntry> {
    private final String playerName;
    private final PlayerRelationListWidget parent;
    /**
     * Holds the relation button after construction and serves as the listener list reported to the
     * parent list, the source for click dispatch and the source for narration, so any button swap
     * must update it.
     */
    private final List<GuiEventListener> children = new ArrayList<>();
    private final Minecraft minecraft;
    /**
     * Created by updateRelationButton from the constructor, so it is never null afterwards; its
     * initial 100x18 size and 0,0 position are overwritten in every render.
     */
    private CustomButton relationButton;
    private static final ResourceLocation PERSONAL_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/personal.png");
    private static final ResourceLocation TEAM_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/team.png");
    private static final int ICON_SIZE = 16;

    public enum EntryType {
        PERSONAL,
        TEAM
    }

    /**
     * Local mirror of RelationSystem's relation enum, carrying a translation key and an RGB label
     * color; each id equals its declaration position, which next() relies on.
     */
    public enum RelationType {
        HOSTILE(0, "relation.type.hostile", 0xFF5555),
        NEUTRAL(1, "relation.type.neutral", 0xFFFF55),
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
         * Cycles in declaration order and wraps: SHARED_CONTROL has id 3, (3 + 1) % 4 = 0, giving
         * HOSTILE. A new constant must take the id matching its position, or the cycle skips or
         * repeats values.
         */
        public RelationType next() {
            RelationType[] values = RelationType.values();
            return values[(this.id + 1) % values.length];
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * Starts at NEUTRAL so the constructor's updateRelationButton call has a value to label the
     * button with.
     */
    protected RelationType currentRelation = RelationType.NEUTRAL;
    private java.util.UUID playerUUID;
    private java.util.function.BiConsumer<java.util.UUID, minelio.hundred_years_war.main.utils.RelationSystem.RelationType> relationChangeCallback;
    private int nameColor = 0xFFFFFF;
    private EntryType entryType = EntryType.PERSONAL;
    /**
     * Set by setButtonText; while true, render leaves the button label alone.
     */
    private boolean customButtonText = false;

    public PlayerRelationListEntry(String playerName, PlayerRelationListWidget parent) {
        this.playerName = playerName;
        this.parent = parent;
        this.minecraft = Minecraft.getInstance();
        updateRelationButton();
    }

    public static PlayerRelationListEntry createForRelationUI(String playerName,
                                                              java.util.UUID playerUUID,
                                                              minelio.hundred_years_war.main.utils.RelationSystem.RelationType myRelation,
                                                              minelio.hundred_years_war.main.utils.RelationSystem.RelationType theirRelation,
                                                              PlayerRelationListWidget parent,
                                                              java.util.function.BiConsumer<java.util.UUID, minelio.hundred_years_war.main.utils.RelationSystem.RelationType> callback) {
        // Rows built through this overload are PERSONAL rows.
        return createForRelationUI(playerName, playerUUID, myRelation, theirRelation, parent, callback, EntryType.PERSONAL);
    }

    public static PlayerRelationListEntry createForRelationUI(String playerName,
                                                              java.util.UUID playerUUID,
                                                              minelio.hundred_years_war.main.utils.RelationSystem.RelationType myRelation,
                                                              minelio.hundred_years_war.main.utils.RelationSystem.RelationType theirRelation,
                                                              PlayerRelationListWidget parent,
                                                              java.util.function.BiConsumer<java.util.UUID, minelio.hundred_years_war.main.utils.RelationSystem.RelationType> callback,
                                                              EntryType entryType) {
        PlayerRelationListEntry entry = new PlayerRelationListEntry(playerName, parent);
        entry.playerUUID = playerUUID;
        entry.relationChangeCallback = callback;
        entry.entryType = entryType;
        // The name color comes from the other side's relation (theirRelation), while the button
        // state comes from our own (myRelation), so the two can differ on the same row.
        int color = getColorForRelationType(theirRelation);
        entry.nameColor = color;
        // setRelation also relabels the button, which already exists because the constructor
        // created it.
        entry.setRelation(convertFromSystemRelation(myRelation));
        return entry;
    }

    public void setRelation(RelationType relation) {
        this.currentRelation = relation;
        updateRelationButton();
    }

    public void setEntryType(EntryType entryType) {
        this.entryType = entryType;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public java.util.UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * Maps by name except CONTROL, which becomes SHARED_CONTROL; any other system value falls back
     * to NEUTRAL.
     */
    public static RelationType convertFromSystemRelation(minelio.hundred_years_war.main.utils.RelationSystem.RelationType systemRelation) {
        return switch(systemRelation) {
            case HOSTILE -> RelationType.HOSTILE;
            case NEUTRAL -> RelationType.NEUTRAL;
            case FRIENDLY -> RelationType.FRIENDLY;
            case CONTROL -> RelationType.SHARED_CONTROL;
            default -> RelationType.NEUTRAL;
        };
    }

    /**
     * Inverse of convertFromSystemRelation, so any of the four local values survives a round trip
     * unchanged.
     */
    public static minelio.hundred_years_war.main.utils.RelationSystem.RelationType convertToSystemRelation(RelationType uiRelation) {
        return switch(uiRelation) {
            case HOSTILE -> minelio.hundred_years_war.main.utils.RelationSystem.RelationType.HOSTILE;
            case NEUTRAL -> minelio.hundred_years_war.main.utils.RelationSystem.RelationType.NEUTRAL;
            case FRIENDLY -> minelio.hundred_years_war.main.utils.RelationSystem.RelationType.FRIENDLY;
            case SHARED_CONTROL -> minelio.hundred_years_war.main.utils.RelationSystem.RelationType.CONTROL;
            default -> minelio.hundred_years_war.main.utils.RelationSystem.RelationType.NEUTRAL;
        };
    }

    /**
     * Uses the same colors as the local enum's labels, with white for any value outside the four
     * handled cases.
     */
    public static int getColorForRelationType(minelio.hundred_years_war.main.utils.RelationSystem.RelationType relationType) {
        return switch(relationType) {
            case HOSTILE -> 0xFF5555;
            case NEUTRAL -> 0xFFFF55;
            case FRIENDLY -> 0xFFFF55;
            case CONTROL -> 0x55FF55;
            default -> 0xFFFFFF;
        };
    }

    /**
     * The first call builds the button and registers it in children; later calls only relabel it,
     * keeping the same button and press action.
     */
    private void updateRelationButton() {
        if (relationButton == null) {
            relationButton = new CustomButton(
                    0, 0, 100, 18,
                    Component.translatable(currentRelation.getTranslationKey())
                            .withStyle(style -> style.withColor(currentRelation.getColor())),
                    button -> onRelationToggle()
            );
            children.add(relationButton);
        } else {
            relationButton.setMessage(Component.translatable(currentRelation.getTranslationKey())
                    .withStyle(style -> style.withColor(currentRelation.getColor())));
        }
    }

    /**
     * Advances one step before reporting, so the callback receives the new value. Without both a
     * callback and a UUID, as with rows built by the plain constructor, the change stays local and
     * is only echoed as a chat message naming the player and the relation.
     */
    protected void onRelationToggle() {
        currentRelation = currentRelation.next();
        updateRelationButton();
        if (relationChangeCallback != null && playerUUID != null) {
            minelio.hundred_years_war.main.utils.RelationSystem.RelationType systemRelation = convertToSystemRelation(currentRelation);
            relationChangeCallback.accept(playerUUID, systemRelation);
        } else {
            minecraft.gui.getChat().addMessage(Component.literal("设置与 " + playerName + " 的关系为: " + Component.translatable(currentRelation.getTranslationKey()).getString()));
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTick) {
        if (isHovered) {
            // Translucent white highlight inset 2 px on each side and 1 px top and bottom.
            guiGraphics.fill(left + 2, top + 1, left + width - 2, top + height - 1, 0x30FFFFFF);
        }

        int buttonY = top + 3;
        int buttonWidth = 60;
        // The button is pinned 10 px from the row's right edge with a fixed 60 px width.
        int buttonsLeft = left + width - buttonWidth - 10;

        ResourceLocation iconResource = (entryType == EntryType.TEAM) ? TEAM_ICON : PERSONAL_ICON;
        guiGraphics.blit(iconResource, left + 5, top + 4, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);

        int iconRight = left + 6 + ICON_SIZE;
        // The name gets the space from the icon's right edge to 8 px short of the button. For
        // example, with left 0 and width 200: buttonsLeft 130, iconRight 22, clip 130 − 22 − 8 =
        // 100. The floor of 1 keeps the width positive when the row is too narrow.
        int textClipWidth = Math.max(1, buttonsLeft - iconRight - 8);
        UIStyle.drawScrollingClippedString(guiGraphics, minecraft.font, Component.literal(playerName), iconRight, top + 8, textClipWidth, nameColor, 0.85f);

        // Set each frame because the list supplies the row's top and left only at render time, and
        // they change with scrolling.
        relationButton.setX(buttonsLeft);
        relationButton.setY(buttonY);
        relationButton.setWidth(buttonWidth);
        // The label is refreshed each frame unless text was set through setButtonText.
        if (!customButtonText) {
            relationButton.setMessage(Component.translatable(currentRelation.getTranslationKey())
                    .withStyle(style -> style.withColor(currentRelation.getColor())));
        }
        relationButton.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Iterates a copy so that a click handler which swaps the button through
        // setButtonClickHandler, and so edits children, cannot disturb the loop; the first child
        // that consumes the click ends dispatch.
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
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
        // Rebuilt on each call, keeping only children that implement NarratableEntry.
        List<NarratableEntry> result = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof NarratableEntry) {
                result.add((NarratableEntry) child);
            }
        }
        return result;
    }

    /**
     * Hides only the current button, which stays in children.
     */
    public void hideRelationButton() {
        if (relationButton != null) {
            relationButton.visible = false;
        }
    }

    /**
     * Marks the label as fixed so that render's per-frame relabel does not undo it; the button
     * always exists here because the constructor creates it.
     */
    public void setButtonText(Component text) {
        customButtonText = true;
        relationButton.setMessage(text);
    }

    /**
     * The button is rebuilt because its press action is set at construction. Position, size and
     * label are copied, and the old button is swapped out of children so that clicks and narration
     * reach only the new one.
     */
    public void setButtonClickHandler(Runnable handler) {
        CustomButton newButton = new CustomButton(
                relationButton.getX(), relationButton.getY(),
                relationButton.getWidth(), relationButton.getHeight(),
                relationButton.getMessage(),
                button -> handler.run()
        );
        children.remove(relationButton);
        relationButton = newButton;
        children.add(relationButton);
    }
}
