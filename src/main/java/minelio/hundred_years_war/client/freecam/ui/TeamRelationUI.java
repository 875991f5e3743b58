/*
 * Client screen for viewing and editing how one team relates to individual players and to other
 * teams. The constructor asks the server for data, and onTeamRelationDataUpdate turns the reply
 * into PERSONAL and TEAM rows in playerInfoList. updateFilteredPlayerList then groups and
 * search-filters those rows into filteredPlayerInfoList, and updatePlayerList turns that list into
 * list-widget entries. Edits made in a row come back through onRelationChanged, which flags rows
 * as changed and copies a team's new value to its loaded members. applyChanges sends only the
 * flagged rows, and closing with pending edits first goes through a confirmation screen.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.TeamRelationResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamRelationUpdatePacket;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * 团队关系设置UI界面
 * 用于管理团队对玩家和其他团队的关系
 */
public class TeamRelationUI extends Screen {
    // 界面尺寸
    private static final int WINDOW_WIDTH = 240;
    /**
     * Used with WINDOW_WIDTH to center the window; the bottom button row is placed from topPos
     * plus this height.
     */
    private static final int WINDOW_HEIGHT = 250;
    
    // 布局常量
    private static final int SEARCH_BOX_HEIGHT = 20;
    /**
     * Row height handed to the list widget, and also the minimum list height so at least one row
     * fits.
     */
    private static final int PLAYER_ITEM_HEIGHT = 24;

    private static final int PLAYER_LIST_HEIGHT = 150;

    
    // 界面组件
    private int leftPos;
    /**
     * Set in init and reused by render, so the drawn frame lines up with the widgets placed in
     * init.
     */
    private int topPos;
    private EditBox searchBox;
    private TeamRelationListWidget playerListWidget;
    /**
     * Kept outside the EditBox so a query survives init running again, as it does after a resize
     * or after returning from the confirm screen.
     */
    private String searchText = "";
    
    // 数据存储
    private List<PlayerRelationInfo> playerInfoList = new ArrayList<>(); // 原始完整列表
    /**
     * Rebuilt as a new list on every filter pass; render uses its emptiness to show the no-results
     * hint.
     */
    private List<PlayerRelationInfo> filteredPlayerInfoList = new ArrayList<>(); // 过滤后的列表

    // 应用按钮
    private CustomButton applyButton;
    
    // 变更标志
    private boolean hasChanges = false;
    
    // 目标团队信息
    private final UUID teamUUID;
    private final String teamName;
    /**
     * Screen shown again after applying or after a confirmed close.
     */
    private final Screen parentScreen;
    
    /**
     * 玩家关系信息类
     */
    public static class PlayerRelationInfo {
        /**
         * Holds a player UUID for PERSONAL rows and a team UUID for TEAM rows; relation updates
         * are keyed by this value either way.
         */
        private final UUID playerUUID;
        private final String playerName;
        /**
         * The only mutable relation: the value the user edits and that applyChanges sends.
         */
        private RelationSystem.RelationType myRelation;  // 我对其的关系
        /**
         * Display-only value coming from the server; it is never edited here.
         */
        private final RelationSystem.RelationType theirRelation;  // 其对我的关系
        /**
         * Set only by setMyRelation; setting the original value back leaves the flag set until
         * resetChanged.
         */
        private boolean hasChanged = false;
        private final TeamRelationListEntry.EntryType entryType;  // 条目类型（团队或个人）
        
        /**
         * Shorthand that makes the row a PERSONAL entry.
         */
        public PlayerRelationInfo(UUID playerUUID, String playerName, 
                                 RelationSystem.RelationType myRelation, 
                                 RelationSystem.RelationType theirRelation) {
            this(playerUUID, playerName, myRelation, theirRelation, TeamRelationListEntry.EntryType.PERSONAL);
        }
        
        public PlayerRelationInfo(UUID playerUUID, String playerName, 
                                 RelationSystem.RelationType myRelation, 
                                 RelationSystem.RelationType theirRelation,
                                 TeamRelationListEntry.EntryType entryType) {
            this.playerUUID = playerUUID;
            this.playerName = playerName;
            this.myRelation = myRelation;
            this.theirRelation = theirRelation;
            this.entryType = entryType;
        }
        
