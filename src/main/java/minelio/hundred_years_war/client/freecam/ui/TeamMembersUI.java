/*
 * Shows a centred window listing one team's members, with a search box, staged role changes and
 * member removal. The member list comes from the name lists given to the constructor, or from the
 * response packet cached by ClientPacketHandler whenever that packet's team UUID matches this
 * team. The constructor, filterMembers and updateMembersFromResponse each rebuild the shared
 * filteredMembers list, and updateMemberListWidget turns it into list entries once init has
 * created the widget. Role edits are held in roleChanges until the apply button validates them,
 * sends them, requests fresh data and returns to the parent screen.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import minelio.hundred_years_war.client.freecam.ui.MemberListEntry.MemberRole;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.TeamMembersResponsePacket;

public class TeamMembersUI extends Screen {
    /**
     * Fixed window size in pixels; init and render centre it on the screen, and every layout
     * position is derived from leftPos and topPos.
     */
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;
    
    /**
     * Screen shown again after back, apply, or a confirmed discard of unsaved changes.
     */
    private final Screen parentScreen;
    private final UUID teamUUID;
    private final String teamName;
    private final String teamOwnerName;
    /**
     * Plain player names; when no matching cached packet exists, they are the source of the rows
     * and of the UUIDs derived from those names.
     */
    private final List<String> teamMembers;
    /**
     * Also used in updateMemberListWidget to decide whether the local player may remove members,
     * even when the rows come from the cached packet.
     */
    private final List<String> teamAdmins;
    
    private int leftPos;
    private int topPos;
    
    private EditBox searchBox;
    private MemberListWidget memberListWidget;
    private CustomButton backButton;
    private CustomButton applyButton;
    
    /**
     * Rows currently shown. Each rebuild replaces its contents, render reads it to decide whether
     * to show the empty-list hint, and removeMember reads it to find a display name.
     */
    private List<MemberInfo> filteredMembers = new ArrayList<>();
    /**
     * Keyed by member UUID and kept across list rebuilds and re-inits, so a staged role is shown
     * again after filtering or after returning from a dialog.
     */
    private Map<UUID, MemberRole> roleChanges = new HashMap<>(); // 临时存储角色变更
    /**
     * Set by onRoleChanged and cleared by applyChanges; while true, onClose asks before leaving.
     */
    private boolean hasChanges = false; // 是否有未保存的变更
    
    // 成员信息类
    public static class MemberInfo {
        /**
         * Immutable row data. When built from a packet, the admin and owner flags come from a
         * single role, so at most one of them is true; when built from names, both can be true if
         * the owner's name is also in the admin list.
         */
        private final String name;
        private final UUID uuid;
        private final boolean isAdmin;
        private final boolean isOwner;
        
        public MemberInfo(String name, UUID uuid, boolean isAdmin, boolean isOwner) {
            this.name = name;
            this.uuid = uuid;
            this.isAdmin = isAdmin;
            this.isOwner = isOwner;
        }
        
        public String getName() { return name; }
        public UUID getUuid() { return uuid; }
        public boolean isAdmin() { return isAdmin; }
        public boolean isOwner() { return isOwner; }
    }
    
    public TeamMembersUI(Screen parentScreen, UUID teamUUID, String teamName, String teamOwnerName, 
                          List<String> teamMembers, List<String> teamAdmins) {
        // The translated title is drawn by UIStyle in the title bar.
        super(Component.translatable("ui.hundred_years_war.team_members_ui"));
        this.parentScreen = parentScreen;
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        this.teamOwnerName = teamOwnerName;
        this.teamMembers = teamMembers;
        this.teamAdmins = teamAdmins;
        
        // 准备成员数据
        updateMembersList();
        
        // 请求并获取最新的团队成员数据
        ClientPacketHandler.requestTeamMembers(teamUUID);
        
        // 尝试使用缓存数据
        TeamMembersResponsePacket cachedData = ClientPacketHandler.getLatestTeamMembersData();
        // The cache may hold another team's data, so it is used only when its team UUID matches.
        // The widget does not exist yet, so this call only refills filteredMembers, and init later
        // turns it into entries.
        if (cachedData != null && cachedData.getTeamUUID().equals(teamUUID)) {
            this.updateMembersFromResponse(cachedData);
        }
    }
    
    /**
     * Builds rows from the name lists. Each UUID is a name-based UUID made from the name's bytes
     * in the platform default charset, so the same name gives the same UUID on every rebuild.
     */
    private void updateMembersList() {
        filteredMembers.clear();
        
        for (String memberName : teamMembers) {
            // Exact, case-sensitive match against the admin and owner names.
            boolean isAdmin = teamAdmins.contains(memberName);
            boolean isOwner = memberName.equals(teamOwnerName);
            
            // 根据玩家名称生成UUID
            UUID memberUUID = UUID.nameUUIDFromBytes(memberName.getBytes());
            
            filteredMembers.add(new MemberInfo(memberName, memberUUID, isAdmin, isOwner));
        }
        
        // 不在这里更新UI，UI创建后再更新
    }
    
    /**
     * A null or empty filter shows all members; any other filter keeps names that contain it,
     * ignoring case. For example, "Ab" becomes "ab" and keeps "Abel" and "Zab" but not "Rob". The
     * cached packet is preferred over the name lists, as in the constructor.
     */
    private void filterMembers(String filter) {
        // Debug output to standard out, printed on every search change.
        System.out.println("\u6267\u884c\u8fc7\u6ee4\uff0c\u8fc7\u6ee4\u6761\u4ef6: " + filter);
        if (filter == null || filter.isEmpty()) {
            // 如果没有过滤条件或过滤条件为空，显示所有成员
            filteredMembers.clear();
            
            // 尝试从缓存数据中获取最新的团队成员
            TeamMembersResponsePacket cachedData = ClientPacketHandler.getLatestTeamMembersData();
            if (cachedData != null && cachedData.getTeamUUID().equals(teamUUID)) {
                // 使用缓存数据填充列表
                for (TeamMembersResponsePacket.Member member : cachedData.getMembers()) {
                    String memberName = member.getPlayerName();
                    UUID memberUUID = member.getPlayerUUID();
                    boolean isAdmin = member.getRole() == TeamMembersResponsePacket.Member.Role.ADMIN;
                    boolean isOwner = member.getRole() == TeamMembersResponsePacket.Member.Role.OWNER;
                    
                    filteredMembers.add(new MemberInfo(memberName, memberUUID, isAdmin, isOwner));
                }
            } else {
                // 使用原始数据填充列表
                updateMembersList();
            }
        } else {
            // Lowercased once so that each comparison with a lowercased name is case-insensitive.
            String lowerFilter = filter.toLowerCase();
            filteredMembers.clear();
            
            // 过滤当前团队成员列表
            TeamMembersResponsePacket cachedData = ClientPacketHandler.getLatestTeamMembersData();
            if (cachedData != null && cachedData.getTeamUUID().equals(teamUUID)) {
                // 从最新数据中过滤
                for (TeamMembersResponsePacket.Member member : cachedData.getMembers()) {
                    if (member.getPlayerName().toLowerCase().contains(lowerFilter)) {
                        String memberName = member.getPlayerName();
                        UUID memberUUID = member.getPlayerUUID();
                        boolean isAdmin = member.getRole() == TeamMembersResponsePacket.Member.Role.ADMIN;
                        boolean isOwner = member.getRole() == TeamMembersResponsePacket.Member.Role.OWNER;
                        
                        filteredMembers.add(new MemberInfo(memberName, memberUUID, isAdmin, isOwner));
                    }
                }
            } else {
                // 从原始数据中过滤
                filteredMembers = teamMembers.stream()
                        .filter(name -> name.toLowerCase().contains(lowerFilter))
                        .map(name -> {
                            boolean isAdmin = teamAdmins.contains(name);
                            boolean isOwner = name.equals(teamOwnerName);
                            UUID memberUUID = UUID.nameUUIDFromBytes(name.getBytes());
                            return new MemberInfo(name, memberUUID, isAdmin, isOwner);
                        })
                        .collect(Collectors.toList());
            }
        }
        
        // Debug output of the number of rows that remain after filtering.
        System.out.println("\u8fc7\u6ee4\u540e\u6210\u5458\u6570\u91cf: " + filteredMembers.size());
        
        // 更新UI
        if (memberListWidget != null) {
            // The widget is null until init runs; before that only filteredMembers changes, and
            // init fills the widget afterwards. The scroll is reset to the top because the number
            // of rows has changed.
            updateMemberListWidget();
            memberListWidget.setScrollAmount(0);
        }
    }
    
    /**
     * 从服务器响应数据更新成员列表
     * @param response 服务器响应数据包
     */
    public void updateMembersFromResponse(TeamMembersResponsePacket response) {
        // A null packet, or a packet for another team, leaves the list unchanged.
        if (response == null || !response.getTeamUUID().equals(teamUUID)) {
            // 如果数据包为空或团队UUID不匹配，不进行更新
            return;
        }
        
        filteredMembers.clear();
        
        for (TeamMembersResponsePacket.Member member : response.getMembers()) {
            String memberName = member.getPlayerName();
            UUID memberUUID = member.getPlayerUUID();
            boolean isAdmin = member.getRole() == TeamMembersResponsePacket.Member.Role.ADMIN;
            boolean isOwner = member.getRole() == TeamMembersResponsePacket.Member.Role.OWNER;
            
            filteredMembers.add(new MemberInfo(memberName, memberUUID, isAdmin, isOwner));
        }
        
        // 更新UI
        if (memberListWidget != null) {
            updateMemberListWidget();
            memberListWidget.setScrollAmount(0);
        }
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Centres the window. When the screen is smaller than the window, these positions become
        // negative.
        leftPos = (width - WINDOW_WIDTH) / 2;
        topPos = (height - WINDOW_HEIGHT) / 2;

        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);
        int buttonY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);
        // The list starts below the 20-pixel search box plus a 6-pixel gap. For example, if
        // contentTop is 30 and buttonY is 220, then listTop is 56 and listHeight is 220 - 6 - 56 =
        // 158.
        int listTop = contentTop + 20 + 6;
        // The height is never below 24, which is one row at the item height passed below.
        int listHeight = Math.max(24, buttonY - 6 - listTop);
        
        // 创建搜索框
        searchBox = new EditBox(font, contentLeft, contentTop, contentRight - contentLeft, 20, 
                               Component.translatable("ui.hundred_years_war.search"));
        // Limits search input to 32 characters.
        searchBox.setMaxLength(32);
        searchBox.setBordered(true);
        searchBox.setCanLoseFocus(true);
        searchBox.setTextColor(0xFFFFFF);
        // Set before the responder is attached, so this initial empty value does not trigger a
        // filter.
        searchBox.setValue("");
        // Every edit in the box refilters the list and rebuilds its entries.
        searchBox.setResponder(s -> {
            System.out.println("\u641c\u7d22\u6846\u8f93\u5165: " + s);
            filterMembers(s);
        });
        addRenderableWidget(searchBox);
        
        // 创建成员列表
        memberListWidget = new MemberListWidget(
                minecraft, 
                contentRight - contentLeft, 
                listHeight, 
                listTop, 
                listTop + listHeight, 
                24);
        // The list is placed at the left edge of the content area, with rows 24 pixels tall.
        memberListWidget.setLeftPos(contentLeft);
        addRenderableWidget(memberListWidget);
        
        // 添加返回按钮
        backButton = new CustomButton(
                contentRight - 60, buttonY, 60, 20, 
                Component.translatable("ui.hundred_years_war.back"), 
                button -> onClose());
        addRenderableWidget(backButton);
        
        // 添加应用按钮
        applyButton = new CustomButton(
                contentLeft, buttonY, 60, 20, 
                Component.translatable("ui.hundred_years_war.apply"), 
                button -> applyChanges());
        // Applying stays possible even with nothing staged; in that case an empty update map is
        // sent.
        applyButton.active = true; // 始终可用
        addRenderableWidget(applyButton);
        
        // 填充成员列表
        updateMemberListWidget();
    }
    
    /**
     * Rebuilds every entry from filteredMembers. Only the owner, matched by name, receives a
     * role-change callback, and it gets one for every row. Owners and admins receive a remove
     * callback for every row except the owner's and their own. For example, if admin "A" views a
     * team owned by "O", the rows for O and A have no remove action and the row for B has one.
     */
    private void updateMemberListWidget() {
        memberListWidget.clearEntries();
        
        // With no rows, nothing is added, and render draws the no-members hint instead.
        if (filteredMembers.isEmpty()) {
            return; // 如果没有成员，不添加任何条目
        }
        
        // 获取当前玩家名称，用于判断是否可以执行操作
        final String currentPlayerName = net.minecraft.client.Minecraft.getInstance().player.getName().getString();
        // Permission comes from the constructor's name lists, compared with the local player's
        // name.
        final boolean isCurrentPlayerOwnerOrAdmin = teamOwnerName.equals(currentPlayerName) || teamAdmins.contains(currentPlayerName);
        
        for (MemberInfo member : filteredMembers) {
            // 判断是否为自己
            boolean isSelf = member.getName().equals(currentPlayerName);
            
            // 判断是否可以修改此成员的角色
            // 只有团队所有者可以更改角色
            boolean canModify = teamOwnerName.equals(currentPlayerName);
            
            // 判断是否可以移除此成员
            // 所有者和管理员可以移除成员，但不能移除所有者
            boolean canRemove = isCurrentPlayerOwnerOrAdmin && !member.isOwner() && !isSelf;
            
            // 确定成员的初始角色
            MemberRole initialRole;
            if (member.isOwner()) {
                initialRole = MemberRole.OWNER;
            } else if (member.isAdmin()) {
                initialRole = MemberRole.ADMIN;
            } else {
                initialRole = MemberRole.MEMBER;
            }
            
            // 应用任何已暂存的角色变更
            MemberRole displayRole = roleChanges.containsKey(member.getUuid()) ? 
                roleChanges.get(member.getUuid()) : initialRole;
                
            // The role flags come from the staged role when one exists, so the entry shows the
            // pending role rather than the server's role; a null callback means the action is not
            // offered.
            MemberListEntry entry = MemberListEntry.create(
                    member.getName(),
                    member.getUuid(),
                    displayRole == MemberRole.ADMIN,
                    displayRole == MemberRole.OWNER,
                    isSelf,
                    memberListWidget,
                    canRemove ? this::removeMember : null,
                    canModify ? this::onRoleChanged : null  // 只有所有者可以更改角色
            );
            
            memberListWidget.addEntry(entry);
        }
    }
    
    // 处理角色变更回调
    private void onRoleChanged(UUID memberUUID, MemberRole newRole) {
        // 暂存角色变更，直到用户点击应用按钮
        roleChanges.put(memberUUID, newRole);
        // A later change for the same UUID overwrites the earlier one; the flag makes onClose ask
        // before the changes are discarded.
        hasChanges = true;
    }
    
    // 应用所有变更
    private void applyChanges() {
        // 验证变更
        if (!validateChanges()) {
            // On failure, validateChanges has already opened a message screen whose OK button
            // returns here, and the staged changes are kept.
            return;
        }
        
        // 将所有变更发送到服务器
        Map<UUID, TeamMembersResponsePacket.Member.Role> serverRoleUpdates = new HashMap<>();
        
        // 准备更新数据
        for (Map.Entry<UUID, MemberRole> entry : roleChanges.entrySet()) {
            UUID memberUUID = entry.getKey();
            MemberRole clientRole = entry.getValue();
            
            // 转换为服务器角色
            TeamMembersResponsePacket.Member.Role serverRole = clientRole.toServerRole();
            serverRoleUpdates.put(memberUUID, serverRole);
        }
        
        // 发送到服务器
        ClientPacketHandler.sendTeamMemberRolesUpdate(teamUUID, serverRoleUpdates);
        
        // 清空变更列表
        roleChanges.clear();
        // Clearing the flag and going straight to the parent with setScreen skips the
        // unsaved-changes prompt in onClose.
        hasChanges = false;
        
        // 主动请求更新后的团队成员数据
        ClientPacketHandler.requestTeamMembers(teamUUID);
        
        // 关闭界面，返回父界面
        minecraft.setScreen(parentScreen);
    }
    
    // 验证角色变更是否合法
    private boolean validateChanges() {
        // Overlays the staged roles on the cached server roles and accepts only exactly one owner
        // in the result.
        int ownerCount = 0;
        UUID ownerUUID = null;
        
        // 从缓存数据中获取最新团队成员信息
        TeamMembersResponsePacket cachedData = ClientPacketHandler.getLatestTeamMembersData();
        // When no packet is cached, there are no roles to check against, so applying stops with an
        // error message.
        if (cachedData == null) {
            // 数据不可用，显示错误并返回
            minecraft.setScreen(new MessageScreen(this,
                    Component.translatable("ui.hundred_years_war.error"),
                    Component.translatable("ui.hundred_years_war.error.data_unavailable")));
            return false;
        }
        
        // 从服务器数据构建当前角色映射
        Map<UUID, MemberRole> currentRoles = new HashMap<>();
        // Starts from every member's role as the server last reported it.
        for (TeamMembersResponsePacket.Member member : cachedData.getMembers()) {
            TeamMembersResponsePacket.Member.Role serverRole = member.getRole();
            MemberRole role = MemberRole.fromServerRole(serverRole);
            currentRoles.put(member.getPlayerUUID(), role);
            
            if (role == MemberRole.OWNER) {
                ownerUUID = member.getPlayerUUID();
            }
        }
        
        // 应用待更改的角色
        for (Map.Entry<UUID, MemberRole> change : roleChanges.entrySet()) {
            // A staged UUID overwrites the server's entry for that UUID; a UUID absent from the
            // packet is added as a new entry.
            currentRoles.put(change.getKey(), change.getValue());
        }
        
        // 计算所有者数量
        for (MemberRole role : currentRoles.values()) {
            if (role == MemberRole.OWNER) {
                ownerCount++;
            }
        }
        
        // 验证所有者数量
        if (ownerCount == 0) {
            minecraft.setScreen(new MessageScreen(this,
                    Component.translatable("ui.hundred_years_war.error"),
                    Component.translatable("ui.hundred_years_war.error.require_owner")));
            return false;
        }
        
        if (ownerCount > 1) {
            minecraft.setScreen(new MessageScreen(this,
                    Component.translatable("ui.hundred_years_war.error"),
                    Component.translatable("ui.hundred_years_war.error.too_many_owners")));
            return false;
        }
        
        return true;
    }
    
    // 显示错误信息
    private void showErrorMessage(String message) {
        // Unlike the other messages, this shows the literal text passed in, not a translation key.
        minecraft.setScreen(new MessageScreen(this, 
            Component.translatable("ui.hundred_years_war.error"), 
            Component.literal(message)));
    }
    
    private void removeMember(UUID memberUUID) {
        // 获取成员名称，使确认消息更友好
        String memberName = "\u6b64\u6210\u5458";
        for (MemberInfo info : filteredMembers) {
            if (info.getUuid().equals(memberUUID)) {
                memberName = info.getName();
                break;
            }
        }
        
        // The loop reassigns memberName, so an unchanging copy is needed for the lambda to
        // capture.
        final String finalMemberName = memberName;
        
        // 显示确认对话框
        minecraft.setScreen(new CustomConfirmScreen(
                this,
                Component.translatable("ui.hundred_years_war.confirm"),
                Component.translatable("ui.hundred_years_war.remove_member_confirm", finalMemberName),
                confirmed -> {
                    // On confirm, sends the remove command and then asks for a fresh list. Either
                    // way this screen is shown again, which reruns init: the search box starts
                    // empty, while staged roleChanges are kept.
                    if (confirmed) {
                        // 发送移除成员请求到服务器
                        ClientPacketHandler.requestTeamManage(teamUUID, "remove", memberUUID);
                        
                        // 主动请求更新后的团队成员数据
                        ClientPacketHandler.requestTeamMembers(teamUUID);
                    }
                    // 返回到当前界面
                    Minecraft.getInstance().setScreen(this);
                }
        ));
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn in layers: background, window frame, then the empty-list hint, then the widgets
        // drawn by super.render on top.
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        UIStyle.drawStandardWindow(guiGraphics, font, title, leftPos, topPos, WINDOW_WIDTH, WINDOW_HEIGHT);
        
        int contentTop = UIStyle.getContentTop(topPos);
        int buttonY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);
        // Repeats init's list-top formula; the two must stay in sync for the hint to sit inside
        // the list area.
        int listTop = contentTop + 20 + 6;
        
        // 如果没有成员，显示提示信息
        if (filteredMembers.isEmpty()) {
            // Centres the hint horizontally in the window and vertically between the list top and
            // the buttons.
            guiGraphics.drawCenteredString(font, 
                    Component.translatable("ui.hundred_years_war.no_members"),
                    leftPos + WINDOW_WIDTH / 2, listTop + (buttonY - listTop) / 2,
                    0xFFF0F0F0);
        }
        
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters are offered to the search box first; if it does not take them, normal screen
        // handling runs.
        if (searchBox.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 is GLFW's Escape. It is routed to onClose here, before the search box can
        // take it, so the unsaved-changes prompt still appears.
        if (keyCode == 256) { // ESC键
            onClose();
            return true;
        }
        
        // Keys reach the search box only while it has focus; otherwise they go to the screen's
        // default handling.
        if (searchBox.isFocused()) {
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public void onClose() {
        // 如果有未保存的变更，显示确认对话框
        if (hasChanges) {
            // Asks before discarding staged roles. Confirming goes to the parent screen;
            // cancelling shows this screen again, where init reruns and roleChanges still holds
            // the staged roles.
            minecraft.setScreen(new CustomConfirmScreen(
                    this,
                    Component.translatable("ui.hundred_years_war.confirm"),
                    Component.translatable("ui.hundred_years_war.unsaved_changes_confirm"),
                    confirmed -> {
                        if (confirmed) {
                            // 用户确认放弃更改，返回父界面
                            Minecraft.getInstance().setScreen(parentScreen);
                        } else {
                            // 用户取消关闭，留在当前界面
                            Minecraft.getInstance().setScreen(this);
                        }
                    }
            ));
            return;
        }
        
        // With nothing staged, the parent screen is shown directly.
        Minecraft.getInstance().setScreen(parentScreen);
    }
    
    // 内部消息屏幕类
    class MessageScreen extends Screen {
        private final Screen parent;
        private final Component message;
        private CustomButton okButton;
        
        public MessageScreen(Screen parent, Component title, Component message) {
            super(title);
            this.parent = parent;
            this.message = message;
        }
        
        @Override
        protected void init() {
            super.init();
            
            // 创建消息框
            int dialogWidth = 240;
            // init and render use the same 240x112 box and the same centring, which keeps the
            // button inside the frame. For example, on a 427x240 screen, left is 93 and top is 64,
            // so the button sits at x 163 and y 148.
            int dialogHeight = 112;
            int left = (width - dialogWidth) / 2;
            int top = (height - dialogHeight) / 2;
            
            // 添加确定按钮
            okButton = new CustomButton(
                    left + dialogWidth / 2 - 50,
                    top + dialogHeight - 28,
                    100,
                    20,
                    Component.translatable("ui.hundred_years_war.ok"),
                        button -> Minecraft.getInstance().setScreen(parent)
            );
            addRenderableWidget(okButton);
        }
        
        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderBackground(guiGraphics, mouseX, mouseY, partialTick);

            int dialogWidth = 240;
            int dialogHeight = 112;
            int left = (width - dialogWidth) / 2;
            int top = (height - dialogHeight) / 2;

            UIStyle.drawWindowFrame(guiGraphics, left, top, dialogWidth, dialogHeight);
            UIStyle.drawTitleBar(guiGraphics, font, title, left, top, dialogWidth);
            // The inset area starts 28 pixels below the top, under the title bar, and is 42 pixels
            // tall.
            UIStyle.drawInsetBox(guiGraphics, left + 10, top + 28, dialogWidth - 20, 42);

            // The message is wrapped to the dialog width minus 32 pixels, which is 208 pixels.
            List<FormattedCharSequence> lines = font.split(message, dialogWidth - 32);
            // Centres the lines in a 30-pixel band that starts at top + 34. With a 9-pixel line
            // height, 2 lines give (30 - 18) / 2 = 6, so textY is top + 40; 4 or more lines give a
            // negative offset, which is clamped to 0.
            int textY = top + 34 + Math.max(0, (30 - lines.size() * font.lineHeight) / 2);
            for (FormattedCharSequence line : lines) {
                // The dialog is centred, so width / 2 is its centre, give or take a pixel of
                // rounding.
                guiGraphics.drawCenteredString(font, line, width / 2, textY, 0xFFF0F0F0);
                textY += font.lineHeight;
            }
            
            super.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }
}
