package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.network.packets.TeamListResponsePacket;
import minelio.hundred_years_war.utils.RelationSystem;

/**
 * 团队加入UI类
 */
@Environment(EnvType.CLIENT)
public class TeamJoinUI extends class_437 {
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;
    private static final int SEARCH_BOX_HEIGHT = 20;
    private static final int TEAM_ITEM_HEIGHT = 24;
    /**
     * 150 px at 24 px per row fits six full rows plus part of a seventh.
     */
    private static final int TEAM_LIST_HEIGHT = 150;
    
    private final class_437 parentScreen;
    
    private int leftPos;
    private int topPos;
    
    private class_342 searchBox;
    private TeamListWidget teamListWidget;
    private CustomButton cancelButton;
    
    /**
     * Set only when sending a join request throws; drawn in red near the bottom of the window.
     */
    private String errorMessage = "";
    
    // 搜索框文本
    private String searchText = "";
    
    // 所有团队数据，用于搜索过滤
    private List<TeamInfo> allTeams = new ArrayList<>();
    
    // 过滤后的团队列表
    private List<TeamInfo> filteredTeams = new ArrayList<>();
    
    /**
     * Immutable snapshot of one team, built either from a TeamListResponsePacket entry or in
     * addMockTeams.
     */
    @Environment(EnvType.CLIENT)
    public static class TeamInfo {
        private final UUID teamUUID;
        private final String teamName;
        private final int memberCount;
        private final String ownerName;
        private final RelationSystem.RelationType relation;
        
        public TeamInfo(UUID teamUUID, String teamName, int memberCount, String ownerName, RelationSystem.RelationType relation) {
            this.teamUUID = teamUUID;
            this.teamName = teamName;
            this.memberCount = memberCount;
            this.ownerName = ownerName;
            this.relation = relation;
        }
        
        public UUID getTeamUUID() {
            return teamUUID;
        }
        
        public String getTeamName() {
            return teamName;
        }
        
        public int getMemberCount() {
            return memberCount;
        }
        
        public String getOwnerName() {
            return ownerName;
        }
        
        public RelationSystem.RelationType getRelation() {
            return relation;
        }
    }
    
    /**
     * 构造函数
     */
    public TeamJoinUI(class_437 parentScreen) {
        super(class_2561.method_43471("ui.hundred_years_war.team_join_ui"));
        this.parentScreen = parentScreen;
        
        // 请求团队列表数据
        ClientPacketHandler.requestTeamList();
    }
    
    /**
     * 当团队列表数据更新时调用
     * 
     * @param packet 团队列表响应数据包
     */
    public void onTeamListUpdate(TeamListResponsePacket packet) {
        // 打印接收到的数据信息
        System.out.println("TeamJoinUI收到团队列表数据包，团队数量: " + packet.getTeams().size());
        
        // 更新数据
        allTeams.clear();
        // Rebuilt from scratch on every packet in the map's iteration order, which also discards
        // any mock teams added earlier.
        for (Map.Entry<UUID, TeamListResponsePacket.TeamInfo> entry : packet.getTeams().entrySet()) {
            UUID teamUUID = entry.getKey();
            TeamListResponsePacket.TeamInfo teamInfo = entry.getValue();
            allTeams.add(new TeamInfo(
                teamUUID,
                teamInfo.getTeamName(),
                teamInfo.getMemberCount(),
                teamInfo.getOwnerName(),
                teamInfo.getRelation()
            ));
        }
        
        // 如果UI已完全初始化，更新显示
        if (searchBox != null && teamListWidget != null) {
            // Before method_25426 has built the widgets, the data is only stored here.
            updateFilteredTeams();
            teamListWidget.method_25307(0);
        }
    }

    private void updateFilteredTeams() {
        // 如果searchBox为空，可能因为init方法尚未被调用
        if (searchBox == null) {
            System.out.println("警告: updateFilteredTeams() 被调用但searchBox为空");
            return;
        }
        
        // Case-insensitive substring match on team name only; owner and relation are not searched.
        String searchText = searchBox.method_1882().toLowerCase();
        System.out.println("更新过滤团队列表: 搜索文本=" + searchText + ", 当前所有团队数量=" + allTeams.size());
        
        filteredTeams.clear();
        
        if (searchText.isEmpty()) {
            filteredTeams.addAll(allTeams);
        } else {
            for (TeamInfo team : allTeams) {
                if (team.teamName.toLowerCase().contains(searchText)) {
                    filteredTeams.add(team);
                }
            }
        }

        System.out.println("过滤后团队数量: " + filteredTeams.size());
        
        // 重新填充列表
        updateTeamList();
    }
    
