/*
 * Client-side editor for one spawn point block entity. It reads the block entity held by the menu
 * and lays out checkboxes, numeric text boxes, status labels and one row per spawn entry in a
 * scrollable panel, then sends changes to the server as config packets. The scrolled widgets are
 * kept in scrollableWidgets with a content-relative y and are never registered with the screen, so
 * drawing, hit testing and key input reach them by hand, and all of these share scrollOffset.
 * containerTick rebuilds the layout when polled block entity values change. Most checkbox toggles
 * send at once; entry edits update the client block entity, send and rebuild; typed numbers are
 * sent by the save button or when the screen is removed.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.network.packets.SpawnPointConfigPacket;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.spawn.SpawnPointScreenHandler;

/**
 * Configuration screen for a spawn point block.
 *
 * <p>Options, numeric settings and the spawn entry list are laid out in a scrollable area.
 * Each entity row shows the entity button, its weight input, an attributes button
 * (only enabled for BaseCombatEntity types) and a remove button.
 */
public class SpawnPointScreen extends AbstractContainerScreen<SpawnPointScreenHandler> {

    // Scrollable area configuration
    private static final int SCROLLABLE_AREA_Y = 40;
    /**
     * The panel's 240-pixel height is the 40-pixel header plus this 200-pixel viewport; content
     * taller than the viewport becomes scrollable.
     */
    private static final int SCROLLABLE_AREA_HEIGHT = 200;
    private static final int CONTENT_WIDTH = 256;

    // Scrolling state
    private int scrollOffset = 0;
    /**
     * Measured in pixels from the top of the scroll area and set at the end of
     * buildScrollableContent; maxScrollOffset is this minus the viewport height, floored at 0, so
     * 380 gives 180 and 150 gives 0.
     */
    private int totalContentHeight = 0;
    private int maxScrollOffset = 0;

    // Widget maps
    private final Map<EditBox, ConfigField> editBoxMap = new HashMap<>();
    /**
     * Holds every widget of the scroll area with its content y. None of these are passed to
     * addRenderableWidget, so renderBg draws them and mouseClicked, keyPressed and charTyped
     * forward input to them.
     */
    private final List<ScrollableWidget> scrollableWidgets = new ArrayList<>();

    // Checkboxes
    private CheckBox infiniteCheckbox;
    /**
     * Set by buildScrollableContent and nulled by setupElements first; the senders null-check them
     * because buildScrollableContent returns early when the menu has no block entity.
     */
    private CheckBox showActivationCheckbox;
    private CheckBox survivalOrAdventureOnlyCheckbox;
    private CheckBox pauseCheckbox;
    private CheckBox periodicResetCheckbox;
    private CheckBox useFacingCheckbox;

    // Last-known BE state (for refresh)
    private int lastCurrentInterval = -1;
    /**
     * With lastCurrentInterval these mirror the values containerTick polls; lastCurrentInterval
     * starting at -1 makes the first tick rebuild unless the block entity itself reports -1.
     */
    private int lastRemainingCount = -1;
    private int lastEntryCount = -1;
    private boolean lastHasSavedState = false;
    private boolean lastShowActivationRange = false;
    private boolean lastPaused = false;
    private boolean lastPeriodicReset = false;
    private boolean lastSurvivalOrAdventureOnly = false;
    private boolean lastInfinite = false;
    private boolean lastUseFacing = true;

    // Scrollbar dragging
    private boolean draggingScrollbar = false;
    /**
     * Pixel distance from the thumb's top to the grab point, kept so the thumb stays under the
     * cursor instead of jumping while dragged.
     */
    private int scrollbarDragOffset = 0;

    public SpawnPointScreen(SpawnPointScreenHandler menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 256 by 240 matches the 40-pixel header above the 200-pixel scroll area.
        this.imageWidth = 256;
        this.imageHeight = 240;
    }

    /**
     * Polls the block entity each tick and, if any watched value changed, rebuilds every widget
     * while keeping the focused box's text, focus and cursor. The spawn entry list is not watched
     * here; entry edits rebuild directly instead.
     */
    @Override
    public void containerTick() {
        super.containerTick();
        SpawnPointBlockEntity be = this.menu.getBlockEntity();
        if (be == null) return;
        int currentInterval = be.getCurrentInterval();
        int remaining = be.getRemainingCount();
        boolean hasSavedState = be.getSavedState() != null;
        boolean showActivation = be.isShowActivationRange();
        boolean paused = be.isPaused();
        boolean periodicReset = be.isPeriodicResetEnabled();
        boolean survivalOrAdventureOnly = be.isSurvivalOrAdventureOnlyActivation();
        boolean infinite = be.isInfiniteSummon();
        boolean useFacing = be.isUseFacing();
        // A change to any one value, including the current interval, triggers a full rebuild of
        // every widget.
        if (currentInterval != lastCurrentInterval ||
            remaining != lastRemainingCount ||
            hasSavedState != lastHasSavedState ||
                showActivation != lastShowActivationRange ||
            paused != lastPaused ||
            periodicReset != lastPeriodicReset ||
            survivalOrAdventureOnly != lastSurvivalOrAdventureOnly ||
            infinite != lastInfinite ||
            useFacing != lastUseFacing) {
            lastCurrentInterval = currentInterval;
            lastRemainingCount = remaining;
            lastHasSavedState = hasSavedState;
            lastShowActivationRange = showActivation;
            lastPaused = paused;
            lastPeriodicReset = periodicReset;
            lastSurvivalOrAdventureOnly = survivalOrAdventureOnly;
            lastInfinite = infinite;
            lastUseFacing = useFacing;
            Map<ConfigField, String> preservedInputs = new HashMap<>();
            ConfigField previouslyFocusedField = null;
            int previousCursorPosition = 0;
            // Only the focused box is recorded; after setupElements every other box is refilled
            // from the block entity, so text typed there and not yet sent is replaced.
            for (Map.Entry<EditBox, ConfigField> entry : editBoxMap.entrySet()) {
                EditBox box = entry.getKey();
                ConfigField field = entry.getValue();
                if (box.isFocused()) {
                    previouslyFocusedField = field;
                    previousCursorPosition = box.getCursorPosition();
                    preservedInputs.put(field, box.getValue());
                }
            }
            // setupElements makes new EditBox objects, so the old boxes can only be matched to the
            // new ones through their ConfigField keys.
            setupElements();
            for (Map.Entry<EditBox, ConfigField> entry : editBoxMap.entrySet()) {
                EditBox box = entry.getKey();
                ConfigField field = entry.getValue();
                String preservedValue = preservedInputs.get(field);
                if (preservedValue != null) {
                    box.setValue(preservedValue);
                }
                // ConfigField equality is by key and type, so a focused weight box returns to the
                // same entry index, e.g. "entry_weight_2" with type 100.
                if (field != null && field.equals(previouslyFocusedField)) {
                    this.setFocused(box);
                    box.setFocused(true);
                    box.setCursorPosition(previousCursorPosition);
                }
            }
        }
    }

