/*
 * Shows the player's team menu. The constructor asks the server for team data, and until a reply
 * or a cached copy arrives the screen shows only a loading message and a back button.
 * onTeamDataUpdate copies the reply into the fields and, when this screen is the one on display,
 * reruns init so the buttons match the new state. A player in a team gets info and leave buttons,
 * plus a manage button when their name is the owner's or in the admin list; other players get
 * create and join buttons. Sub-screens receive this instance as their parent, and closing always
 * opens CustomUI rather than returning to the game.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.TeamInfoResponsePacket;

/**
 * 团队UI (按钮布局)
 */
public class TeamUI extends Screen {

    /**
     * Fixed window size in GUI-scaled pixels; init centres it on the current screen size.
     */
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;
    private int leftPos;
    private int topPos;

    // 团队数据
    private boolean isLoading = true;
    /**
     * Picks which button set init builds. The team fields below are overwritten only when a reply
     * says the player is in a team, and they are read only through the in-team buttons.
     */
    private boolean isInTeam = false;
    private String teamName = "";
    private UUID teamUUID = null; // 保存团队UUID
    private String teamOwnerName = "";
    private List<String> teamMembers = new ArrayList<>();
    private List<String> teamAdmins = new ArrayList<>();
    private List<String> pendingApplications = new ArrayList<>();

    // Widget 引用
    private CustomButton createTeamButton;
    private CustomButton joinTeamButton;
    private CustomButton manageTeamButton;
    private CustomButton teamInfoButton;
    private CustomButton leaveTeamButton;
    private CustomButton backButton;

    /**
     * The request goes out as soon as the screen object is built, before it is shown, so isLoading
     * starts true.
     */
    public TeamUI() {
        super(Component.translatable("ui.hundred_years_war.teams_ui"));

        // 请求团队数据
        requestTeamData();
    }

    private void requestTeamData() {
        isLoading = true;
        ClientPacketHandler.requestTeamData();
    }

    /**
     * 收到数据包后调用 - 更新数据并在当前界面显示时刷新
     */
    public void onTeamDataUpdate(TeamInfoResponsePacket packet) {
        // Clearing the loading flag first matters: init checks it, and without this the
        // cached-data branch would call back here again and again.
        this.isLoading = false;
        this.isInTeam = packet.isInTeam();
        if (this.isInTeam) {
            this.teamName = packet.getTeamName();
            this.teamUUID = packet.getTeamUUID(); // 保存团队UUID
            this.teamOwnerName = packet.getTeamOwnerName();
            this.teamMembers = packet.getTeamMembers();
            this.teamAdmins = packet.getTeamAdmins();
            this.pendingApplications = packet.getPendingApplications();
        }
        // 数据填充后刷新界面
        if (this.minecraft != null && this.minecraft.screen == this) {
            // Rebuilds the widgets through the public init, which calls init() again. When a child
            // screen is on display the rebuild is skipped, and the layout is built once this
            // screen is set again.
            init(this.minecraft, this.width, this.height);
        }
    }

