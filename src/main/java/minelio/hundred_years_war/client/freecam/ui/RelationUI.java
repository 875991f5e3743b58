/*
 * A client screen that lets the player view and edit their relation toward other players and
 * teams, then sends the edited relations to the server. The constructor asks the server for
 * relation data, and the reply reaches the screen through onRelationDataUpdate. init also applies
 * any cached packet. applyRelationData rebuilds playerInfoList from a packet,
 * updateFilteredPlayerList orders and filters it into filteredPlayerInfoList, and updatePlayerList
 * turns that list into widget entries. Edits go through onRelationChanged, which flags entries and
 * sets hasChanges. applyChanges sends only the flagged entries, and onClose asks for confirmation
 * while hasChanges is set.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.RelationResponsePacket;
import minelio.hundred_years_war.main.network.packets.RelationUpdatePacket;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.RelationSystem;

public class RelationUI extends Screen {
    // 界面尺寸
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;

    // 搜索框尺寸
    private static final int SEARCH_BOX_HEIGHT = 20;

    // 玩家列表项尺寸
    private static final int PLAYER_ITEM_HEIGHT = 24;
    private static final int PLAYER_LIST_HEIGHT = WINDOW_HEIGHT - 100;

    /**
     * Recomputed in init so the fixed-size window sits centred, and reused by render to draw the
     * panel at the same place.
     */
    private int leftPos;
    private int topPos;

    private EditBox searchBox;

    private PlayerRelationListWidget playerListWidget;

    /**
     * Kept across re-init: init writes it back into the new search box, so resizing or returning
     * to this screen keeps the filter.
     */
    private String searchText = "";
    /**
     * The unfiltered source of truth that edits are written to. filteredPlayerInfoList is rebuilt
     * from it on every data or search change and only decides what the widget shows.
     */
    private List<PlayerRelationInfo> playerInfoList = new ArrayList<>();
    private List<PlayerRelationInfo> filteredPlayerInfoList = new ArrayList<>();

    // 按钮引用
    private CustomButton applyButton;

    // 标记是否有未保存的更改
    private boolean hasChanges = false;

    // 内部类用于存储玩家和队伍信息
    public static class PlayerRelationInfo {
        /**
         * Holds either a player or a team. For TEAM entries the UUID is the team's UUID and the
         * name is the team name, so both kinds share one list and one lookup by UUID.
         */
        private final UUID playerUUID;
        private final String playerName;
        /**
         * The only mutable relation, which is the one the player sets and sends. theirRelation is
         * display-only and comes from the packet.
         */
        private RelationSystem.RelationType myRelation;
        private final RelationSystem.RelationType theirRelation;
        /**
         * Raised only by setMyRelation when the value actually differs. applyChanges uses it to
         * choose which entries go into the update packet.
         */
        private boolean hasChanged = false;
        private final PlayerRelationListEntry.EntryType entryType;

        /**
         * Defaults to a personal entry. Team entries must use the five-argument form.
         */
        public PlayerRelationInfo(UUID playerUUID, String playerName, 
                                 RelationSystem.RelationType myRelation, 
                                 RelationSystem.RelationType theirRelation) {
            this(playerUUID, playerName, myRelation, theirRelation, PlayerRelationListEntry.EntryType.PERSONAL);
        }

        public PlayerRelationInfo(UUID playerUUID, String playerName, 
                                 RelationSystem.RelationType myRelation, 
                                 RelationSystem.RelationType theirRelation,
                                 PlayerRelationListEntry.EntryType entryType) {
            this.playerUUID = playerUUID;
            this.playerName = playerName;
            this.myRelation = myRelation;
            this.theirRelation = theirRelation;
            this.entryType = entryType;
        }

        public UUID getPlayerUUID() {
            return playerUUID;
        }

        public String getPlayerName() {
            return playerName;
        }

        public RelationSystem.RelationType getMyRelation() {
            return myRelation;
        }

        /**
         * Selecting the current value again does not flag the entry. Changing A to B and then back
         * to A leaves it flagged, so the entry is still sent with value A.
         */
        public void setMyRelation(RelationSystem.RelationType relation) {
            if (this.myRelation != relation) {
                this.myRelation = relation;
                this.hasChanged = true;
            }
        }

        public RelationSystem.RelationType getTheirRelation() {
            return theirRelation;
        }

        public boolean hasChanged() {
            return hasChanged;
        }

        public void resetChanged() {
            this.hasChanged = false;
        }

        public PlayerRelationListEntry.EntryType getEntryType() {
            return entryType;
        }
    }

    /**
     * Only sends the request. The list stays empty until the reply arrives or init finds cached
     * data.
     */
    public RelationUI() {
        super(Component.translatable("ui.hundred_years_war.relation_ui"));
        HywLogger.relationUiInfo(HywLogger.LOGGER, "RelationUI requesting relation data");
        // 请求关系数据
        ClientPacketHandler.requestRelationData();
    }

    // 接收服务器返回的关系数据
    public void onRelationDataUpdate(RelationResponsePacket packet) {
        // Server replies show the "settings updated" chat message. The cached path in init passes
        // false to stay silent.
        applyRelationData(packet, true);
    }

    /**
     * Replaces all local entries with the packet's state, so any unsent edits are discarded. It
     * needs the local player to exist, since it reads its name and UUID.
     */
    private void applyRelationData(RelationResponsePacket packet, boolean showAppliedMessage) {
        // 清空现有数据
        playerInfoList.clear();

        // 获取当前玩家信息
        String currentPlayerName = Minecraft.getInstance().player.getName().getString();
        UUID currentPlayerUUID = Minecraft.getInstance().player.getUUID();

        HywLogger.relationUiInfo(HywLogger.LOGGER,
                "RelationUI applying relation data: players={}, teams={}, currentPlayer={}",
                packet.getRelationInfoMap().size(),
                packet.getTeamInfoMap().size(),
                currentPlayerName);

        // 处理个人关系
        for (Map.Entry<UUID, RelationResponsePacket.RelationInfo> entry : packet.getRelationInfoMap().entrySet()) {
            RelationResponsePacket.RelationInfo info = entry.getValue();

            // 创建个人关系条目
            PlayerRelationInfo playerInfo = new PlayerRelationInfo(
                entry.getKey(),
                info.getPlayerName(),
                info.getMyRelation(),
                info.getTheirRelation(),
                PlayerRelationListEntry.EntryType.PERSONAL
            );

            playerInfo.resetChanged();
            playerInfoList.add(playerInfo);
        }

        // 处理队伍关系
        for (Map.Entry<UUID, RelationResponsePacket.TeamInfo> entry : packet.getTeamInfoMap().entrySet()) {
            RelationResponsePacket.TeamInfo info = entry.getValue();
            RelationSystem.RelationType theirRelation = info.getTheirRelation();

            // 创建队伍信息条目
            PlayerRelationInfo teamInfo = new PlayerRelationInfo(
                entry.getKey(),
                info.getTeamName(),
                info.getMyRelation(),
                theirRelation,
                PlayerRelationListEntry.EntryType.TEAM
            );

            teamInfo.resetChanged();
            playerInfoList.add(teamInfo);
        }

        // 添加当前玩家信息（固定为集权）
        boolean selfExists = false;
        // Self is detected by name, not UUID, and only among personal entries. So a team that
        // happens to share the player's name does not count as self.
        for (PlayerRelationInfo info : playerInfoList) {
            if (info.getEntryType() == PlayerRelationListEntry.EntryType.PERSONAL && info.getPlayerName().equals(currentPlayerName)) {
                selfExists = true;
                break;
            }
        }

        // If the server did not list the player, a self entry is added with CONTROL in both
        // directions. updatePlayerList later hides its relation button.
        if (!selfExists) {
            PlayerRelationInfo selfInfo = new PlayerRelationInfo(
                currentPlayerUUID,
                currentPlayerName,
                RelationSystem.RelationType.CONTROL,
                RelationSystem.RelationType.CONTROL,
                PlayerRelationListEntry.EntryType.PERSONAL
            );
            selfInfo.resetChanged();
            playerInfoList.add(selfInfo);
        }

        // 更新过滤后的列表
        updateFilteredPlayerList();

        // 更新界面
        if (playerListWidget != null) {
            updatePlayerList();
        }

        // 重置更改标记
        hasChanges = false;
        updateApplyButton();

        if (showAppliedMessage) {
            minecraft.gui.getChat().addMessage(Component.translatable("message.hundred_years_war.relation_settings_updated"));
        }
    }

    @Override
    protected void init() {
        super.init();

        // 计算界面位置
        leftPos = (width - WINDOW_WIDTH) / 2;
        topPos = (height - WINDOW_HEIGHT) / 2;
        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);
        int buttonY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);
        int searchBoxY = contentTop + 12;
        int playerListTop = searchBoxY + SEARCH_BOX_HEIGHT + 6;
        // The list always gets at least one row of height. If buttonY - 6 - playerListTop drops
        // below 24 on a short screen, 24 is used and the list may overlap the buttons.
        int playerListHeight = Math.max(PLAYER_ITEM_HEIGHT, buttonY - 6 - playerListTop);

        // 创建搜索框组件
        searchBox = new EditBox(
            this.font,
            contentLeft,
            searchBoxY,
            contentRight - contentLeft,
            SEARCH_BOX_HEIGHT,
            Component.translatable("ui.hundred_years_war.search")
        );
        searchBox.setMaxLength(50);

        // 创建自定义搜索框样式
        searchBox.setBordered(true);
        searchBox.setVisible(true);
        searchBox.setTextColor(0xFFFFFF); // 白色文字

        searchBox.setValue(searchText);
        // The responder is attached after setValue, so restoring the old text does not trigger a
        // filter pass here.
        searchBox.setResponder(this::onSearchTextChanged);
        addRenderableWidget(searchBox);

        // 创建玩家列表组件
        playerListWidget = new PlayerRelationListWidget(
            minecraft,
            contentRight - contentLeft,
            playerListHeight,
            playerListTop,
            playerListTop + playerListHeight,
            PLAYER_ITEM_HEIGHT
        );
        // The widget constructor takes no x position, so the left edge is set separately to line
        // up with the search box.
        playerListWidget.setLeftPos(contentLeft);

        // 初始化过滤后的列表并更新玩家列表
        updateFilteredPlayerList();
        updatePlayerList();

        // 将玩家列表组件添加到widgets中
        addWidget(playerListWidget);

        // 创建应用按钮
        applyButton = new CustomButton(
            contentLeft,
            buttonY,
            60,
            20,
            Component.translatable("ui.hundred_years_war.apply"),
            button -> applyChanges()
        );
        applyButton.active = true; // 初始状态为可用
        addRenderableWidget(applyButton);

        // 创建返回按钮
        addRenderableWidget(new CustomButton(
            contentRight - 60,
            buttonY,
            60,
            20,
            Component.translatable("ui.hundred_years_war.back"),
            button -> onClose()
        ));

        // Cached data is applied only when there are no pending edits. When the confirm screen
        // returns here with edits, init runs again and the edits survive because this branch is
        // skipped.
        RelationResponsePacket cachedRelationData = ClientPacketHandler.getLatestRelationData();
        if (cachedRelationData != null && !hasChanges) {
            HywLogger.relationUiInfo(HywLogger.LOGGER,
                    "RelationUI init consuming cached relation data: players={}, teams={}",
                    cachedRelationData.getRelationInfoMap().size(),
                    cachedRelationData.getTeamInfoMap().size());
            applyRelationData(cachedRelationData, false);
        } else if (cachedRelationData == null) {
            HywLogger.relationUiInfo(HywLogger.LOGGER, "RelationUI init has no cached relation data yet");
        }
    }

    /**
     * Leaves the apply button enabled whether or not anything changed.
     */
    private void updateApplyButton() {
        if (applyButton != null) {
            applyButton.active = true; // 总是可用
        }
    }

    private void applyChanges() {
        // 创建更新关系数据包
        RelationUpdatePacket updatePacket = new RelationUpdatePacket();

        // 添加所有有变化的关系
        for (PlayerRelationInfo info : playerInfoList) {
            // Team entries send the team UUID with the team's relation. Members changed by a team
            // edit carry their own flag and are sent individually too.
            if (info.hasChanged()) {
                // 传递关系更新到服务器（包括个人关系和队伍关系）
                updatePacket.addRelationUpdate(info.getPlayerUUID(), info.getMyRelation());
            }
        }

        // 发送更新到服务器
        ClientPacketHandler.sendRelationUpdate(updatePacket);

        // 显示提示消息
        minecraft.gui.getChat().addMessage(Component.translatable("message.hundred_years_war.applying_relation_settings"));

        // 返回主界面
        minecraft.setScreen(new CustomUI());
    }



    /**
     * Example: the source holds solo player P1, team T and player P2, where P2 is a member of T in
     * the cached packet. The result is [P1, T, P2].
     */
    private void updateFilteredPlayerList() {
        // 按以下规则重新组织列表：
        // 1. 个人到个人（排除队伍成员）
        // 2. 队伍（在最底部）
        // 3. 队伍所有成员（跟在自己的队伍下面）

        Map<UUID, PlayerRelationInfo> teamInfoMap = new HashMap<>();
        Map<UUID, List<PlayerRelationInfo>> teamMembersMap = new HashMap<>();
        List<PlayerRelationInfo> soloPlayers = new ArrayList<>();

        // 获取最新的关系数据以确定队伍成员信息
        RelationResponsePacket relationData = ClientPacketHandler.getLatestRelationData();
        Minecraft.getInstance().player.getName().getString();

        // 首先识别所有队伍和其成员
        for (PlayerRelationInfo info : playerInfoList) {
            if (info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM) {
                teamInfoMap.put(info.getPlayerUUID(), info);
                // computeIfAbsent ensures a team with no members still has an empty list.
                teamMembersMap.computeIfAbsent(info.getPlayerUUID(), k -> new ArrayList<>());
            } else {
                // 对于个人条目，检查是否属于某个队伍
                boolean belongsToTeam = false;

                // 如果有关系数据，检查该玩家是否属于某个队伍
                if (relationData != null) {
                    for (Map.Entry<UUID, RelationResponsePacket.TeamInfo> teamEntry : relationData.getTeamInfoMap().entrySet()) {
                        UUID teamUUID = teamEntry.getKey();
                        RelationResponsePacket.TeamInfo teamInfo = teamEntry.getValue();

                        // 检查该玩家是否是该队伍的成员
                        if (teamInfo.getMembers().containsKey(info.getPlayerUUID())) {
                            teamMembersMap.computeIfAbsent(teamUUID, k -> new ArrayList<>()).add(info);
                            belongsToTeam = true;
                            // The first team found in the packet's map iteration claims the
                            // player.
                            break; // 一个玩家只能属于一个队伍
                        }
                    }
                }

                // 如果不属于任何队伍，则作为单独的玩家添加
                if (!belongsToTeam) {
                    soloPlayers.add(info);
                }
            }
        }

        // 处理搜索文本
        if (!searchText.isEmpty()) {
            String searchLower = searchText.toLowerCase(Locale.ROOT);

            // 过滤单独的玩家
            List<PlayerRelationInfo> filteredSoloPlayers = soloPlayers.stream()
                .filter(info -> info.getPlayerName().toLowerCase(Locale.ROOT).contains(searchLower))
                .collect(Collectors.toList());

            // 过滤队伍（如果队伍名称匹配或其成员匹配）和它们的成员
            Set<UUID> teamsWithMatchingMembers = new HashSet<>();
            Map<UUID, List<PlayerRelationInfo>> filteredTeamMembersMap = new HashMap<>();

            // 筛选每个队伍的成员
            for (Map.Entry<UUID, List<PlayerRelationInfo>> entry : teamMembersMap.entrySet()) {
                UUID teamUUID = entry.getKey();
                List<PlayerRelationInfo> members = entry.getValue();

                // 过滤该队伍的成员
                List<PlayerRelationInfo> filteredMembers = members.stream()
                    .filter(info -> info.getPlayerName().toLowerCase(Locale.ROOT).contains(searchLower))
                    .collect(Collectors.toList());

                // Teams with no matching members are left out of the member map. Such a team can
                // still appear alone if its own name matches.
                if (!filteredMembers.isEmpty()) {
                    filteredTeamMembersMap.put(teamUUID, filteredMembers);
                    teamsWithMatchingMembers.add(teamUUID);
                }
            }

            // 过滤队伍信息（如果队伍名称匹配或有匹配的成员）
            Map<UUID, PlayerRelationInfo> filteredTeamInfoMap = teamInfoMap.entrySet().stream()
                .filter(entry -> entry.getValue().getPlayerName().toLowerCase(Locale.ROOT).contains(searchLower) ||
                        teamsWithMatchingMembers.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            soloPlayers = filteredSoloPlayers;
            teamInfoMap = filteredTeamInfoMap;
            teamMembersMap = filteredTeamMembersMap;
        }

        // 重新组织最终列表：先单独玩家，然后队伍（每个队伍后面跟着它的成员）
        filteredPlayerInfoList = new ArrayList<>();

        // 首先添加单独玩家
        filteredPlayerInfoList.addAll(soloPlayers);

        // 然后添加队伍及其成员
        for (Map.Entry<UUID, PlayerRelationInfo> teamEntry : teamInfoMap.entrySet()) {
            UUID teamUUID = teamEntry.getKey();
            PlayerRelationInfo teamInfo = teamEntry.getValue();

            // 添加队伍信息
            filteredPlayerInfoList.add(teamInfo);

            // 添加该队伍的成员
            if (teamMembersMap.containsKey(teamUUID)) {
                filteredPlayerInfoList.addAll(teamMembersMap.get(teamUUID));
            }
        }

        HywLogger.relationUiInfo(HywLogger.LOGGER,
                "RelationUI filtered relation list: source={}, filtered={}, solo={}, teams={}, search='{}'",
                playerInfoList.size(),
                filteredPlayerInfoList.size(),
                soloPlayers.size(),
                teamInfoMap.size(),
                searchText);
    }

    /**
     * Rebuilds every widget entry from filteredPlayerInfoList and then tells the widget which
     * entry indices belong to each team.
     */
    private void updatePlayerList() {
        if (playerListWidget != null) {
            // 清空现有条目
            playerListWidget.clearEntries();

            // 获取当前玩家信息
            String currentPlayerName = Minecraft.getInstance().player.getName().getString();

            // 获取当前玩家的队伍UUID（如果未加入队伍则为null）
            UUID currentPlayerTeamUUID = null;

            // 请求当前队伍数据以确定玩家的队伍UUID
            ClientPacketHandler.requestTeamData();

            // 尝试获取当前队伍数据（如果已缓存）
            if (ClientPacketHandler.getLatestTeamData() != null) {
                currentPlayerTeamUUID = ClientPacketHandler.getLatestTeamData().getTeamUUID();
            }

            // 创建索引映射：队伍UUID到其条目索引的映射
            Map<UUID, Integer> teamIndexMap = new HashMap<>();
            Map<UUID, List<Integer>> teamMembersMap = new HashMap<>();

            // 先添加所有队伍和个人玩家条目
            for (int i = 0; i < filteredPlayerInfoList.size(); i++) {
                PlayerRelationInfo info = filteredPlayerInfoList.get(i);
                // Self is matched by name here as well, so this check stays consistent with
                // applyRelationData.
                boolean isSelf = info.getEntryType() == PlayerRelationListEntry.EntryType.PERSONAL && info.getPlayerName().equals(currentPlayerName);
                // 检查队伍是否是当前玩家的队伍
                boolean isOwnTeam = info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM &&
                                   currentPlayerTeamUUID != null &&
                                   info.getPlayerUUID().equals(currentPlayerTeamUUID);

                // 创建列表条目
                PlayerRelationListEntry entry = PlayerRelationListEntry.createForRelationUI(
                    info.getPlayerName(),
                    info.getPlayerUUID(),
                    info.getMyRelation(),
                    info.getTheirRelation(),
                    playerListWidget,
                    this::onRelationChanged,
                    info.getEntryType()
                );

                // 如果是自己或自己的队伍，隐藏关系按钮
                if (isSelf || isOwnTeam) {
                    entry.hideRelationButton();
                }

                // 添加到列表并获取索引
                int entryIndex = playerListWidget.addEntry(entry);

                // 如果是队伍，记录其索引
                if (info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM) {
                    teamIndexMap.put(info.getPlayerUUID(), entryIndex);
                    teamMembersMap.put(info.getPlayerUUID(), new ArrayList<>());
                }
            }

            // 然后，我们需要识别每个队伍的成员，并将它们与相应的队伍关联
            RelationResponsePacket relationData = ClientPacketHandler.getLatestRelationData();
            if (relationData != null) {
                // i is the position in filteredPlayerInfoList. Entries were added in the same
                // order right after clearEntries, so i is used as the widget index.
                for (int i = 0; i < filteredPlayerInfoList.size(); i++) {
                    PlayerRelationInfo info = filteredPlayerInfoList.get(i);

                    // 只处理个人条目，检查该玩家属于哪个队伍
                    if (info.getEntryType() == PlayerRelationListEntry.EntryType.PERSONAL) {
                        // 检查此玩家属于哪个队伍
                        for (Map.Entry<UUID, RelationResponsePacket.TeamInfo> teamEntry : relationData.getTeamInfoMap().entrySet()) {
                            UUID teamUUID = teamEntry.getKey();
                            RelationResponsePacket.TeamInfo teamInfo = teamEntry.getValue();

                            // 检查该玩家是否是该队伍的成员
                            if (teamInfo.getMembers().containsKey(info.getPlayerUUID())) {
                                // 将此条目索引添加到队伍的成员列表
                                if (teamIndexMap.containsKey(teamUUID)) {
                                    teamMembersMap.get(teamUUID).add(i);
                                }
                                break; // 一个玩家只能属于一个队伍
                            }
                        }
                    }
                }

                // 现在为每个队伍调用setTeamMembers
                for (Map.Entry<UUID, List<Integer>> entry : teamMembersMap.entrySet()) {
                    UUID teamUUID = entry.getKey();
                    List<Integer> memberIndices = entry.getValue();
                    playerListWidget.setTeamMembers(teamUUID, memberIndices);
                }
            }

            HywLogger.relationUiInfo(HywLogger.LOGGER,
                    "RelationUI rebuilt list widget: entries={}, filtered={}, teams={}, relationDataPresent={}",
                    playerListWidget.children().size(),
                    filteredPlayerInfoList.size(),
                    teamIndexMap.size(),
                    relationData != null);
        }
    }

    /**
     * Writes the edit into the unfiltered source list, matching on UUID, and stops at the first
     * match. hasChanges is set even when the chosen value equals the current one.
     */
    private void onRelationChanged(UUID playerUUID, RelationSystem.RelationType newRelation) {
        // 更新对应玩家的关系
        for (PlayerRelationInfo info : playerInfoList) {
            if (info.getPlayerUUID().equals(playerUUID)) {
                info.setMyRelation(newRelation);

                // 如果是队伍条目，则自动将队伍的所有成员设置为相同的关系
                if (info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM) {
                    // 获取队伍的关系数据
                    RelationResponsePacket relationData = ClientPacketHandler.getLatestRelationData();
                    if (relationData != null && relationData.getTeamInfoMap().containsKey(playerUUID)) {
                        RelationResponsePacket.TeamInfo teamInfo = relationData.getTeamInfoMap().get(playerUUID);

                        // 将队伍所有成员的关系设置为与队伍相同
                        for (UUID memberUUID : teamInfo.getMembers().keySet()) {
                            // 在聚合列表中找到成员并更新其关系
                            for (PlayerRelationInfo memberInfo : playerInfoList) {
                                if (memberInfo.getPlayerUUID().equals(memberUUID)) {
                                    memberInfo.setMyRelation(newRelation);
                                    // 更新UI列表中成员的关系显示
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

        // 标记有更改
        hasChanges = true;
        updateApplyButton();
    }

    /**
     * Only refreshes visible rows. A member hidden by the search has its data changed but no
     * widget entry to update, and the new value shows when the list is rebuilt.
     */
    private void updateMemberEntryRelation(UUID memberUUID, RelationSystem.RelationType newRelation) {
        // 在玩家列表中找到并更新成员的关系
        for (PlayerRelationListEntry entry : playerListWidget.children()) {
            if (entry.getPlayerUUID().equals(memberUUID)) {
                // Entries use their own relation representation, so the system value must be
                // converted before it is set.
                entry.setRelation(PlayerRelationListEntry.convertFromSystemRelation(newRelation));
                break;
            }
        }
    }

    /**
     * Both the filter and the widget are rebuilt on every keystroke. Scrolling resets to the top
     * because the old offset may exceed the new list length.
     */
    private void onSearchTextChanged(String text) {
        this.searchText = text;
        updateFilteredPlayerList();
        updatePlayerList();
        if (playerListWidget != null) {
            playerListWidget.setScrollAmount(0);
        }
    }

    /**
     * Draw order matters here. The background and panel come first, then the search label and the
     * list, and super.render draws the widgets last so they stay on top.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 渲染背景
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // 渲染统一的半透明面板（充当背景）
        UIStyle.drawStandardWindow(guiGraphics, this.font, this.title, leftPos, topPos, WINDOW_WIDTH, WINDOW_HEIGHT);
        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentTop = UIStyle.getContentTop(topPos);

        // 渲染搜索框正上方的文本
        UIStyle.drawString(
            guiGraphics,
            this.font,
            Component.literal(Component.translatable("ui.hundred_years_war.search").getString().replace("...", "")),
            contentLeft,
            contentTop,
            0xFFF0F0F0
        );

        // 渲染玩家列表
        if (playerListWidget != null) {
            playerListWidget.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        // 渲染按钮和其他组件
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Plain delegation. The list widget receives clicks because addWidget put it among the
     * screen's children.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 优先传递给玩家列表处理关系按钮点击
        return super.mouseClicked(mouseX, mouseY, button);
    }



    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 处理ESC键
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }

        // 对搜索框的按键处理
        if (searchBox.isFocused()) {
            return searchBox.keyPressed(keyCode, scanCode, modifiers);
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // 对搜索框的字符输入处理
        if (searchBox.isFocused()) {
            return searchBox.charTyped(codePoint, modifiers);
        }

        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onClose() {
        // With pending edits, the confirm screen either discards them and opens the main UI, or
        // reopens this same instance. Reopening runs init again while hasChanges is still true, so
        // the edits are kept.
        if (hasChanges) {
            minecraft.setScreen(new CustomConfirmScreen(
                    this,
                    Component.translatable("ui.hundred_years_war.confirm"),
                    Component.translatable("ui.hundred_years_war.unsaved_changes_confirm"),
                    confirmed -> {
                        if (confirmed) {
                            Minecraft.getInstance().setScreen(new CustomUI());
                        } else {
                            Minecraft.getInstance().setScreen(this);
                        }
                    }
            ));
        } else {
            Minecraft.getInstance().setScreen(new CustomUI());
        }
    }
}
