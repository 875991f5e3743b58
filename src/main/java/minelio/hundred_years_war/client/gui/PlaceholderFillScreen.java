/*
 * Client screen that edits a building tool's placeholder fill settings and starts area fill or
 * clear actions. The constructor copies the settings from the held ItemStack into fields. Each
 * control handler updates its field, writes the new value back onto the stack through
 * BuildingToolItem setters, and sends the matching ClientPacketHandler packet, so the client copy
 * and the packet stay in step. The fill mode switches between an AREA panel and a SHAPE panel, and
 * updateWidgetVisibility shows and enables only the widgets for the current mode. The mode picker
 * is a dropdown drawn by hand above the other widgets, and mouseClicked handles clicks on it
 * before normal widget handling.
 */
package minelio.hundred_years_war.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.item.BuildingToolItem;

/**
 * Layout is recomputed from the screen size in both init and render. The offsets used by the two
 * methods must match, or the drawn labels drift away from their widgets. The game does not pause
 * while the screen is open.
 */
public class PlaceholderFillScreen extends Screen {
    /**
     * Window size in GUI pixels. The window is centred, so with a screen width of 480 windowX is
     * (480 - 320) / 2 = 80.
     */
    private static final int WINDOW_WIDTH = 320;
    private static final int WINDOW_HEIGHT = 250;
    private static final int BUTTON_HEIGHT = 20;
    private static final int LABEL_HEIGHT = 9;
    /**
     * Vertical gap between a label drawn in renderShapeSection and the widget placed under it in
     * init.
     */
    private static final int LABEL_CONTROL_GAP = 3;
    /**
     * Height of one dropdown row. The dropdown has two rows, so it is 32 pixels tall.
     */
    private static final int OPTION_HEIGHT = 16;
    private static final int MODE_BUTTON_WIDTH = 120;
    private static final int AREA_BUTTON_WIDTH = 92;
    private static final int CLOSE_BUTTON_WIDTH = 60;
    private static final int CONTROL_COLUMN_GAP = 12;

    /**
     * The stack whose data is read and written directly. Every BuildingToolItem getter and setter
     * in this screen targets it.
     */
    private final ItemStack toolStack;
    /**
     * These fields are cached copies of the stack's settings, loaded once in the constructor. Each
     * toggle or cycle handler changes the field and the stack together.
     */
    private BuildingToolItem.FillMode selectedFillMode;
    private BuildingToolItem.ShapeType selectedShapeType;
    private int shapeRadius;
    private boolean recognizeExistingPlaceholders;
    private boolean shapeClearMode;

    private Button modeButton;
    private Button shapeTypeButton;
    private EditBox radiusBox;
    private Button recognizeExistingButton;
    private Button clearModeButton;
    private Button undoButton;
    private Button fillButton;
    private Button clearButton;
    private Button closeButton;

    /**
     * Read by render, mouseClicked and the hover helpers. It is cleared on close and whenever a
     * mode is picked.
     */
    private boolean modeDropdownOpen;
    /**
     * True only while syncRadiusBoxValue writes the box, so that onRadiusChanged ignores the write
     * instead of treating it as user input.
     */
    private boolean syncingRadiusBox;

