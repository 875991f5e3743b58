/*
 * Lets the player pick a team and send a request to join it. Team data reaches onTeamListUpdate
 * from the network handler, or from the cached packet that init reads, and is copied into
 * allTeams. updateFilteredTeams narrows that list to filteredTeams by the search text, and
 * updateTeamList turns each remaining team into a TeamListEntry whose button calls joinTeam with
 * that team's UUID. A packet that arrives before init has built searchBox and teamListWidget is
 * only stored, and init clears and reloads both lists each time it runs. Cancel, ESC and a sent
 * join request all return to parentScreen.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;


import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.TeamListResponsePacket;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * 团队加入UI类
 */
public class TeamJoinUI extends Screen {
    /**
     * The panel is 240 by 250 pixels, and every control and every line drawn in renderBackground
     * is placed as an offset from leftPos and topPos.
     */
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;
    private static final int SEARCH_BOX_HEIGHT = 20;
    private static final int TEAM_ITEM_HEIGHT = 24;
    private static final int TEAM_LIST_HEIGHT = 150;
    
    /**
     * Restored by onClose and by joinTeam, which pass it to setScreen unchanged, so a null value
     * is handed on as null.
     */
    private final Screen parentScreen;
    
    private int leftPos;
    private int topPos;
    
    private EditBox searchBox;
    private TeamListWidget teamListWidget;
    private CustomButton cancelButton;
    
    /**
     * An empty string means no message. Only a failed joinTeam fills it, and renderBackground then
     * draws it in red at topPos + 220.
     */
    private String errorMessage = "";
    
    // 搜索框文本
    private String searchText = "";
    
    // 所有团队数据，用于搜索过滤
    private List<TeamInfo> allTeams = new ArrayList<>();
    
    // 过滤后的团队列表
    private List<TeamInfo> filteredTeams = new ArrayList<>();
    