    private void updateTeamList() {
        // 如果teamListWidget为空，可能因为init方法尚未被调用
        if (teamListWidget == null) {
            return;
        }
        
        // 清空当前列表
        teamListWidget.method_25339();
        
        // 添加过滤后的团队
        for (TeamInfo team : filteredTeams) {
            TeamListEntry entry = new TeamListEntry(
                team.teamName,
                team.teamUUID,
                teamListWidget
            );
            entry.setButtonText(class_2561.method_43471("button.hundred_years_war.join"));
            // Each handler captures its own team's UUID. setButtonClickHandler rebuilds the button
            // but keeps the text set just above.
            entry.setButtonClickHandler(() -> joinTeam(team.teamUUID));
            teamListWidget.method_25321(entry);
        }
        
        // 重置滚动位置
        teamListWidget.method_25307(0);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        // 将字符输入传递给搜索框
        if (searchBox.method_25400(codePoint, modifiers)) {
            updateFilteredTeams();
            return true;
        }
        return super.method_25400(codePoint, modifiers);
    }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 先检查搜索框是否处理了按键（包括退格键）
        if (searchBox.method_25404(keyCode, scanCode, modifiers)) {
            updateFilteredTeams();
            return true;
        }
        
        // ESC键关闭界面
        if (keyCode == 256) { // 256是ESC键的keyCode
            method_25419();
            return true;
        }
        
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        // 计算窗口位置，使其居中
        this.leftPos = (this.field_22789 - WINDOW_WIDTH) / 2;
        this.topPos = (this.field_22790 - WINDOW_HEIGHT) / 2;
        
        // 添加搜索框
        this.searchBox = new class_342(
            this.field_22793,
            this.leftPos + 10,
            this.topPos + 20 + 15,
            WINDOW_WIDTH - 20,
            SEARCH_BOX_HEIGHT,
            class_2561.method_43471("ui.hundred_years_war.search")
        );
        searchBox.method_1880(50); // 最大长度50
        searchBox.method_1858(true); // 绘制背景边框
        searchBox.method_1862(true); // 可见
        searchBox.method_1868(0xFFFFFF); // 白色文本
        
        // 设置搜索框初始值
        searchBox.method_1852(searchText);
        
        searchBox.method_1863(this::onSearchTextChanged);
        this.method_37063(searchBox);
        
        // 创建团队列表 - 从搜索框下方开始
        int teamListTop = this.topPos + 20 + 15 + SEARCH_BOX_HEIGHT + 5;
        int teamListBottom = teamListTop + TEAM_LIST_HEIGHT;
        this.teamListWidget = new TeamListWidget(
            this.field_22787,
            220, // 宽度
            TEAM_LIST_HEIGHT, // 高度 (大约6个项目的高度)
            teamListTop, // 顶部位置
            teamListBottom, // 底部位置
            24 // 条目高度
        );
        this.teamListWidget.method_25333(this.leftPos + 10);
        // Registered through method_25429, unlike the other widgets; method_25394 draws the list
        // itself before calling super.
        this.method_25429(teamListWidget);
        
        // 添加取消按钮 - 位于窗口底部
        this.cancelButton = new CustomButton(
            this.leftPos + WINDOW_WIDTH / 2 - 40,
            this.topPos + WINDOW_HEIGHT - 20 - 20,
            80,
            20,
            class_2561.method_43471("button.hundred_years_war.cancel"),
            button -> this.method_25419()
        );
        // The cancel button is 80 px wide, starting at leftPos + 80 so it is centred, and spans
        // topPos + 210 to +230.
        this.method_37063(cancelButton);
        
        // 清空团队列表
        allTeams.clear();
        // Every call starts empty; when a cached list exists, onTeamListUpdate refills it straight
        // away.
        filteredTeams.clear();
        
        // 请求团队列表数据
        ClientPacketHandler.requestTeamList();
        System.out.println("TeamJoinUI.init: 请求团队列表数据");
        
        // 如果已经有团队列表数据包，直接使用
        TeamListResponsePacket latestData = ClientPacketHandler.getLatestTeamListData();
        if (latestData != null) {
            System.out.println("TeamJoinUI.init: 使用已有的团队列表数据");
            onTeamListUpdate(latestData);
        }
        