    public PlaceholderFillScreen(ItemStack toolStack) {
        super(Component.translatable("gui.hundred_years_war.placeholder_fill.title"));
        this.toolStack = toolStack;
        this.selectedFillMode = BuildingToolItem.getFillMode(toolStack);
        this.selectedShapeType = BuildingToolItem.getShapeType(toolStack);
        this.shapeRadius = BuildingToolItem.getShapeRadius(toolStack);
        this.recognizeExistingPlaceholders = BuildingToolItem.shouldRecognizeExistingPlaceholders(toolStack);
        this.shapeClearMode = BuildingToolItem.isShapeClearMode(toolStack);
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the screen is resized, so every widget is rebuilt from these
        // freshly centred coordinates.
        int windowX = (this.width - WINDOW_WIDTH) / 2;
        int windowY = (this.height - WINDOW_HEIGHT) / 2;
        int contentX = UIStyle.getContentLeft(windowX);
        int contentY = UIStyle.getContentTop(windowY);
        int contentWidth = UIStyle.getContentWidth(WINDOW_WIDTH);
        int bottomButtonY = UIStyle.getBottomButtonY(windowY, WINDOW_HEIGHT);

        // sectionY equals render's contentY + 44, where the section title is drawn.
        // shapeControlsTop equals firstRowY in renderShapeSection.
        int sectionY = contentY + 44;
        int shapeControlsTop = sectionY + 18;
        // Two equal columns separated by a 12 pixel gap. For example, a content width of 300 gives
        // columns 144 wide, with the right column starting at contentX + 156.
        int columnWidth = (contentWidth - CONTROL_COLUMN_GAP) / 2;
        int rightColumnX = contentX + columnWidth + CONTROL_COLUMN_GAP;
        // Widgets sit this far (12 pixels) below their row's label top, leaving room for the label
        // drawn in render.
        int rowControlOffset = LABEL_HEIGHT + LABEL_CONTROL_GAP;
        // Works out to shapeControlsTop + 42, the same value as secondRowY in renderShapeSection.
        int secondRowTop = shapeControlsTop + LABEL_HEIGHT + LABEL_CONTROL_GAP + BUTTON_HEIGHT + 10;

        // Centred in the content area. The button toggles the dropdown rather than cycling modes.
        this.modeButton = this.addRenderableWidget(Button.builder(this.buildFillModeButtonLabel(),
                    button -> this.toggleModeDropdown())
                .pos(contentX + (contentWidth - MODE_BUTTON_WIDTH) / 2, contentY)
                .size(MODE_BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());

        this.shapeTypeButton = this.addRenderableWidget(Button.builder(this.buildShapeTypeButtonLabel(), button -> this.cycleShapeType())
                .pos(contentX, shapeControlsTop + rowControlOffset)
                .size(columnWidth, BUTTON_HEIGHT)
                .build());

        // The radius box accepts at most three characters, and the filter allows only digits, so
        // values up to 999 can be typed. onRadiusChanged clamps the value afterwards.
        this.radiusBox = new EditBox(this.font, rightColumnX, shapeControlsTop + rowControlOffset, columnWidth, BUTTON_HEIGHT, Component.literal(""));
        this.radiusBox.setMaxLength(3);
        this.radiusBox.setFilter(this::isNumeric);
        // The initial value is written before the responder is attached, so loading the stored
        // radius does not run onRadiusChanged.
        this.radiusBox.setValue(String.valueOf(this.shapeRadius));
        this.radiusBox.setHint(Component.translatable("gui.hundred_years_war.placeholder_fill.radius_hint"));
        this.radiusBox.setTextColor(0xFFFFFF);
        this.radiusBox.setTextColorUneditable(0x808080);
        this.radiusBox.setResponder(this::onRadiusChanged);
        this.addRenderableWidget(this.radiusBox);

        this.recognizeExistingButton = this.addRenderableWidget(Button.builder(this.buildRecognizeExistingLabel(),
                    button -> this.toggleRecognizeExisting())
                .pos(contentX, secondRowTop + rowControlOffset)
                .size(columnWidth, BUTTON_HEIGHT)
                .build());

        this.clearModeButton = this.addRenderableWidget(Button.builder(this.buildShapeClearModeLabel(),
                    button -> this.toggleShapeClearMode())
                .pos(rightColumnX, secondRowTop + rowControlOffset)
                .size(columnWidth, BUTTON_HEIGHT)
                .build());

        // Three area buttons sit in one row above the bottom row, 6 pixels apart, at x offsets 0,
        // 98 and 196 from contentX.
        int areaActionY = bottomButtonY - BUTTON_HEIGHT - 8;
        this.undoButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.placeholder_fill.undo_last_point"),
                    button -> this.undoAreaSelection())
                .pos(contentX, areaActionY)
                .size(AREA_BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());

        this.fillButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.placeholder_fill.fill"),
                    button -> this.applyAreaOperation(true))
                .pos(contentX + AREA_BUTTON_WIDTH + 6, areaActionY)
                .size(AREA_BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());

