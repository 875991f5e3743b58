/*
 * Shows one team's name and its member list with a search filter. The constructor and the setup in
 * method_25426 both ask ClientPacketHandler for the members of teamUUID. onMembersDataUpdate
 * accepts only a packet for that team and stores its members and name. updateFilteredMembers then
 * narrows them by player name, and updateMemberList rebuilds MemberDisplayListWidget with one
 * MemberDisplayListEntry per member. While no member is held, the draw method re-sends the request
 * at most once per REQUEST_INTERVAL and shows loading text. The back button and ESC call
 * method_25419, which hands parentScreen to class_310.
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
import net.minecraft.class_342;
import net.minecraft.class_437;

import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.network.packets.TeamMembersResponsePacket;

/**
 * 团队信息UI类
 * 显示团队名称和所有成员信息的半透明窗口
 */
@Environment(EnvType.CLIENT)
public class TeamInfoUI extends class_437 {
    private static final int WINDOW_WIDTH = 240; // 窗口宽度
    private static final int WINDOW_HEIGHT = 250; // 窗口高度
    
    private final class_437 parentScreen;
    private final UUID teamUUID;
    /**
     * Starts as the name given to the constructor and is replaced by the name in each accepted
     * packet.
     */
    private String teamName;
    
    private int leftPos;
    private int topPos;
    
    private class_342 searchBox;
    private MemberDisplayListWidget memberListWidget;
    private CustomButton backButton;
    
    // 搜索框文本
    private String searchText = "";
    
    // 所有成员数据
    private List<TeamMembersResponsePacket.Member> allMembers = new ArrayList<>();
    
    // 过滤后的成员列表
    private List<TeamMembersResponsePacket.Member> filteredMembers = new ArrayList<>();
    
    /**
     * Starting at 0 makes the first empty frame send a request at once, because currentTime - 0
     * exceeds 1000 ms. After a request at time t, the next is sent only when more than 1000 ms
     * have passed, for example at t + 1001.
     */
    private long lastRequestTime = 0;
    private static final long REQUEST_INTERVAL = 1000; // 请求间隔,单位毫秒
    
    /**
     * 构造函数
     *
     * @param parentScreen 父屏幕
     * @param teamUUID 团队UUID
     * @param teamName 团队名称
     */
    public TeamInfoUI(class_437 parentScreen, UUID teamUUID, String teamName) {
        super(class_2561.method_43471("ui.hundred_years_war.team_info_ui"));
        this.parentScreen = parentScreen;
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        
        // 请求团队成员数据
        ClientPacketHandler.requestTeamMembers(teamUUID);
    }
    
    /**
     * 当成员数据更新时调用
     * 
     * @param packet 成员响应数据包
     */
    public void onMembersDataUpdate(TeamMembersResponsePacket packet) {
        // 确保数据包是针对当前团队的
        if (!packet.getTeamUUID().equals(teamUUID)) {
            // Responses for any other team are ignored, so a reply left over from viewing another
            // team cannot replace this team's members.
            return;
        }
        
        // 更新数据
        allMembers.clear();
        teamName = packet.getTeamName();
        allMembers.addAll(packet.getMembers());
        
        // 调试输出
        System.out.println("收到团队成员数据: " + packet.getTeamName() + ", 成员数量: " + allMembers.size());
        for (TeamMembersResponsePacket.Member member : allMembers) {
            System.out.println("成员: " + member.getPlayerName() + ", 角色: " + member.getRole());
        }
        
        // 如果UI已完全初始化，更新显示
        if (searchBox != null && memberListWidget != null) {
            updateFilteredMembers();
            memberListWidget.method_25307(0);
        }
    }
    
    /**
     * 根据搜索文本过滤成员列表
     */
    private void updateFilteredMembers() {
        // 如果searchBox为空，可能因为init方法尚未被调用
        if (searchBox == null) {
            return;
        }
        
        // Reads the box's current text rather than the searchText field, which this local name
        // hides. Matching is a case-insensitive substring test, so "an" matches players named
        // "Dan" and "ANNA".
        String searchText = searchBox.method_1882().toLowerCase();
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
        
        // 重新填充列表
        updateMemberList();
    }
    
    /**
     * 更新成员列表
     */
    private void updateMemberList() {
        // 如果memberListWidget为空，可能因为init方法尚未被调用
        if (memberListWidget == null) {
            return;
        }
        
        // 清空当前列表
        memberListWidget.method_25339();
        
        // 添加过滤后的成员
        for (TeamMembersResponsePacket.Member member : filteredMembers) {
            // Each rebuild starts after the call to method_25339 and adds one entry per filtered
            // member, carrying its name, UUID, role and join time.
            MemberDisplayListEntry entry = new MemberDisplayListEntry(
                member.getPlayerName(),
                member.getPlayerUUID(),
                member.getRole(),
                member.getJoinTime(),
                memberListWidget
            );
            memberListWidget.method_25321(entry);
        }
        
        // 重置滚动位置
        memberListWidget.method_25307(0);
    }
    