        // 测试用：如果没有真实数据，添加一些模拟数据
        if (allTeams.isEmpty()) {
            // Reached when there is no cached packet or it held no teams. A later onTeamListUpdate
            // replaces these, because it clears allTeams first.
            System.out.println("TeamJoinUI.init: 添加模拟数据");
            addMockTeams();
        }
        
        // 如果过滤列表为空但有数据，明确更新列表
        if (filteredTeams.isEmpty() && !allTeams.isEmpty()) {
            // Also reached when the restored search text matches no team; all teams are then
            // listed until the text changes.
            filteredTeams.addAll(allTeams);
            updateTeamList();
        }
    }
    
    /**
     * 搜索文本改变时调用
     */
    private void onSearchTextChanged(String text) {
        searchText = text;
        updateFilteredTeams();
    }
    
    /**
     * 渲染UI
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 绘制窗口背景（半透明黑色）
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xC0000000);
        
        // 绘制窗口边框
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + 1, 0xFFFFFFFF); // 顶部
        guiGraphics.method_25294(this.leftPos, this.topPos + WINDOW_HEIGHT - 1, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 底部
        guiGraphics.method_25294(this.leftPos, this.topPos + 1, this.leftPos + 1, this.topPos + WINDOW_HEIGHT - 1, 0xFFFFFFFF); // 左侧
        guiGraphics.method_25294(this.leftPos + WINDOW_WIDTH - 1, this.topPos + 1, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT - 1, 0xFFFFFFFF); // 右侧
        
        // 绘制标题
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.leftPos + WINDOW_WIDTH / 2, this.topPos + 10, 0xFFFFFF);
        
        // 绘制搜索框标签
        guiGraphics.method_27535(this.field_22793, class_2561.method_43471("ui.hundred_years_war.search_team"), this.leftPos + 10, this.topPos + 20, 0xFFFFFF);
        
        // 绘制错误消息
        if (!errorMessage.isEmpty()) {
            guiGraphics.method_27535(this.field_22793, class_2561.method_43470(errorMessage), this.leftPos + 10, this.topPos + WINDOW_HEIGHT - 20 - 10, 0xFF5555);
        }
        
        // 如果没有团队列表，显示提示
        if (filteredTeams.isEmpty()) {
            // Placed at topPos + 110, inside the list area, which is drawn afterwards on top of
            // it.
            guiGraphics.method_27534(
                this.field_22793, 
                class_2561.method_43471("ui.hundred_years_war.no_teams_found"), 
                this.leftPos + WINDOW_WIDTH / 2, 
                this.topPos + 20 + 15 + SEARCH_BOX_HEIGHT + 75, 
                0xBBBBBB
            );
        }
        
        teamListWidget.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        
        // 调用父类渲染方法
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * 加入团队
     * @param teamUUID 团队UUID
     */
    private void joinTeam(UUID teamUUID) {
        // The screen closes only if sending the request did not throw; otherwise it stays open and
        // shows the exception message.
        try {
            // 通过ClientPacketHandler发送加入团队请求
            ClientPacketHandler.requestJoinTeam(teamUUID);
            
            // 关闭界面并返回到父界面
            class_310.method_1551().method_1507(parentScreen);
        } catch (Exception e) {
            // 显示错误消息
            errorMessage = "无法发送团队加入请求: " + e.getMessage();
        }
    }
    
    /**
     * 关闭界面
     */
    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parentScreen);
    }
    
    /**
     * 添加模拟数据(仅用于测试)
     */
    private void addMockTeams() {
        System.out.println("添加模拟团队数据");
        
        // 添加几个模拟团队
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]英格兰骑士团", 5, "国王亨利五世", RelationSystem.RelationType.NEUTRAL));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]法国禁卫军", 7, "国王查理六世", RelationSystem.RelationType.HOSTILE));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]苏格兰高地军", 3, "罗伯特一世", RelationSystem.RelationType.FRIENDLY));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]勃艮第雇佣兵", 9, "勇敢的查理", RelationSystem.RelationType.NEUTRAL));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]意大利弓箭手", 6, "神圣罗马皇帝", RelationSystem.RelationType.NEUTRAL));
        
        // 清空并更新过滤后的列表
        filteredTeams.clear();
        filteredTeams.addAll(allTeams);
        
        // 如果UI已完全初始化，更新显示
        if (searchBox != null && teamListWidget != null) {
            updateTeamList();
        }
        
        System.out.println("添加完模拟数据后，团队总数: " + allTeams.size());
    }
}
