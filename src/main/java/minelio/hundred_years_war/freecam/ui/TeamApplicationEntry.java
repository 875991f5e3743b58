/*
 * Represents one pending team application as a list row: it keeps the applicant's name, UUID and
 * apply time, draws the name and two buttons, and gives those buttons out as its children so input
 * can reach them. The buttons start with click actions that do nothing. The owning screen installs
 * real actions through setAcceptClickHandler and setRejectClickHandler, which swap in new button
 * objects. Button positions are not fixed when the row is built but are worked out again on every
 * draw from the left, top, width and height passed in, so the row fits whatever bounds the list
 * gives it.
 */
package minelio.hundred_years_war.freecam.ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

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

@Environment(EnvType.CLIENT)
public class TeamApplicationEntry extends class_4265.class_4266<TeamApplicationEntry> {
    private final String playerName;
    private final UUID playerUUID;
    private final long applyTime;
    private final TeamApplicationsWidget parent;
    /**
     * Live list returned by method_25396. Each handler setter removes the old button from it and
     * appends the new one, so once both setters have run the order is reject, then accept.
     */
    private final List<class_364> children = new ArrayList<>();
    private final class_310 minecraft;

    // 同意和拒绝按钮
    private CustomButton acceptButton;
    private CustomButton rejectButton;

    // 资源定位
    private static final class_2960 PLAYER_ICON = new class_2960("hundred_years_war", "textures/gui/player.png");
    private static final int ICON_SIZE = 16;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Both buttons are created at 0,0 with 50x20 size and an empty click action; the draw method
     * positions them on every frame.
     */
    public TeamApplicationEntry(String playerName, UUID playerUUID, long applyTime, TeamApplicationsWidget parent) {
        this.playerName = playerName;
        this.playerUUID = playerUUID;
        this.applyTime = applyTime;
        this.parent = parent;
        this.minecraft = class_310.method_1551();

        // 创建按钮
        this.acceptButton = new CustomButton(0, 0, 50, 20,
                class_2561.method_43471("ui.hundred_years_war.accept"), button -> {});

        this.rejectButton = new CustomButton(0, 0, 50, 20,
                class_2561.method_43471("ui.hundred_years_war.reject"), button -> {});

        // 设置按钮颜色样式
        rejectButton.setColor(0xFFAA0000, 0xFFCC0000, 0xFF550000);

        // 添加按钮到子元素列表
        children.add(acceptButton);
        children.add(rejectButton);
    }

    // 用带有新点击处理的按钮替换原按钮
    public void setAcceptClickHandler(Runnable handler) {
        // The click action can only be given at construction, so a new button is built. It copies
        // the old one's position, size and message, which are read before the field is reassigned.
        // The old button is taken out of children first, so it no longer appears among them.
        children.remove(acceptButton);
        this.acceptButton = new CustomButton(acceptButton.method_46426(), acceptButton.method_46427(),
                acceptButton.method_25368(), acceptButton.method_25364(),
                acceptButton.method_25369(), button -> handler.run());
        children.add(acceptButton);
    }

    public void setRejectClickHandler(Runnable handler) {
        children.remove(rejectButton);
        this.rejectButton = new CustomButton(rejectButton.method_46426(), rejectButton.method_46427(),
                rejectButton.method_25368(), rejectButton.method_25364(),
                rejectButton.method_25369(), button -> handler.run());
        // The new button does not carry the colours the constructor set on the old one, so they
        // are set again here; the accept button gets no setColor call in either place.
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
    public void method_25343(class_332 guiGraphics, int index, int top, int left, int width, int height,
                             int mouseX, int mouseY, boolean isHovering, float partialTick) {
        // 绘制条目背景
        if (isHovering) {
            // Fills the whole row with 0x33FFFFFF, only while it is hovered.
            guiGraphics.method_25294(left, top, left + width, top + height, 0x33FFFFFF);
        }

        // 绘制玩家名称（直接显示玩家名字）
        Objects.requireNonNull(minecraft.field_1772);
        // With the list's 24-pixel rows, textY = top + (24 - 9) / 2 = top + 7.
        int textY = top + (height - 9) / 2;
        guiGraphics.method_25303(minecraft.field_1772, playerName, left + 10, textY, 0xFFFFFF);

        int buttonWidth = 50;
        int buttonHeight = 20;
        // With 24-pixel rows, buttonY = top + (24 - 20) / 2 = top + 2, leaving 2 pixels above and
        // below each button.
        int buttonY = top + (height - buttonHeight) / 2;

        // Accept sits two button widths plus 10 from the right edge and reject one width plus 5,
        // leaving 5 pixels between them and 5 at the edge; for a 200-wide row with left at 0,
        // accept spans 90 to 140 and reject 145 to 195.
        acceptButton.method_46421(left + width - buttonWidth * 2 - 10);
        acceptButton.method_46419(buttonY);
        acceptButton.method_25358(buttonWidth);
        acceptButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        rejectButton.method_46421(left + width - buttonWidth - 5);
        rejectButton.method_46419(buttonY);
        rejectButton.method_25358(buttonWidth);
        rejectButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public @NotNull List<? extends class_364> method_25396() {
        // Gives out the live list, so a handler swap shows up here at once.
        return children;
    }

    @Override
    public @NotNull List<? extends class_6379> method_37025() {
        // Builds a fresh list on each call holding only the children that are class_6379
        // instances, cast to that type; changing the result leaves children untouched.
        return children.stream()
                .filter(child -> child instanceof class_6379)
                .map(child -> (class_6379) child)
                .collect(Collectors.toList());
    }
}