        this.clearButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.placeholder_fill.clear"),
                    button -> this.applyAreaOperation(false))
                .pos(contentX + AREA_BUTTON_WIDTH * 2 + 12, areaActionY)
                .size(AREA_BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());

        this.closeButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.close"),
                    button -> this.onClose())
                .pos(contentX + contentWidth - CLOSE_BUTTON_WIDTH, bottomButtonY)
                .size(CLOSE_BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());

        // Runs after every widget exists, so a rebuilt screen gets the right visibility for the
        // current mode and the current selection.
        this.updateWidgetVisibility();
    }

    @Override
    public void onClose() {
        this.modeDropdownOpen = false;
        if (this.minecraft != null) {
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int windowX = (this.width - WINDOW_WIDTH) / 2;
        int windowY = (this.height - WINDOW_HEIGHT) / 2;
        int contentX = UIStyle.getContentLeft(windowX);
        int contentY = UIStyle.getContentTop(windowY);
        int contentWidth = UIStyle.getContentWidth(WINDOW_WIDTH);

        UIStyle.drawStandardWindow(graphics, this.font, this.title, windowX, windowY, WINDOW_WIDTH, WINDOW_HEIGHT);

        Component modeDescription = Component.translatable(this.selectedFillMode == BuildingToolItem.FillMode.AREA
            ? "gui.hundred_years_war.placeholder_fill.instructions.area"
            : "gui.hundred_years_war.placeholder_fill.instructions.shape");
        UIStyle.drawString(graphics, this.font, modeDescription, contentX, contentY + BUTTON_HEIGHT + 8, 0xFFB8B8B8);

        // Both panels start 44 pixels below the content top. The shape panel draws only labels,
        // because its controls are widgets that super.render draws.
        if (this.selectedFillMode == BuildingToolItem.FillMode.AREA) {
            this.renderAreaSection(graphics, contentX, contentY + 44, contentWidth);
        } else {
            this.renderShapeSection(graphics, contentX, contentY + 44, contentWidth);
        }

        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderModeDropdown(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click while the dropdown is open is handled here first. Row 0 maps to AREA and
        // row 1 to SHAPE, and returning true stops the click from reaching widgets under the
        // dropdown.
        if (button == 0 && this.modeDropdownOpen) {
            int hoveredOption = this.getHoveredModeOption(mouseX, mouseY);
            if (hoveredOption >= 0) {
                this.selectFillMode(hoveredOption == 0
                    ? BuildingToolItem.FillMode.AREA
                    : BuildingToolItem.FillMode.SHAPE);
                return true;
            }

            // A click outside both the button and the dropdown closes the dropdown but still
            // passes to super. A click on the mode button reaches the button, whose toggle closes
            // the dropdown.
            if (!this.isMouseOverModeButton(mouseX, mouseY) && !this.isMouseOverModeDropdown(mouseX, mouseY)) {
                this.modeDropdownOpen = false;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Point lines step down 18 pixels each, so a missing first point moves the second point up
     * into its place.
     */
    private void renderAreaSection(GuiGraphics graphics, int contentX, int sectionY, int contentWidth) {
        UIStyle.drawString(graphics, this.font, Component.translatable("gui.hundred_years_war.placeholder_fill.area.title"), contentX, sectionY, 0xFFFFFF00);

        BlockPos first = BuildingToolItem.getFillFirstPos(this.toolStack);
        BlockPos second = BuildingToolItem.getFillSecondPos(this.toolStack);
        int lineY = sectionY + 18;
        if (first == null && second == null) {
            UIStyle.drawString(graphics, this.font, Component.translatable("gui.hundred_years_war.placeholder_fill.area.none"), contentX, lineY, 0xFFB8B8B8);
            return;
        }

        if (first != null) {
            UIStyle.drawString(graphics, this.font, Component.translatable("gui.hundred_years_war.placeholder_fill.area.first", first.toShortString()), contentX, lineY, 0x55FF55);
            lineY += 18;
        }

        if (second != null) {
            UIStyle.drawString(graphics, this.font, Component.translatable("gui.hundred_years_war.placeholder_fill.area.second", second.toShortString()), contentX, lineY, 0xFF5555);
            lineY += 18;
        }

        if (first != null && second != null) {
            // Sizes are inclusive block counts. For example, points (0,64,0) and (3,64,-2) give 4
            // × 1 × 3, a volume of 12.
            int sizeX = Math.abs(first.getX() - second.getX()) + 1;
            int sizeY = Math.abs(first.getY() - second.getY()) + 1;
            int sizeZ = Math.abs(first.getZ() - second.getZ()) + 1;
            int volume = sizeX * sizeY * sizeZ;
            UIStyle.drawString(graphics, this.font, Component.translatable("gui.hundred_years_war.placeholder_fill.area.summary", sizeX, sizeY, sizeZ, volume), contentX, lineY, 0xA0A0A0);
        }
    }

    /**
     * The labels use the same column and row math as init, so each label sits rowControlOffset
     * above its widget.
     */
    private void renderShapeSection(GuiGraphics graphics, int contentX, int sectionY, int contentWidth) {
        UIStyle.drawString(graphics, this.font, Component.translatable("gui.hundred_years_war.placeholder_fill.shape.title"), contentX, sectionY, 0xFFFFFF00);
        int columnWidth = (contentWidth - CONTROL_COLUMN_GAP) / 2;
        int rightColumnX = contentX + columnWidth + CONTROL_COLUMN_GAP;
        int firstRowY = sectionY + 18;
        int secondRowY = firstRowY + LABEL_HEIGHT + LABEL_CONTROL_GAP + BUTTON_HEIGHT + 10;

        UIStyle.drawString(graphics, this.font, Component.translatable("gui.hundred_years_war.placeholder_fill.label.shape"), contentX, firstRowY, 0xFFF0F0F0);
        UIStyle.drawString(graphics, this.font, Component.translatable("gui.hundred_years_war.placeholder_fill.label.radius"), rightColumnX, firstRowY, 0xFFF0F0F0);
        UIStyle.drawString(graphics, this.font, Component.translatable("gui.hundred_years_war.placeholder_fill.label.recognize_existing"), contentX, secondRowY, 0xFFF0F0F0);
        UIStyle.drawString(graphics, this.font, Component.translatable("gui.hundred_years_war.placeholder_fill.label.operation"), rightColumnX, secondRowY, 0xFFF0F0F0);
    }

    private void renderModeDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!this.modeDropdownOpen || this.modeButton == null) {
            return;
        }

        // Pending draws are flushed and the pose is pushed forward on z by 300, so the dropdown
        // renders in front of widgets already drawn. The finally block pops the pose even if
        // drawing throws.
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 300.0F);

        // These bounds must match getHoveredModeOption and isMouseOverModeDropdown so that hover,
        // highlight and click agree. The dropdown starts one pixel below the button.
        int x = this.modeButton.getX();
        int y = this.modeButton.getY() + this.modeButton.getHeight() + 1;
        int width = this.modeButton.getWidth();
        int height = OPTION_HEIGHT * 2;

        try {
            graphics.fill(x, y, x + width, y + height, 0xFF202020);
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);

            int hovered = this.getHoveredModeOption(mouseX, mouseY);
            for (int i = 0; i < 2; i++) {
                int optionY = y + i * OPTION_HEIGHT;
                BuildingToolItem.FillMode option = i == 0 ? BuildingToolItem.FillMode.AREA : BuildingToolItem.FillMode.SHAPE;

                // The hover fill takes precedence over the selected-row fill. The selected
                // option's text is coloured differently whether or not it is hovered.
                if (i == hovered) {
                    graphics.fill(x + 1, optionY + 1, x + width - 1, optionY + OPTION_HEIGHT - 1, 0xFF404040);
                } else if (option == this.selectedFillMode) {
                    graphics.fill(x + 1, optionY + 1, x + width - 1, optionY + OPTION_HEIGHT - 1, 0xFF2E4D2E);
                }

                int color = option == this.selectedFillMode ? 0x55FF55 : 0xFFFFFF;
                graphics.drawCenteredString(this.font, Component.translatable(option == BuildingToolItem.FillMode.AREA
                    ? "gui.hundred_years_war.placeholder_fill.mode.area"
                    : "gui.hundred_years_war.placeholder_fill.mode.shape"), x + width / 2, optionY + 4, color);
            }

            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
    }

    private void toggleModeDropdown() {
        // Only flips the flag. The dropdown appears or disappears on the next render.
        this.modeDropdownOpen = !this.modeDropdownOpen;
    }

    private void selectFillMode(BuildingToolItem.FillMode fillMode) {
        // Picking the current mode just closes the dropdown, without touching the stack or sending
        // a packet.
        if (fillMode == this.selectedFillMode) {
            this.modeDropdownOpen = false;
            return;
        }

        this.selectedFillMode = fillMode;
        BuildingToolItem.setFillMode(this.toolStack, fillMode);
        ClientPacketHandler.sendBuildingToolSetFillMode(fillMode);
        this.modeDropdownOpen = false;
        // Needed because switching modes swaps which widgets are visible and relabels the mode
        // button.
        this.updateWidgetVisibility();
    }

    private void cycleShapeType() {
        BuildingToolItem.ShapeType[] values = BuildingToolItem.ShapeType.values();
        // Guards the modulo below against a zero length.
        if (values.length == 0) {
            return;
        }

        // Wraps around. With three shape types, ordinal 2 goes back to 0.
        int nextIndex = (this.selectedShapeType.ordinal() + 1) % values.length;
        this.selectedShapeType = values[nextIndex];
        BuildingToolItem.setShapeType(this.toolStack, this.selectedShapeType);
        ClientPacketHandler.sendBuildingToolSetShapeType(this.selectedShapeType);
        if (this.shapeTypeButton != null) {
            this.shapeTypeButton.setMessage(this.buildShapeTypeButtonLabel());
        }
    }

    private void onRadiusChanged(String value) {
        // A blank box is ignored, so erasing every digit keeps the last stored radius, and the
        // guard skips writes from syncRadiusBoxValue.
        if (this.syncingRadiusBox || value == null || value.isBlank()) {
            return;
        }

        try {
            int parsed = Integer.parseInt(value);
            // Clamped to the range 1 to 64. Typing 0 stores 1 and 100 stores 64. The stack and
            // packet update only when the clamped value differs from the current radius.
            int clamped = Math.max(1, Math.min(64, parsed));
            if (clamped != this.shapeRadius) {
                this.shapeRadius = clamped;
                BuildingToolItem.setShapeRadius(this.toolStack, clamped);
                ClientPacketHandler.sendBuildingToolSetShapeRadius(clamped);
            }

            // Rewrites the box only when clamping changed the number. Input "007" parses to 7,
            // which is in range, so the box keeps "007".
            if (clamped != parsed) {
                this.syncRadiusBoxValue(clamped);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private void toggleRecognizeExisting() {
        // Same pattern as cycleShapeType: flip the field, store it on the stack, send the packet,
        // then relabel the button.
        this.recognizeExistingPlaceholders = !this.recognizeExistingPlaceholders;
        BuildingToolItem.setRecognizeExistingPlaceholders(this.toolStack, this.recognizeExistingPlaceholders);
        ClientPacketHandler.sendBuildingToolSetShapeRecognizeExisting(this.recognizeExistingPlaceholders);
        if (this.recognizeExistingButton != null) {
            this.recognizeExistingButton.setMessage(this.buildRecognizeExistingLabel());
        }
    }

    private void toggleShapeClearMode() {
        this.shapeClearMode = !this.shapeClearMode;
        BuildingToolItem.setShapeClearMode(this.toolStack, this.shapeClearMode);
        ClientPacketHandler.sendBuildingToolSetShapeClearMode(this.shapeClearMode);
        if (this.clearModeButton != null) {
            this.clearModeButton.setMessage(this.buildShapeClearModeLabel());
        }
    }

    private void undoAreaSelection() {
        // The packet is sent before the local undo, and the widgets are then refreshed because the
        // undo, fill and clear buttons' enabled state depends on the remaining points.
        ClientPacketHandler.sendBuildingToolUndoFillSelection();
        BuildingToolItem.undoFillSelection(this.toolStack);
        this.updateWidgetVisibility();
    }

    /**
     * The fill argument is true for fill and false for clear, and it is passed straight into the
     * packet.
     */
    private void applyAreaOperation(boolean fill) {
        BlockPos first = BuildingToolItem.getFillFirstPos(this.toolStack);
        BlockPos second = BuildingToolItem.getFillSecondPos(this.toolStack);
        // This repeats the two-point check that already disables the buttons, so a press without
        // both points does nothing.
        if (first == null || second == null) {
            return;
        }

        ClientPacketHandler.sendBuildingToolPlaceholderOperation(fill);
        // After sending, the local fill state is reset and the screen closes, so the operation is
        // requested at most once per selection.
        BuildingToolItem.resetFillState(this.toolStack);
        this.onClose();
    }

    private void updateWidgetVisibility() {
        boolean areaMode = this.selectedFillMode == BuildingToolItem.FillMode.AREA;
        boolean shapeMode = this.selectedFillMode == BuildingToolItem.FillMode.SHAPE;
        // Undo needs any selection, but fill and clear need both points. The hasAreaSelection
        // result comes from BuildingToolItem.
        boolean hasAreaSelection = BuildingToolItem.hasFillSelection(this.toolStack);
        boolean hasTwoAreaPoints = BuildingToolItem.getFillFirstPos(this.toolStack) != null && BuildingToolItem.getFillSecondPos(this.toolStack) != null;

        if (this.modeButton != null) {
            this.modeButton.setMessage(this.buildFillModeButtonLabel());
        }

        if (this.shapeTypeButton != null) {
            this.shapeTypeButton.visible = shapeMode;
            this.shapeTypeButton.active = shapeMode;
            this.shapeTypeButton.setMessage(this.buildShapeTypeButtonLabel());
        }

        if (this.radiusBox != null) {
            this.radiusBox.visible = shapeMode;
            this.radiusBox.active = shapeMode;
            this.radiusBox.setEditable(shapeMode);
            // Focus is dropped from a hidden radius box so that keystrokes do not go into it.
            if (!shapeMode && this.getFocused() == this.radiusBox) {
                this.setFocused(null);
            }
        }

        if (this.recognizeExistingButton != null) {
            this.recognizeExistingButton.visible = shapeMode;
            this.recognizeExistingButton.active = shapeMode;
            this.recognizeExistingButton.setMessage(this.buildRecognizeExistingLabel());
        }

        if (this.clearModeButton != null) {
            this.clearModeButton.visible = shapeMode;
            this.clearModeButton.active = shapeMode;
            this.clearModeButton.setMessage(this.buildShapeClearModeLabel());
        }

        if (this.undoButton != null) {
            this.undoButton.visible = areaMode;
            this.undoButton.active = areaMode && hasAreaSelection;
        }

        if (this.fillButton != null) {
            this.fillButton.visible = areaMode;
            this.fillButton.active = areaMode && hasTwoAreaPoints;
        }

        if (this.clearButton != null) {
            this.clearButton.visible = areaMode;
            this.clearButton.active = areaMode && hasTwoAreaPoints;
        }

        if (this.closeButton != null) {
            this.closeButton.visible = true;
            this.closeButton.active = true;
        }
    }

    /**
     * Does nothing before init has created the box.
     */
    private void syncRadiusBoxValue(int value) {
        if (this.radiusBox == null) {
            return;
        }

        this.syncingRadiusBox = true;
        this.radiusBox.setValue(String.valueOf(value));
        this.syncingRadiusBox = false;
    }

    private Component buildFillModeButtonLabel() {
        // Label text and style both come from the enum's own display name and colour.
        return this.selectedFillMode.getDisplayName().withStyle(this.selectedFillMode.getColor());
    }

    private Component buildShapeTypeButtonLabel() {
        return this.selectedShapeType.getDisplayName().withStyle(this.selectedShapeType.getColor());
    }

    private Component buildRecognizeExistingLabel() {
        return this.buildOnOffStateComponent(this.recognizeExistingPlaceholders);
    }

    private Component buildShapeClearModeLabel() {
        return Component.translatable(this.shapeClearMode
                ? "gui.hundred_years_war.placeholder_fill.operation.clear"
                : "gui.hundred_years_war.placeholder_fill.operation.fill")
            .withStyle(this.shapeClearMode ? ChatFormatting.RED : ChatFormatting.GREEN);
    }

    /**
     * Green for on and red for off, shared by on/off style labels.
     */
    private MutableComponent buildOnOffStateComponent(boolean value) {
        return Component.translatable(value ? "action.hundred_years_war.state.on" : "action.hundred_years_war.state.off")
            .withStyle(value ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    private boolean isNumeric(String value) {
        // An empty string is accepted so the user can delete every digit while editing.
        // onRadiusChanged then ignores the blank value.
        if (value.isEmpty()) {
            return true;
        }

        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the row under the mouse, 0 or 1, or -1 when outside. For example, a dropdown top of
     * y = 100 and mouseY = 117.5 give (17.5 / 16) = 1. This method does not check whether the
     * dropdown is open, so its callers must.
     */
    private int getHoveredModeOption(double mouseX, double mouseY) {
        if (this.modeButton == null) {
            return -1;
        }

        int x = this.modeButton.getX();
        int y = this.modeButton.getY() + this.modeButton.getHeight() + 1;
        int width = this.modeButton.getWidth();
        int height = OPTION_HEIGHT * 2;
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return -1;
        }

        return (int) ((mouseY - y) / OPTION_HEIGHT);
    }

    private boolean isMouseOverModeDropdown(double mouseX, double mouseY) {
        // Uses the same rectangle as getHoveredModeOption, but also returns false while the
        // dropdown is closed.
        if (this.modeButton == null || !this.modeDropdownOpen) {
            return false;
        }

        int x = this.modeButton.getX();
        int y = this.modeButton.getY() + this.modeButton.getHeight() + 1;
        int width = this.modeButton.getWidth();
        int height = OPTION_HEIGHT * 2;
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private boolean isMouseOverModeButton(double mouseX, double mouseY) {
        // Returns false before init has created the button.
        return this.modeButton != null && this.modeButton.isMouseOver(mouseX, mouseY);
    }
}
