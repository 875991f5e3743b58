/*
 * Asks the player to confirm destroying one building. Yes sends a DESTROY building action for the
 * building id, shows a red action-bar note and returns to the parent screen; No only returns.
 * Window and button positions are recomputed from the centered window in both init and render, so
 * they follow the current screen size.
 */
package minelio.hundred_years_war.client.gui;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.BuildingActionPacket;

/**
 * 建筑摧毁确认界面
 */
public class BuildingDestroyConfirmScreen extends Screen {
    private static final int WINDOW_WIDTH = 260;
    private static final int WINDOW_HEIGHT = 120;
    private static final int BUTTON_WIDTH = 60;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 10;

    private final Screen parent;
    private final UUID buildingId;
    private final Component buildingName;

    public BuildingDestroyConfirmScreen(Screen parent, UUID buildingId, Component buildingName) {
        super(Component.translatable("gui.hundred_years_war.building_destroy.confirm.title"));
        this.parent = parent;
        this.buildingId = buildingId;
        // A null name becomes an empty component, so the message line still has its argument.
        this.buildingName = buildingName != null ? buildingName : Component.empty();
    }

    @Override
    protected void init() {
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        // Buttons sit 30 pixels above the window bottom, which with a height of 120 is startY +
        // 90.
        int buttonY = startY + WINDOW_HEIGHT - 30;
        int totalWidth = BUTTON_WIDTH * 2 + BUTTON_GAP;
        // The two buttons span 60 × 2 + 10 = 130 pixels, so the first starts at startX + 65 and
        // the second at startX + 135.
        int buttonX = startX + (WINDOW_WIDTH - totalWidth) / 2;

        this.addRenderableWidget(Button.builder(Component.translatable("gui.yes"), button -> this.confirmDestroy())
                .bounds(buttonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.no"), button -> this.cancelDestroy())
                .bounds(buttonX + BUTTON_WIDTH + BUTTON_GAP, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
    }

    private void confirmDestroy() {
        // With no building id nothing is sent, but the screen still closes.
        if (this.buildingId != null) {
            // Uses the overload without a terrain flag, unlike the demolish dialog.
            ClientPacketHandler.sendBuildingActionPacket(this.buildingId, BuildingActionPacket.Action.DESTROY);
            if (Minecraft.getInstance().player != null) {
                Component message = Component.translatable("msg.hyw.action")
                        .append(Component.translatable("msg.hyw.buildingDestroy")
                                .withStyle(ChatFormatting.RED));
                // Passing true shows the message above the hotbar rather than in chat.
                Minecraft.getInstance().player.displayClientMessage(message, true);
            }
        }
        this.onClose();
    }

    private void cancelDestroy() {
        this.onClose();
    }

    @Override
    public void onClose() {
        // Both buttons end here, returning to the screen that opened this one.
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;

        // Draws a 2-pixel black border, a light grey body and a dark header bar 18 pixels tall
        // behind the title.
        graphics.fill(startX - 2, startY - 2, startX + WINDOW_WIDTH + 2, startY + WINDOW_HEIGHT + 2, 0xFF000000);
        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xFFC6C6C6);
        graphics.fill(startX + 2, startY + 2, startX + WINDOW_WIDTH - 2, startY + 20, 0xFF4A4A4A);
        graphics.drawCenteredString(this.font, this.getTitle(), startX + WINDOW_WIDTH / 2, startY + 7, 0xFFF0F0F0);

        Component line1 = Component.translatable("gui.hundred_years_war.building_destroy.confirm.message", this.buildingName);
        Component line2 = Component.translatable("gui.hundred_years_war.building_destroy.confirm.warning");

        int textX = startX + 10;
        int textY = startY + 32;
        graphics.drawString(this.font, line1, textX, textY, 0xFFF0F0F0);
        graphics.drawString(this.font, line2, textX, textY + 12, 0xFFF0F0F0);

        // Widgets are drawn after the panel so the buttons appear on top.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the dialog is open.
        return false;
    }
}
