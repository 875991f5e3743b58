/*
 * Holds a team's relation settings on the client. The constructor asks ClientPacketHandler for the
 * team's relation data, and onTeamRelationDataUpdate turns the reply into PlayerRelationInfo rows,
 * one per personal entry and one per team entry. updateFilteredPlayerList narrows those rows by
 * the search text and orders them: solo players first, then each team followed by its members.
 * updatePlayerList rebuilds TeamRelationListWidget from that order. Edits return through
 * onRelationChanged, which marks rows changed and copies a team's new relation onto its members.
 * applyChanges sends only changed rows in a TeamRelationUpdatePacket and switches to parentScreen.
 */
package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.network.packets.TeamRelationResponsePacket;
import minelio.hundred_years_war.network.packets.TeamRelationUpdatePacket;
import minelio.hundred_years_war.utils.RelationSystem;

/**
 * 团队关系UI
 * 显示团队及其成员的关系列表
 */
@Environment(EnvType.CLIENT)
public class TeamRelationUI extends class_437 {
    /**
     * Layout sizes shared by method_25426 and method_25394; leftPos and topPos are derived from
     * WINDOW_WIDTH and WINDOW_HEIGHT, and every widget position is an offset from them.
     */
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;
    private static final int SEARCH_BOX_HEIGHT = 20;
    private static final int PLAYER_ITEM_HEIGHT = 24;
    private static final int PLAYER_LIST_HEIGHT = 150;
    
    /**
     * Top-left corner of the window, recomputed on each method_25426 call as half the spare room;
     * for example, a field_22789 of 640 gives (640 - 240) / 2 = 200.
     */
    private int leftPos;
    private int topPos;
    private class_342 searchBox;
    private TeamRelationListWidget playerListWidget;
    /**
     * Kept across method_25426 calls so the search box is refilled with the last query when the
     * widgets are rebuilt.
     */
    private String searchText = "";
    /**
     * Every row from the latest reply, personal and team alike; edits change these objects and
     * applyChanges reads them, whatever the search shows.
     */
    private List<PlayerRelationInfo> playerInfoList = new ArrayList<>();
    /**
     * Display order built by updateFilteredPlayerList; updatePlayerList reads it by position, so
     * the member indices given to the widget are positions in this list.
     */
    private List<PlayerRelationInfo> filteredPlayerInfoList = new ArrayList<>();
    private CustomButton applyButton; 
    /**
     * Set by onRelationChanged and cleared when fresh data loads; method_25419 asks for
     * confirmation only while it is true.
     */
    private boolean hasChanges = false; 
    private final UUID teamUUID; 
    private final String teamName; 
    private final class_437 parentScreen; 
    
    /**
     * 玩家关系信息
     */
    @Environment(EnvType.CLIENT)
    public static class PlayerRelationInfo {
        private final UUID playerUUID; 
        private final String playerName; 
        /**
         * The one relation that can be edited and sent; theirRelation is kept as received.
         */
        private RelationSystem.RelationType myRelation; 
        private final RelationSystem.RelationType theirRelation; 
        /**
         * Marks rows that applyChanges must send; it stays true even if the relation is later set
         * back to its first value.
         */
        private boolean hasChanged = false; 
        private final TeamRelationListEntry.EntryType entryType; 
        
        /**
         * Defaults the row to a personal entry.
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
        
        public UUID getPlayerUUID() {
            return playerUUID;
        }
        
        public String getPlayerName() {
            return playerName;
        }
        
        public RelationSystem.RelationType getMyRelation() {
            return myRelation;
        }
        
        public void setMyRelation(RelationSystem.RelationType relation) {
            // Setting the value the row already has is ignored, so picking the current relation
            // again does not mark the row changed.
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
        
        public TeamRelationListEntry.EntryType getEntryType() {
            return entryType;
        }
    }
    
    /**
     * The request goes out before any widget exists; if the reply comes first,
     * onTeamRelationDataUpdate fills only the lists, and method_25426 later builds the widget from
     * them.
     */
    public TeamRelationUI(class_437 parentScreen, UUID teamUUID, String teamName) {
        super(class_2561.method_43471("ui.hundred_years_war.team_relation_ui"));
        this.parentScreen = parentScreen;
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        
        ClientPacketHandler.requestTeamRelationData(teamUUID);
    }
    