    /**
     * leftPos and topPos are set by super.init(), and every widget position is computed from them,
     * so the layout is built only after that call.
     */
    @Override
    protected void init() {
        super.init();
        setupElements();
    }

    /**
     * Wipes all widgets, maps, checkbox references and drag state, then adds the fixed Done button
     * and the scroll content; clearing the drag state keeps a rebuild during a drag from moving
     * the new layout.
     */
    private void setupElements() {
        this.clearWidgets();
        editBoxMap.clear();
        scrollableWidgets.clear();
        infiniteCheckbox = null;
        showActivationCheckbox = null;
        survivalOrAdventureOnlyCheckbox = null;
        pauseCheckbox = null;
        periodicResetCheckbox = null;
        useFacingCheckbox = null;
        draggingScrollbar = false;
        scrollbarDragOffset = 0;
        int headerButtonWidth = 55;
        int headerButtonHeight = 12;
        int headerY = topPos + 8;
        int rightMargin = 8;
        // The x comes to leftPos + 256 - 8 - 55 = leftPos + 193, so the button's right edge sits 8
        // pixels inside the panel; onClose leads to removed(), which sends all settings.
        Button doneBtn = Button.builder(Component.translatable("gui.done"), btn -> this.onClose())
                .bounds(leftPos + imageWidth - rightMargin - headerButtonWidth, headerY,
                        headerButtonWidth, headerButtonHeight)
                .build();
        this.addRenderableWidget(doneBtn);
        buildScrollableContent();
    }

