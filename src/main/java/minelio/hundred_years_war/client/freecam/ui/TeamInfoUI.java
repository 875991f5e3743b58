/*
 * Shows one team's members in a scrollable list with a name filter, fed by
 * TeamMembersResponsePacket replies. Requests go out from the constructor and from init. While no
 * members are held, render also sends one at most once per REQUEST_INTERVAL. onMembersDataUpdate
 * accepts only replies for this screen's teamUUID and stores them in allMembers.
 * updateFilteredMembers copies the case-insensitive name matches into filteredMembers, and
 * updateMemberList rebuilds the list widget's entries from them.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.TeamMembersResponsePacket;

/**
 * 团队成员信息界面
 * 显示团队的所有成员信息，支持搜索功能
 */
public class TeamInfoUI extends Screen {

    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;

    private final Screen parentScreen;
    /**
     * Fixed for the screen's life; used both to request data and to discard replies for other
     * teams.
     */
    private final UUID teamUUID;
    /**
     * Starts as the name the caller passed and is replaced by the name in each accepted reply.
     */
    private String teamName;

    private int leftPos;
    private int topPos;

    // UI组件
    private EditBox searchBox;
    private MemberDisplayListWidget memberListWidget;
    private CustomButton backButton;

    private String searchText = "";
    private List<TeamMembersResponsePacket.Member> allMembers = new ArrayList<>();
    /**
     * Name matches taken from allMembers in reply order, rebuilt from scratch on each filter pass.
     */
    private List<TeamMembersResponsePacket.Member> filteredMembers = new ArrayList<>();

    // 数据请求相关
    private long lastRequestTime = 0;
    /**
     * Milliseconds between the retry requests render sends while allMembers is empty.
     */
    private static final long REQUEST_INTERVAL = 1000; // 1秒请求间隔

    public TeamInfoUI(Screen parent, UUID teamUUID, String teamName) {
        super(Component.translatable("ui.hundred_years_war.team_info_ui"));
        this.parentScreen = parent;
        this.teamUUID = teamUUID;
        this.teamName = teamName;

        // 立即请求团队成员数据
        ClientPacketHandler.requestTeamMembers(teamUUID);
    }

    /**
     * 接收团队成员数据更新
     */
    public void onMembersDataUpdate(TeamMembersResponsePacket packet) {
        // 只处理与当前窗口相关的数据
        if (!packet.getTeamUUID().equals(teamUUID)) {
            // A reply for a different team leaves this screen's data untouched.
            return;
        }

        // 清空现有数据
        allMembers.clear();

        // 添加新数据
        teamName = packet.getTeamName();
        // The list was cleared first, so each reply replaces the members rather than merging: a
        // member missing from the new reply disappears.
        allMembers.addAll(packet.getMembers());

        // 调试信息
        System.out.println("收到团队成员数据: " + packet.getTeamName() + ", 成员数量: " + allMembers.size());
        for (TeamMembersResponsePacket.Member member : allMembers) {
            System.out.println("成员: " + member.getPlayerName() + ", 角色: " + member.getRole());
        }

        // 更新过滤后的成员列表
        if (searchBox != null && memberListWidget != null) {
            // Until init has built the widgets, only the data is stored; init later clears it and
            // re-reads the cached reply.
            updateFilteredMembers();
            // 重置滚动位置到顶部
            memberListWidget.setScrollAmount(0);
        }
    }

    /**
     * 更新过滤后的成员列表
     */
    private void updateFilteredMembers() {
        if (searchBox == null) return; // 确保searchBox已初始化

        // The test is a case-insensitive substring match on the player name: the query "AL" keeps
        // both "Alice" and "Sal". This local reads the box directly, not the searchText field.
        String searchText = searchBox.getValue().toLowerCase();
        filteredMembers.clear();

        if (searchText.isEmpty()) {
            filteredMembers.addAll(allMembers);
        } else {
            for (TeamMembersResponsePacket.Member member : allMembers) {
                if (member.getPlayerName().toLowerCase().contains(searchText)) {
                    filteredMembers.add(member);
                }
            }
        }

        updateMemberList();
    }

