/*
 * Client screen for creating a team: the user types a name, the screen checks its length locally
 * and, if it passes, sends a create request through ClientPacketHandler and waits. While it waits,
 * field_22763 on the create button is false, Enter does not submit, and a loading line is drawn.
 * onTeamCreateResponse ends the wait: on success it switches back to parentScreen, and on failure
 * it shows the server's message as a translation key. Cancel, ESC and a successful response all
 * return to parentScreen.
 */
package minelio.hundred_years_war.freecam.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.network.packets.TeamCreateResponsePacket;

@Environment(EnvType.CLIENT)
public class TeamCreateUI extends class_437 {
    private static final int WINDOW_WIDTH = 220;
    private static final int WINDOW_HEIGHT = 180;

    private final class_437 parentScreen;
    private int leftPos, topPos;
    private class_342 teamNameField;
    private CustomButton createButton;
    private CustomButton cancelButton;
    /**
     * Holds a translation key, not display text; an empty string means no error is drawn.
     */
    private String errorMessage = "";
    /**
     * True from a valid submit until onTeamCreateResponse runs; while it is set, Enter does not
     * submit again.
     */
    private boolean isWaitingResponse = false;

    public TeamCreateUI(class_437 parentScreen) {
        super(class_2561.method_43471("ui.hundred_years_war.team_create_ui"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Centres the 220x180 window; on a 480-wide screen leftPos is 130.
        this.leftPos = (this.field_22789 - WINDOW_WIDTH) / 2;
        this.topPos = (this.field_22790 - WINDOW_HEIGHT) / 2;

        // 创建队名输入框
        this.teamNameField = new class_342(this.field_22793,
                this.leftPos + 20, this.topPos + 20 + 30,
                WINDOW_WIDTH - 40, 20,
                class_2561.method_43470(""));
        // Typing stops at 20 characters, the same upper bound createTeam checks.
        this.teamNameField.method_1880(20);
        this.method_37063(this.teamNameField);
        this.method_48265(this.teamNameField);

        // 创建创建按钮
        this.createButton = new CustomButton(
                this.leftPos + WINDOW_WIDTH / 2 - 60 - 5,
                this.topPos + WINDOW_HEIGHT - 20 - 10,
                60, 20,
                class_2561.method_43471("ui.hundred_years_war.create"),
                button -> createTeam()
        );

        // Create sits at leftPos + 45 and cancel at leftPos + 115, each 60 wide, so both are 5
        // pixels from the window's centre line at leftPos + 110, and 30 pixels above the bottom.
        this.method_37063(this.createButton);

        // 创建取消按钮
        this.cancelButton = new CustomButton(
                this.leftPos + WINDOW_WIDTH / 2 + 5,
                this.topPos + WINDOW_HEIGHT - 20 - 10,
                60, 20,
                class_2561.method_43471("ui.hundred_years_war.cancel"),
                button -> method_25419()
        );

        this.method_37063(this.cancelButton);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 绘制背景
        guiGraphics.method_25294(this.leftPos, this.topPos,
                this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xC0000000);

        // 绘制边框
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + 1, 0xFFFFFFFF);
        guiGraphics.method_25294(this.leftPos, this.topPos + WINDOW_HEIGHT - 1, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF);
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + 1, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF);
        guiGraphics.method_25294(this.leftPos + WINDOW_WIDTH - 1, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF);

        // 绘制标题
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.leftPos + WINDOW_WIDTH/2, this.topPos + 10, 0xFFFFFF);

        // 绘制队名标签
        class_2561 teamNameLabel = class_2561.method_43471("ui.hundred_years_war.team_name");
        guiGraphics.method_27535(this.field_22793, teamNameLabel,
                this.leftPos + 20, this.topPos + 20 + 15, 0xFFFFFF);

        // 绘制错误信息
        if (!errorMessage.isEmpty()) {
            // Error and loading text share the spot at topPos + 80; createTeam clears the error
            // when it starts waiting, so after a valid submit only the loading line shows.
            guiGraphics.method_27534(this.field_22793,
                    class_2561.method_43471(errorMessage),
                    this.leftPos + WINDOW_WIDTH/2, this.topPos + 20 + 60, 0xFFFF5555);
        }

        // 绘制加载中信息
        if (isWaitingResponse) {
            guiGraphics.method_27534(this.field_22793,
                    class_2561.method_43471("ui.hundred_years_war.loading"),
                    this.leftPos + WINDOW_WIDTH/2, this.topPos + 20 + 60, 0xFFFFFF);
        }

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            method_25419();
            return true;
        }
        // Keys 257 and 335 both submit; while a reply is pending they fall through to super
        // instead of submitting again.
        if ((keyCode == 257 || keyCode == 335) && !isWaitingResponse) { // Enter
            createTeam();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void createTeam() {
        // Spaces at either end are dropped before the checks, so "  ab " becomes "ab", length 2,
        // and fails as too short.
        String teamName = teamNameField.method_1882().trim();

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

        // Only a name of 3 to 20 characters after trimming gets here; the failed checks above
        // leave the waiting flag and the button as they were.
        isWaitingResponse = true;
        createButton.field_22763 = false;
        errorMessage = "";

        // 向服务器发送创建团队的请求
        ClientPacketHandler.requestCreateTeam(teamName);
    }

    /**
     * Turns submission back on whatever the outcome, then either leaves the screen or builds an
     * error key by appending the packet's message to the message prefix.
     */
    public void onTeamCreateResponse(TeamCreateResponsePacket packet) {
        isWaitingResponse = false;
        createButton.field_22763 = true;

        if (packet.isSuccess()) {
            // 创建成功，返回到上一级界面
            class_310.method_1551().method_1507(parentScreen);
        } else {
            // 创建失败，显示错误信息
            errorMessage = "message.hundred_years_war." + packet.getMessage();
        }
    }

    @Override
    public void method_25419() {
        // 返回到上一级界面
        class_310.method_1551().method_1507(parentScreen);
    }
}