    /**
     * 被 setScreen() 调用 - 初始化界面
     */
    @Override
    protected void init() {
        super.init();


        // 加载中时优先使用缓存的团队数据
        if (isLoading) {
            // Cached data is used only while still loading, so the screen can draw at once instead
            // of waiting for the server's reply.
            TeamInfoResponsePacket cachedTeamData = ClientPacketHandler.getLatestTeamData();
            if (cachedTeamData != null) {
                onTeamDataUpdate(cachedTeamData);
                // onTeamDataUpdate has already rerun init with the loaded data when this is the
                // current screen, so returning here avoids laying the widgets out a second time.
                return;
            }
        }

        // Centres the window. For example, a 480x300 scaled screen gives leftPos (480-240)/2 = 120
        // and topPos (300-250)/2 = 25.
        leftPos = (this.width - WINDOW_WIDTH) / 2;
        topPos = (this.height - WINDOW_HEIGHT) / 2;
        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);
        int buttonY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);

        int buttonWidth = 120;
        // Centres the 120-wide button in the 240-wide window: leftPos + 120 - 60 = leftPos + 60.
        int buttonX = leftPos + (WINDOW_WIDTH / 2) - (buttonWidth / 2);
        int firstButtonY = contentTop + 18; // 标题文字下方

        // 必须在 addRenderableWidget 之前调用 clearWidgets()
        this.clearWidgets();

        // While loading, only the back button exists, so no team action can run before the data is
        // known.
        if (isLoading) {
            // 加载中只显示返回按钮
            backButton = new CustomButton(contentRight - 60, buttonY, 60, 20,
                    Component.translatable("ui.hundred_years_war.back"), (b) -> onClose());
            this.addRenderableWidget(backButton);
            return;
        }

        if (isInTeam) {
            // 查看团队信息按钮
            teamInfoButton = new CustomButton(buttonX, firstButtonY, buttonWidth, 20,
                    Component.translatable("ui.hundred_years_war.team_info"), (b) -> openTeamInfoUI());
            this.addRenderableWidget(teamInfoButton);

            // 团队管理按钮 (群主和管理员可见)
            if (teamOwnerName.equals(minecraft.player.getName().getString()) ||
                    teamAdmins.contains(minecraft.player.getName().getString())) {
                // The second button sits 28 px below the first, which is its 20 px height plus an
                // 8 px gap. Visibility is decided by comparing the local player's name string with
                // the owner name and the admin list.
                manageTeamButton = new CustomButton(buttonX, firstButtonY + 20 + 8, buttonWidth, 20,
                        Component.translatable("ui.hundred_years_war.team_manage"), (b) -> manageTeam());
                this.addRenderableWidget(manageTeamButton);
            }

            // 退出团队按钮 (左下角)
            leaveTeamButton = new CustomButton(contentLeft, buttonY, 60, 20,
                    Component.translatable("ui.hundred_years_war.team_leave"), (b) -> leaveTeam());
            // 危险按钮 - 红色到深红渐变
            leaveTeamButton.setColor(0xFFAA0000, 0xFFCC0000, 0xFF550000);
            this.addRenderableWidget(leaveTeamButton);
        } else {
            // 创建团队按钮
            createTeamButton = new CustomButton(buttonX, firstButtonY, buttonWidth, 20,
                    Component.translatable("ui.hundred_years_war.team_create"), (b) -> createTeam());
            this.addRenderableWidget(createTeamButton);

            // 加入团队按钮
            joinTeamButton = new CustomButton(buttonX, firstButtonY + 20 + 8, buttonWidth, 20,
                    Component.translatable("ui.hundred_years_war.team_join"), (b) -> joinTeam());
            this.addRenderableWidget(joinTeamButton);
        }

        // 返回按钮 (右下角)
        backButton = new CustomButton(contentRight - 60, buttonY, 60, 20,
                Component.translatable("ui.hundred_years_war.back"), (b) -> onClose());
        this.addRenderableWidget(backButton);
    }

    private void openTeamInfoUI() {
        // 打开团队信息UI
        System.out.println("打开团队信息UI: teamUUID=" + teamUUID + ", teamName=" + teamName);
        // Only the info screen is guarded against a missing UUID; the error is printed and the
        // click does nothing.
        if (teamUUID == null) {
            System.out.println("错误: 团队UUID为空，无法打开团队信息UI");
            return;
        }
        Minecraft.getInstance().setScreen(new TeamInfoUI(this, teamUUID, teamName));
    }

    /**
     * Hands the stored lists and this screen as parent to the management screen, which returns
     * here.
     */
    private void manageTeam() {
        // 打开团队管理界面
        Minecraft.getInstance().setScreen(new TeamManageUI(this, teamUUID, teamName, teamOwnerName, teamMembers, teamAdmins, pendingApplications));
    }

    private void leaveTeam() {
        // 确认退出团队
        this.minecraft.setScreen(new CustomConfirmScreen(
                this,
                Component.translatable("ui.hundred_years_war.confirm"),
                Component.translatable("ui.hundred_years_war.leave_team_confirm"),
                (confirmed) -> {
                    if (confirmed) {
                        // Clicking confirm sends the leave request, sets loading again and returns
                        // to this screen; the layout is rebuilt once the reply arrives.
                        ClientPacketHandler.requestLeaveTeam(this.teamUUID);  // 传递teamUUID
                        requestTeamData();
                        Minecraft.getInstance().setScreen(this);
                    } else {
                        // Cancelling just shows this screen again with its data unchanged.
                        Minecraft.getInstance().setScreen(this);
                    }
                }
        ));
    }

    private void createTeam() {
        // 打开创建团队界面
        Minecraft.getInstance().setScreen(new TeamCreateUI(this));
    }

    private void joinTeam() {
        // 打开加入团队界面
        Minecraft.getInstance().setScreen(new TeamJoinUI(this));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Drawing order is background, then window frame, then text, then super.render, so the
        // buttons end up drawn on top of the window.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTicks);

        // 绘制窗口
        UIStyle.drawStandardWindow(guiGraphics, this.font, this.title, leftPos, topPos, WINDOW_WIDTH, WINDOW_HEIGHT);

        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);
        int contentWidth = contentRight - contentLeft;
        int buttonY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);

        // 显示团队信息
        if (isLoading) {
            // The loading text is centred vertically between the title area and the bottom
            // buttons. For example, contentTop 45 and buttonY 245 give y = 45 + 100 = 145.
            guiGraphics.drawCenteredString(this.font, Component.translatable("ui.hundred_years_war.loading"),
                    leftPos + WINDOW_WIDTH / 2, contentTop + (buttonY - contentTop) / 2, 0xFFF0F0F0);
        } else if (isInTeam) {
            // contentWidth is passed as the clip width so a long team name stays inside the window
            // frame.
            UIStyle.drawScrollingClippedCenteredString(guiGraphics, this.font, Component.literal(teamName),
                    leftPos + WINDOW_WIDTH / 2, contentTop, contentWidth, 0xFFF0F0F0, 0.85f);
        } else {
            UIStyle.drawScrollingClippedCenteredString(guiGraphics, this.font, Component.translatable("ui.hundred_years_war.no_team"),
                    leftPos + WINDOW_WIDTH / 2, contentTop, contentWidth, 0xFFF0F0F0, 0.85f);
        }

        super.render(guiGraphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The escape key is sent to onClose instead of the default handling, so it leads back to
        // CustomUI rather than closing every screen.
        if (keyCode == 256) { // ESC
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(new CustomUI());
    }
}
