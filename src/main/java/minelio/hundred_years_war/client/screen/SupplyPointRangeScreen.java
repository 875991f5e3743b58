/*
 * Lets the player set a supply point's range and toggle its on-ground range marker, then sends
 * both to the server for the given block position. The range box accepts only empty text or a
 * number from 1 to 500. parseRange repeats that check on apply and on every frame to colour the
 * limit hint. The toggle changes only a local flag until Apply sends it. Apply with an invalid
 * value does nothing, while a successful Apply, Cancel and closing all return to the parent
 * screen.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;

public class SupplyPointRangeScreen extends Screen {
    private static final int PANEL_WIDTH = 180;
    private static final int PANEL_HEIGHT = 124;
    private static final int LABEL_COLOR = 0xE0E0E0;
    private static final int ERROR_COLOR = 0xFF5555;

    private final Screen parent;
    private final BlockPos blockPos;
    /**
     * Already clamped value that fills the input box each time init runs.
     */
    private final int initialRange;
    private EditBox rangeBox;
    /**
     * Local copy of the marker setting, flipped by the toggle button and sent only by apply.
     */
    private boolean showRange;
    /**
     * 创建补给范围编辑界面
     *
     * @param parent 返回时显示的原界面
     * @param blockPos 补给点方块坐标，确认后用于发回服务端
     * @param currentRange 打开界面时的补给范围，用于初始化输入框
     * @param showRange 当前是否显示地面范围标记
     */
    public SupplyPointRangeScreen(Screen parent, BlockPos blockPos, int currentRange, boolean showRange) {
        super(Component.translatable("gui.hundred_years_war.supply.range.title"));
        this.parent = parent;
        this.blockPos = blockPos;
        this.initialRange = SupplyPointBlockEntity.clampSupplyRange(currentRange);
        this.showRange = showRange;
    }

    /**
     * 初始化范围输入框、显示位置切换按钮、应用和取消按钮，并配置输入合法性过滤。
     */
    @Override
    protected void init() {
        int panelX = (this.width - PANEL_WIDTH) / 2;
        int panelY = (this.height - PANEL_HEIGHT) / 2;

        this.rangeBox = new EditBox(this.font, panelX + 18, panelY + 34, 144, 18,
                Component.translatable("gui.hundred_years_war.supply.range.label"));
        // The length of "500" caps input at three characters.
        this.rangeBox.setMaxLength(String.valueOf(500).length());
        this.rangeBox.setValue(String.valueOf(this.initialRange));
        // The whole resulting string is checked on each edit. Typing "50" and then "0" gives
        // "500", which is accepted, while "0" alone or "501" is rejected and the previous text
        // stays. Empty text is allowed so the box can be cleared.
        this.rangeBox.setFilter(text -> {
            if (text.isEmpty()) {
                return true;
            }
            try {
                int value = Integer.parseInt(text);
                return value >= 1 && value <= 500;
            } catch (NumberFormatException ignored) {
                return false;
            }
        });
        this.addRenderableWidget(this.rangeBox);
        // Focus starts in the range box so typing goes straight into it.
        this.setInitialFocus(this.rangeBox);

        Button toggleRangeButton = Button.builder(this.getShowRangeMessage(), button -> {
            this.showRange = !this.showRange;
            button.setMessage(this.getShowRangeMessage());
        }).pos(panelX + 18, panelY + 66).size(144, 20).build();
        this.addRenderableWidget(toggleRangeButton);

        Button applyButton = Button.builder(Component.translatable("gui.hundred_years_war.common.apply"),
                button -> this.apply())
                .pos(panelX + 18, panelY + 94).size(68, 20).build();
        this.addRenderableWidget(applyButton);

        Button cancelButton = Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"),
                button -> this.onClose())
                .pos(panelX + PANEL_WIDTH - 86, panelY + 94).size(68, 20).build();
        this.addRenderableWidget(cancelButton);
    }

    /**
     * 根据当前显示状态返回范围显示按钮的文字，隐藏时提示显示范围，显示时提示隐藏范围。
     *
     * @return 显示或隐藏补给范围的按钮文字
     */
    private Component getShowRangeMessage() {
        return Component.translatable(this.showRange
                ? "gui.hundred_years_war.supply.hide_range"
                : "gui.hundred_years_war.supply.show_range");
    }

    /**
     * 验证当前输入范围是否有效，有效时发送补给范围设置包并关闭此界面，无效时留在原界面等待修正。
     */
    private void apply() {
        Integer range = this.parseRange();
        if (range == null) {
            return;
        }
        ClientPacketHandler.sendSupplyRangeConfigPacket(this.blockPos, range, this.showRange);
        this.onClose();
    }

    /**
     * 从输入框中解析补给范围，只接受完整的数字并限制在客户端界面可确认的范围内，无法解析时返回空。
     *
     * @return 合法补给范围，解析失败或超出范围时返回空
     */
    private Integer parseRange() {
        try {
            // Empty text throws here and becomes null, the same as any value outside 1 to 500.
            int range = Integer.parseInt(this.rangeBox.getValue());
            if (range < 1 || range > 500) {
                return null;
            }
            return range;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * 绘制界面背景、边框、标题、范围说明、输入框和按钮，让用户能看到可填写的有效数值。
     *
     * @param graphics 界面绘制对象，用于绘制背景、边框和文字
     * @param mouseX 鼠标指针横坐标，供按钮渲染位置提示使用
     * @param mouseY 鼠标指针纵坐标，供按钮渲染位置提示使用
     * @param delta 渲染插值比例，供按钮动画刷新使用
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        this.renderBackground(graphics, mouseX, mouseY, delta);

        int panelX = (this.width - PANEL_WIDTH) / 2;
        int panelY = (this.height - PANEL_HEIGHT) / 2;

        // A translucent body, then four one-pixel fills for the top, bottom, left and right edges
        // of the border.
        graphics.fill(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, 0xE0202020);
        graphics.fill(panelX, panelY, panelX + PANEL_WIDTH, panelY + 1, 0xFF707070);
        graphics.fill(panelX, panelY + PANEL_HEIGHT - 1, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, 0xFF707070);
        graphics.fill(panelX, panelY, panelX + 1, panelY + PANEL_HEIGHT, 0xFF707070);
        graphics.fill(panelX + PANEL_WIDTH - 1, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, 0xFF707070);

        // The title is centred on the full screen width, which matches the panel's centre because
        // the panel is centred too.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, panelY + 10, LABEL_COLOR);
        graphics.drawString(this.font, Component.translatable("gui.hundred_years_war.supply.range.label"),
                panelX + 18, panelY + 24, LABEL_COLOR, false);

        Component limitMessage = Component.translatable("gui.hundred_years_war.supply.range.limit",
            1,
            500);
        // parseRange runs every frame, so the limit hint turns red whenever the box is empty or
        // out of range, which is exactly when Apply would do nothing.
        graphics.drawString(this.font, limitMessage, panelX + 18, panelY + 55,
                this.parseRange() == null ? ERROR_COLOR : LABEL_COLOR, false);

        // Widgets are drawn after the panel so the box and buttons appear on top of it.
        super.render(graphics, mouseX, mouseY, delta);
    }

    /**
     * 关闭范围编辑界面后返回父界面。
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    /**
     * 标记此范围编辑界面不暂停游戏，只作为临时弹窗使用。
     *
     * @return 固定返回 false，表示打开时不暂停游戏
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
