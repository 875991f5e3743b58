/*
 * Edits one spawn entry's level, equipment tier, hold flag and attack strategy in a window opened
 * from SpawnPointScreen. The constructor copies the entry's values into local fields, and the
 * buttons change only those copies. Confirm passes the parsed level and the copies to the parent's
 * updateEntryAttributes, then returns to it; Cancel or closing returns without passing anything.
 * The equipment tier is chosen from a custom dropdown that render draws above every widget and
 * that mouseClicked checks before the widgets see a left click.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;

public class SpawnEntryAttributesScreen extends Screen {
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 170;
    /**
     * Row height of each dropdown option; drawing and hit testing both use it, so the drawn rows
     * and the click targets stay aligned.
     */
    private static final int TIER_OPTION_HEIGHT = 16;
    
    private final SpawnPointScreen parent;
    private final int entryIndex;
    /**
     * Source entry, possibly null; when null, the constructor and init fall back to hold off,
     * FREE_FIGHT, level 1 and the registry's default tier for a null type.
     */
    private final SpawnPointBlockEntity.SpawnEntry entry;
    
    private EditBox levelBox;
    private Button equipmentButton;
    private Button holdButton;
    private Button strategyButton;
    /**
     * Working copies of the entry's settings; the buttons change only these, and they reach the
     * parent only through applyChanges.
     */
    private boolean hold;
    private AttackStrategy strategy;
    private int selectedEquipmentTier;
    /**
     * Tiers offered for the entry's entity type, in dropdown row order; the row index from
     * getHoveredTierOption indexes this array.
     */
    private int[] supportedTiers;
    /**
     * Flipped by the equipment button; while true the dropdown is drawn and left clicks are tested
     * against its rows first.
     */
    private boolean tierDropdownOpen;

    public SpawnEntryAttributesScreen(SpawnPointScreen parent, int entryIndex, SpawnPointBlockEntity.SpawnEntry entry) {
        super(Component.translatable("gui.hundred_years_war.spawn_point.more_attributes"));
        this.parent = parent;
        this.entryIndex = entryIndex;
        this.entry = entry;
        this.hold = entry != null ? entry.hold() : false;
        this.strategy = entry != null ? entry.attackStrategy() : AttackStrategy.FREE_FIGHT;
        EntityType<?> entityType = entry != null
                ? BuiltInRegistries.ENTITY_TYPE.get(entry.entityId())
                : null;
        // Both the tier list and the starting tier come from UnitTierRegistry for the resolved
        // type, so the starting tier is the stored equipment level normalized for that type, or
        // the type's default when there is no entry.
        this.supportedTiers = UnitTierRegistry.getSupportedTiers(entityType);
        this.selectedEquipmentTier = UnitTierRegistry.normalizeTier(
                entityType,
                entry != null ? entry.equipmentLevel() : UnitTierRegistry.getDefaultTier(entityType));
    }

    @Override
    protected void init() {
        super.init();
        
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        int labelX = startX + 20;
        int fieldX = startX + 120;

        // Level input field
        this.levelBox = new EditBox(this.font, fieldX, startY + 28, 70, 16, Component.literal(""));
        this.levelBox.setMaxLength(4);
        // Starts at the entry's level, or 1 without an entry; the filter admits only digits, and
        // the 4 character limit caps typed levels at 9999.
        this.levelBox.setValue(String.valueOf(entry != null ? entry.level() : 1));
        this.levelBox.setFilter(this::isNumeric);
        this.addRenderableWidget(this.levelBox);

        // Equipment tier preset dropdown
        this.equipmentButton = Button.builder(
                buildEquipmentTierLabel(),
                button -> tierDropdownOpen = !tierDropdownOpen
        ).pos(fieldX, startY + 53).size(70, 16).build();
        // The button only toggles the dropdown; the chosen tier is applied in mouseClicked, which
        // also relabels this button.
        this.addRenderableWidget(this.equipmentButton);

        // Hold toggle button
        this.holdButton = Button.builder(
                buildHoldLabel(),
                button -> toggleHold()
        ).pos(startX + 20, startY + 78).size(200, 20).build();
        this.addRenderableWidget(this.holdButton);

        // Attack strategy cycles through available modes
        this.strategyButton = Button.builder(
                buildStrategyLabel(),
                button -> cycleStrategy()
        ).pos(startX + 20, startY + 103).size(200, 20).build();
        this.addRenderableWidget(this.strategyButton);

        // Control buttons
        Button confirmButton = Button.builder(
                Component.translatable("gui.hundred_years_war.common.confirm"),
                button -> applyChanges()
        ).pos(startX + WINDOW_WIDTH - 110, startY + WINDOW_HEIGHT - 25).size(50, 20).build();
        this.addRenderableWidget(confirmButton);

        Button cancelButton = Button.builder(
                Component.translatable("gui.hundred_years_war.common.cancel"),
                button -> onClose()
        ).pos(startX + WINDOW_WIDTH - 55, startY + WINDOW_HEIGHT - 25).size(50, 20).build();
        // Cancel only returns to the parent, so the edited copies are dropped.
        this.addRenderableWidget(cancelButton);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // Returns to the stored parent screen so the spawn point editor stays open; with no
            // client instance nothing happens.
            this.minecraft.setScreen(parent);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        int labelX = startX + 20;
        
        // Draw window background
        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xE0303030);
        // The inner fill is inset one pixel over the outer one, which leaves a one-pixel lighter
        // frame.
        graphics.fill(startX + 1, startY + 1, startX + WINDOW_WIDTH - 1, startY + WINDOW_HEIGHT - 1, 0xE0101010);
        
        // Draw title
        graphics.drawCenteredString(this.font, this.getTitle(), startX + WINDOW_WIDTH / 2, startY + 8, 0xFFFFFF);
        
        // Draw labels
        graphics.drawString(this.font, Component.translatable("gui.hundred_years_war.spawn_point.level"), 
                labelX, startY + 32, 0xFFFFFF);
        graphics.drawString(this.font, Component.translatable("gui.hundred_years_war.spawn_point.equipment_level"),
                labelX, startY + 57, 0xFFFFFF);

        // Widgets are drawn after the window and labels so they sit on top; the dropdown comes
        // last so its rows cover the hold and strategy buttons below the equipment button.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTierDropdown(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (tierDropdownOpen && button == 0) {
            // A click on a row selects that tier, relabels the button, closes the list and returns
            // true, so the button drawn under that row does not also receive the click.
            int optionIndex = getHoveredTierOption(mouseX, mouseY);
            if (optionIndex >= 0) {
                selectedEquipmentTier = supportedTiers[optionIndex];
                equipmentButton.setMessage(buildEquipmentTierLabel());
                tierDropdownOpen = false;
                return true;
            }

            // A click elsewhere closes the list but still falls through to the widgets. Clicks on
            // the equipment button are left alone here because its own handler toggles the list,
            // and closing it here first would make that handler reopen it at once.
            if (!equipmentButton.isMouseOver(mouseX, mouseY)) {
                tierDropdownOpen = false;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    private Component buildHoldLabel() {
        Component state = Component.translatable(hold ? "action.hundred_years_war.state.on" : "action.hundred_years_war.state.off");
        return Component.translatable("gui.hundred_years_war.spawn_point.entry_hold", state);
    }

    private Component buildStrategyLabel() {
        return Component.translatable(
                "gui.hundred_years_war.spawn_point.entry_attack_strategy",
                Component.translatable(strategy.getTranslationKey())
        );
    }

    private Component buildEquipmentTierLabel() {
        return Component.literal(String.valueOf(selectedEquipmentTier));
    }

    private void toggleHold() {
        hold = !hold;
        holdButton.setMessage(buildHoldLabel());
    }

    private void cycleStrategy() {
        AttackStrategy[] values = AttackStrategy.values();
        // Moves to the next constant in declaration order; the modulo wraps the last constant back
        // to the first.
        int nextIndex = (strategy.ordinal() + 1) % values.length;
        strategy = values[nextIndex];
        strategyButton.setMessage(buildStrategyLabel());
    }

    private void applyChanges() {
        // Empty or unparseable text keeps the entry's current level (1 without an entry), and a
        // typed 0 becomes 1.
        int level = parsePositiveInt(levelBox.getValue(), entry != null ? entry.level() : 1);
        parent.updateEntryAttributes(entryIndex, level, selectedEquipmentTier, hold, strategy);
        onClose();
    }

    private void renderTierDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!tierDropdownOpen || equipmentButton == null || supportedTiers.length == 0) {
            return;
        }

        // Flushing before the pose is raised draws the widget geometry already batched, so the
        // dropdown, pushed 300 units forward on z, lands on top of the buttons it overlaps.
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, 300.0f);
        try {
            int x = equipmentButton.getX();
            int y = equipmentButton.getY() + equipmentButton.getHeight() + 1;
            int width = equipmentButton.getWidth();
            // Example: three tiers give a list 48 pixels tall that starts one pixel below the
            // equipment button.
            int height = supportedTiers.length * TIER_OPTION_HEIGHT;

            graphics.fill(x, y, x + width, y + height, 0xFF202020);
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);

            int hovered = getHoveredTierOption(mouseX, mouseY);
            for (int i = 0; i < supportedTiers.length; i++) {
                int optionY = y + i * TIER_OPTION_HEIGHT;
                boolean selected = supportedTiers[i] == selectedEquipmentTier;
                // The hover highlight takes precedence over the selected-row highlight, but the
                // selected tier's number stays green either way.
                if (i == hovered) {
                    graphics.fill(x + 1, optionY + 1, x + width - 1, optionY + TIER_OPTION_HEIGHT - 1, 0xFF404040);
                } else if (selected) {
                    graphics.fill(x + 1, optionY + 1, x + width - 1, optionY + TIER_OPTION_HEIGHT - 1, 0xFF2E4D2E);
                }

                int color = selected ? 0x55FF55 : 0xFFFFFF;
                graphics.drawCenteredString(this.font, String.valueOf(supportedTiers[i]), x + width / 2, optionY + 4, color);
            }

            // This flush runs while the z offset is still pushed, so the dropdown is drawn at its
            // raised depth before popPose restores the matrix.
            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
    }

    private int getHoveredTierOption(double mouseX, double mouseY) {
        // Returns the row under the cursor, or -1 when the cursor is outside the list; it does not
        // check whether the list is open, so both callers check tierDropdownOpen first.
        if (equipmentButton == null) {
            return -1;
        }

        int x = equipmentButton.getX();
        int y = equipmentButton.getY() + equipmentButton.getHeight() + 1;
        int width = equipmentButton.getWidth();
        int height = supportedTiers.length * TIER_OPTION_HEIGHT;

        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return -1;
        }

        // Example: the list begins 17 pixels below the button's top, and a cursor 20 pixels below
        // that start gives row 20 / 16 = 1, the second tier. An empty tier list has zero height,
        // so every point returns -1.
        return (int)((mouseY - y) / TIER_OPTION_HEIGHT);
    }

    private boolean isNumeric(String value) {
        // Empty text is accepted so the field can be cleared while typing; parsePositiveInt maps
        // it back to a default on confirm.
        if (value.isEmpty()) return true;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) return false;
        }
        return true;
    }

    private int parsePositiveInt(String value, int defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }
}