    /**
     * 当团队关系数据更新时回调
     */
    public void onTeamRelationDataUpdate(TeamRelationResponsePacket packet) {
        // Replaces every row, so edits not yet applied are lost when new data arrives.
        playerInfoList.clear();
        
        for (Map.Entry<UUID, TeamRelationResponsePacket.RelationInfo> entry : packet.getRelationInfoMap().entrySet()) {
            TeamRelationResponsePacket.RelationInfo info = entry.getValue();
            PlayerRelationInfo playerInfo = new PlayerRelationInfo(
                entry.getKey(),
                info.getPlayerName(),
                info.getTeamRelation(),
                info.getTheirRelation(),
                TeamRelationListEntry.EntryType.PERSONAL
            );
            // Rows built from server data start unmarked, so applyChanges sends only later edits.
            playerInfo.resetChanged();
            playerInfoList.add(playerInfo);
        }
        
        for (Map.Entry<UUID, TeamRelationResponsePacket.TeamInfo> entry : packet.getTeamInfoMap().entrySet()) {
            TeamRelationResponsePacket.TeamInfo info = entry.getValue();
            // A team whose theirRelation is missing falls back to NEUTRAL; personal rows take the
            // packet's value as is.
            RelationSystem.RelationType theirRelation = info.getTheirRelation() != null ? 
                info.getTheirRelation() : RelationSystem.RelationType.NEUTRAL;
            
            PlayerRelationInfo teamInfo = new PlayerRelationInfo(
                entry.getKey(),
                info.getTeamName(),
                info.getTeamRelation(),
                theirRelation,
                TeamRelationListEntry.EntryType.TEAM
            );
            teamInfo.resetChanged();
            playerInfoList.add(teamInfo);
        }
        
        updateFilteredPlayerList();
        
        // The widget is rebuilt only after method_25426 has created it; before that, only the
        // filtered list is refreshed.
        if (playerListWidget != null) {
            updatePlayerList();
        }
        
        // A fresh load clears the pending-change state, so closing right after needs no
        // confirmation.
        this.hasChanges = false;
        updateApplyButton();
        
        // 显示消息
        this.field_22787.field_1705.method_1743().method_1812(
            class_2561.method_43471("message.hundred_years_war.team_relation_settings_updated")
        );
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        this.leftPos = (this.field_22789 - WINDOW_WIDTH) / 2;
        this.topPos = (this.field_22790 - WINDOW_HEIGHT) / 2;

        // Placed at topPos + 35, below the two title lines drawn at topPos + 10 and topPos + 25.
        this.searchBox = new class_342(
            this.field_22793,
            this.leftPos + 10,
            this.topPos + 20 + 15,
            WINDOW_WIDTH - 20,
            SEARCH_BOX_HEIGHT,
            class_2561.method_43471("ui.hundred_years_war.search")
        );
        this.searchBox.method_1880(50);
        this.searchBox.method_1858(true);
        this.searchBox.method_1862(true);
        this.searchBox.method_1868(0xFFFFFF);
        // Restores the last query when the widgets are rebuilt, so the filter and the box text
        // agree.
        this.searchBox.method_1852(searchText); 
        // Each text change re-filters and rebuilds the list through onSearchTextChanged.
        this.searchBox.method_1863(this::onSearchTextChanged);
        this.method_37063(searchBox);

        // The list starts 5 below the search box, at topPos + 35 + 20 + 5 = topPos + 60, and ends
        // 150 lower, at topPos + 210.
        int playerListTop = this.topPos + 20 + 15 + SEARCH_BOX_HEIGHT + 5;
        this.playerListWidget = new TeamRelationListWidget(
            this,
            this.field_22787,
            WINDOW_WIDTH - 20,
            PLAYER_LIST_HEIGHT,
            playerListTop, 
            playerListTop + PLAYER_LIST_HEIGHT, 
            PLAYER_ITEM_HEIGHT
        );
        this.playerListWidget.method_25333(this.leftPos + 10);

        // Rebuilds the filtered order from playerInfoList and searchText, then fills the newly
        // created widget from it.
        updateFilteredPlayerList();
        updatePlayerList();

        // The list is registered with method_25429, not method_37063 like the other widgets;
        // method_25394 and the mouse overrides below pass drawing and input to it directly.
        this.method_25429(playerListWidget);

        // Both buttons sit at topPos + 250 - 20 - 10 = topPos + 220; Apply is at leftPos + 10 and
        // Back is mirrored at leftPos + 240 - 70 = leftPos + 170.
        this.applyButton = new CustomButton(
            this.leftPos + 10,
            this.topPos + WINDOW_HEIGHT - 20 - 10,
            60,
            20,
            class_2561.method_43471("ui.hundred_years_war.apply"),
            button -> applyChanges()
        );
        this.applyButton.field_22763 = true; // 始终激活
        this.method_37063(applyButton);
        
        // 添加返回按钮
        this.method_37063(new CustomButton(
            this.leftPos + WINDOW_WIDTH - 60 - 10,
            this.topPos + WINDOW_HEIGHT - 20 - 10,
            60,
            20,
            class_2561.method_43471("ui.hundred_years_war.back"),
            button -> method_25419()
        ));
    }
    
