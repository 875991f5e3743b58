/*
 * Shows a centred 240x250 team panel whose buttons depend on two things: whether the server's team
 * data has arrived, and whether the player belongs to a team. The constructor sets the loading
 * flag and asks ClientPacketHandler for data. onTeamDataUpdate later copies the packet into the
 * fields and, if this screen is still the client's field_1755, calls method_25423 so method_25426
 * lays the buttons out again. While loading, only a back button exists. Without a team there are
 * create and join buttons. With a team there are info, manage (owner or admin only) and leave
 * buttons. Sub-screens receive this instance so they can come back to it, but back and ESC go to
 * CustomUI.
 */
package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.network.packets.TeamInfoResponsePacket;

/**
 * 团队UI
 */
@Environment(EnvType.CLIENT)
public class TeamUI extends class_437 {
    // UI窗口尺寸
    private static final int WINDOW_WIDTH = 240;
    /**
     * Both the panel drawing in method_25394 and every button position are offsets from
     * leftPos/topPos plus these sizes, so changing them moves the whole layout together.
     */
    private static final int WINDOW_HEIGHT = 250;
    
    // UI窗口位置
    private int leftPos;
    /**
     * Recomputed on every layout pass from the current screen size. For example, a 480x330 GUI
     * gives leftPos (480-240)/2 = 120 and topPos (330-250)/2 = 40.
     */
    private int topPos;
    
    // 数据加载状态
    private boolean isLoading = true;
    
    // 团队信息
    private boolean isInTeam = false;
    private String teamName = "";
    /**
     * Stays null until a packet reporting a team arrives; openTeamInfoUI refuses to open when it
     * is still null.
     */
    private UUID teamUUID = null;
    private String teamOwnerName = "";
    private List<String> teamMembers = new ArrayList<>();
    private List<String> teamAdmins = new ArrayList<>();
    private List<String> pendingApplications = new ArrayList<>();
    
    // 按钮
    private CustomButton createTeamButton;
    private CustomButton joinTeamButton;
    private CustomButton manageTeamButton;
    private CustomButton teamInfoButton;
    private CustomButton leaveTeamButton;
    private CustomButton backButton;
    
    /**
     * The data request is sent from the constructor, so every new TeamUI starts in the loading
     * state and shows only the back button until onTeamDataUpdate runs.
     */
    public TeamUI() {
        super(class_2561.method_43471("ui.hundred_years_war.teams_ui"));
        // 请求团队数据
        requestTeamData();
    }
    
    /**
     * 请求团队数据
     */
    private void requestTeamData() {
        isLoading = true;
        ClientPacketHandler.requestTeamData();
    }
    
    /**
     * 处理服务器返回的团队数据
     */
    public void onTeamDataUpdate(TeamInfoResponsePacket packet) {
        // Cleared before the layout is rebuilt, so method_25426 takes the team or no-team branch
        // instead of the loading branch.
        isLoading = false;
        isInTeam = packet.isInTeam();
        
        // When the packet reports no team, the previous team fields are left as they were; only
        // isInTeam decides which buttons and text appear.
        if (isInTeam) {
            teamName = packet.getTeamName();
            teamUUID = packet.getTeamUUID();
            teamOwnerName = packet.getTeamOwnerName();
            teamMembers = packet.getTeamMembers();
            teamAdmins = packet.getTeamAdmins();
            pendingApplications = packet.getPendingApplications();
        }
        
        // 重新初始化按钮和布局
        if (field_22787 != null && field_22787.field_1755 == this) {
            // Rebuilds only when this screen is the one stored in field_22787.field_1755, so a
            // reply arriving while a sub-screen is open updates the fields without adding buttons
            // to a screen that is not shown.
            method_25423(field_22787, field_22789, field_22790);
        }
    }
    