    /**
     * Places all scroll content in content coordinates starting at y 3, where each helper returns
     * the next free y; it then records the total height and clamps the scroll range. It does
     * nothing when the menu has no block entity.
     */
    private void buildScrollableContent() {
        SpawnPointBlockEntity be = this.menu.getBlockEntity();
        if (be == null) return;
        int y = 3;
        int rowH = 12;
        int checkBoxH = 10;
        int rowSpacing = rowH + 2;
        boolean hasSavedState = be.getSavedState() != null;
        // The checkboxes are stacked 14 pixels apart: a 12-pixel row plus a 2-pixel gap.
        showActivationCheckbox = createCheckBox(8, y, 150, checkBoxH,
            Component.translatable("gui.hundred_years_war.spawn_point.show_activation_range"),
            be.isShowActivationRange(),
            this::onBooleanOptionChanged);
        scrollableWidgets.add(new ScrollableWidget(showActivationCheckbox, y));
        y += rowSpacing;
        survivalOrAdventureOnlyCheckbox = createCheckBox(8, y, 230, checkBoxH,
            Component.translatable("gui.hundred_years_war.spawn_point.survival_or_adventure_only"),
            be.isSurvivalOrAdventureOnlyActivation(),
            this::onBooleanOptionChanged);
        scrollableWidgets.add(new ScrollableWidget(survivalOrAdventureOnlyCheckbox, y));
        y += rowSpacing;
        pauseCheckbox = createCheckBox(8, y, 150, checkBoxH,
            Component.translatable("gui.hundred_years_war.spawn_point.pause"),
            be.isPaused(),
            this::onBooleanOptionChanged);
        scrollableWidgets.add(new ScrollableWidget(pauseCheckbox, y));
        y += rowSpacing;
        // Periodic reset can be chosen only when a saved state exists; otherwise the box is
        // disabled and forced unchecked, and onBooleanOptionChanged and sendAllConfigUpdates send
        // false for it while it is inactive.
        periodicResetCheckbox = createCheckBox(8, y, 150, checkBoxH,
            Component.translatable("gui.hundred_years_war.spawn_point.periodic_reset"),
            be.isPeriodicResetEnabled() && hasSavedState,
            this::onBooleanOptionChanged);
        periodicResetCheckbox.setEnabled(hasSavedState);
        if (!hasSavedState) {
            periodicResetCheckbox.setSelected(false);
        }
        scrollableWidgets.add(new ScrollableWidget(periodicResetCheckbox, y));
        y += rowSpacing;
        // With a null callback, toggling this box sends nothing by itself; its state goes out with
        // the next boolean-option send, full send or entry edit.
        infiniteCheckbox = createCheckBox(8, y, 120, checkBoxH,
            Component.translatable("gui.hundred_years_war.spawn_point.infinite"),
            be.isInfiniteSummon(),
            null);
        scrollableWidgets.add(new ScrollableWidget(infiniteCheckbox, y));
        y += rowSpacing;
        useFacingCheckbox = createCheckBox(8, y, 120, checkBoxH,
            Component.translatable("gui.hundred_years_war.spawn_point.use_facing"),
            be.isUseFacing(),
            this::onBooleanOptionChanged);
        scrollableWidgets.add(new ScrollableWidget(useFacingCheckbox, y));
        y += rowSpacing;
        // Double-valued settings are shown with their fractional part. Saving parses the text back
        // into a double.
        y = addNumberField(y, "activation_distance", Component.translatable("gui.hundred_years_war.spawn_point.activation_distance"),
            String.valueOf(be.getActivationDistance()), ConfigField.ACTIVATION_DISTANCE);
        y = addNumberField(y, "minimum_activation_duration", Component.translatable("gui.hundred_years_war.spawn_point.minimum_activation_duration"),
            String.valueOf(be.getMinimumActivationDuration()), ConfigField.MINIMUM_ACTIVATION_DURATION);
        y = addNumberField(y, "horizontal_range", Component.translatable("gui.hundred_years_war.spawn_point.horizontal_range"),
            String.valueOf(be.getHorizontalRange()), ConfigField.HORIZONTAL_RANGE);
        y = addNumberField(y, "vertical_range", Component.translatable("gui.hundred_years_war.spawn_point.vertical_range"),
            String.valueOf(be.getVerticalRange()), ConfigField.VERTICAL_RANGE);
        y = addNumberField(y, "per_spawn", Component.translatable("gui.hundred_years_war.spawn_point.per_spawn"),
            String.valueOf(be.getPerSpawnCount()), ConfigField.PER_SPAWN);
        y = addNumberField(y, "remaining", Component.translatable("gui.hundred_years_war.spawn_point.remaining"),
            String.valueOf(be.getRemainingCount()), ConfigField.REMAINING);
        y = addNumberField(y, "min_interval", Component.translatable("gui.hundred_years_war.spawn_point.min_interval"),
            String.valueOf(be.getMinInterval()), ConfigField.MIN_INTERVAL);
        y = addNumberField(y, "max_interval", Component.translatable("gui.hundred_years_war.spawn_point.max_interval"),
            String.valueOf(be.getMaxInterval()), ConfigField.MAX_INTERVAL);
        y = addNumberField(y, "max_active", Component.translatable("gui.hundred_years_war.spawn_point.max_active"),
            String.valueOf(be.getMaxActiveEntities()), ConfigField.MAX_ACTIVE);
        y = addNumberField(y, "reset_interval", Component.translatable("gui.hundred_years_war.spawn_point.reset_interval"),
            String.valueOf(be.getResetInterval()), ConfigField.RESET_INTERVAL);
        y = addNumberField(y, "extra_facing_offset", Component.translatable("gui.hundred_years_war.spawn_point.extra_facing_offset"),
            String.valueOf(be.getExtraFacingOffset()), ConfigField.EXTRA_FACING_OFFSET);
        y += 4;
        // addLabel returns y unchanged, so the caller adds the 12 pixels the label row takes.
        y = addLabel(y, Component.translatable("gui.hundred_years_war.spawn_point.current_state_section"));
        y += 12;
        y = addNumberField(
                y,
            "current_summon_cooldown",
            Component.translatable("gui.hundred_years_war.spawn_point.current_summon_cooldown"),
            String.valueOf(be.getCurrentInterval()),
            ConfigField.CURRENT_SUMMON_COOLDOWN
        );
        y = addNumberField(
                y,
            "current_reset_cooldown",
            Component.translatable("gui.hundred_years_war.spawn_point.current_reset_cooldown"),
            String.valueOf(be.getCurrentResetCooldown()),
            ConfigField.CURRENT_RESET_COOLDOWN
        );
        y += 4;
        y = addLabel(y, Component.translatable("gui.hundred_years_war.spawn_point.status_section"));
        y += 12;
        // The active count is read only when the layout is built, so the shown number changes only
        // on a rebuild.
        int activeCount = be.getActiveEntityCount(be.getLevel());
        y = addReadOnlyField(y, Component.translatable("gui.hundred_years_war.spawn_point.active_entities"),
            String.valueOf(activeCount));
        y += 4;
        y = addLabel(y, Component.translatable("gui.hundred_years_war.spawn_point.spawn_entries"));
        y += 12;
        y = addLabel(y, Component.translatable("gui.hundred_years_war.spawn_point.entity_list_header"));
        y += 12;
        List<SpawnPointBlockEntity.SpawnEntry> entries = be.getSpawnEntries();
        for (int i = 0; i < entries.size(); i++) {
            // idx is a final copy of i so the button lambdas capture this row's index.
            final int idx = i;
            SpawnPointBlockEntity.SpawnEntry entry = entries.get(idx);

            // Entity select button (left)
            Button entityBtn = createButton(30, y, 90, rowH,
                    Component.literal(getEntityName(entry.entityId())),
                    btn -> openEntityEditDialog(idx, entry));
            scrollableWidgets.add(new ScrollableWidget(entityBtn, y));

            // Weight input
            EditBox weightBox = createEditBox(125, y, 26, String.valueOf(entry.weight()));
            // The key is rebuilt by index as "entry_weight_" + i in sendAllConfigUpdates, so a
            // row's weight is read back by position in the block entity's list.
            editBoxMap.put(weightBox, new ConfigField("entry_weight_" + idx, ConfigField.ENTRY_WEIGHT));
            scrollableWidgets.add(new ScrollableWidget(weightBox, y));

            // This creates and discards a temporary entity for each row on every rebuild.
            boolean isBaseCombatEntity = isBaseCombatEntityType(entry.entityId());
            // Attributes button, only enabled for BaseCombatEntity types
            Button optionBtn = createButton(155, y, 54, rowH,
                    Component.translatable("gui.hundred_years_war.spawn_point.more_attributes"),
                    btn -> openEntryAttributes(idx, entry));
            optionBtn.active = isBaseCombatEntity;
            scrollableWidgets.add(new ScrollableWidget(optionBtn, y));

            // Remove button
            Button removeBtn = createButton(215, y, 12, rowH,
                    Component.literal("X"),
                    btn -> removeEntry(idx));
            scrollableWidgets.add(new ScrollableWidget(removeBtn, y));

            // Entry rows advance by 12 pixels with no gap, unlike the checkbox rows.
            y += rowH;
        }
        Button addEntityBtn = createButton(30, y, 120, rowH,
                Component.translatable("gui.hundred_years_war.spawn_point.add_entity"),
                btn -> openEntitySelectDialog());
        scrollableWidgets.add(new ScrollableWidget(addEntityBtn, y));
        y += rowH + 2;
        int actionButtonGap = 4;
        int actionSideMargin = 2;
        // (234 - 4) / 2 gives 115, so save sits at x 2, restore at 2 + 115 + 4 = 121, and the
        // saved-state check mark at 2 + 230 + 4 = 236.
        int actionButtonWidth = (234 - actionButtonGap) / 2;
        Button saveSpawnPointBtn = createButton(
            actionSideMargin,
            y,
            actionButtonWidth,
            rowH,
            Component.translatable("gui.hundred_years_war.spawn_point.save_state"),
            btn -> {
                // The full config is sent before the SAVE_DEFAULTS command, so the server receives
                // the typed values ahead of the request to save them.
                sendAllConfigUpdates();
                ClientPacketHandler.sendSpawnPointConfigCommand(
                    this.menu.getBlockPos(),
                    SpawnPointConfigPacket.Mode.SAVE_DEFAULTS
                );
            }
        );
        scrollableWidgets.add(new ScrollableWidget(saveSpawnPointBtn, y));

        Button restoreSpawnPointBtn = createButton(
            actionSideMargin + actionButtonWidth + actionButtonGap,
            y,
            actionButtonWidth,
            rowH,
            Component.translatable("gui.hundred_years_war.spawn_point.load_state"),
            btn -> {
                // With no focused box, the rebuild that follows a change keeps no typed text, so
                // every box shows the restored values.
                this.setFocused(null);
                ClientPacketHandler.sendSpawnPointConfigCommand(
                    this.menu.getBlockPos(),
                    SpawnPointConfigPacket.Mode.RESTORE_DEFAULTS
                );
            }
        );
        // Restoring is possible only when a saved state exists, the same condition that enables
        // periodic reset.
        restoreSpawnPointBtn.active = hasSavedState;
        scrollableWidgets.add(new ScrollableWidget(restoreSpawnPointBtn, y));
        if (hasSavedState) {
            int savedHintX = actionSideMargin + actionButtonWidth * 2 + actionButtonGap;
            scrollableWidgets.add(new ScrollableWidget(
                    new LabelWidget(savedHintX, y, Component.literal("✓").withStyle(s -> s.withColor(0x00FF00))),
                    y
            ));
        }
        y += rowH;
        totalContentHeight = y;
        // If content is 200 pixels tall or less, the range is 0 and both the scrollbar and the
        // wheel scrolling stay inactive.
        maxScrollOffset = Math.max(0, totalContentHeight - SCROLLABLE_AREA_HEIGHT);
        // The widgets were created at the current offset; this also sets every checkbox's x back
        // to leftPos + 8.
        updateWidgetPositions();
    }

