/*
 * Builds one row of a relation list: an icon chosen by entry type, a name coloured by the other
 * side's relation toward the local player, and one button showing the local player's relation
 * toward them. The factory converts the system relation values into the local RelationType. Each
 * click moves the relation one step through the cycle, then passes the converted value and the
 * stored UUID to the callback, or posts a chat message when either is missing. The button lives in
 * children, which click dispatch and the narration list both read, so a replacement button must
 * also be swapped in there.
 */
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

@Environment(EnvType.CLIENT)
public class TeamRelationListEntry extends class_4265.class_4266<TeamRelationListEntry> {

    private final String playerName;
    private final class_4265<?> parent;
    /**
     * Holds only the relation button. The constructor adds it the first time it builds the button,
     * and setButtonClickHandler swaps it at the same position.
     */
    private final List<class_364> children = new ArrayList<>();
    private final class_310 minecraft;
    private CustomButton relationButton;

    private static final class_2960 PERSONAL_ICON = new class_2960("hundred_years_war", "textures/gui/personal.png");
    private static final class_2960 TEAM_ICON = new class_2960("hundred_years_war", "textures/gui/team.png");
    private static final int ICON_SIZE = 16;

    @Environment(EnvType.CLIENT)
    public enum EntryType {
        PERSONAL,
        TEAM
    }