    @Override
    protected void method_25426() {
        // Positions are recomputed and the old widgets removed on each call, so repeated layout
        // passes do not stack duplicate buttons.
        super.method_25426();
        
        // 计算UI位置
        this.leftPos = (this.field_22789 - WINDOW_WIDTH) / 2;
        this.topPos = (this.field_22790 - WINDOW_HEIGHT) / 2;
        
        // 清除所有子部件
        method_37067();
        
        // 根据加载状态和团队状态显示不同按钮
        if (isLoading) {
            // 加载中状态，只显示返回按钮
            backButton = new CustomButton(
                leftPos + WINDOW_WIDTH - 60 - 10,
                topPos + WINDOW_HEIGHT - 20 - 10,
                60,
                20,
                class_2561.method_43471("ui.hundred_years_war.back"),
                button -> method_25419()
            );
            method_37063(backButton);
            
            // Returning here skips the team buttons and the second back button added at the end of
            // the method.
            return;
        }
        
        // 创建一个按钮行
        int buttonY = topPos + 20 + 30;
        // Rows are 20 high with a 10-pixel gap: the first row sits at topPos+50, the next at
        // topPos+80, all centred with x = leftPos+120-60.
        int buttonWidth = 120;
        
        if (isInTeam) {
            // 已加入团队状态
            // 团队信息按钮
            teamInfoButton = new CustomButton(
                leftPos + WINDOW_WIDTH / 2 - buttonWidth / 2,
                buttonY,
                buttonWidth,
                20,
                class_2561.method_43471("ui.hundred_years_war.team_info"),
                button -> openTeamInfoUI()
            );
            method_37063(teamInfoButton);
            buttonY += 20 + 10;
            
            // 管理团队按钮（仅对团队所有者和管理员显示）
            if (this.teamOwnerName.equals(field_22787.field_1724.method_5477().getString()) || 
                this.teamAdmins.contains(field_22787.field_1724.method_5477().getString())) {
                // Permission is decided by comparing the player's name string with the owner name
                // and the admin list, so the manage button's presence depends on names matching
                // exactly.
                manageTeamButton = new CustomButton(
                    leftPos + WINDOW_WIDTH / 2 - buttonWidth / 2,
                    buttonY,
                    buttonWidth,
                    20,
                    class_2561.method_43471("ui.hundred_years_war.team_manage"),
                    button -> manageTeam()
                );
                method_37063(manageTeamButton);
                buttonY += 20 + 10;
            }
            
            // 离开团队按钮，固定在窗口底部
            buttonY = topPos + WINDOW_HEIGHT - 40 - 10 - 5;
            // Pinned at topPos+250-55 = topPos+195, which leaves 5 pixels above the back button's
            // top edge at topPos+220 whatever the number of rows above.
            leaveTeamButton = new CustomButton(
                leftPos + WINDOW_WIDTH / 2 - buttonWidth / 2,
                buttonY,
                buttonWidth,
                20,
                class_2561.method_43471("ui.hundred_years_war.team_leave"),
                button -> leaveTeam()
            );
            // 设置危险按钮样式（红色）
            leaveTeamButton.setColor(0xFFAA0000, 0xFFCC0000, 0xFF550000); // 深红色正常状态，红色悬停状态，深红色按下状态
            // Only this button gets custom colours; the rest keep CustomButton's defaults.
            method_37063(leaveTeamButton);
        } else {
            // 未加入团队状态
            // 创建团队按钮
            createTeamButton = new CustomButton(
                leftPos + WINDOW_WIDTH / 2 - buttonWidth / 2,
                buttonY,
                buttonWidth,
                20,
                class_2561.method_43471("ui.hundred_years_war.team_create"),
                button -> createTeam()
            );
            method_37063(createTeamButton);
            buttonY += 20 + 10;
            
            // 加入团队按钮
            joinTeamButton = new CustomButton(
                leftPos + WINDOW_WIDTH / 2 - buttonWidth / 2,
                buttonY,
                buttonWidth,
                20,
                class_2561.method_43471("ui.hundred_years_war.team_join"),
                button -> joinTeam()
            );
            method_37063(joinTeamButton);
        }
        
        // 返回按钮
        backButton = new CustomButton(
            leftPos + WINDOW_WIDTH - 60 - 10,
            topPos + WINDOW_HEIGHT - 20 - 10,
            60,
            20,
            class_2561.method_43471("ui.hundred_years_war.back"),
            button -> method_25419()
        );
        // Added in both branches once loading has finished; the loading branch adds its own copy
        // at the same spot.
        method_37063(backButton);
    }
    