    private void updateApplyButton() {
        // Keeps the apply button active whether or not hasChanges is set, so applying with no
        // edits sends a packet with no relation entries.
        if (applyButton != null) {
            // 始终激活
            applyButton.field_22763 = true;
        }
    }
    
    private void applyChanges() {
        TeamRelationUpdatePacket updatePacket = new TeamRelationUpdatePacket(teamUUID);
    
        // Reads playerInfoList, not the filtered list, so edits to rows hidden by the current
        // search are sent as well; team rows and member rows changed by a team edit each add their
        // own entry.
        for (PlayerRelationInfo info : playerInfoList) {
            if (info.hasChanged()) {
                updatePacket.addRelationUpdate(info.getPlayerUUID(), info.getMyRelation());
            }
        }
        
        // The screen switches to parentScreen right after sending, without waiting for a reply and
        // without checking hasChanges.
        ClientPacketHandler.sendTeamRelationUpdate(updatePacket);
        
        // 显示消息
        this.field_22787.field_1705.method_1743().method_1812(
            class_2561.method_43471("message.hundred_years_war.applying_team_relation_settings")
        );
        
        this.field_22787.method_1507(parentScreen);
    }
    
    private void updateFilteredPlayerList() {
        // Sorts rows into three groups: team rows keyed by their own UUID, personal rows found in
        // some team's member map of the cached reply, and the rest as solo players. For example,
        // rows for team T, player A in T and player B in no team give solo [B] and members {T:
        // [A]}, so the output is B, T, A.
        Map<UUID, PlayerRelationInfo> teamInfoMap = new HashMap<>();
        Map<UUID, List<PlayerRelationInfo>> teamMembersMap = new HashMap<>();
        List<PlayerRelationInfo> soloPlayers = new ArrayList<>();

        // Membership comes from the cached reply, not from playerInfoList; with no cached reply
        // every personal row counts as solo.
        TeamRelationResponsePacket relationData = ClientPacketHandler.getLatestTeamRelationData();

        for (PlayerRelationInfo info : playerInfoList) {
            if (info.getEntryType() == TeamRelationListEntry.EntryType.TEAM) {
                teamInfoMap.put(info.getPlayerUUID(), info);
                // Every team gets a member list, even an empty one.
                teamMembersMap.computeIfAbsent(info.getPlayerUUID(), k -> new ArrayList<>());
            } else {
                boolean belongsToTeam = false;
                if (relationData != null) {
                    for (Map.Entry<UUID, TeamRelationResponsePacket.TeamInfo> teamEntry :
                            relationData.getTeamInfoMap().entrySet()) {
                        UUID teamUUID = teamEntry.getKey();
                        TeamRelationResponsePacket.TeamInfo teamInfo = teamEntry.getValue();
                        // A player listed in several teams goes only under the first one met in
                        // the map's iteration order.
                        if (teamInfo.getMembers().containsKey(info.getPlayerUUID())) {
                            teamMembersMap.computeIfAbsent(teamUUID, k -> new ArrayList<>()).add(info);
                            belongsToTeam = true;
                            break;
                        }
                    }
                }
                if (!belongsToTeam) {
                    soloPlayers.add(info);
                }
            }
        }

        // Matching is a case-insensitive substring test on names. A team stays if its own name
        // matches or any member's does, but members stay only when their own name matches.
        // Searching "ab" shows a team named "Abbey" with members Cat and Dog alone, and shows a
        // team "Red" with member "Gabe" as Red followed by Gabe.
        if (!searchText.isEmpty()) {
            String searchLower = searchText.toLowerCase();
            List<PlayerRelationInfo> filteredSoloPlayers = soloPlayers.stream()
                    .filter(info -> info.getPlayerName().toLowerCase().contains(searchLower))
                    .collect(Collectors.toList());

            Set<UUID> teamsWithMatchingMembers = new HashSet<>();
            Map<UUID, List<PlayerRelationInfo>> filteredTeamMembersMap = new HashMap<>();
            for (Map.Entry<UUID, List<PlayerRelationInfo>> entry : teamMembersMap.entrySet()) {
                UUID teamUUID = entry.getKey();
                List<PlayerRelationInfo> members = entry.getValue();
                List<PlayerRelationInfo> filteredMembers = members.stream()
                        .filter(info -> info.getPlayerName().toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());
                if (!filteredMembers.isEmpty()) {
                    filteredTeamMembersMap.put(teamUUID, filteredMembers);
                    teamsWithMatchingMembers.add(teamUUID);
                }
            }
            Map<UUID, PlayerRelationInfo> filteredTeamInfoMap = teamInfoMap.entrySet().stream()
                    .filter(entry -> entry.getValue().getPlayerName().toLowerCase().contains(searchLower)
                            || teamsWithMatchingMembers.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            soloPlayers = filteredSoloPlayers;
            teamInfoMap = filteredTeamInfoMap;
            teamMembersMap = filteredTeamMembersMap;
        }

        filteredPlayerInfoList = new ArrayList<>();

        // Solo players keep the order of playerInfoList, but teams follow HashMap iteration and
        // are not sorted by name.
        filteredPlayerInfoList.addAll(soloPlayers);

        for (Map.Entry<UUID, PlayerRelationInfo> teamEntry : teamInfoMap.entrySet()) {
            UUID teamUUID = teamEntry.getKey();
            PlayerRelationInfo teamInfo = teamEntry.getValue();
            filteredPlayerInfoList.add(teamInfo);
            if (teamMembersMap.containsKey(teamUUID)) {
                filteredPlayerInfoList.addAll(teamMembersMap.get(teamUUID));
            }
        }
    }
    
    /**
     * 检查玩家是否是团队成员
     */
    private boolean isTeamMember(UUID playerUUID) {
        TeamRelationResponsePacket packet = ClientPacketHandler.getLatestTeamRelationData();
        // True only when the cached reply belongs to this screen's teamUUID and one of its teams
        // lists the player as a member; any other case, including no cached reply, gives false.
        if (packet != null && packet.getTeamUUID().equals(teamUUID)) {
            for (Map.Entry<UUID, TeamRelationResponsePacket.TeamInfo> entry : packet.getTeamInfoMap().entrySet()) {
                if (entry.getValue().getMembers().containsKey(playerUUID)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updatePlayerList() {
        if (playerListWidget != null) {
            // Two passes: the first adds one entry per filtered row and notes each shown team, and
            // the second gathers, for each shown team, the positions of its members in
            // filteredPlayerInfoList and hands them to setTeamMembers.
            playerListWidget.clearAllEntries();
 
            Map<UUID, Integer> teamIndexMap = new HashMap<>();
            Map<UUID, List<Integer>> teamMembersMap = new HashMap<>();
            
            for (int i = 0; i < filteredPlayerInfoList.size(); i++) {
                PlayerRelationInfo info = filteredPlayerInfoList.get(i);
                TeamRelationListEntry entry = TeamRelationListEntry.createForRelationUI(
                    info.getPlayerName(),
                    info.getPlayerUUID(),
                    info.getMyRelation(),
                    info.getTheirRelation(),
                    playerListWidget,
                    this::onRelationChanged,
                    info.getEntryType()
                );
                
                // The index returned here is stored only for team entries, and teamIndexMap is
                // only used to test which teams are shown.
                int entryIndex = playerListWidget.method_25321(entry);

                if (info.getEntryType() == TeamRelationListEntry.EntryType.TEAM) {
                    teamIndexMap.put(info.getPlayerUUID(), entryIndex);
                    teamMembersMap.put(info.getPlayerUUID(), new ArrayList<>());
                }
            }
 
            // With no cached reply no team gets a member list, so setTeamMembers is never called.
            TeamRelationResponsePacket relationData = ClientPacketHandler.getLatestTeamRelationData();
            if (relationData != null) {
                for (int i = 0; i < filteredPlayerInfoList.size(); i++) {
                    PlayerRelationInfo info = filteredPlayerInfoList.get(i);
                    if (info.getEntryType() == TeamRelationListEntry.EntryType.PERSONAL) {
                        for (Map.Entry<UUID, TeamRelationResponsePacket.TeamInfo> teamEntry : 
                                relationData.getTeamInfoMap().entrySet()) {
                            UUID teamUUID = teamEntry.getKey();
                            TeamRelationResponsePacket.TeamInfo teamInfo = teamEntry.getValue();
                            
                            if (teamInfo.getMembers().containsKey(info.getPlayerUUID())) {
                                // Members of a team that is not shown are skipped; the break stops
                                // at the first team holding the player, the same rule
                                // updateFilteredPlayerList uses.
                                if (teamIndexMap.containsKey(teamUUID)) {
                                    teamMembersMap.get(teamUUID).add(i);
                                }
                                break;
                            }
                        }
                    }
                }

                // Every shown team is passed, including teams with an empty index list.
                for (Map.Entry<UUID, List<Integer>> entry : teamMembersMap.entrySet()) {
                    UUID teamUUID = entry.getKey();
                    List<Integer> memberIndices = entry.getValue();
                    playerListWidget.setTeamMembers(teamUUID, memberIndices);
                }
            }
        }
    }
 
    private void onRelationChanged(UUID playerUUID, RelationSystem.RelationType newRelation) {
        // Finds the row by UUID in playerInfoList and uses the first match; hasChanges is set even
        // if no row matches.
        for (PlayerRelationInfo info : playerInfoList) {
            if (info.getPlayerUUID().equals(playerUUID)) {
                info.setMyRelation(newRelation);
 
                // For a team row, each member's row takes the same relation and is marked changed
                // when its value differs, so applyChanges sends each member separately as well as
                // the team.
                if (info.getEntryType() == TeamRelationListEntry.EntryType.TEAM) {
                    TeamRelationResponsePacket relationData = ClientPacketHandler.getLatestTeamRelationData();
                    // Members come from the cached reply; a member with no row in playerInfoList
                    // is skipped.
                    if (relationData != null && relationData.getTeamInfoMap().containsKey(playerUUID)) {
                        TeamRelationResponsePacket.TeamInfo teamInfo = relationData.getTeamInfoMap().get(playerUUID);
                        for (UUID memberUUID : teamInfo.getMembers().keySet()) {
                            for (PlayerRelationInfo memberInfo : playerInfoList) {
                                if (memberInfo.getPlayerUUID().equals(memberUUID)) {
                                    memberInfo.setMyRelation(newRelation);
                                    // The visible entry is updated too, converted with
                                    // convertFromSystemRelation before setRelation.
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
        this.hasChanges = true;
        updateApplyButton();
    }
    
    /**
     * 更新列表中团队成员条目的关系
     */
    private void updateMemberEntryRelation(UUID memberUUID, RelationSystem.RelationType newRelation) {
        // Only the first entry with this UUID is updated; a member hidden by the search has no
        // entry, though its row in playerInfoList has already changed.
        for (TeamRelationListEntry entry : playerListWidget.method_25396()) {
            if (entry.getPlayerUUID().equals(memberUUID)) {
                entry.setRelation(TeamRelationListEntry.convertFromSystemRelation(newRelation));
                break;
            }
        }
    }
    
    private void onSearchTextChanged(String text) {
        // Each change redoes the full grouping and rebuilds every entry, then calls
        // method_25307(0) on the list; with playerListWidget still null, only the filtered list is
        // refreshed.
        this.searchText = text;
        updateFilteredPlayerList();
        updatePlayerList();
        if (playerListWidget != null) {
            playerListWidget.method_25307(0);
        }
    }
    
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws the frame first, then the title, team name and search label, then the list, then
        // super for the registered widgets, and the empty-list hint last, so later items paint
        // over earlier ones.
        guiGraphics.method_25294(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0000000);
        guiGraphics.method_25294(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + 1, 0xFFFFFFFF); // 上边框
        guiGraphics.method_25294(leftPos, topPos + WINDOW_HEIGHT - 1, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 下边框
        guiGraphics.method_25294(leftPos, topPos, leftPos + 1, topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 左边框
        guiGraphics.method_25294(leftPos + WINDOW_WIDTH - 1, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 右边框
        
        // 渲染标题
        guiGraphics.method_27534(this.field_22793, this.field_22785, leftPos + WINDOW_WIDTH / 2, topPos + 10, 0xFFFFFF);
        // The team name sits 15 below the title, at topPos + 25. The search label after it shows
        // only the part of the translated search text before the first "..."; with no "..." the
        // whole text is shown.
        guiGraphics.method_27534(this.field_22793, class_2561.method_43470(teamName), leftPos + WINDOW_WIDTH / 2, topPos + 10 + 15, 0xFFFFFF);
        // 渲染搜索框标签
        guiGraphics.method_25303(
            this.field_22793,
            class_2561.method_43471("ui.hundred_years_war.search").getString().split("\\.\\.\\.")[0],
            leftPos + 10,
            topPos + 20 + 5,
            0xFFFFFF
        );
        
        // 渲染玩家列表
        if (playerListWidget != null) {
            // Drawn here by hand, because method_25429 registration does not put the list among
            // the widgets super draws.
            playerListWidget.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        }
        
        // 渲染窗口部件
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        
        // 如果列表为空，显示提示信息
        if (filteredPlayerInfoList.isEmpty()) {
            // Shown whenever the filter leaves no rows, whether nothing matched or no data has
            // arrived yet, at topPos + 80 inside the list area.
            guiGraphics.method_27534(
                this.field_22793,
                class_2561.method_43471("ui.hundred_years_war.no_members_found"),
                leftPos + WINDOW_WIDTH / 2,
                topPos + 20 + 60,
                0xBBBBBB
            );
        }
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Clicks inside the list go to it first; if the list does not handle one, super still
        // receives it.
        if (playerListWidget != null && playerListWidget.method_25405(mouseX, mouseY)) {
            if (playerListWidget.method_25402(mouseX, mouseY, button)) {
                return true;
            }
        }
        
        return super.method_25402(mouseX, mouseY, button);
    }
    
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags go to the list wherever the mouse is, and with no null check here, this relies on
        // method_25426 having run.
        if (playerListWidget.method_25403(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        // Over the list, the list's answer is returned as is, so super never sees those scrolls
        // even when the list leaves them unhandled.
        if (playerListWidget != null && playerListWidget.method_25405(mouseX, mouseY)) {
            return playerListWidget.method_25401(mouseX, mouseY, delta);
        }

        return super.method_25401(mouseX, mouseY, delta);
    }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the search box only while method_25370 is true for it and it consumes them;
        // otherwise key code 256 closes through method_25419, so the unsaved-change check still
        // applies.
        if (searchBox.method_25370() && searchBox.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        // Typed characters follow the same rule as keys: the search box takes them only while
        // method_25370 is true for it.
        if (searchBox.method_25370() && searchBox.method_25400(codePoint, modifiers)) {
            return true;
        }
        
        return super.method_25400(codePoint, modifiers);
    }
    
    @Override
    public void method_25419() {
        // With unsaved edits, a CustomConfirmScreen opens with this screen as parent and
        // closeConfirmed as its callback; otherwise the screen closes as if confirmed.
        if (hasChanges) {
            class_310.method_1551().method_1507(new CustomConfirmScreen(
                this,
                class_2561.method_43471("ui.hundred_years_war.confirm"),
                class_2561.method_43471("ui.hundred_years_war.unsaved_changes_confirm"),
                this::closeConfirmed
            ));
        } else {
            closeConfirmed(true);
        }
    }
    
    private void closeConfirmed(boolean confirmed) {
        // true returns to parentScreen and drops the edits; false shows this same instance again,
        // whose rows, searchText and hasChanges live in fields and so are kept.
        if (confirmed) {
            class_310.method_1551().method_1507(parentScreen);
        } else {
            class_310.method_1551().method_1507(this);
        }
    }
}
