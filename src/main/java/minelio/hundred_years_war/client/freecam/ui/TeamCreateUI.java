/*
 * Shows a centered window with a team-name field and create and cancel buttons. It checks the
 * trimmed name locally, then sends a create request to the server through ClientPacketHandler.
 * While the request is pending, isWaitingResponse blocks Enter and the create button is disabled.
 * onTeamCreateResponse clears that state and either returns to the parent screen or shows the
 * error the server reported. errorMessage holds a translation key, which render wraps and draws
 * below the field, followed by the loading text while waiting.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.TeamCreateResponsePacket;

/**
 * 团队创建界面
 * 提供创建新团队的输入界面
 */
public class TeamCreateUI extends Screen {

    private static final int WINDOW_WIDTH = 220;
    private static final int WINDOW_HEIGHT = 180;

    private final Screen parentScreen;

    private int leftPos;
    private int topPos;

    // UI组件
    private EditBox teamNameField;
    private CustomButton createButton;
    private CustomButton cancelButton;

    /**
     * Translation key of the current error, not display text; an empty value means no error is
     * drawn.
     */
    private String errorMessage = "";
    /**
     * True from a sent request until onTeamCreateResponse runs; it gates Enter and the loading
     * text.
     */
    private boolean isWaitingResponse = false;

    public TeamCreateUI(Screen parent) {
        super(Component.translatable("ui.hundred_years_war.team_create_ui"));
        this.parentScreen = parent;
    }

    @Override
    protected void init() {
        super.init();

        // 计算界面位置，使其居中
        this.leftPos = (this.width - WINDOW_WIDTH) / 2;
        // Centering example: on a 420-wide screen, leftPos is (420 - 220) / 2 = 100.
        this.topPos = (this.height - WINDOW_HEIGHT) / 2;

        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);
        int bottomY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);

        // 在标签下方留少量间距，避免重叠
        int fieldY = contentTop + 14;
        // Two 60-wide buttons with a 6-pixel gap span 126 pixels, so starting 63 pixels left of
        // the window's middle centers the pair: for leftPos 100 the middle is 210, and the buttons
        // cover 147–207 and 213–273.
        int buttonsLeft = leftPos + WINDOW_WIDTH / 2 - 60 - 3;

        // 团队名称输入框
        this.teamNameField = new EditBox(this.font, contentLeft, fieldY,
                contentRight - contentLeft, 20, Component.literal(""));
        // Input is capped at 20 characters, the same upper bound that createTeam checks.
        this.teamNameField.setMaxLength(20);
        this.addRenderableWidget(this.teamNameField);
        this.setInitialFocus(this.teamNameField);

        // 创建按钮（底部居中）
        this.createButton = new CustomButton(buttonsLeft, bottomY, 60, 20, Component.translatable("ui.hundred_years_war.create"), button -> createTeam());
        this.addRenderableWidget(this.createButton);

        // 取消按钮
        this.cancelButton = new CustomButton(buttonsLeft + 60 + 6, bottomY, 60, 20, Component.translatable("ui.hundred_years_war.cancel"), button -> onClose());
        this.addRenderableWidget(this.cancelButton);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        this.renderBackground(context, mouseX, mouseY, delta);

        // 统一窗口样式
        UIStyle.drawStandardWindow(context, this.font, this.title, this.leftPos, this.topPos, WINDOW_WIDTH, WINDOW_HEIGHT);

        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);

        int y = contentTop + 40; // 提示信息位于标签与输入框下方
        int wrapWidth = contentRight - contentLeft;

        // 绘制标签
        UIStyle.drawString(context, this.font, Component.translatable("ui.hundred_years_war.team_name"),
            contentLeft, contentTop, 0xFFF0F0F0);


        // 绘制错误信息
        if (!errorMessage.isEmpty()) {
            // Each wrapped error line is centered, and y advances by one line height so the
            // loading text lands below the last line.
            List<FormattedCharSequence> errorLines = this.font.split(Component.translatable(errorMessage), wrapWidth);
            for (FormattedCharSequence line : errorLines) {
                context.drawCenteredString(this.font, line, this.leftPos + WINDOW_WIDTH / 2, y, 0xFFFF5555);
                y += this.font.lineHeight;
            }
        }

        // 绘制等待响应消息
        if (isWaitingResponse) {
            List<FormattedCharSequence> loadingLines = this.font.split(Component.translatable("ui.hundred_years_war.loading"), wrapWidth);
            for (FormattedCharSequence line : loadingLines) {
                context.drawCenteredString(this.font, line, this.leftPos + WINDOW_WIDTH / 2, y, 0xFFF0F0F0);
                y += this.font.lineHeight;
            }
        }

        // Called last so the field and buttons paint over the window drawn above.
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // ESC键关闭界面
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // 回车键创建团队
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !isWaitingResponse) {
            // Enter is ignored while a request is pending, so repeated presses send no second
            // request before the response.
            createTeam();
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * 创建团队
     */
    private void createTeam() {
        // Surrounding spaces don't count toward the length: "  ab " trims to "ab", length 2, and
        // is rejected as too short.
        String teamName = teamNameField.getValue().trim();

        // 验证输入
        if (teamName.isEmpty()) {
            errorMessage = "message.hundred_years_war.team_name_empty";
            return;
        }

        if (teamName.length() < 3) {
            errorMessage = "message.hundred_years_war.team_name_too_short";
            return;
        }

        if (teamName.length() > 20) {
            errorMessage = "message.hundred_years_war.team_name_too_long";
            return;
        }

        // 设置等待响应状态
        isWaitingResponse = true;
        // The button is disabled and the old error cleared before the request is sent, so the next
        // frame shows only the loading text.
        createButton.active = false;
        errorMessage = "";

        // 发送创建团队请求到服务器
        ClientPacketHandler.requestCreateTeam(teamName);
    }

    /**
     * 处理团队创建响应
     */
    public void onTeamCreateResponse(TeamCreateResponsePacket packet) {
        // Input is re-enabled whatever the outcome, so a failed attempt can be retried.
        isWaitingResponse = false;
        createButton.active = true;

        // On failure, the packet's message is appended to the mod's message key prefix, so the
        // text translates only if the server sends a key suffix.
        if (packet.isSuccess()) {
            // 创建成功，关闭界面
            Minecraft.getInstance().setScreen(parentScreen);
        } else {
            // 创建失败，显示错误信息
            errorMessage = "message.hundred_years_war." + packet.getMessage();
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent screen rather than closing to the game; a successful create ends
        // here too.
        Minecraft.getInstance().setScreen(parentScreen);
    }
}