    /**
     * Needs method_25426 to have created searchBox. A character the box accepts reruns the filter
     * here as well as through the responder, which yields the same list because filtering always
     * starts from allMembers.
     */
    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        // 将字符输入传递给搜索框
        if (searchBox.method_25400(codePoint, modifiers)) {
            updateFilteredMembers();
            return true;
        }
        return super.method_25400(codePoint, modifiers);
    }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 先检查搜索框是否处理了按键
        if (searchBox.method_25404(keyCode, scanCode, modifiers)) {
            updateFilteredMembers();
            return true;
        }
        
        // ESC键关闭界面
        if (keyCode == 256) { // 256是ESC键的keyCode
            method_25419();
            return true;
        }
        
        // 当搜索框获得焦点时，只处理搜索框相关的按键
        if (searchBox.method_25370()) {
            // Reached only for keys the box declined that are not ESC (256). While the box reports
            // true from method_25370, the key goes back to the box and the superclass never sees
            // it.
            return searchBox.method_25404(keyCode, scanCode, modifiers);
        }
        
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    
    @Override
    protected void method_25426() {
        // Runs each time the screen is set up, so widgets are rebuilt from the current size. Both
        // member lists are emptied before the new request and the cached packet refill them.
        super.method_25426();
        
        // 计算窗口位置，使其居中
        this.leftPos = (this.field_22789 - WINDOW_WIDTH) / 2;
        // Centring example: field_22789 = 480 and field_22790 = 350 give leftPos 120 and topPos
        // 50.
        this.topPos = (this.field_22790 - WINDOW_HEIGHT) / 2;
        
        // 添加搜索框
        this.searchBox = new class_342(
            this.field_22793,
            this.leftPos + 20,
            this.topPos + 20 + 25,
            200,
            20,
            class_2561.method_43471("ui.hundred_years_war.search")
        );
        searchBox.method_1880(32); // 最大长度32
        searchBox.method_1858(true); // 绘制背景边框
        searchBox.method_1856(true); // 允许焦点解锁
        searchBox.method_1868(0xFFFFFF); // 白色文本
        
        // 设置搜索框初始值
        searchBox.method_1852(searchText);
        
        // Keeps the searchText field in step with the box, so the next setup pass restores the
        // same text and the draw method can tell whether a filter is active.
        searchBox.method_1863(text -> {
            searchText = text;
            updateFilteredMembers();
        });

        this.method_37063(searchBox);
        
        // 创建成员列表
        this.memberListWidget = new MemberDisplayListWidget(
            this.field_22787,
            200, // 宽度
            140, // 高度
            topPos + 20 + 50, // 顶部位置
            topPos + WINDOW_HEIGHT - 20 - 20 - 5, // 底部位置
            24 // 条目高度
        );
        this.memberListWidget.method_25333(this.leftPos + 20);
        this.method_37063(memberListWidget);
        
        // 添加返回按钮
        this.backButton = new CustomButton(
            this.leftPos + WINDOW_WIDTH - 60 - 10,
            this.topPos + WINDOW_HEIGHT - 20 - 10,
            60,
            20,
            class_2561.method_43471("ui.hundred_years_war.back"),
            button -> this.method_25419()
        );
        this.method_37063(backButton);

        // 清空成员列表
        allMembers.clear();
        filteredMembers.clear();
        
        // 重新请求数据
        ClientPacketHandler.requestTeamMembers(teamUUID);
        
        // 如果已经有团队成员数据包，直接使用
        TeamMembersResponsePacket latestData = ClientPacketHandler.getLatestTeamMembersData();
        // The cached packet is used only if it belongs to this team. Otherwise the list stays
        // empty and the draw method keeps requesting until a matching reply arrives.
        if (latestData != null && latestData.getTeamUUID().equals(teamUUID)) {
            onMembersDataUpdate(latestData);
        }
    }
    
    /**
     * The panel and text are drawn before the superclass call, so the widgets appear on top of
     * them.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 绘制窗口背景（半透明黑色）
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xC0000000);
        
        // 绘制窗口边框
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + 1, 0xFFFFFFFF); // 顶部
        guiGraphics.method_25294(this.leftPos, this.topPos + WINDOW_HEIGHT - 1, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 底部
        guiGraphics.method_25294(this.leftPos, this.topPos, this.leftPos + 1, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 左侧
        guiGraphics.method_25294(this.leftPos + WINDOW_WIDTH - 1, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 右侧
        
        // 绘制标题
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.leftPos + WINDOW_WIDTH / 2, this.topPos + 10, 0xFFFFFF);
        
        // 绘制团队名称
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470(teamName), this.leftPos + WINDOW_WIDTH / 2, this.topPos + 20, 0xFFFFFF);
        
        // 如果数据未加载，显示加载中
        if (allMembers.isEmpty()) {
            // allMembers is also empty when a reply lists no members, so that case keeps the
            // loading text and the repeated requests too.
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastRequestTime > REQUEST_INTERVAL) {
                requestMembersData();
                lastRequestTime = currentTime;
            }
            
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("ui.hundred_years_war.loading"), this.leftPos + WINDOW_WIDTH / 2, this.topPos + WINDOW_HEIGHT / 2, 0xFFFFFF);
        } 
        // 如果有成员但搜索结果为空，显示"无结果"
        else if (filteredMembers.isEmpty() && !searchText.isEmpty()) {
            // The no-results text needs both held members and a non-empty searchText, so it stays
            // hidden while the box is empty.
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("ui.hundred_years_war.no_members_found"), this.leftPos + WINDOW_WIDTH / 2, this.topPos + WINDOW_HEIGHT / 2, 0xFFFFFF);
        }
        
        // 渲染组件
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * 请求成员数据
     */
    private void requestMembersData() {
        System.out.println("请求团队成员数据，teamUUID: " + teamUUID);
        ClientPacketHandler.requestTeamMembers(teamUUID);
    }
    
    /**
     * Shared by ESC and the back button, and always hands parentScreen to class_310.
     */
    @Override
    public void method_25419() {
        // 返回到父屏幕
        class_310.method_1551().method_1507(parentScreen);
    }
}