    @Environment(EnvType.CLIENT)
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
         * Steps through HOSTILE, NEUTRAL, FRIENDLY, SHARED_CONTROL and back using (id + 1) % 4, so
         * SHARED_CONTROL (id 3) gives 0, HOSTILE; this relies on each id equalling the constant's
         * declaration position.
         */
        public RelationType next() {
            RelationType[] values = values();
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
     * Starts as NEUTRAL, and the constructor labels the button from it before the factory applies
     * the real relation.
     */
    protected RelationType currentRelation = RelationType.NEUTRAL;
    private UUID playerUUID;
    /**
     * Null for entries built only through the constructor, in which case clicks just post a chat
     * message.
     */
    private BiConsumer<UUID, RelationSystem.RelationType> relationChangeCallback;

    private int nameColor = 0xFFFFFF;
    private EntryType entryType = EntryType.PERSONAL;
    /**
     * Once setButtonText sets it, render stops overwriting the label, and nothing here clears it;
     * clicks still change currentRelation and call the callback.
     */
    private boolean customButtonText = false;

    public TeamRelationListEntry(String playerName, class_4265<?> parent) {
        this.playerName = playerName;
        this.parent = parent;
        this.minecraft = class_310.method_1551();

        // Creates and registers the button, so relationButton is non-null for every instance after
        // construction.
        updateRelationButton();
    }

    public static TeamRelationListEntry createForRelationUI(String playerName, UUID playerUUID,
                                                            RelationSystem.RelationType myRelationToThem,
                                                            RelationSystem.RelationType theirRelationToMe,
                                                            class_4265<?> parent,
                                                            BiConsumer<UUID, RelationSystem.RelationType> callback) {
        return createForRelationUI(playerName, playerUUID, myRelationToThem, theirRelationToMe, parent, callback, EntryType.PERSONAL);
    }

    /**
     * The two relations do different jobs: theirRelationToMe only colours the name, while
     * myRelationToThem sets the button and is where clicks start. For example, their HOSTILE gives
     * the name 0xFF5555, and my CONTROL shows SHARED_CONTROL on the button.
     */
    public static TeamRelationListEntry createForRelationUI(String playerName, UUID playerUUID,
                                                            RelationSystem.RelationType myRelationToThem,
                                                            RelationSystem.RelationType theirRelationToMe,
                                                            class_4265<?> parent,
                                                            BiConsumer<UUID, RelationSystem.RelationType> callback,
                                                            EntryType entryType) {
        TeamRelationListEntry entry = new TeamRelationListEntry(playerName, parent);
        entry.playerUUID = playerUUID;
        entry.relationChangeCallback = callback;
        entry.entryType = entryType;

        entry.nameColor = getColorForRelationType(theirRelationToMe);

        RelationType uiRelationType = convertFromSystemRelation(myRelationToThem);
        // setRelation also refreshes the button label, which was built for NEUTRAL.
        entry.setRelation(uiRelationType);

        return entry;
    }

    public void setRelation(RelationType relation) {
        this.currentRelation = relation;
        updateRelationButton();
    }

    public void setEntryType(EntryType type) {
        this.entryType = type;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * CONTROL maps to SHARED_CONTROL and any constant not listed maps to NEUTRAL; a null argument
     * throws, as a switch on null does in Java.
     */
    public static RelationType convertFromSystemRelation(RelationSystem.RelationType systemRelation) {
        return switch (systemRelation) {
            case HOSTILE -> RelationType.HOSTILE;
            case NEUTRAL -> RelationType.NEUTRAL;
            case FRIENDLY -> RelationType.FRIENDLY;
            case CONTROL -> RelationType.SHARED_CONTROL;
            default -> RelationType.NEUTRAL;
        };
    }

    public static RelationSystem.RelationType convertToSystemRelation(RelationType uiRelation) {
        return switch (uiRelation) {
            case HOSTILE -> RelationSystem.RelationType.HOSTILE;
            case NEUTRAL -> RelationSystem.RelationType.NEUTRAL;
            case FRIENDLY -> RelationSystem.RelationType.FRIENDLY;
            case SHARED_CONTROL -> RelationSystem.RelationType.CONTROL;
            default -> RelationSystem.RelationType.NEUTRAL;
        };
    }

    /**
     * Gives the name colour, using the same values as the local RelationType colours, with white
     * for any constant not listed.
     */
    public static int getColorForRelationType(RelationSystem.RelationType relationType) {
        return switch (relationType) {
            case HOSTILE -> 0xFF5555;
            case NEUTRAL, FRIENDLY -> 0xFFFF55;
            case CONTROL -> 0x55FF55;
            default -> 0xFFFFFF;
        };
    }

    /**
     * The first call creates the button at (0, 0), 100 by 18, and adds it to children; later calls
     * only reset its label.
     */
    private void updateRelationButton() {
        if (relationButton == null) {
            relationButton = new CustomButton(0, 0, 100, 18,
                    class_2561.method_43471(currentRelation.getTranslationKey()).method_27694(style -> style.method_36139(currentRelation.getColor())),
                    button -> {
                        this.onRelationToggle();
                    });
            children.add(relationButton);
        } else {
            relationButton.method_25355(class_2561.method_43471(currentRelation.getTranslationKey()).method_27694(style -> style.method_36139(currentRelation.getColor())));
        }
    }

    /**
     * Advances before reporting, so the callback receives the new value, and only when both the
     * callback and playerUUID are set.
     */
    protected void onRelationToggle() {
        currentRelation = currentRelation.next();
        updateRelationButton();

        if (relationChangeCallback != null && playerUUID != null) {
            RelationSystem.RelationType systemRelationType = convertToSystemRelation(currentRelation);
            relationChangeCallback.accept(playerUUID, systemRelationType);
        } else {
            // Without a callback the change is only reported in chat
            minecraft.field_1705.method_1743().method_1812(
                    class_2561.method_43470("设置与 " + playerName + " 的关系为: " +
                            class_2561.method_43471(currentRelation.getTranslationKey()).getString()));
        }
    }


    /**
     * Lays the row out from left and top on every frame. The icon goes at (left+5, top+4), the
     * name at (left+22, top+8), and a 60-wide button at top+3 ending 10 pixels short of the right
     * edge. For example, left 0 and width 300 give a button x of 300 - 60 - 10 = 230.
     */
    @Override
    public void method_25343(class_332 guiGraphics, int index, int top, int left, int width, int height,
                       int mouseX, int mouseY, boolean hovered, float partialTick) {
        class_2960 iconResource = entryType == EntryType.TEAM ? TEAM_ICON : PERSONAL_ICON;
        guiGraphics.method_25290(iconResource, left + 5, top + 4, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);


        guiGraphics.method_25303(minecraft.field_1772, playerName, left + 6 + ICON_SIZE, top + 8, nameColor);

        int buttonY = top + 3;
        int buttonWidth = 60;
        int buttonsLeft = left + width - buttonWidth - 10;

        // The button's hit area follows these values, so it only matches the row once the row has
        // been drawn.
        relationButton.method_46421(buttonsLeft);
        relationButton.method_46419(buttonY);
        relationButton.method_25358(buttonWidth);
        // The label is rebuilt each frame from currentRelation unless text was set through
        // setButtonText.
        if (!customButtonText) {
            relationButton.method_25355(class_2561.method_43471(currentRelation.getTranslationKey())
                    .method_27694(style -> style.method_36139(currentRelation.getColor())));
        }
        relationButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Offers the click to each child whose area contains the point and stops at the first that
     * accepts it; returns false when none does.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : children) {
            if (child.method_25405(mouseX, mouseY)) {
                if (child.method_25402(mouseX, mouseY, button)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public @NotNull List<? extends class_364> method_25396() {
        return children;
    }

    /**
     * Keeps only children that are class_6379, so the result can be shorter than children.
     */
    @Override
    public @NotNull List<? extends class_6379> method_37025() {
        return children.stream()
                .filter(child -> child instanceof class_6379)
                .map(child -> (class_6379) child)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    /**
     * Sets the flag first so the next render keeps this text instead of rebuilding the relation
     * label.
     */
    public void setButtonText(class_2561 text) {
        if (relationButton != null) {
            customButtonText = true;
            relationButton.method_25355(text);
        }
    }

    /**
     * Builds a new button with the old position, size and current label, because the click action
     * is fixed when a button is created. Afterwards clicks run handler instead of
     * onRelationToggle, so the relation no longer cycles and clicks do not reach the callback.
     */
    public void setButtonClickHandler(Runnable handler) {
        if (relationButton != null) {
            int buttonIndex = children.indexOf(relationButton);
            relationButton = new CustomButton(
                    relationButton.method_46426(),
                    relationButton.method_46427(),
                    relationButton.method_25368(),
                    relationButton.method_25364(),
                    relationButton.method_25369(),
                    button -> handler.run()
            );
            // Clicks are dispatched through children, so the new button must replace the old one there
            if (buttonIndex >= 0) {
                children.set(buttonIndex, relationButton);
            }
        }
    }
}