        public UUID getPlayerUUID() { return playerUUID; }
        public String getPlayerName() { return playerName; }
        public RelationSystem.RelationType getMyRelation() { return myRelation; }
        
        /**
         * Example: NEUTRAL set to NEUTRAL changes nothing; NEUTRAL set to any other type stores it
         * and flags the row for the next apply.
         */
        public void setMyRelation(RelationSystem.RelationType relation) {
            if (this.myRelation != relation) {
                this.myRelation = relation;
                this.hasChanged = true;
            }
        }
        
        public RelationSystem.RelationType getTheirRelation() { return theirRelation; }
        public boolean hasChanged() { return hasChanged; }
        /**
         * Called right after rows are built from a server reply, so loaded values are never sent
         * back as edits.
         */
        public void resetChanged() { this.hasChanged = false; }
        public TeamRelationListEntry.EntryType getEntryType() { return entryType; }
    }
    
    /**
     * 构造函数
     */
    public TeamRelationUI(Screen parentScreen, UUID teamUUID, String teamName) {
        super(Component.translatable("ui.hundred_years_war.team_relation_ui"));
        this.parentScreen = parentScreen;
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        // Sent during construction, so the reply may arrive before init has created any widgets.
        ClientPacketHandler.requestTeamRelationData(teamUUID);
    }


    
    /**
     * 处理数据更新（由网络数据包处理器调用）
     */
    public void onTeamRelationDataUpdate(TeamRelationResponsePacket packet) {
        // 清空现有玩家列表
        playerInfoList.clear();

        // 遍历packet中的关系信息并添加到全局playerInfoList
        for (Map.Entry<UUID, TeamRelationResponsePacket.RelationInfo> entry : packet.getRelationInfoMap().entrySet()) {
            // Keys of the relation map are player UUIDs; the team's relation toward that player
            // becomes the editable myRelation.
            UUID playerUUID = entry.getKey();
            TeamRelationResponsePacket.RelationInfo info = entry.getValue();

            PlayerRelationInfo playerInfo = new PlayerRelationInfo(
                playerUUID,
                info.getPlayerName(),
                info.getTeamRelation(),
                info.getTheirRelation(),
                TeamRelationListEntry.EntryType.PERSONAL
            );
            // Marks loaded data as the baseline, so applyChanges sends only edits made afterwards.
            playerInfo.resetChanged();
            playerInfoList.add(playerInfo);
        }
        
        // 添加团队信息到playerInfoList，类型为TEAM
        for (Map.Entry<UUID, TeamRelationResponsePacket.TeamInfo> entry : packet.getTeamInfoMap().entrySet()) {
            // This local shadows the teamUUID field; it is the UUID of the other team listed, not
            // of the team this screen edits.
            UUID teamUUID = entry.getKey();
            TeamRelationResponsePacket.TeamInfo info = entry.getValue();

            // 获取团队的"对玩家的关系"（theirRelation实际上是team对player的关系）
            RelationSystem.RelationType theirRelation = info.getTheirRelation() != null ?
                    info.getTheirRelation() : RelationSystem.RelationType.NEUTRAL;

            PlayerRelationInfo teamInfo = new PlayerRelationInfo(
                teamUUID,
                info.getTeamName(),
                info.getTeamRelation(),  // 玩家对团队的关系
                theirRelation,           // 团队对玩家的关系
                TeamRelationListEntry.EntryType.TEAM
            );
            teamInfo.resetChanged();
            playerInfoList.add(teamInfo);
        }

        // 更新UI显示
        updateFilteredPlayerList();
        // 如果playerListWidget已经初始化，才调用updatePlayerList
        if (playerListWidget != null) {
            updatePlayerList();
        }
        // Freshly loaded data counts as having no pending edits, so onClose won't ask for
        // confirmation.
        hasChanges = false;
        updateApplyButton();

        minecraft.gui.getChat().addMessage(Component.translatable("message.hundred_years_war.team_relation_settings_updated"));
    }

    
    @Override
    protected void init() {
        super.init();
        
        // 计算居中位置
        leftPos = (width - WINDOW_WIDTH) / 2;
        // Example: a 480×300 screen gives leftPos (480-240)/2 = 120 and topPos (300-250)/2 = 25.
        topPos = (height - WINDOW_HEIGHT) / 2;
        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);
        int actionButtonY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);

        // 搜索框位于搜索标签下方
        int searchTop = contentTop + 12 + 12;
        // The 12+12 offset leaves a title row and a search-label row above the box; render
        // recomputes the same offsets and must stay in step.
        int playerListTop = searchTop + SEARCH_BOX_HEIGHT + 6;
        // Example: with actionButtonY 200 and playerListTop 80 the list is 114 high; if the
        // buttons sit above the list top, the height clamps to one 24-pixel row.
        int playerListHeight = Math.max(PLAYER_ITEM_HEIGHT, actionButtonY - 6 - playerListTop);

        searchBox = new EditBox(font,
                contentLeft,
                searchTop,
                contentRight - contentLeft, SEARCH_BOX_HEIGHT,
                Component.translatable("ui.hundred_years_war.search"));
        // Caps queries at 50 characters.
        searchBox.setMaxLength(50);
        searchBox.setBordered(true);
        searchBox.setVisible(true);
        searchBox.setTextColor(0xFFFFFF);
        // Refills the new box with the previous query before the responder is attached, so no
        // extra filter pass runs here.
        searchBox.setValue(searchText);
        // Each edit re-filters and rebuilds the list through onSearchTextChanged.
        searchBox.setResponder(this::onSearchTextChanged);
        addRenderableWidget(searchBox);
        
        // 创建玩家列表组件，占据剩余空间
        playerListWidget = new TeamRelationListWidget(this, minecraft,
                contentRight - contentLeft, playerListHeight,
                playerListTop, playerListTop + playerListHeight, PLAYER_ITEM_HEIGHT);
        // Moves the list to the content's left edge, matching the search box.
        playerListWidget.setLeftPos(contentLeft);

        // 初始化时执行过滤和更新，确保列表正确显示
        updateFilteredPlayerList();
        // Needed here because a reply handled before init could not build rows without the widget.
        updatePlayerList();

        // Registered for input only; render draws the list itself before super.render.
        addWidget(playerListWidget);
        
        // 应用按钮
        applyButton = new CustomButton(
                contentLeft,
                actionButtonY,
                60,
                20,
                Component.translatable("ui.hundred_years_war.apply"),
            button -> applyChanges()
        );
        // The apply button is enabled even with no edits.
        applyButton.active = true; // 始终启用
        addRenderableWidget(applyButton);
        
        // 返回按钮
        addRenderableWidget(new CustomButton(
            contentRight - 60,
            actionButtonY,
            60, 20,
            Component.translatable("ui.hundred_years_war.back"),
            button -> onClose()
        ));
    }
    
    /**
     * 更新应用按钮状态
     */
    private void updateApplyButton() {
        // Null guard because a server reply can call this before init creates the button.
        if (applyButton != null) {
            applyButton.active = true;
        }
    }
    
    /**
     * 应用变更
     */
    private void applyChanges() {
        // 构建更新数据包 - 始终发送，即使没有变更
        TeamRelationUpdatePacket updatePacket = new TeamRelationUpdatePacket(teamUUID);

        // 遍历所有项目，收集有变更的项目
        for (PlayerRelationInfo info : playerInfoList) {
            // Example: of five rows with two edited, the packet carries two updates; with none
            // edited it is still sent, with no updates.
            if (info.hasChanged()) {
                updatePacket.addRelationUpdate(info.getPlayerUUID(), info.getMyRelation());
            }
        }
        
        // 发送更新到服务器
        ClientPacketHandler.sendTeamRelationUpdate(updatePacket);
        
        // 显示提示信息并返回上一级
        minecraft.gui.getChat().addMessage(Component.translatable("message.hundred_years_war.applying_team_relation_settings"));
        // Goes straight to the parent, skipping onClose, so no unsaved-changes prompt appears
        // after applying.
        minecraft.setScreen(parentScreen);
    }
    




    /**
     * 更新过滤后的玩家列表，实现团队归类
     */
    private void updateFilteredPlayerList() {
        // 创建结构：团队UUID -> 团队信息，团队UUID -> 成员列表
        Map<UUID, PlayerRelationInfo> teamInfoMap = new HashMap<>();
        // Maps a team UUID to the member rows shown under it.
        Map<UUID, List<PlayerRelationInfo>> teamMembersMap = new HashMap<>();
        List<PlayerRelationInfo> soloPlayers = new ArrayList<>(); // 单独的玩家

        // 获取数据包用于判断成员关系
        TeamRelationResponsePacket relationData = ClientPacketHandler.getLatestTeamRelationData();

        // 首先找出所有团队条目
        for (PlayerRelationInfo info : playerInfoList) {
            // Every TEAM row is registered with an empty member list first, so a team with no
            // loaded members still appears.
            if (info.getEntryType() == TeamRelationListEntry.EntryType.TEAM) {
                teamInfoMap.put(info.getPlayerUUID(), info);
                teamMembersMap.computeIfAbsent(info.getPlayerUUID(), k -> new ArrayList<>());
            }
        }

        // 然后将玩家分配到团队或单独列表
        for (PlayerRelationInfo info : playerInfoList) {
            // Only PERSONAL rows are placed in this pass.
            if (info.getEntryType() == TeamRelationListEntry.EntryType.TEAM) {
                // 团队条目已经处理过了
                continue;
            }

            boolean belongsToTeam = false;
            // Without a cached reply, every player row is shown as a solo row.
            if (relationData != null) {
                // 遍历所有团队，检查该玩家是否属于某个团队
                for (Map.Entry<UUID, TeamRelationResponsePacket.TeamInfo> teamEntry : relationData.getTeamInfoMap().entrySet()) {
                    UUID teamUUID = teamEntry.getKey();
                    TeamRelationResponsePacket.TeamInfo teamInfo = teamEntry.getValue();

                    // 检查玩家是否属于此团队
                    if (teamInfo.getMembers().containsKey(info.getPlayerUUID())) {
                        // Membership comes from the cached reply's member maps; a player filed
                        // under a team with no TEAM row here is left out of the final list, which
                        // walks teamInfoMap.
                        teamMembersMap.computeIfAbsent(teamUUID, k -> new ArrayList<>()).add(info);
                        belongsToTeam = true;
                        // A player listed in several teams is filed under the first one the loop
                        // reaches.
                        break; // 只归入第一个匹配的团队
                    }
                }
            }

            if (!belongsToTeam) {
                // 玩家不属于任何团队
                soloPlayers.add(info);
            }
        }

        // 应用搜索过滤
        if (!searchText.isEmpty()) {
            // Matching is a case-insensitive substring test: the query "ST" becomes "st" and
            // matches a name such as "Custom".
            String searchLower = searchText.toLowerCase();

            // 过滤单独的玩家
            List<PlayerRelationInfo> filteredSoloPlayers = soloPlayers.stream()
                    .filter(info -> info.getPlayerName().toLowerCase().contains(searchLower))
                    .collect(Collectors.toList());

            // 过滤团队 - 只保留名称匹配或至少有一个匹配成员的团队
            Set<UUID> teamsWithMatchingMembers = new HashSet<>();
            Map<UUID, List<PlayerRelationInfo>> filteredTeamMembersMap = new HashMap<>();

            for (Map.Entry<UUID, List<PlayerRelationInfo>> entry : teamMembersMap.entrySet()) {
                UUID teamUUID = entry.getKey();
                List<PlayerRelationInfo> members = entry.getValue();

                // 过滤成员
                List<PlayerRelationInfo> filteredMembers = members.stream()
                        .filter(info -> info.getPlayerName().toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());

                // Only teams with at least one matching member keep a member list, and that list
                // holds only the matching members.
                if (!filteredMembers.isEmpty()) {
                    filteredTeamMembersMap.put(teamUUID, filteredMembers);
                    teamsWithMatchingMembers.add(teamUUID);
                }
            }

            // A team stays if its own name matches or one of its members matched; a name-only
            // match shows the team row with no members under it.
            Map<UUID, PlayerRelationInfo> filteredTeamInfoMap = teamInfoMap.entrySet().stream()
                    .filter(entry -> entry.getValue().getPlayerName().toLowerCase().contains(searchLower) || teamsWithMatchingMembers.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // The filtered collections replace the full ones, so the assembly below serves both
            // cases.
            soloPlayers = filteredSoloPlayers;
            teamInfoMap = filteredTeamInfoMap;
            teamMembersMap = filteredTeamMembersMap;
        }

        // 构建最终的过滤列表：每个团队条目后紧跟其成员

        // 创建一个包含所有条目的新列表，按组织结构排列
        filteredPlayerInfoList = new ArrayList<>();

        // 首先添加不属于任何团队的单独玩家
        filteredPlayerInfoList.addAll(soloPlayers);

        // 然后为每个团队添加其团队条目及其成员
        for (Map.Entry<UUID, PlayerRelationInfo> teamEntry : teamInfoMap.entrySet()) {
            // Solo rows come first, then each team row followed by its members; teams appear in
            // map iteration order and are not sorted.
            UUID teamUUID = teamEntry.getKey();
            PlayerRelationInfo teamInfo = teamEntry.getValue();

            // 添加团队条目
            filteredPlayerInfoList.add(teamInfo);

            // 添加此团队的所有成员
            if (teamMembersMap.containsKey(teamUUID)) {
                // The containsKey check matters after filtering, when a team kept for its name has
                // no member entry.
                filteredPlayerInfoList.addAll(teamMembersMap.get(teamUUID));
            }
        }

    }
    
    /**
     * 判断玩家是否属于当前团队
     */
    private boolean isTeamMember(UUID playerUUID) {
        // 获取最新的关系数据来检查成员信息
        TeamRelationResponsePacket packet = ClientPacketHandler.getLatestTeamRelationData();
        // True only when the cached reply is for this screen's team and the player appears in any
        // team's member map.
        if (packet != null && packet.getTeamUUID().equals(this.teamUUID)) {
            // 遍历数据包中的所有团队，查找该玩家属于哪个团队
            for (Map.Entry<UUID, TeamRelationResponsePacket.TeamInfo> entry : packet.getTeamInfoMap().entrySet()) {
                // 检查该玩家是否属于这个团队
                if (entry.getValue().getMembers().containsKey(playerUUID)) {
                    return true;
                }
            }
        }
        // Also false when no reply is cached yet.
        return false; // 默认不是团队成员
    }
    
    /**
     * 更新玩家列表显示
     */
    private void updatePlayerList() {
        // Skipped before init has created the widget.
        if (playerListWidget != null) {
            // Rows are rebuilt from scratch, so each row shows its info's current myRelation,
            // including edits made earlier.
            playerListWidget.clearAllEntries();

            // 先按团队分组，识别团队条目和其成员的关系
            // 维护每个团队条目在列表中的引用
            Map<UUID, Integer> teamIndexMap = new HashMap<>(); // 团队UUID -> 团队条目在列表中的索引
            Map<UUID, List<Integer>> teamMembersMap = new HashMap<>(); // 团队UUID -> 该团队成员在列表中的索引列表

            // 首先添加所有条目，同时记录团队条目索引
            for (int i = 0; i < filteredPlayerInfoList.size(); i++) {
                PlayerRelationInfo info = filteredPlayerInfoList.get(i);
                // Each row reports edits back through onRelationChanged.
                TeamRelationListEntry entry = TeamRelationListEntry.createForRelationUI(
                        info.getPlayerName(),
                        info.getPlayerUUID(),
                        info.getMyRelation(),
                        info.getTheirRelation(),
                        playerListWidget,
                        this::onRelationChanged,
                        info.getEntryType()
                );

                // 记录条目索引
                int entryIndex = playerListWidget.addEntry(entry);

                // 如果是团队条目且在列表中，记录其索引
                if (info.getEntryType() == TeamRelationListEntry.EntryType.TEAM) {
                    // Each listed team gets an empty member-index list, so teams with no members
                    // shown still get setTeamMembers.
                    teamIndexMap.put(info.getPlayerUUID(), entryIndex);
                    teamMembersMap.put(info.getPlayerUUID(), new ArrayList<>());
                }
            }

            // 然后为每个团队收集其成员的索引
            TeamRelationResponsePacket relationData = ClientPacketHandler.getLatestTeamRelationData();
            if (relationData != null) {
                // i is the position in filteredPlayerInfoList; the widget was cleared and filled
                // in this same order, so i matches the row's position when addEntry appends.
                for (int i = 0; i < filteredPlayerInfoList.size(); i++) {
                    PlayerRelationInfo info = filteredPlayerInfoList.get(i);
                    if (info.getEntryType() == TeamRelationListEntry.EntryType.PERSONAL) {
                        // 检查这个玩家是否属于某个团队
                        for (Map.Entry<UUID, TeamRelationResponsePacket.TeamInfo> teamEntry : relationData.getTeamInfoMap().entrySet()) {
                            UUID teamUUID = teamEntry.getKey();
                            TeamRelationResponsePacket.TeamInfo teamInfo = teamEntry.getValue();

                            // 检查此玩家是否属于此团队
                            if (teamInfo.getMembers().containsKey(info.getPlayerUUID())) {
                                // 如果该团队在列表中，将此玩家的索引添加到团队成员列表中
                                if (teamIndexMap.containsKey(teamUUID)) {
                                    // Members of teams that are not listed get no index.
                                    teamMembersMap.get(teamUUID).add(i); // 添加该玩家在filteredPlayerInfoList中的索引
                                }
                                // The first matching team wins, matching the grouping in
                                // updateFilteredPlayerList.
                                break; // 只归入第一个匹配的团队
                            }
                        }
                    }
                }

                // 设置每个团队条目的成员索引
                for (Map.Entry<UUID, List<Integer>> entry : teamMembersMap.entrySet()) {
                    UUID teamUUID = entry.getKey();
                    List<Integer> memberIndices = entry.getValue();

                    // Only reached when a reply is cached; otherwise no team receives member
                    // indices.
                    playerListWidget.setTeamMembers(teamUUID, memberIndices);
                }
            }
        }
    }
    
    /**
     * 当关系变化时调用
     */
    private void onRelationChanged(UUID playerUUID, RelationSystem.RelationType newRelation) {
        // 找到对应的PlayerRelationInfo对象并更新它
        for (PlayerRelationInfo info : playerInfoList) {
            // Player and team rows share one list and one UUID search; the first match is updated.
            if (info.getPlayerUUID().equals(playerUUID)) {
                // 更新主条目的关系
                info.setMyRelation(newRelation);

                // 如果是团队条目，同步更新所有属于该团队的玩家条目
                if (info.getEntryType() == TeamRelationListEntry.EntryType.TEAM) {
                    // 获取数据包以查找该团队的所有成员
                    TeamRelationResponsePacket relationData = ClientPacketHandler.getLatestTeamRelationData();
                    // Copying a value to members needs the team's UUID as a key in the cached
                    // reply's team map; otherwise only the team row changes.
                    if (relationData != null && relationData.getTeamInfoMap().containsKey(playerUUID)) {
                        TeamRelationResponsePacket.TeamInfo teamInfo = relationData.getTeamInfoMap().get(playerUUID);

                        // 遍历该团队的所有成员
                        for (UUID memberUUID : teamInfo.getMembers().keySet()) {
                            // 更新每个成员的关系
                            for (PlayerRelationInfo memberInfo : playerInfoList) {
                                if (memberInfo.getPlayerUUID().equals(memberUUID)) {
                                    // Members are flagged as well: changing a team with three
                                    // loaded members sends four updates on apply.
                                    memberInfo.setMyRelation(newRelation); // 更新成员的关系
                                    // 更新UI中的显示
                                    updateMemberEntryRelation(memberUUID, newRelation);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
        // Set whenever a row reports an edit, even one that kept the same value, so onClose will
        // then ask for confirmation.
        hasChanges = true;
        updateApplyButton();
    }

    /**
     * 更新列表中团队成员条目的关系显示
     */
    private void updateMemberEntryRelation(UUID memberUUID, RelationSystem.RelationType newRelation) {
        // 在UI列表中查找对应的成员条目并更新其关系
        for (TeamRelationListEntry entry : playerListWidget.children()) {
            // Members hidden by the search have no row; their data is still updated and shows on
            // the next rebuild.
            if (entry.getPlayerUUID().equals(memberUUID)) {
                // 将新关系类型转换为显示用的关系状态并设置到条目中
                entry.setRelation(TeamRelationListEntry.convertFromSystemRelation(newRelation));
                break;
            }
        }
    }
    
    /**
     * 搜索文本变化时调用
     */
    private void onSearchTextChanged(String newText) {
        // Stored first, because updateFilteredPlayerList reads the field rather than the argument.
        searchText = newText;
        updateFilteredPlayerList();
        updatePlayerList(); // 刷新列表显示
        // 重置滚动位置到顶部
        if (playerListWidget != null) {
            // Jumps to the top so a shorter result list is not left scrolled past its end.
            playerListWidget.setScrollAmount(0.0);
        }
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn first so the window frame and all widgets paint over it.
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        
        // 绘制主窗口
        UIStyle.drawStandardWindow(guiGraphics, font, title,
                leftPos, topPos,
                WINDOW_WIDTH, WINDOW_HEIGHT);

        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);
        int contentWidth = contentRight - contentLeft;
        int searchLabelY = contentTop + 12;
        int searchBoxY = searchLabelY + 12;
        int playerListTop = searchBoxY + SEARCH_BOX_HEIGHT + 6;
        // These offsets repeat the arithmetic from init and must match it, or labels and widgets
        // drift apart.
        int actionButtonY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);

        // 绘制团队名称，居中显示
        UIStyle.drawScrollingClippedCenteredString(guiGraphics, font, Component.literal(teamName), leftPos + WINDOW_WIDTH / 2, contentTop, contentWidth, 0xFFF0F0F0, 0.85f);
        
        // 绘制搜索标签
        UIStyle.drawString(guiGraphics, font,
                Component.literal(Component.translatable("ui.hundred_years_war.search").getString().replace("...", "")),
                contentLeft, searchLabelY, 0xFFF0F0F0);
        
        // 渲染玩家列表组件
        if (playerListWidget != null) {
            // Drawn explicitly because addWidget does not add the list to the screen's
            // renderables.
            playerListWidget.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        // 渲染子组件
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        
        // 在列表组件上方显示“没有找到成员”提示
        if (filteredPlayerInfoList.isEmpty()) {
            // Drawn after super.render so it lies over the empty list, halfway between the list
            // top and the buttons; example: list top 80 and buttons at 200 give y 140.
            guiGraphics.drawCenteredString(font, Component.translatable("ui.hundred_years_war.no_members_found"),
                    leftPos + WINDOW_WIDTH / 2, playerListTop + (actionButtonY - playerListTop) / 2, 0xBBBBBB);
        }
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 首先检查玩家列表组件
        if (playerListWidget != null && playerListWidget.isMouseOver(mouseX, mouseY)) {
            // A click over the list that the list doesn't take falls through, so other widgets can
            // still react.
            if (playerListWidget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        
        // 然后检查其他控件
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // 传递给玩家列表组件处理滚动条拖拽
        if (playerListWidget.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        // 检查鼠标是否在玩家列表组件上
        if (playerListWidget != null && playerListWidget.isMouseOver(mouseX, mouseY)) {
            // The list's result is returned even when false, so scrolling over the list never
            // reaches the screen.
            return playerListWidget.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
        }
        
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 检查搜索框是否可以处理这个按键
        if (searchBox.isFocused()) {
            // The focused search box takes keys first, so typing doesn't trigger screen shortcuts.
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        
        // ESC键关闭界面
        if (keyCode == 256) { // ESC
            // 256 is GLFW's Escape key code; it goes through onClose so the unsaved-changes prompt
            // still applies.
            onClose();
            return true;
        }
        
        // Keys not handled above get the default screen handling.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // 检查搜索框是否可以处理这个字符输入
        if (searchBox.isFocused()) {
            // Typed characters go to the focused search box first.
            if (searchBox.charTyped(codePoint, modifiers)) {
                return true;
            }
        }
        return super.charTyped(codePoint, modifiers);
    }
    
    @Override
    public void onClose() {
        // 如果有未保存的更改，弹出确认框
        if (hasChanges) {
            // The confirm screen receives this screen as its parent and reports the choice to
            // closeConfirmed.
            Minecraft.getInstance()
                .setScreen(new CustomConfirmScreen(
                    this,
                    Component.translatable("ui.hundred_years_war.confirm"),
                    Component.translatable("ui.hundred_years_war.unsaved_changes_confirm"),
                    this::closeConfirmed
                ));
        } else {
            // With no pending edits, closing behaves like a confirmed close.
            closeConfirmed(true);
        }
    }
    
    // 确认对话框的回调方法
    private void closeConfirmed(boolean confirmed) {
        // Cancelling reopens this same instance; its rows, edits and query are kept while init
        // rebuilds the widgets.
        if (confirmed) {
            // 用户确认退出，返回上一级界面
            Minecraft.getInstance().setScreen(parentScreen);
        } else {
            // 用户取消退出，返回当前界面
            Minecraft.getInstance().setScreen(this);
        }
    }

}