    /**
     * Adds a label at x 8 and a 50-pixel numeric box at x 180 on the same row, registers the box
     * under field for later reading, and returns the next row's y.
     */
    private int addNumberField(int y, String key, Component label, String value, ConfigField field) {
        scrollableWidgets.add(new ScrollableWidget(new LabelWidget(8, y, label), y));
        EditBox box = createEditBox(180, y, 50, value);
        editBoxMap.put(box, field);
        scrollableWidgets.add(new ScrollableWidget(box, y));
        return y + 12;
    }

    /**
     * Unlike the other helpers it returns y unchanged, so callers add the spacing themselves.
     */
    private int addLabel(int y, Component text) {
        scrollableWidgets.add(new ScrollableWidget(new LabelWidget(8, y, text), y));
        return y;
    }

    /**
     * Puts the value as a second label at x 180, aligned with the editable boxes, so it cannot be
     * edited or sent.
     */
    private int addReadOnlyField(int y, Component label, String value) {
        scrollableWidgets.add(new ScrollableWidget(new LabelWidget(8, y, label), y));
        scrollableWidgets.add(new ScrollableWidget(new LabelWidget(180, y, Component.literal(value)), y));
        return y + 12;
    }

    /**
     * Screen y is topPos + 40 + content y - scrollOffset. The filter lets through empty text and a
     * lone "-" so that a number can be typed; any other text must parse as a double, so "." alone
     * or "1-" is rejected. At most 10 characters are kept.
     */
    private EditBox createEditBox(int x, int y, int width, String value) {
        EditBox box = new EditBox(this.font, leftPos + x, topPos + SCROLLABLE_AREA_Y + y - scrollOffset, width, 12, Component.literal(""));
        box.setMaxLength(10);
        box.setValue(value);
        box.setFilter(text -> {
            if (text.isEmpty() || "-".equals(text)) return true;
            try { Double.parseDouble(text); return true; } catch (NumberFormatException e) { return false; }
        });
        return box;
    }

    /**
     * Uses the same content-to-screen mapping as createEditBox, so a button is placed where
     * renderBg will draw it.
     */
    private Button createButton(int x, int y, int width, int height, Component text, Button.OnPress onPress) {
        return Button.builder(text, onPress).bounds(leftPos + x, topPos + SCROLLABLE_AREA_Y + y - scrollOffset, width, height).build();
    }

    private CheckBox createCheckBox(int x, int y, int width, int height, Component text, boolean checked, Runnable onChange) {
        return new CheckBox(leftPos + x, topPos + SCROLLABLE_AREA_Y + y - scrollOffset, width, height, text, checked, onChange, this.font);
    }

    /**
     * Moves buttons, text boxes and checkboxes so that their hit tests match where renderBg draws
     * them; labels are skipped because renderBg places them from yPos each frame.
     */
    private void updateWidgetPositions() {
        for (ScrollableWidget widget : scrollableWidgets) {
            int newY = topPos + SCROLLABLE_AREA_Y + widget.yPos - scrollOffset;
            if (widget.widget instanceof Button btn) btn.setY(newY);
            else if (widget.widget instanceof EditBox box) box.setY(newY);
            else if (widget.widget instanceof CheckBox chk) chk.setPosition(leftPos + 8, newY);
        }
    }

    /**
     * Index -1 with no entry is the negative index that updateEntityEntry treats as an append.
     * setScreen replaces this screen, which runs removed() and so sends the current edits first.
     */
    private void openEntitySelectDialog() {
        if (this.minecraft != null) this.minecraft.setScreen(new EntitySelectionScreen(this, -1, null));
    }

    private void openEntityEditDialog(int index, SpawnPointBlockEntity.SpawnEntry entry) {
        if (this.minecraft != null) this.minecraft.setScreen(new EntitySelectionScreen(this, index, entry));
    }

    private void removeEntry(int index) {
        removeEntityEntry(index);
    }

    /**
     * Opens the per-entry attribute dialog with this screen as parent; updateEntryAttributes is
     * the public method that applies its result.
     */
    private void openEntryAttributes(int index, SpawnPointBlockEntity.SpawnEntry entry) {
        if (this.minecraft != null) this.minecraft.setScreen(new SpawnEntryAttributesScreen(this, index, entry));
    }

    /**
     * Replaces the per-entry attributes of the entry at the given index, sends the update and rebuilds the UI.
     */
    public void updateEntryAttributes(int index, int level, int equipmentLevel, boolean hold, AttackStrategy attackStrategy) {
        SpawnPointBlockEntity be = this.menu.getBlockEntity();
        if (be == null) return;
        // Works on a copy of the list; an index outside the list leaves everything unchanged and
        // sends nothing.
        List<SpawnPointBlockEntity.SpawnEntry> entries = new ArrayList<>(be.getSpawnEntries());
        if (index < 0 || index >= entries.size()) return;
        SpawnPointBlockEntity.SpawnEntry old = entries.get(index);
        // Keep weight from existing entry; only update attributes
        entries.set(index, new SpawnPointBlockEntity.SpawnEntry(
                old.entityId(),
                old.weight(),
                level,
                equipmentLevel,
                hold,
                attackStrategy
        ));
        // The client block entity is changed before sending, so the rebuild below shows the new
        // attributes without waiting for the server.
        be.setSpawnEntries(entries);
        sendConfigUpdate(entries);
        lastEntryCount = entries.size();
        setupElements();
    }