    /**
     * 打开团队信息UI
     */
    private void openTeamInfoUI() {
        // The UUID comes only from a team packet, so a missing value is logged and nothing opens.
        System.out.println("打开团队信息UI: teamUUID=" + teamUUID + ", teamName=" + teamName);
        if (this.teamUUID == null) {
            System.out.println("错误: 团队UUID为空，无法打开团队信息UI");
            return;
        }
        class_310.method_1551().method_1507(new TeamInfoUI(this, this.teamUUID, this.teamName));
    }
    
    /**
     * 管理团队
     */
    private void manageTeam() {
        // The current lists are passed as held here; a later onTeamDataUpdate assigns new list
        // objects rather than changing those already handed over.
        class_310.method_1551().method_1507(new TeamManageUI(this, teamUUID, teamName, teamOwnerName, teamMembers, teamAdmins, pendingApplications));
    }
    
    /**
     * 离开团队
     */
    private void leaveTeam() {
        // 显示确认对话框
        field_22787.method_1507(new CustomConfirmScreen(
                this,
                class_2561.method_43471("ui.hundred_years_war.confirm"),
                class_2561.method_43471("ui.hundred_years_war.leave_team_confirm"),
                confirmed -> {
                    if (confirmed) {
                        // Confirming sends the leave request and a fresh data request and returns
                        // to this screen, which rebuilds itself when the response arrives.
                        ClientPacketHandler.requestLeaveTeam(teamUUID);
                        
                        // 刷新团队数据
                        requestTeamData();
                        class_310.method_1551().method_1507(this);
                    } else {
                        // Cancelling returns to this screen without asking the server again, so
                        // the displayed team state is unchanged.
                        class_310.method_1551().method_1507(this);
                    }
                }
        ));
    }
    
    /**
     * 创建团队
     */
    private void createTeam() {
        class_310.method_1551().method_1507(new TeamCreateUI(this));
    }
    
    /**
     * 加入团队
     */
    private void joinTeam() {
        class_310.method_1551().method_1507(new TeamJoinUI(this));
    }
    
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 背景
        guiGraphics.method_25294(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, UIStyle.WINDOW_BACKGROUND_COLOR);
        
        // 边框
        guiGraphics.method_25294(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + 1, UIStyle.WINDOW_BORDER_COLOR); // 上边
        // Each border side is a 1-pixel filled rectangle along one edge of the panel, drawn after
        // the translucent background.
        guiGraphics.method_25294(leftPos, topPos + WINDOW_HEIGHT - 1, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, UIStyle.WINDOW_BORDER_COLOR); // 下边
        guiGraphics.method_25294(leftPos, topPos, leftPos + 1, topPos + WINDOW_HEIGHT, UIStyle.WINDOW_BORDER_COLOR); // 左边
        guiGraphics.method_25294(leftPos + WINDOW_WIDTH - 1, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, UIStyle.WINDOW_BORDER_COLOR); // 右边
        
        // 标题
        guiGraphics.method_27534(field_22793, field_22785, leftPos + WINDOW_WIDTH / 2, topPos + 10, UIStyle.WINDOW_TITLE_COLOR);
        
        // The status line is chosen in the same order as the layout branches: loading first, then
        // in-team (team name), then no-team text.
        if (isLoading) {
            // 加载中状态
            guiGraphics.method_27534(field_22793, class_2561.method_43471("ui.hundred_years_war.loading"), 
                    leftPos + WINDOW_WIDTH / 2, topPos + WINDOW_HEIGHT / 2 - 10, 0xFFFFFF);
        } else if (isInTeam) {
            // 已加入团队状态
            guiGraphics.method_27534(field_22793, class_2561.method_43470(teamName), 
                    leftPos + WINDOW_WIDTH / 2, topPos + 20, 0xFFFFFF);
        } else {
            // 未加入团队状态
            guiGraphics.method_27534(field_22793, class_2561.method_43471("ui.hundred_years_war.no_team"), 
                    leftPos + WINDOW_WIDTH / 2, topPos + 20, 0xFFFFFF);
        }
        
        // Called last so the buttons are painted over the panel background and text.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC键
            this.method_25419();
            // Returning true marks the key as handled so the inherited handler does not also react
            // to ESC.
            return true;
        }
        
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Both the back button and ESC end up here, so leaving always opens a fresh CustomUI
        // rather than a previous screen.
        class_310.method_1551().method_1507(new CustomUI());
    }
}