    /**
     * 更新成员列表显示
     */
    private void updateMemberList() {
        if (memberListWidget == null) return;

        // 清空现有条目
        memberListWidget.clearEntries();

        // 添加过滤后的条目
        for (TeamMembersResponsePacket.Member member : filteredMembers) {
            // Each entry is built fresh from the member's name, UUID, role and join time, and is
            // given the list widget that holds it.
            MemberDisplayListEntry entry = new MemberDisplayListEntry(
                member.getPlayerName(),
                member.getPlayerUUID(),
                member.getRole(),
                member.getJoinTime(),
                memberListWidget
            );
            memberListWidget.addEntry(entry);
        }

        // 重置滚动位置
        memberListWidget.setScrollAmount(0);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // 将字符事件转发给搜索框处理
        if (searchBox.charTyped(codePoint, modifiers)) {
            // A character the box accepts refilters the list; other characters fall through to the
            // screen.
            updateFilteredMembers();
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 处理特殊键事件（如退格、删除等）
        if (searchBox.keyPressed(keyCode, scanCode, modifiers)) {
            // The search box gets the first claim on every key, so an editing key such as
            // Backspace refilters before Escape is checked.
            updateFilteredMembers();
            return true;
        }
        // ESC键关闭界面
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // 如果搜索框获得焦点，将按键事件转发给它处理
        if (searchBox.isFocused()) {
            return searchBox.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void init() {
        super.init();

        // 计算界面位置，使其居中
        this.leftPos = (this.width - WINDOW_WIDTH) / 2;
        // Centering example: on a 480-tall screen, topPos is (480 - 250) / 2 = 115.
        this.topPos = (this.height - WINDOW_HEIGHT) / 2;

        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);
        int bottomY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);

        int searchY = contentTop + 14; // 留出团队名称空间后再放置搜索框

        // 搜索输入框
        this.searchBox = new EditBox(this.font, contentLeft, searchY,
                contentRight - contentLeft, 20, Component.translatable("ui.hundred_years_war.search"));
        this.searchBox.setMaxLength(32);
        this.searchBox.setBordered(true);
        this.searchBox.setCanLoseFocus(true);
        this.searchBox.setTextColor(0xFFFFFF);
        this.searchBox.setValue(searchText);
        // The responder keeps searchText in step with the box; render uses searchText to tell an
        // empty search result from data that hasn't arrived.
        this.searchBox.setResponder(s -> {
            this.searchText = s;
            updateFilteredMembers();
        });
        this.addRenderableWidget(this.searchBox);

        // 成员列表
        int listTop = searchY + 20 + 6;
        // The list fills the space down to 6 pixels above the back button but never shrinks below
        // one 24-pixel row: if bottomY is only 20 below listTop, the height is max(24, 14) = 24.
        int listHeight = Math.max(24, bottomY - 6 - listTop); // 与返回按钮保持间距
        this.memberListWidget = new MemberDisplayListWidget(this.minecraft,
            contentRight - contentLeft, listHeight, listTop, listTop + listHeight, 24);
        // The widget's constructor takes no x position, so the left edge is set afterwards.
        this.memberListWidget.setLeftPos(contentLeft);
        this.addRenderableWidget(this.memberListWidget);

        // 返回按钮
        this.backButton = new CustomButton(contentRight - 60, bottomY, 60, 20, Component.translatable("ui.hundred_years_war.back"), button -> onClose());
        this.addRenderableWidget(this.backButton);

        // 清空现有成员数据
        allMembers.clear();
        // init runs again when the screen is resized, so old data is dropped and rebuilt from a
        // new request and the cached reply.
        filteredMembers.clear();

        // 请求团队成员数据
        ClientPacketHandler.requestTeamMembers(teamUUID);

        // 如果有最新的数据包，直接使用
        TeamMembersResponsePacket latestData =
            ClientPacketHandler.getLatestTeamMembersData();
        // A cached reply for this team fills the list at once instead of waiting for the network;
        // a cached reply for another team is ignored.
        if (latestData != null && latestData.getTeamUUID().equals(teamUUID)) {
            onMembersDataUpdate(latestData);
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        this.renderBackground(context, mouseX, mouseY, delta);

        // 统一窗口样式
        UIStyle.drawStandardWindow(context, this.font, this.title, this.leftPos, this.topPos, WINDOW_WIDTH, WINDOW_HEIGHT);

        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);
        int wrapWidth = contentRight - contentLeft;
        int bottomY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);
        int searchY = contentTop + 14;
        int listTop = searchY + 20 + 6;

        // 绘制团队名称（超长滚动 + 缩小）
        float scale = 0.85F;
        // Long team names are scaled to 0.85 and scroll within the content width instead of
        // overflowing the window.
        UIStyle.drawScrollingClippedCenteredString(context, this.font, Component.literal(teamName),
            this.leftPos + WINDOW_WIDTH / 2, contentTop, wrapWidth, 0xFFF0F0F0, scale);

        // 显示加载状态或空状态
        if (allMembers.isEmpty()) {
            // 未收到数据时按间隔重新请求
            long currentTime = System.currentTimeMillis();
            // lastRequestTime starts at 0, so the first empty frame sends a request at once, and
            // later frames wait more than 1000 ms between requests. A reply with no members keeps
            // this branch active, so requests continue and the loading text stays.
            if (currentTime - lastRequestTime > REQUEST_INTERVAL) {
                requestMembersData();
                lastRequestTime = currentTime;
            }

            context.drawCenteredString(this.font,
                Component.translatable("ui.hundred_years_war.loading"),
                this.leftPos + WINDOW_WIDTH / 2, listTop + (bottomY - listTop) / 2,
                0xFFF0F0F0);
        } else if (filteredMembers.isEmpty() && !searchText.isEmpty()) {
            // 搜索结果为空
            context.drawCenteredString(this.font,
                Component.translatable("ui.hundred_years_war.no_members_found"),
                this.leftPos + WINDOW_WIDTH / 2, listTop + (bottomY - listTop) / 2,
                0xFFF0F0F0);
        }

        super.render(context, mouseX, mouseY, delta);
    }

    /**
     * 请求团队成员数据
     */
    private void requestMembersData() {
        // 通过网络服务请求团队成员数据
        System.out.println("请求团队成员数据，teamUUID: " + teamUUID);
        ClientPacketHandler.requestTeamMembers(teamUUID);
    }

    @Override
    public void onClose() {
        // The back button, Escape and onClose all return to the screen that opened this one.
        Minecraft.getInstance().setScreen(parentScreen);
    }
}