    /**
     * Uses the entity type's display name; if the registry lookup yields null, it falls back to
     * the text after the last '/' in the path, e.g. "units/archer" gives "archer".
     */
    private String getEntityName(ResourceLocation entityId) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entityId);
        if (type != null) return type.getDescription().getString();
        String path = entityId.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Returns false when there is no client or level, when the type lookup or creation yields
     * null, or when the entity is not a BaseCombatEntity; the test instance is discarded before
     * returning.
     */
    private boolean isBaseCombatEntityType(ResourceLocation entityId) {
        if (this.minecraft == null || this.minecraft.level == null) return false;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entityId);
        if (type == null) return false;
        Entity entity = type.create(this.minecraft.level);
        if (entity == null) return false;
        boolean isBaseCombat = entity instanceof BaseCombatEntity;
        entity.discard();
        return isBaseCombat;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super.render so they appear above the panel and its widgets.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Draws the panel, header and viewport backgrounds, then draws every scrolled widget by hand
     * inside a scissor that leaves the rightmost 12 pixels for the scrollbar, and draws the
     * scrollbar last.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + SCROLLABLE_AREA_Y, 0xFFE0E0E0);
        graphics.fill(leftPos, topPos + SCROLLABLE_AREA_Y, leftPos + imageWidth - 12, topPos + SCROLLABLE_AREA_Y + SCROLLABLE_AREA_HEIGHT, 0xFFF0F0F0);
        graphics.enableScissor(leftPos, topPos + SCROLLABLE_AREA_Y, leftPos + imageWidth - 12, topPos + SCROLLABLE_AREA_Y + SCROLLABLE_AREA_HEIGHT);
        for (ScrollableWidget widget : scrollableWidgets) {
            int renderY = topPos + SCROLLABLE_AREA_Y + widget.yPos - scrollOffset;
            // Rows are culled with a 20-pixel margin above the viewport: a widget 15 pixels above
            // the top is still drawn and clipped by the scissor, while one 25 pixels above is
            // skipped.
            if (renderY + 20 < topPos + SCROLLABLE_AREA_Y || renderY > topPos + SCROLLABLE_AREA_Y + SCROLLABLE_AREA_HEIGHT) continue;
            if (widget.widget instanceof Button btn) btn.render(graphics, mouseX, mouseY, partialTick);
            else if (widget.widget instanceof EditBox box) box.render(graphics, mouseX, mouseY, partialTick);
            else if (widget.widget instanceof CheckBox chk) chk.render(graphics, mouseX, mouseY, partialTick);
            else if (widget.widget instanceof LabelWidget label) {
                // A label's y comes from its ScrollableWidget entry, and its x is an offset from
                // leftPos.
                graphics.drawString(this.font, label.text, leftPos + label.x, renderY, 0x404040, false);
            }
        }
        graphics.disableScissor();
        if (maxScrollOffset > 0) {
            int scrollbarX = leftPos + imageWidth - 10;
            int scrollbarY = topPos + SCROLLABLE_AREA_Y;
            int scrollbarWidth = 8;
            int scrollbarHeight = SCROLLABLE_AREA_HEIGHT;
            graphics.fill(scrollbarX, scrollbarY, scrollbarX + scrollbarWidth, scrollbarY + scrollbarHeight, 0xFF8B8B8B);
            // The thumb shrinks in proportion to the content, with a 20-pixel minimum: 400 pixels
            // of content gives 200 * 200 / 400 = 100, and at scrollOffset 100 of 200 the thumb top
            // sits 50 pixels into the 100-pixel track.
            int thumbHeight = Math.max(20, (scrollbarHeight * scrollbarHeight) / totalContentHeight);
            int thumbY = scrollbarY + (int) ((float) scrollOffset / maxScrollOffset * (scrollbarHeight - thumbHeight));
            graphics.fill(scrollbarX + 1, thumbY, scrollbarX + scrollbarWidth - 1, thumbY + thumbHeight, 0xFFC0C0C0);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel origin, so the title sits 8 pixels in from
        // its top-left corner.
        graphics.drawString(this.font, this.title, 8, 8, 0x404040, false);
    }

    /**
     * Each wheel unit moves 10 pixels; a scrollY of 1.0 lowers the offset by 10, showing content
     * above, and the result is clamped to 0 to maxScrollOffset.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (isMouseOverScrollableArea(mouseX, mouseY)) {
            int scrollAmount = (int) (scrollY * 10);
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - scrollAmount));
            updateWidgetPositions();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Clicks outside the viewport go to super, which handles the registered Done button. Inside
     * it, the scrollbar is tested first and then the hand-managed widgets in list order, and the
     * first hit consumes the click.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOverScrollableArea(mouseX, mouseY)) return super.mouseClicked(mouseX, mouseY, button);
        if (maxScrollOffset > 0) {
            int scrollbarX = getScrollbarX();
            int scrollbarY = getScrollbarY();
            int scrollbarWidth = 8;
            int scrollbarHeight = SCROLLABLE_AREA_HEIGHT;
            // The hit area runs from leftPos + 246 to leftPos + 254, inside the 12-pixel column
            // that the scissor leaves free.
            if (mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && mouseY >= scrollbarY && mouseY <= scrollbarY + scrollbarHeight) {
                int thumbHeight = computeThumbHeight();
                int thumbY = computeThumbY(thumbHeight);
                if (mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                    draggingScrollbar = true;
                    scrollbarDragOffset = (int)(mouseY - thumbY);
                } else {
                    // A click on the track centres the thumb on the cursor, clamped to the track,
                    // and starts a drag at the thumb's midpoint, so moving the mouse continues
                    // from there.
                    double targetTop = Math.max(scrollbarY, Math.min(scrollbarY + scrollbarHeight - thumbHeight, mouseY - thumbHeight / 2.0));
                    applyThumbPosition(targetTop, thumbHeight);
                    draggingScrollbar = true;
                    scrollbarDragOffset = thumbHeight / 2;
                }
                updateWidgetPositions();
                return true;
            }
        }
        for (ScrollableWidget widget : scrollableWidgets) {
            if (widget.widget instanceof Button btn) {
                if (btn.isMouseOver(mouseX, mouseY)) { btn.mouseClicked(mouseX, mouseY, button); return true; }
            } else if (widget.widget instanceof EditBox box) {
                // Focusing the screen on the box is what makes keyPressed and charTyped forward
                // input to it.
                if (box.isMouseOver(mouseX, mouseY)) { box.mouseClicked(mouseX, mouseY, button); this.setFocused(box); return true; }
            } else if (widget.widget instanceof CheckBox chk) {
                if (chk.isMouseOver(mouseX, mouseY)) { chk.mouseClicked(mouseX, mouseY, button); return true; }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only a drag with the left button scrolls; the thumb top follows the cursor minus the
        // grab offset and is clamped to the track before being turned into an offset.
        if (draggingScrollbar && button == 0 && maxScrollOffset > 0) {
            int thumbHeight = computeThumbHeight();
            int scrollbarY = getScrollbarY();
            int scrollbarHeight = SCROLLABLE_AREA_HEIGHT;
            double targetTop = Math.max(scrollbarY, Math.min(scrollbarY + scrollbarHeight - thumbHeight, mouseY - scrollbarDragOffset));
            applyThumbPosition(targetTop, thumbHeight);
            updateWidgetPositions();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ending the drag consumes the left-button release so it is not also handled as a release
        // on a widget.
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The text boxes are not children of the screen, so keys go to the focused box first and
        // reach super only if the box does not use them.
        if (this.getFocused() instanceof EditBox box) if (box.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (this.getFocused() instanceof EditBox box) if (box.charTyped(codePoint, modifiers)) return true;
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * The area spans the full panel width, including the scrollbar column, and the 200-pixel
     * viewport height.
     */
    private boolean isMouseOverScrollableArea(double mouseX, double mouseY) {
        return mouseX >= leftPos && mouseX < leftPos + imageWidth && mouseY >= topPos + SCROLLABLE_AREA_Y && mouseY < topPos + SCROLLABLE_AREA_Y + SCROLLABLE_AREA_HEIGHT;
    }

    private int getScrollbarX() { return leftPos + imageWidth - 10; }
    private int getScrollbarY() { return topPos + SCROLLABLE_AREA_Y; }

    private int computeThumbHeight() {
        // Guards the division when nothing has been built yet and returns the 20-pixel minimum.
        if (totalContentHeight <= 0) return 20;
        return Math.max(20, (SCROLLABLE_AREA_HEIGHT * SCROLLABLE_AREA_HEIGHT) / totalContentHeight);
    }

    /**
     * Inverse of applyThumbPosition: it maps scrollOffset onto the track and falls back to the
     * track top when there is no scroll range or no free track.
     */
    private int computeThumbY(int thumbHeight) {
        if (maxScrollOffset <= 0) return getScrollbarY();
        int track = SCROLLABLE_AREA_HEIGHT - thumbHeight;
        if (track <= 0) return getScrollbarY();
        return getScrollbarY() + (int)((float) scrollOffset / maxScrollOffset * track);
    }

    /**
     * Maps a thumb top back to an offset: with a 100-pixel track and a thumb top 25 pixels down,
     * rel is 0.25 and the offset is round(0.25 * 200) = 50 when the range is 200.
     */
    private void applyThumbPosition(double thumbTop, int thumbHeight) {
        int scrollbarY = getScrollbarY();
        int track = SCROLLABLE_AREA_HEIGHT - thumbHeight;
        if (track <= 0) { scrollOffset = 0; return; }
        double rel = (thumbTop - scrollbarY) / track;
        rel = Math.max(0.0, Math.min(1.0, rel));
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, (int)Math.round(rel * maxScrollOffset)));
    }

    /**
     * yPos is fixed when the layout is built; only scrollOffset changes where the widget appears.
     */
    private static class ScrollableWidget {
        final Object widget; final int yPos;
        ScrollableWidget(Object widget, int yPos) { this.widget = widget; this.yPos = yPos; }
    }

    /**
     * A checkbox drawn as a 10-pixel box with a tick and a label. While inactive it draws in
     * greyed colours and ignores clicks.
     */
    private static class CheckBox extends AbstractWidget {
        private boolean checked;
        private final Runnable onChange;
        private final Font fontRenderer;
        public CheckBox(int x, int y, int width, int height, Component message, boolean checked, Runnable onChange, Font fontRenderer) {
            super(x, y, width, height, message);
            this.checked = checked;
            this.onChange = onChange;
            this.fontRenderer = fontRenderer;
        }
        @Override
        protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int boxSize = 10;
            int boxX = getX();
            int boxY = getY();
            int borderColor = isActive() ?0xFFFFFFFF : 0xFFB0B0B0;
            int backgroundColor = isActive() ? 0xFF000000 : 0xFF5A5A5A;
            guiGraphics.fill(boxX, boxY, boxX + boxSize, boxY + boxSize, borderColor);
            guiGraphics.fill(boxX + 1, boxY + 1, boxX + boxSize - 1, boxY + boxSize - 1, backgroundColor);
            if (checked) {
                int checkColor = isActive() ? 0x00FF00 : 0x009900;
                guiGraphics.drawString(fontRenderer, "✓", boxX + 2, boxY + 1, checkColor, false);
            }
            int textColor = isActive() ? 0x404040 : 0x707070;
            guiGraphics.drawString(fontRenderer, getMessage(), boxX + boxSize + 5, boxY + 1, textColor, false);
        }
        @Override
        public void onClick(double mouseX, double mouseY) {
            if (!isActive()) return;
            // The callback runs after the state flips, so onBooleanOptionChanged reads the new
            // value.
            checked = !checked; if (onChange != null) onChange.run();
        }
        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) { }
        public boolean selected() { return checked; }
        public void setSelected(boolean selected) { this.checked = selected; }
        /**
         * Changes AbstractWidget.active, which isActive() reads for both drawing and clicks.
         */
        public void setEnabled(boolean enabled) { this.active = enabled; }
        public void setPosition(int x, int y) { this.setX(x); this.setY(y); }
    }

    /**
     * Identifies a numeric input by key and type. The static instances cover the block-level
     * settings, and each entry's weight gets a new instance with key "entry_weight_" plus its
     * index and type ENTRY_WEIGHT.
     */
    private static class ConfigField {
        final String key; final int type;
        ConfigField(String key, int type) { this.key = key; this.type = type; }
        ConfigField(String key, ConfigField base) { this.key = key; this.type = base.type; }
        static final ConfigField ACTIVATION_DISTANCE = new ConfigField("activation_distance", 0);
        static final ConfigField MINIMUM_ACTIVATION_DURATION = new ConfigField("minimum_activation_duration", 13);
        static final ConfigField HORIZONTAL_RANGE = new ConfigField("horizontal_range", 1);
        static final ConfigField VERTICAL_RANGE = new ConfigField("vertical_range", 2);
        static final ConfigField PER_SPAWN = new ConfigField("per_spawn", 3);
        static final ConfigField REMAINING = new ConfigField("remaining", 4);
        static final ConfigField MIN_INTERVAL = new ConfigField("min_interval", 5);
        static final ConfigField MAX_INTERVAL = new ConfigField("max_interval", 6);
        static final ConfigField MAX_ACTIVE = new ConfigField("max_active", 7);
        static final ConfigField RESET_INTERVAL = new ConfigField("reset_interval", 8);
        /**
         * No box is created for CURRENT_INTERVAL in this screen, so lookups with it return their
         * default.
         */
        static final ConfigField CURRENT_INTERVAL = new ConfigField("current_interval", 9);
        static final ConfigField CURRENT_SUMMON_COOLDOWN = new ConfigField("current_summon_cooldown", 10);
        static final ConfigField CURRENT_RESET_COOLDOWN = new ConfigField("current_reset_cooldown", 11);
        static final ConfigField EXTRA_FACING_OFFSET = new ConfigField("extra_facing_offset", 12);
        static final int ENTRY_WEIGHT = 100;
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConfigField c)) return false;
            return type == c.type && key.equals(c.key);
        }
        /**
         * Combines the same two parts that equals compares, so equal fields hash alike in the
         * HashMap keys of containerTick.
         */
        @Override public int hashCode() { return 31 * key.hashCode() + type; }
    }

    /**
     * Scans the boxes for the first one with an equal field; text that is empty, only whitespace
     * or unparsable, such as a lone "-", yields the default, as does a field with no box.
     */
    private double getDoubleValue(ConfigField field, double defaultValue) {
        for (Map.Entry<EditBox, ConfigField> entry : editBoxMap.entrySet()) {
            if (entry.getValue().equals(field)) {
                String value = entry.getKey().getValue();
                if (value == null || value.trim().isEmpty()) return defaultValue;
                try { return Double.parseDouble(value); } catch (NumberFormatException e) { return defaultValue; }
            }
        }
        return defaultValue;
    }
    /**
     * The cast truncates toward zero, so "2.9" gives 2 and "-1.5" gives -1.
     */
    private int getIntValue(ConfigField field, int defaultValue) { return (int) getDoubleValue(field, defaultValue); }
    private long getLongValue(ConfigField field, long defaultValue) { return (long) getDoubleValue(field, defaultValue); }
    /**
     * Sends every setting from the boxes when the screen is closed or replaced by one of the
     * dialogs.
     */
    @Override public void removed() { super.removed(); sendAllConfigUpdates(); }
    /**
     * Sends the checkbox states together with numbers and entries read from the block entity, not
     * from the text boxes, so typed numbers are not sent by a checkbox toggle.
     */
    private void onBooleanOptionChanged() {
        SpawnPointBlockEntity be = this.menu.getBlockEntity();
        if (be == null) return;
        List<SpawnPointConfigPacket.SpawnEntryData> entryDataList = new ArrayList<>();
        for (SpawnPointBlockEntity.SpawnEntry entry : be.getSpawnEntries()) {
            entryDataList.add(new SpawnPointConfigPacket.SpawnEntryData(
                entry.entityId(),
                entry.weight(),
                entry.level(),
                entry.equipmentLevel(),
                entry.hold(),
                entry.attackStrategy().getId()
            ));
        }
        // A checkbox that was never built counts as false here, unlike in sendConfigUpdate.
        boolean infiniteValue = infiniteCheckbox != null && infiniteCheckbox.selected();
        boolean showActivationValue = showActivationCheckbox != null && showActivationCheckbox.selected();
        boolean pausedValue = pauseCheckbox != null && pauseCheckbox.selected();
        boolean periodicResetValue = periodicResetCheckbox != null && periodicResetCheckbox.isActive() && periodicResetCheckbox.selected();
        boolean survivalOrAdventureOnlyValue = survivalOrAdventureOnlyCheckbox != null && survivalOrAdventureOnlyCheckbox.selected();
        boolean useFacingValue = useFacingCheckbox != null && useFacingCheckbox.selected();
        SpawnPointConfigPacket.ConfigData configData = new SpawnPointConfigPacket.ConfigData(
            be.getActivationDistance(),
            be.getMinimumActivationDuration(),
            be.getHorizontalRange(),
            be.getVerticalRange(),
            be.getPerSpawnCount(),
            be.getRemainingCount(),
            be.getMinInterval(),
            be.getMaxInterval(),
            be.getCurrentInterval(),
            be.getMaxActiveEntities(),
            infiniteValue,
            showActivationValue,
            pausedValue,
            periodicResetValue,
            survivalOrAdventureOnlyValue,
            useFacingValue,
            be.getExtraFacingOffset(),
            be.getResetInterval(),
            be.getCurrentResetCooldown(),
            entryDataList
        );
        ClientPacketHandler.sendSpawnPointConfig(this.menu.getBlockPos(), configData);
    }
    /**
     * Builds the full config from the text boxes, using the block entity's value for any field
     * whose box is empty, unparsable or absent, and sends it.
     */
    private void sendAllConfigUpdates() {
        SpawnPointBlockEntity be = this.menu.getBlockEntity();
        if (be == null) return;
        double activationDistance = getDoubleValue(ConfigField.ACTIVATION_DISTANCE, be.getActivationDistance());
        int minimumActivationDuration = getIntValue(ConfigField.MINIMUM_ACTIVATION_DURATION, be.getMinimumActivationDuration());
        double hRange = getDoubleValue(ConfigField.HORIZONTAL_RANGE, be.getHorizontalRange());
        double vRange = getDoubleValue(ConfigField.VERTICAL_RANGE, be.getVerticalRange());
        int perSpawn = getIntValue(ConfigField.PER_SPAWN, be.getPerSpawnCount());
        int remaining = getIntValue(ConfigField.REMAINING, be.getRemainingCount());
        int minInterval = getIntValue(ConfigField.MIN_INTERVAL, be.getMinInterval());
        int maxInterval = getIntValue(ConfigField.MAX_INTERVAL, be.getMaxInterval());
        // The current-interval box is read first; if it gives nothing, the inner lookup for
        // CURRENT_INTERVAL also falls back, so the block entity's current interval is used.
        int currentInterval = getIntValue(ConfigField.CURRENT_SUMMON_COOLDOWN, getIntValue(ConfigField.CURRENT_INTERVAL, be.getCurrentInterval()));
        int maxActive = getIntValue(ConfigField.MAX_ACTIVE, be.getMaxActiveEntities());
        long resetInterval = getLongValue(ConfigField.RESET_INTERVAL, be.getResetInterval());
        long currentResetCooldown = getLongValue(ConfigField.CURRENT_RESET_COOLDOWN, be.getCurrentResetCooldown());
        double extraFacingOffset = getDoubleValue(ConfigField.EXTRA_FACING_OFFSET, be.getExtraFacingOffset());
        List<SpawnPointBlockEntity.SpawnEntry> entries = new ArrayList<>();
        // Only the weights come from the boxes, matched by index; every other entry attribute is
        // taken from the block entity.
        for (int i = 0; i < be.getSpawnEntries().size(); i++) {
            SpawnPointBlockEntity.SpawnEntry old = be.getSpawnEntries().get(i);
            int weight = getIntValue(new ConfigField("entry_weight_" + i, ConfigField.ENTRY_WEIGHT), old.weight());
            entries.add(new SpawnPointBlockEntity.SpawnEntry(
                old.entityId(),
                weight,
                old.level(),
                old.equipmentLevel(),
                old.hold(),
                old.attackStrategy()
            ));
        }
        List<SpawnPointConfigPacket.SpawnEntryData> entryDataList = new ArrayList<>();
        for (SpawnPointBlockEntity.SpawnEntry entry : entries) {
            entryDataList.add(new SpawnPointConfigPacket.SpawnEntryData(
                entry.entityId(),
                entry.weight(),
                entry.level(),
                entry.equipmentLevel(),
                entry.hold(),
                entry.attackStrategy().getId()
            ));
        }
        boolean infiniteValue = infiniteCheckbox != null && infiniteCheckbox.selected();
        boolean showActivationValue = showActivationCheckbox != null && showActivationCheckbox.selected();
        boolean pausedValue = pauseCheckbox != null && pauseCheckbox.selected();
        boolean periodicResetValue = periodicResetCheckbox != null && periodicResetCheckbox.isActive() && periodicResetCheckbox.selected();
        boolean survivalOrAdventureOnlyValue = survivalOrAdventureOnlyCheckbox != null && survivalOrAdventureOnlyCheckbox.selected();
        boolean useFacingValue = useFacingCheckbox != null && useFacingCheckbox.selected();
        SpawnPointConfigPacket.ConfigData configData = new SpawnPointConfigPacket.ConfigData(
            activationDistance,
            minimumActivationDuration,
            hRange,
            vRange,
            perSpawn,
            remaining,
            minInterval,
            maxInterval,
            currentInterval,
            maxActive,
            infiniteValue,
            showActivationValue,
            pausedValue,
            periodicResetValue,
            survivalOrAdventureOnlyValue,
            useFacingValue,
            extraFacingOffset,
            resetInterval,
            currentResetCooldown,
            entryDataList
        );
        ClientPacketHandler.sendSpawnPointConfig(this.menu.getBlockPos(), configData);
    }
    /**
     * Sends the given entry list with numbers from the block entity. Any checkbox that was not
     * built falls back to the block entity's value, and so does an inactive periodic-reset box.
     */
    private void sendConfigUpdate(List<SpawnPointBlockEntity.SpawnEntry> entries) {
        SpawnPointBlockEntity be = this.menu.getBlockEntity();
        if (be == null) return;
        List<SpawnPointConfigPacket.SpawnEntryData> entryDataList = new ArrayList<>();
        for (SpawnPointBlockEntity.SpawnEntry entry : entries) {
            entryDataList.add(new SpawnPointConfigPacket.SpawnEntryData(
                entry.entityId(),
                entry.weight(),
                entry.level(),
                entry.equipmentLevel(),
                entry.hold(),
                entry.attackStrategy().getId()
            ));
        }
        boolean infiniteValue = infiniteCheckbox != null ? infiniteCheckbox.selected() : be.isInfiniteSummon();
        boolean showActivationValue = showActivationCheckbox != null ? showActivationCheckbox.selected() : be.isShowActivationRange();
        boolean pausedValue = pauseCheckbox != null ? pauseCheckbox.selected() : be.isPaused();
        boolean periodicResetValue = periodicResetCheckbox != null && periodicResetCheckbox.isActive()
                ? periodicResetCheckbox.selected()
                : be.isPeriodicResetEnabled();
        boolean survivalOrAdventureOnlyValue = survivalOrAdventureOnlyCheckbox != null ? survivalOrAdventureOnlyCheckbox.selected() : be.isSurvivalOrAdventureOnlyActivation();
        boolean useFacingValue = useFacingCheckbox != null ? useFacingCheckbox.selected() : be.isUseFacing();
        SpawnPointConfigPacket.ConfigData configData = new SpawnPointConfigPacket.ConfigData(
            be.getActivationDistance(),
            be.getMinimumActivationDuration(),
            be.getHorizontalRange(),
            be.getVerticalRange(),
            be.getPerSpawnCount(),
            be.getRemainingCount(),
            be.getMinInterval(),
            be.getMaxInterval(),
            be.getCurrentInterval(),
            be.getMaxActiveEntities(),
            infiniteValue,
            showActivationValue,
            pausedValue,
            periodicResetValue,
            survivalOrAdventureOnlyValue,
            useFacingValue,
            be.getExtraFacingOffset(),
            be.getResetInterval(),
            be.getCurrentResetCooldown(),
            entryDataList
        );
        ClientPacketHandler.sendSpawnPointConfig(this.menu.getBlockPos(), configData);
    }
    /**
     * A negative index appends a new entry, an index inside the list replaces that entry's entity,
     * and a larger index changes nothing but still sends and rebuilds.
     */
    public void updateEntityEntry(int index, ResourceLocation entityId) {
        SpawnPointBlockEntity be = this.menu.getBlockEntity();
        if (be == null) return;
        List<SpawnPointBlockEntity.SpawnEntry> entries = new ArrayList<>(be.getSpawnEntries());
        if (index < 0) {
            // New entity: keep defaults
            entries.add(new SpawnPointBlockEntity.SpawnEntry(
                entityId,
                1,
                1,
                getDefaultTier(entityId),
                false,
                AttackStrategy.FREE_FIGHT
            ));
        } else if (index < entries.size()) {
            // Editing an existing entry: preserve per-entry attributes
            SpawnPointBlockEntity.SpawnEntry old = entries.get(index);
            entries.set(index, new SpawnPointBlockEntity.SpawnEntry(
                entityId,
                old.weight(), // preserve weight
                old.level(),
                normalizeTier(entityId, old.equipmentLevel()),
                old.hold(),
                old.attackStrategy()
            ));
        }
        be.setSpawnEntries(entries);
        sendConfigUpdate(entries);
        lastEntryCount = entries.size();
        setupElements();
    }

    /**
     * The registry lookup result is passed straight to UnitTierRegistry, which decides the tier.
     */
    private int getDefaultTier(ResourceLocation entityId) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entityId);
        return UnitTierRegistry.getDefaultTier(type);
    }

    private int normalizeTier(ResourceLocation entityId, int tier) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entityId);
        return UnitTierRegistry.normalizeTier(type, tier);
    }
    /**
     * An index outside the list is ignored. After a removal, later rows move down one index, and
     * the rebuild gives their weight boxes keys matching the new positions and refills every box
     * from the block entity.
     */
    public void removeEntityEntry(int index) {
        SpawnPointBlockEntity be = this.menu.getBlockEntity();
        if (be == null) return;
        List<SpawnPointBlockEntity.SpawnEntry> entries = new ArrayList<>(be.getSpawnEntries());
        if (index < 0 || index >= entries.size()) return;
        SpawnPointBlockEntity.SpawnEntry removed = entries.remove(index);
        be.setSpawnEntries(entries);
        sendConfigUpdate(entries);
        lastEntryCount = entries.size();
        setupElements();
    }
    /**
     * x is an offset from leftPos; renderBg takes the row's y from the ScrollableWidget that wraps
     * the label.
     */
    private record LabelWidget(int x, int y, Component text) {}
}
