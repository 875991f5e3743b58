/*
 * Keeps client-side copies of the breeding workstation's ranges, animal limit and show-range flag.
 * They are read from the menu's block entity when it exists and left at zero or false otherwise.
 * Steppers and a toggle in a panel under the storage change these copies and send the whole set
 * after every press, even when clamping leaves a value unchanged. Held steppers repeat because
 * render ticks them each frame.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.widgets.RepeatButton;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationScreenHandler;

/**
 * Breeding workstation: its storage over the player inventory, and below them a panel to set the
 * work range (left, right, up), the animal limit and whether the range is shown. Each change is
 * sent to the server at once.
 */
public class BreedingWorkstationScreen extends AbstractStorageWorkstationScreen<BreedingWorkstationScreenHandler> {
    /**
     * The constructor adds this to the window height, and renderBg draws the panel starting at
     * STORAGE_HEIGHT.
     */
    private static final int PANEL_HEIGHT = 48;
    private static final int MAX_ANIMALS_LIMIT = 64;

    /**
     * The repeat buttons made by addStepper, kept here so render can tick them.
     */
    private final List<RepeatButton> repeatButtons = new ArrayList<>();
    private int rangeLeft;
    private int rangeRight;
    private int rangeUp;
    private int maxAnimals;
    private boolean showRange;

    public BreedingWorkstationScreen(BreedingWorkstationScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageHeight = STORAGE_HEIGHT + PANEL_HEIGHT;
        BreedingWorkstationBlockEntity blockEntity = handler.getBlockEntity();
        if (blockEntity != null) {
            this.rangeLeft = blockEntity.getWorkRangeLeft();
            this.rangeRight = blockEntity.getWorkRangeRight();
            this.rangeUp = blockEntity.getWorkRangeUp();
            this.maxAnimals = blockEntity.getMaxAnimals();
            this.showRange = blockEntity.isShowRange();
        }
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the window is resized, so buttons from the old layout are dropped
        // before the new ones are added.
        this.repeatButtons.clear();
        // This is the first stepper row, 4 pixels below the storage area, with left, right and up
        // at x offsets 8, 62 and 116.
        int y = this.topPos + STORAGE_HEIGHT + 4;
        // Each range is clamped to 0..max from the block entity. For example, rangeLeft 5 with a
        // maximum of 5 stays 5 on plus; with no block entity the maximum is 0, so every range
        // stays 0.
        this.addStepper(this.leftPos + 8, y, () -> this.rangeLeft = this.clampRange(this.rangeLeft - 1, this.maxRangeLeft()),
                () -> this.rangeLeft = this.clampRange(this.rangeLeft + 1, this.maxRangeLeft()));
        this.addStepper(this.leftPos + 62, y, () -> this.rangeRight = this.clampRange(this.rangeRight - 1, this.maxRangeRight()),
                () -> this.rangeRight = this.clampRange(this.rangeRight + 1, this.maxRangeRight()));
        this.addStepper(this.leftPos + 116, y, () -> this.rangeUp = this.clampRange(this.rangeUp - 1, this.maxRangeUp()),
                () -> this.rangeUp = this.clampRange(this.rangeUp + 1, this.maxRangeUp()));
        int y2 = y + 22;
        // The animal limit stays within 1..64, so a limit of 0 read from the block entity becomes
        // 1 on the first press of either button.
        this.addStepper(this.leftPos + 8, y2, () -> this.maxAnimals = Math.max(1, this.maxAnimals - 1),
                () -> this.maxAnimals = Math.min(MAX_ANIMALS_LIMIT, this.maxAnimals + 1));
        // The toggle flips the flag, relabels itself to the opposite action and sends the new
        // state.
        this.addRenderableWidget(Button.builder(this.showRangeLabel(), button -> {
            this.showRange = !this.showRange;
            button.setMessage(this.showRangeLabel());
            this.sendRange();
        }).bounds(this.leftPos + 92, y2, 76, 18).build());
    }

    private void addStepper(int x, int y, Runnable minus, Runnable plus) {
        // Minus sits at x and plus 34 pixels to the right, which leaves a 20 pixel gap where
        // renderLabels centers the value.
        RepeatButton minusButton = new RepeatButton(x, y, 14, 14, Component.literal("-"), () -> {
            minus.run();
            this.sendRange();
        });
        RepeatButton plusButton = new RepeatButton(x + 34, y, 14, 14, Component.literal("+"), () -> {
            plus.run();
            this.sendRange();
        });
        this.addRenderableWidget(minusButton);
        this.addRenderableWidget(plusButton);
        this.repeatButtons.add(minusButton);
        this.repeatButtons.add(plusButton);
    }

    private Component showRangeLabel() {
        return Component.translatable(this.showRange
                ? "ui.hundred_years_war.workstation.hide_range"
                : "ui.hundred_years_war.workstation.show_range");
    }

    private int clampRange(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    private int maxRangeLeft() {
        return this.menu.getBlockEntity() != null ? this.menu.getBlockEntity().getMaxRangeLeft() : 0;
    }

    private int maxRangeRight() {
        return this.menu.getBlockEntity() != null ? this.menu.getBlockEntity().getMaxRangeRight() : 0;
    }

    private int maxRangeUp() {
        return this.menu.getBlockEntity() != null ? this.menu.getBlockEntity().getMaxRangeUp() : 0;
    }

    /**
     * With no block position nothing is sent, but the values on screen still change.
     */
    private void sendRange() {
        if (this.menu.getBlockPos() != null) {
            ClientPacketHandler.sendBreedingWorkstationRangePacket(this.menu.getBlockPos(),
                    this.rangeLeft, this.rangeRight, this.rangeUp, this.showRange, this.maxAnimals);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Ticking before drawing lets a held stepper repeat; without it each press would act only
        // once.
        for (RepeatButton button : this.repeatButtons) {
            button.tick();
        }
        super.render(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        super.renderBg(graphics, partialTicks, mouseX, mouseY);
        int x = this.leftPos;
        // The panel is filled light grey, with one-pixel dark lines along its top and bottom
        // edges.
        int y = this.topPos + STORAGE_HEIGHT;
        graphics.fill(x, y, x + this.imageWidth, y + PANEL_HEIGHT, 0xFFC6C6C6);
        graphics.fill(x, y, x + this.imageWidth, y + 1, 0xFF373737);
        graphics.fill(x, y + PANEL_HEIGHT - 1, x + this.imageWidth, y + PANEL_HEIGHT, 0xFF373737);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // Label coordinates are relative to the window. y 175 is 3 pixels below the 172 top of the
        // 14 pixel buttons, and x+24 is the middle of the gap between minus and plus.
        int y = STORAGE_HEIGHT + 7;
        // Each value sits between its - and + buttons.
        graphics.drawCenteredString(this.font, Integer.toString(this.rangeLeft), 8 + 24, y, 0x404040);
        graphics.drawCenteredString(this.font, Integer.toString(this.rangeRight), 62 + 24, y, 0x404040);
        graphics.drawCenteredString(this.font, Integer.toString(this.rangeUp), 116 + 24, y, 0x404040);
        graphics.drawCenteredString(this.font, Integer.toString(this.maxAnimals), 8 + 24, y + 22, 0x404040);
    }

    public int getRangeLeft() {
        return this.rangeLeft;
    }

    public int getRangeRight() {
        return this.rangeRight;
    }

    public int getRangeUp() {
        return this.rangeUp;
    }

    public int getMaxAnimals() {
        return this.maxAnimals;
    }

    public boolean isShowRange() {
        return this.showRange;
    }
}
