/*
 * A two-choice dialog shown when the building tool saves. It draws a centred fixed-size window and
 * three buttons. Choosing to save new or to overwrite replaces this screen with the matching
 * building screen and hands on the same tool stack. Cancel simply closes it. The window position
 * is computed in both init and render from the current screen size, so the buttons and the frame
 * stay aligned after a resize.
 */
package minelio.hundred_years_war.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;

/**
 * Asked when the building tool saves: save the marked area as a new template
 * ({@link BuildingSaveScreen}) or overwrite an existing one, chosen in the placement screen's
 * overwrite mode ({@link BuildingPlaceScreen}).
 */
public class BuildingSaveModeScreen extends Screen {
    private static final int WINDOW_WIDTH = 220;
    private static final int WINDOW_HEIGHT = 110;

    /**
     * The tool stack is not read here; it is only passed on to whichever screen the player picks.
     */
    private final ItemStack toolStack;

    public BuildingSaveModeScreen(ItemStack toolStack) {
        super(Component.translatable("gui.hundred_years_war.building_save_mode.title"));
        this.toolStack = toolStack;
    }

    @Override
    protected void init() {
        // Centres the window. For example, on a 400-wide screen, startX = (400 - 220) / 2 = 90.
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        // Leaves a 10-pixel margin on each side, matching the startX + 10 button position.
        int buttonWidth = WINDOW_WIDTH - 20;

        this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.building_save_mode.save_new"),
                        button -> this.minecraft.setScreen(new BuildingSaveScreen(this.toolStack)))
                .pos(startX + 10, startY + 25)
                .size(buttonWidth, 20)
                .build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.building_save_mode.overwrite"),
                        button -> this.minecraft.setScreen(new BuildingPlaceScreen(this.toolStack, true)))
                .pos(startX + 10, startY + 50)
                .size(buttonWidth, 20)
                .build());

        // The cancel button is centred along the bottom. With the window at x 90, it sits at 90 +
        // (220 - 80) / 2 = 160, and 28 pixels above the window's lower edge.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"), button -> this.onClose())
                .pos(startX + (WINDOW_WIDTH - 80) / 2, startY + WINDOW_HEIGHT - 28)
                .size(80, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws in order: the background, then the framed window, then super.render for the
        // widgets, so the buttons appear on top of the frame.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        UIStyle.drawStandardWindow(graphics, this.font, this.title, startX, startY, WINDOW_WIDTH, WINDOW_HEIGHT);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this dialog is open.
        return false;
    }
}
