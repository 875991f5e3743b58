/*
 * One row of the team applications list, showing the applicant's name on the left and accept and
 * reject buttons on the right. The buttons start with empty actions. The owning screen installs
 * the real actions through the two set handler methods, which swap in new button instances inside
 * children so clicks reach them. Button and text positions are recomputed from the row bounds on
 * every render, so the constructor's coordinates don't matter.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class TeamApplicationEntry extends ContainerObjectSelectionList.Entry<TeamApplicationEntry> {
    private final String playerName;
    private final UUID playerUUID;
    private final long applyTime;
    private final TeamApplicationsWidget parent;
    /**
     * The list dispatches mouse and keyboard input through this collection, so it must always hold
     * the current button instances.
     */
    private final List<GuiEventListener> children = new ArrayList<>();
    private final Minecraft minecraft;

    private CustomButton acceptButton;
    private CustomButton rejectButton;

    private static final ResourceLocation PLAYER_ICON = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "textures/gui/player.png");
    private static final int ICON_SIZE = 16;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public TeamApplicationEntry(String playerName, UUID playerUUID, long applyTime, TeamApplicationsWidget parent) {
        this.playerName = playerName;
        this.playerUUID = playerUUID;
        this.applyTime = applyTime;
        this.parent = parent;
        this.minecraft = Minecraft.getInstance();

        // Placed at 0,0 because render repositions both buttons every frame.
        acceptButton = new CustomButton(0, 0, 50, 16,
                Component.translatable("ui.hundred_years_war.accept"), button -> {});
        rejectButton = new CustomButton(0, 0, 50, 16,
                Component.translatable("ui.hundred_years_war.reject"), button -> {});
        // Three red ARGB shades set the reject button apart from the accept button.
        rejectButton.setColor(0xFFAA0000, 0xFFCC0000, 0xFF550000);

        children.add(acceptButton);
        children.add(rejectButton);
    }

    public void setAcceptClickHandler(Runnable handler) {
        // The old instance is removed first so children stays at two buttons. The replacement
        // copies only position, size and label, then wraps the given Runnable.
        children.remove(acceptButton);
        acceptButton = new CustomButton(
                acceptButton.getX(), acceptButton.getY(),
                acceptButton.getWidth(), acceptButton.getHeight(),
                acceptButton.getMessage(),
                button -> handler.run());
        children.add(acceptButton);
    }

    public void setRejectClickHandler(Runnable handler) {
        children.remove(rejectButton);
        rejectButton = new CustomButton(
                rejectButton.getX(), rejectButton.getY(),
                rejectButton.getWidth(), rejectButton.getHeight(),
                rejectButton.getMessage(),
                button -> handler.run());
        // The colours are set again because only the constructor arguments are copied onto the new
        // instance.
        rejectButton.setColor(0xFFAA0000, 0xFFCC0000, 0xFF550000);
        children.add(rejectButton);
    }

    public String getPlayerName() {
        return playerName;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public long getApplyTime() {
        return applyTime;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                       int mouseX, int mouseY, boolean isHovering, float partialTick) {
        if (isHovering) {
            guiGraphics.fill(left + 2, top + 1, left + width - 2, top + height - 1, 0x30FFFFFF);
        }

        int buttonWidth = 50;
        int buttonHeight = 16;
        // Centres the buttons vertically; a 24-pixel row gives buttonY = top + 4.
        int buttonY = top + (height - buttonHeight) / 2;
        // Accept starts 110 pixels from the right edge and reject starts 55 from it, leaving a
        // 5-pixel gap between them and a 5-pixel right margin.
        int acceptButtonX = left + width - buttonWidth * 2 - 10;

        int textX = left + 10;
        int textY = top + 6;
        // The name stops 6 pixels before the accept button and is clamped to at least 1. For
        // example, a row width of 224 gives 224 - 110 - 10 - 6 = 98 pixels.
        int textWidth = Math.max(1, acceptButtonX - textX - 6);
        UIStyle.drawScrollingClippedString(guiGraphics, minecraft.font,
                Component.literal(playerName), textX, textY, textWidth, 0xFFFFFF, 0.85f);

        acceptButton.setX(acceptButtonX);
        acceptButton.setY(buttonY);
        acceptButton.setWidth(buttonWidth);
        acceptButton.render(guiGraphics, mouseX, mouseY, partialTick);

        rejectButton.setX(left + width - buttonWidth - 5);
        rejectButton.setY(buttonY);
        rejectButton.setWidth(buttonWidth);
        rejectButton.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    @NotNull
    public List<? extends GuiEventListener> children() {
        return children;
    }

    @Override
    @NotNull
    public List<? extends NarratableEntry> narratables() {
        // Only children that implement NarratableEntry are offered for narration.
        return children.stream()
                .filter(child -> child instanceof NarratableEntry)
                .map(child -> (NarratableEntry) child)
                .collect(Collectors.toList());
    }
}