    /**
     * Immutable copy of one team's data, taken from the response packet. This screen reads only
     * the name, for filtering and display, and the UUID, for the join request.
     */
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
    public TeamJoinUI(Screen parentScreen) {
        super(Component.translatable("ui.hundred_years_war.team_join_ui"));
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
        // Rows follow the iteration order of the packet's map, so the order on screen is whatever
        // that map yields.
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
            // Before init has built the widgets, the data is only stored here.
            updateFilteredTeams();
            teamListWidget.setScrollAmount(0);
        }
    }

    /**
     * Rebuilds filteredTeams from allTeams on every call, so two calls in a row give the same
     * result. It then hands off to updateTeamList to refill the widget.
     */
    private void updateFilteredTeams() {
        // 如果searchBox为空，可能因为init方法尚未被调用
        if (searchBox == null) {
            System.out.println("警告: updateFilteredTeams() 被调用但searchBox为空");
            return;
        }
        
        // Matching is a case-insensitive substring test on the team name: typing "Ab" becomes
        // "ab", which matches a team called "CRAB" but not one called "Bay".
        String searchText = searchBox.getValue().toLowerCase();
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
    
    /**
     * Discards every row and creates a fresh entry for each filtered team, so no entry outlives a
     * change of filter.
     */
    private void updateTeamList() {
        // 如果teamListWidget为空，可能因为init方法尚未被调用
        if (teamListWidget == null) {
            return;
        }
        
        // 清空当前列表
        teamListWidget.clearEntries();
        
        // 添加过滤后的团队
        for (TeamInfo team : filteredTeams) {
            TeamListEntry entry = new TeamListEntry(
                team.teamName,
                team.teamUUID,
                teamListWidget
            );
            entry.setButtonText(Component.translatable("button.hundred_years_war.join"));
            // The lambda captures this loop's team, so each row's button requests its own team's
            // UUID.
            entry.setButtonClickHandler(() -> joinTeam(team.teamUUID));
            teamListWidget.addEntry(entry);
        }
        
        // 重置滚动位置
        teamListWidget.setScrollAmount(0);
    }

    /**
     * Relies on init having created searchBox. The box's responder also reruns the filter when its
     * value changes, so a typed character can rebuild the list twice, with the same result as a
     * single rebuild.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // 将字符输入传递给搜索框
        if (searchBox.charTyped(codePoint, modifiers)) {
            updateFilteredTeams();
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }
    
    /**
     * The search box gets each key first, so any key it consumes never reaches the ESC check or
     * the superclass.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 先检查搜索框是否处理了按键（包括退格键）
        if (searchBox.keyPressed(keyCode, scanCode, modifiers)) {
            updateFilteredTeams();
            return true;
        }
        
        // ESC键关闭界面
        if (keyCode == 256) { // 256是ESC键的keyCode
            onClose();
            return true;
        }
        
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    /**
     * Runs whenever the screen is laid out. It rebuilds every widget from the current size,
     * restores the search text, then clears both team lists and reloads them from the handler's
     * latest packet.
     */
    @Override
    protected void init() {
        super.init();
        
        // 计算窗口位置，使其居中
        this.leftPos = (this.width - WINDOW_WIDTH) / 2;
        // Centres the panel: a screen 480 pixels wide gives leftPos = (480 - 240) / 2 = 120, and a
        // screen narrower than 240 gives a negative offset.
        this.topPos = (this.height - WINDOW_HEIGHT) / 2;
        
        // 添加搜索框
        this.searchBox = new EditBox(
            this.font,
            this.leftPos + 10,
            this.topPos + 20 + 15,
            WINDOW_WIDTH - 20,
            SEARCH_BOX_HEIGHT,
            Component.translatable("ui.hundred_years_war.search")
        );
        searchBox.setMaxLength(50); // 最大长度50
        searchBox.setBordered(true); // 绘制背景边框
        searchBox.setVisible(true); // 可见
        searchBox.setTextColor(0xFFFFFF); // 白色文本
        
        // 设置搜索框初始值
        searchBox.setValue(searchText);
        
        // The responder is attached after setValue, so restoring searchText does not run the
        // filter while teamListWidget is still unbuilt. From here on, every edit updates
        // searchText and refilters.
        searchBox.setResponder(this::onSearchTextChanged);
        this.addRenderableWidget(searchBox);
        
        // 创建团队列表 - 从搜索框下方开始
        int teamListTop = this.topPos + 20 + 15 + SEARCH_BOX_HEIGHT + 5;
        // With topPos at 0 the list spans y 60 to 210: 35 for the box's offset, 20 for its height
        // and a 5-pixel gap, plus 150 for the list. The cancel button then starts at 250 - 40 =
        // 210.
        int teamListBottom = teamListTop + TEAM_LIST_HEIGHT;
        this.teamListWidget = new TeamListWidget(
            this.minecraft,
            220, // 宽度
            TEAM_LIST_HEIGHT, // 高度 (大约6个项目的高度)
            teamListTop, // 顶部位置
            teamListBottom, // 底部位置
            24 // 条目高度
        );
        // The list constructor takes no x position, so the left edge is set afterwards, level with
        // the search box at leftPos + 10.
        this.teamListWidget.setX(this.leftPos + 10);
        // Registered through addWidget, unlike the other widgets; renderBackground draws the list
        // itself, before the other widgets.
        this.addWidget(teamListWidget);
        
        // 添加取消按钮 - 位于窗口底部
        this.cancelButton = new CustomButton(
            this.leftPos + WINDOW_WIDTH / 2 - 40,
            this.topPos + WINDOW_HEIGHT - 20 - 20,
            80,
            20,
            Component.translatable("button.hundred_years_war.cancel"),
            button -> this.onClose()
        );
        this.addRenderableWidget(cancelButton);
        
        // 清空团队列表
        allTeams.clear();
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
            System.out.println("TeamJoinUI.init: 添加模拟数据");
            addMockTeams();
        }
        
        // 如果过滤列表为空但有数据，明确更新列表
        if (filteredTeams.isEmpty() && !allTeams.isEmpty()) {
            filteredTeams.addAll(allTeams);
            updateTeamList();
        }
    }
    
    /**
     * 搜索文本改变时调用
     */
    private void onSearchTextChanged(String text) {
        // Keeps the searchText field in step with the box, so the next init can put the same text
        // back.
        searchText = text;
        updateFilteredTeams();
    }
    
    /**
     * 渲染UI
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 调用父类渲染方法
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        // 绘制窗口背景（半透明黑色）
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xC0000000);
        
        // 绘制窗口边框
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + 1, 0xFFFFFFFF); // 顶部
        guiGraphics.fill(this.leftPos, this.topPos + WINDOW_HEIGHT - 1, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 底部
        // The side strips are trimmed by one pixel at the top and bottom so they do not overdraw
        // the top and bottom strips.
        guiGraphics.fill(this.leftPos, this.topPos + 1, this.leftPos + 1, this.topPos + WINDOW_HEIGHT - 1, 0xFFFFFFFF); // 左侧
        guiGraphics.fill(this.leftPos + WINDOW_WIDTH - 1, this.topPos + 1, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT - 1, 0xFFFFFFFF); // 右侧
        
        // 绘制标题
        guiGraphics.drawCenteredString(this.font, this.title, this.leftPos + WINDOW_WIDTH / 2, this.topPos + 10, 0xFFFFFF);
        
        // 绘制搜索框标签
        guiGraphics.drawString(this.font, Component.translatable("ui.hundred_years_war.search_team"), this.leftPos + 10, this.topPos + 20, 0xFFFFFF);
        
        // 绘制错误消息
        if (!errorMessage.isEmpty()) {
            guiGraphics.drawString(this.font, Component.literal(errorMessage), this.leftPos + 10, this.topPos + WINDOW_HEIGHT - 20 - 10, 0xFF5555);
        }
        
        // 如果没有团队列表，显示提示
        if (filteredTeams.isEmpty()) {
            // The hint's y of topPos + 130 falls inside the list area, which runs from 60 to 210
            // below topPos, near its middle at 135.
            guiGraphics.drawCenteredString(
                this.font, 
                Component.translatable("ui.hundred_years_war.no_teams_found"), 
                this.leftPos + WINDOW_WIDTH / 2, 
                this.topPos + 20 + 15 + SEARCH_BOX_HEIGHT + 75, 
                0xBBBBBB
            );
        }
        
        // Drawn last here, so the list's translucent fill lies over the empty-list hint drawn
        // above it.
        teamListWidget.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * 加入团队
     * @param teamUUID 团队UUID
     */
    private void joinTeam(UUID teamUUID) {
        // Switches back to parentScreen only if sending the request throws nothing. On an
        // exception the screen stays open, and errorMessage, with the exception's message
        // appended, is shown by renderBackground.
        try {
            // 通过ClientPacketHandler发送加入团队请求
            ClientPacketHandler.requestJoinTeam(teamUUID);
            
            // 关闭界面并返回到父界面
            Minecraft.getInstance().setScreen(parentScreen);
        } catch (Exception e) {
            // 显示错误消息
            errorMessage = "无法发送团队加入请求: " + e.getMessage();
        }
    }
    
    /**
     * 关闭界面
     */
    @Override
    public void onClose() {
        // Used by the cancel button and by ESC in keyPressed, and shows parentScreen rather than
        // simply closing this screen.
        Minecraft.getInstance().setScreen(parentScreen);
    }
    
    /**
     * 添加模拟数据(仅用于测试)
     */
    private void addMockTeams() {
        // Adds five placeholder teams with fresh random UUIDs on each call, so their IDs change
        // every time init falls back to them.
        System.out.println("添加模拟团队数据");
        
        // 添加几个模拟团队
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]英格兰骑士团", 5, "国王亨利五世", RelationSystem.RelationType.NEUTRAL));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]法国禁卫军", 7, "国王查理六世", RelationSystem.RelationType.HOSTILE));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]苏格兰高地军", 3, "罗伯特一世", RelationSystem.RelationType.FRIENDLY));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]勃艮第雇佣兵", 9, "勇敢的查理", RelationSystem.RelationType.NEUTRAL));
        allTeams.add(new TeamInfo(UUID.randomUUID(), "[模拟]意大利弓箭手", 6, "神圣罗马皇帝", RelationSystem.RelationType.NEUTRAL));
        
        // 清空并更新过滤后的列表
        filteredTeams.clear();
        // Sets filteredTeams to every team directly, without reading the search box. The widget is
        // refilled only once init has created both controls.
        filteredTeams.addAll(allTeams);
        
        // 如果UI已完全初始化，更新显示
        if (searchBox != null && teamListWidget != null) {
            updateTeamList();
        }
        
        System.out.println("添加完模拟数据后，团队总数: " + allTeams.size());
    }
}
