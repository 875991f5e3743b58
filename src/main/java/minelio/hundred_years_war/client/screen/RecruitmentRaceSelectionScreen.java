/*
 * Shows a picker for choosing one race id, and returns the choice to the RecruitmentCartScreen it
 * was opened from. Typing in the search box updates searchQuery and rebuilds the scrollable list
 * through getFilteredRaceIds, which matches the query against each race's translated name and its
 * raw id. Clicking a row only records selectedRaceId. The confirm button, re-enabled each tick
 * while that id is non-blank, passes the id to parent.applyRaceSelection and then reopens the
 * parent. The list is never registered as a screen widget, so this screen draws it and forwards
 * mouse events to it by hand.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.utils.HywRaceRegistry;

public class RecruitmentRaceSelectionScreen extends Screen {
    private static final int WINDOW_WIDTH = 244;
    private static final int WINDOW_HEIGHT = 196;
    private static final int SEARCH_HEIGHT = 16;
    /**
     * Height of the inset box drawn around the list; the scrolling view inside it is 102 - 3 - 4 =
     * 95 px tall, leaving margins at the top and bottom.
     */
    private static final int LIST_HEIGHT = 102;
    private static final int ENTRY_HEIGHT = 24;
    private static final int LIST_VIEW_TOP_INSET = 3;
    private static final int LIST_VIEW_BOTTOM_INSET = 4;
    /**
     * Rows are drawn 12 px narrower than the list so that they do not run under the scrollbar,
     * which sits 6 px inside the right edge.
     */
    private static final int LIST_ROW_WIDTH_REDUCTION = 12;
    private static final int LIST_ROW_LEFT_SHIFT = 4;
    private static final int LIST_ROW_RIGHT_INSET = 8;

    private final RecruitmentCartScreen parent;
    private final List<String> raceIds;

    private String selectedRaceId;
    private String searchQuery = "";
    private EditBox searchBox;
    private RaceListWidget raceListWidget;
    private EntityControlUiHelper.CompactButton confirmButton;
    private EntityControlUiHelper.CompactButton cancelButton;

    public RecruitmentRaceSelectionScreen(RecruitmentCartScreen parent, List<String> raceIds, String selectedRaceId) {
        super(Component.translatable("gui.hundred_years_war.recruitment.race_select_title"));
        this.parent = parent;
        // The list is copied, so later changes to the caller's list do not change the rows shown
        // here.
        this.raceIds = new ArrayList<>(raceIds);
        this.selectedRaceId = selectedRaceId;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the window is resized, so old widgets are removed and every widget
        // is rebuilt from the saved searchQuery and selectedRaceId.
        clearWidgets();
        int left = (width - WINDOW_WIDTH) / 2;
        int top = (height - WINDOW_HEIGHT) / 2;
        int listX = left + 18;
        int searchY = top + 46;
        // This evaluates to top + 46 + 16 + 6 = top + 68, which render hard-codes as listY; if one
        // changes, the other must change with it.
        int listY = searchY + SEARCH_HEIGHT + 6;
        int listWidth = WINDOW_WIDTH - 36;
        int buttonY = top + WINDOW_HEIGHT - 28;

        searchBox = new EditBox(font, listX, searchY, listWidth, SEARCH_HEIGHT,
                Component.translatable("gui.hundred_years_war.recruitment.search"));
        searchBox.setMaxLength(64);
        // The saved query is restored before the responder is attached, so this does not trigger a
        // refresh; the list is filled at the end of init instead.
        searchBox.setValue(searchQuery);
        searchBox.setResponder(value -> {
            searchQuery = value;
            refreshRaceList();
        });
        addRenderableWidget(searchBox);

        confirmButton = new EntityControlUiHelper.CompactButton(left + WINDOW_WIDTH - 120, buttonY, 52, 18,
                Component.translatable("gui.hundred_years_war.recruitment.confirm_submit"),
                button -> confirmSelection());
        addRenderableWidget(confirmButton);

        cancelButton = new EntityControlUiHelper.CompactButton(left + WINDOW_WIDTH - 62, buttonY, 54, 18,
                CommonComponents.GUI_CANCEL, button -> onClose());
        addRenderableWidget(cancelButton);

        // The view spans listY + 3 to listY + 98, so it is 95 px tall; the constructor ignores the
        // height argument and uses bottom minus top.
        raceListWidget = new RaceListWidget(minecraft, listWidth,
                LIST_HEIGHT - LIST_VIEW_TOP_INSET - LIST_VIEW_BOTTOM_INSET, listY + LIST_VIEW_TOP_INSET,
                listY + LIST_HEIGHT - LIST_VIEW_BOTTOM_INSET, ENTRY_HEIGHT);
        raceListWidget.setLeftPos(listX);
        refreshRaceList();
    }

    @Override
    public void tick() {
        super.tick();
        if (confirmButton != null) {
            // This is recomputed every tick, so confirm stays greyed out until a row has been
            // clicked or a non-blank id was passed in.
            confirmButton.active = selectedRaceId != null && !selectedRaceId.isBlank();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = (width - WINDOW_WIDTH) / 2;
        int top = (height - WINDOW_HEIGHT) / 2;
        int contentX = left + 8;
        int contentY = top + 26;
        int contentWidth = WINDOW_WIDTH - 16;
        int listX = left + 18;
        int listY = top + 68;
        int listWidth = WINDOW_WIDTH - 36;

        EntityControlUiHelper.drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        EntityControlUiHelper.drawTitleBar(graphics, font, title, left, top, WINDOW_WIDTH);
        EntityControlUiHelper.drawTexturedPanel(graphics, contentX, contentY, contentWidth, 162);

        EntityControlUiHelper.drawScaledString(graphics, font,
                Component.translatable("gui.hundred_years_war.recruitment.race"),
                listX, contentY + 6, 0xFFF0F0F0, 0.85F);

        EntityControlUiHelper.drawInsetBox(graphics, listX, listY, listWidth, LIST_HEIGHT);
        // The filter runs again every frame. If nothing matches, a centred message is drawn in
        // place of the list.
        if (getFilteredRaceIds().isEmpty()) {
            EntityControlUiHelper.drawScaledCenteredString(graphics, font,
                    Component.translatable("gui.hundred_years_war.recruitment.no_races"),
                    listX + listWidth / 2, listY + LIST_HEIGHT / 2 - 4, 0xFFB8B8B8, 0.85F);
        } else if (raceListWidget != null) {
            // The list is drawn before super.render, so the search box and buttons are painted
            // over it.
            raceListWidget.render(graphics, mouseX, mouseY, partialTick);
        }

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Buttons and the search box get the click first; the list is tried only when none of them
        // took it and the cursor is inside its bounds.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (raceListWidget != null && raceListWidget.isMouseOver(mouseX, mouseY)
                && raceListWidget.mouseClicked(mouseX, mouseY, button)) {
            // Setting focus makes the list the screen's focused element after a row click.
            setFocused(raceListWidget);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        // Scrolling over the list is consumed by the list; anywhere else it falls back to the
        // default handling.
        if (raceListWidget != null && raceListWidget.isMouseOver(mouseX, mouseY)
                && raceListWidget.mouseScrolled(mouseX, mouseY, horizontalAmount, delta)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags are forwarded whatever the cursor position, so a scrollbar drag keeps working
        // after the cursor leaves the list.
        if (raceListWidget != null && raceListWidget.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (raceListWidget != null) {
            // Release is always passed to the list and its result ignored, so its drag state ends
            // even when the release happens elsewhere.
            raceListWidget.mouseReleased(mouseX, mouseY, button);
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Closing, whether by Escape, cancel or after confirm, goes back to the cart screen
            // instead of leaving the GUI.
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void confirmSelection() {
        parent.applyRaceSelection(selectedRaceId);
        onClose();
    }

    private List<String> getFilteredRaceIds() {
        String query = normalize(searchQuery);
        // A blank query returns the stored list itself rather than a filtered copy.
        if (query.isEmpty()) {
            return raceIds;
        }
        List<String> filtered = new ArrayList<>();
        for (String raceId : raceIds) {
            // A race matches if either its localized name or its id contains the query. For
            // example, the query " Ab " becomes "ab" and matches an id such as "x_ab".
            String translated = normalize(Component.translatable(HywRaceRegistry.getTranslationKey(raceId)).getString());
            if (translated.contains(query) || normalize(raceId).contains(query)) {
                filtered.add(raceId);
            }
        }
        return filtered;
    }

    private void refreshRaceList() {
        if (raceListWidget == null) {
            return;
        }
        List<RaceEntry> entries = new ArrayList<>();
        for (String raceId : getFilteredRaceIds()) {
            entries.add(new RaceEntry(raceId));
        }
        raceListWidget.setEntries(entries);
    }

    private String normalize(String text) {
        // Null becomes an empty string, and case folding uses Locale.ROOT so that matching does
        // not depend on the user's locale.
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }

    private class RaceListWidget extends ContainerObjectSelectionList<RaceEntry> {
        private RaceListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            // The height argument is unused; the view height is taken from bottom minus top.
            super(minecraft, width, bottom - top, top, itemHeight);
        }

        private void setLeftPos(int leftPos) {
            this.setX(leftPos);
        }

        @Override
        public int getRowWidth() {
            return this.width - LIST_ROW_WIDTH_REDUCTION;
        }

        @Override
        protected int getScrollbarPosition() {
            return this.getX() + this.width - 6;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // The bounds are inclusive on all four edges, and the list's own box is used rather
            // than the inset frame drawn around it.
            return mouseY >= this.getY() && mouseY <= this.getBottom()
                    && mouseX >= this.getX() && mouseX <= this.getRight();
        }

        private void setEntries(List<RaceEntry> entries) {
            this.replaceEntries(entries);
            // Setting the scroll amount to its current value clamps it to the new content height,
            // so a list that shrinks after filtering is not left scrolled past its end.
            this.setScrollAmount(this.getScrollAmount());
        }
    }

    private class RaceEntry extends ContainerObjectSelectionList.Entry<RaceEntry> {
        private final String raceId;

        private RaceEntry(String raceId) {
            this.raceId = raceId;
        }

        @Override
        public @NotNull List<? extends GuiEventListener> children() {
            // Rows have no child widgets or narration; clicks are handled directly in mouseClicked
            // below.
            return List.of();
        }

        @Override
        public @NotNull List<? extends NarratableEntry> narratables() {
            return List.of();
        }

        @Override
        public void render(@NotNull GuiGraphics graphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The row background starts 4 px left of the slot the list provides and stops 8 px
            // short of its right edge.
            int rowLeft = left - LIST_ROW_LEFT_SHIFT;
            int rowRight = left + width - LIST_ROW_RIGHT_INSET;
            boolean selected = this.raceId.equals(selectedRaceId);
            // A selected row takes precedence over a hovered one; otherwise the faint idle colour
            // is used.
            int fill = selected ? 0xAA5A5A5A : (hovered ? 0x88383838 : 0x66303030);
            graphics.fill(rowLeft + 1, top, rowRight, top + height - 1, fill);

            int textX = rowLeft + 6;
            int textWidth = rowRight - textX - 6;
            // Each row has two lines: the localized race name at top + 4 and the raw id at top +
            // 14. Both are clipped to textWidth and scroll when too long.
            EntityControlUiHelper.drawScrollingClippedString(graphics, font,
                    Component.translatable(HywRaceRegistry.getTranslationKey(this.raceId)),
                    textX, top + 4, textWidth, selected ? 0xFFFFFF : 0xD9D9D9, 1.0F);
            EntityControlUiHelper.drawScrollingClippedString(graphics, font,
                    Component.literal(this.raceId),
                    textX, top + 14, textWidth, selected ? 0xA4F0A4 : 0x8E8E8E, 1.0F);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (button == 0) {
                // Only the primary button selects a row. render reads the new value on the next
                // frame, and tick reads it to enable confirm.
                selectedRaceId = this.raceId;
                return true;
            }
            return false;
        }
    }
}
