package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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
import minelio.hundred_years_war.network.packets.RelationResponsePacket;
import minelio.hundred_years_war.network.packets.RelationUpdatePacket;
import minelio.hundred_years_war.utils.RelationSystem;

/**
 * Relation management UI - using PlayerRelationListEntry to implement player relation display and management
 */
@Environment(EnvType.CLIENT)
public class RelationUI extends class_437 {
    // UI dimension constants
    private static final int WINDOW_WIDTH = 240;
    /**
     * 240x250 window; the search box, the 150-tall list and the bottom buttons are laid out inside
     * it from topPos down.
     */
    private static final int WINDOW_HEIGHT = 250;
    private static final int SEARCH_BOX_HEIGHT = 20;
    private static final int PLAYER_ITEM_HEIGHT = 24;
    /**
     * List viewport height; rows are 24 tall, so about six rows show before scrolling.
     */
    private static final int PLAYER_LIST_HEIGHT = 150;
    
    // UI position
    private int leftPos;
    /**
     * Set in init from the screen size, so they are recomputed on every resize.
     */
    private int topPos;
    
    // UI components
    private class_342 searchBox;
    /**
     * Null until init runs; server replies that arrive earlier only fill the data lists.
     */
    private PlayerRelationListWidget playerListWidget;
    
    // Search text
    private String searchText = "";
    
    // Player relationship information list
    private List<PlayerRelationInfo> playerInfoList = new ArrayList<>();
    
    // Filtered player list
    private List<PlayerRelationInfo> filteredPlayerInfoList = new ArrayList<>();
    
    // Apply button
    private CustomButton applyButton;
    
    // Whether changes have been made
    private boolean hasChanges = false;
    
    /**
     * Player relationship information class
     */
    @Environment(EnvType.CLIENT)
    public static class PlayerRelationInfo {
        private final UUID playerUUID;
        private final String playerName;
        private RelationSystem.RelationType myRelation;
        private final RelationSystem.RelationType theirRelation;
        /**
         * Only setMyRelation sets this, and only when the value really differs; applyChanges sends
         * just the flagged entries.
         */
        private boolean hasChanged = false;
        private final PlayerRelationListEntry.EntryType entryType;
        
        /**
         * Constructor
         * 
         * @param playerUUID Player UUID or team UUID
         * @param playerName Player name or team name
         * @param myRelation My relationship to this player or team
         * @param theirRelation This player or team's relationship to me
         */
        public PlayerRelationInfo(UUID playerUUID, String playerName, RelationSystem.RelationType myRelation, RelationSystem.RelationType theirRelation) {
            // Defaults to a personal entry, so team data must use the five-argument form.
            this(playerUUID, playerName, myRelation, theirRelation, PlayerRelationListEntry.EntryType.PERSONAL);
        }
        
        /**
         * Constructor with entry type
         * 
         * @param playerUUID Player UUID or team UUID
         * @param playerName Player name or team name
         * @param myRelation My relationship to this player or team
         * @param theirRelation This player or team's relationship to me
         * @param entryType Entry type
         */
        public PlayerRelationInfo(UUID playerUUID, String playerName, RelationSystem.RelationType myRelation, RelationSystem.RelationType theirRelation, PlayerRelationListEntry.EntryType entryType) {
            this.playerUUID = playerUUID;
            this.playerName = playerName;
            this.myRelation = myRelation;
            this.theirRelation = theirRelation;
            this.entryType = entryType;
        }
        
        /**
         * Get player UUID or team UUID
         */
        public UUID getPlayerUUID() {
            return playerUUID;
        }
        
        /**
         * Get player name or team name
         */
        public String getPlayerName() {
            return playerName;
        }
        
        /**
         * Get my relationship to this player or team
         */
        public RelationSystem.RelationType getMyRelation() {
            return myRelation;
        }
        
        /**
         * Set my relationship to this player or team
         */
        public void setMyRelation(RelationSystem.RelationType relation) {
            // Setting the same relation again leaves the flag alone, so a no-op click adds nothing
            // to the update packet.
            if (this.myRelation != relation) {
                this.myRelation = relation;
                this.hasChanged = true;
            }
        }
        
        /**
         * Get this player or team's relationship to me
         */
        public RelationSystem.RelationType getTheirRelation() {
            return theirRelation;
        }
        
        /**
         * Whether the relationship has changed
         */
        public boolean hasChanged() {
            return hasChanged;
        }
        
        /**
         * Reset the changed state
         */
        public void resetChanged() {
            this.hasChanged = false;
        }
        
        /**
         * Get the entry type
         */
        public PlayerRelationListEntry.EntryType getEntryType() {
            return entryType;
        }
    }
    
    /**
     * Constructor
     */
    public RelationUI() {
        // The request goes out before init, so the reply may come before or after the widgets
        // exist; onRelationDataUpdate handles both cases.
        super(class_2561.method_43471("ui.hundred_years_war.relation_ui"));
        
        // Request relationship data from server
        ClientPacketHandler.requestRelationData();
    }
    
    /**
     * Handle relationship data update
     */
    public void onRelationDataUpdate(RelationResponsePacket packet) {
        // Clear existing data
        playerInfoList.clear();
        
        // Get current player name
        String currentPlayerName = class_310.method_1551().field_1724.method_5477().getString();
        // Used only when a self entry has to be made; the self check further down compares by
        // name, not by this UUID.
        UUID currentPlayerUUID = class_310.method_1551().field_1724.method_5667();
        
        // Process player data
        for (Map.Entry<UUID, RelationResponsePacket.RelationInfo> entry : packet.getRelationInfoMap().entrySet()) {
            // Entry keys are player UUIDs; team UUIDs come from the second loop, and both share
            // one list, told apart by entryType.
            RelationResponsePacket.RelationInfo info = entry.getValue();
            
            // Create personal relationship information object - using data from server
            PlayerRelationInfo playerInfo = new PlayerRelationInfo(
                entry.getKey(),
                info.getPlayerName(),
                info.getMyRelation(),
                info.getTheirRelation(),
                PlayerRelationListEntry.EntryType.PERSONAL
            );
            
            // Reset changed state
            playerInfo.resetChanged();
            
            // Add to list
            playerInfoList.add(playerInfo);
        }
        
        // Process team data
        for (Map.Entry<UUID, RelationResponsePacket.TeamInfo> entry : packet.getTeamInfoMap().entrySet()) {
            // Team entries keep the team UUID as their id, so relation updates for teams are sent
            // under that UUID.
            RelationResponsePacket.TeamInfo info = entry.getValue();
            RelationSystem.RelationType myRelationToTeam = info.getMyRelation();
            RelationSystem.RelationType teamRelationToMe = info.getTheirRelation();
            
            // Team rows go in after personal rows; display order is set later by
            // updateFilteredPlayerList, not by this order.
            PlayerRelationInfo teamInfo = new PlayerRelationInfo(
                entry.getKey(),  // In UI, we use the team's UUID as the key
                info.getTeamName(),
                myRelationToTeam,  // Relationship to the team
                teamRelationToMe,  // The team's relationship to me
                PlayerRelationListEntry.EntryType.TEAM
            );
            
            // Reset changed state
            teamInfo.resetChanged();
            
            // Add to list
            playerInfoList.add(teamInfo);
        }
        
        // Ensure current player has CONTROL relationship to themselves (as personal entry)
        boolean selfExists = false;
        // Matched by display name only, so a personal entry whose name equals the local player's
        // counts as self.
        for (PlayerRelationInfo info : playerInfoList) {
            if (info.getEntryType() == PlayerRelationListEntry.EntryType.PERSONAL && 
                info.getPlayerName().equals(currentPlayerName)) {
                selfExists = true;
                break;
            }
        }
        
        // If self doesn't exist in the list, add it
        if (!selfExists) {
            // The local player always appears, with CONTROL both ways, even if the server sent no
            // entry for them.
            PlayerRelationInfo selfInfo = new PlayerRelationInfo(
                currentPlayerUUID,
                currentPlayerName,
                RelationSystem.RelationType.CONTROL,
                RelationSystem.RelationType.CONTROL,
                PlayerRelationListEntry.EntryType.PERSONAL
            );
            // Fresh from the constructor the flag is already false; this keeps the self row out of
            // the update packet either way.
            selfInfo.resetChanged();
            playerInfoList.add(selfInfo);
        }
        
        // Update filtered player list
        updateFilteredPlayerList();
        
        // Update player list
        if (playerListWidget != null) {
            // The widget may not exist yet; init builds the rows from this data once it runs.
            updatePlayerList();
        }
        
        // Reset changed state
        hasChanges = false;
        // Server data replaces every pending local edit, so the unsaved-changes prompt is cleared
        // too.
        updateApplyButton();
        
        // Show update completed notification
        this.field_22787.field_1705.method_1743().method_1812(
            class_2561.method_43471("message.hundred_years_war.relation_settings_updated")
        );
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        // Calculate UI position
        leftPos = (this.field_22789 - WINDOW_WIDTH) / 2;
        // Centres the window; e.g. a 480-wide screen gives leftPos = (480 - 240) / 2 = 120.
        topPos = (this.field_22790 - WINDOW_HEIGHT) / 2;
        
        // Create search box
        searchBox = new class_342(
            this.field_22793,
            leftPos + 10,
            topPos + 20 + 15,
            WINDOW_WIDTH - 20,
            SEARCH_BOX_HEIGHT,
            class_2561.method_43471("ui.hundred_years_war.search")
        );
        // Search input is capped at 50 characters.
        searchBox.method_1880(50);
        searchBox.method_1858(true);
        searchBox.method_1862(true);
        searchBox.method_1868(0xFFFFFF);
        // Restores the previous filter text when init runs again, e.g. after a resize.
        searchBox.method_1852(searchText);
        // Every keystroke rebuilds the whole list through onSearchTextChanged.
        searchBox.method_1863(this::onSearchTextChanged);
        this.method_37063(searchBox);
        
        // Create player list widget - Note that here we pass top as the top position of the list
        int playerListTop = topPos + 20 + 15 + SEARCH_BOX_HEIGHT + 5;
        // Starts 5 below the search box: topPos + 35 + 20 + 5 = topPos + 60, and ends 150 lower,
        // at topPos + 210.
        playerListWidget = new PlayerRelationListWidget(
            this.field_22787,
            WINDOW_WIDTH - 20,
            PLAYER_LIST_HEIGHT,
            playerListTop,
            playerListTop + PLAYER_LIST_HEIGHT,
            PLAYER_ITEM_HEIGHT
        );
        
        // Set list left position
        playerListWidget.method_25333(leftPos + 10);
        
        // Update filtered player list
        updateFilteredPlayerList();
        
        // Update player list
        updatePlayerList();
        
        // Ensure player list can receive mouse events (it is rendered manually)
        this.method_25429(playerListWidget);
        
        // Create apply button
        applyButton = new CustomButton(
            leftPos + 10,
            topPos + WINDOW_HEIGHT - 20 - 10,
            60,
            20,
            class_2561.method_43471("ui.hundred_years_war.apply"),
            button -> applyChanges()
        );
        // Always keep the button enabled
        applyButton.field_22763 = true;
        // Apply sits 30 above the bottom edge (topPos + 220), below the list's end at topPos +
        // 210.
        this.method_37063(applyButton);
        
        // Create back button
        this.method_37063(new CustomButton(
            leftPos + WINDOW_WIDTH - 60 - 10,
            topPos + WINDOW_HEIGHT - 20 - 10,
            60,
            20,
            class_2561.method_43471("ui.hundred_years_war.back"),
            button -> method_25419()
        ));
    }
    
    /**
     * Update the state of the apply button
     */
    private void updateApplyButton() {
        // Called on init and after each change, but it only forces enabled; hasChanges does not
        // change the button state.
        if (applyButton != null) {
            // Always keep the button enabled
            applyButton.field_22763 = true;
        }
    }
    
    /**
     * Apply changes
     */
    private void applyChanges() {
        // Create relationship update packet
        RelationUpdatePacket updatePacket = new RelationUpdatePacket();
        
        // Iterate through all players and teams, add changed relationship settings
        for (PlayerRelationInfo info : playerInfoList) {
            // Only flagged entries are sent; an apply with no edits still sends a packet, just an
            // empty one.
            if (info.hasChanged()) {
                // Add to update packet
                updatePacket.addRelationUpdate(info.getPlayerUUID(), info.getMyRelation());
            }
        }
        
        // Send relationship update packet to server
        ClientPacketHandler.sendRelationUpdate(updatePacket);
        
        // Show applying notification
        this.field_22787.field_1705.method_1743().method_1812(
            class_2561.method_43471("message.hundred_years_war.applying_relation_settings")
        );
        
        // Return to CustomUI
        this.field_22787.method_1507(new CustomUI());
    }
    
    /**
     * Update filtered player list
     */
    private void updateFilteredPlayerList() {
        // Separate teams, team members, and solo players
        Map<UUID, PlayerRelationInfo> teamInfoMap = new HashMap<>();
        // Team UUID to the personal entries grouped under that team.
        Map<UUID, List<PlayerRelationInfo>> teamMembersMap = new HashMap<>();
        // Personal entries that no team's member map lists; when no relation data is cached, every
        // personal entry ends up here.
        List<PlayerRelationInfo> soloPlayers = new ArrayList<>();
        
        // First identify teams
        RelationResponsePacket relationData = ClientPacketHandler.getLatestRelationData();
        
        // Get current player information
        String currentPlayerName = class_310.method_1551().field_1724.method_5477().getString();
        
        // First collect all teams
        for (PlayerRelationInfo info : playerInfoList) {
            // Every team gets an entry in the member map, even with no members, so it can still be
            // shown on its own.
            if (info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM) {
                teamInfoMap.put(info.getPlayerUUID(), info);
                teamMembersMap.computeIfAbsent(info.getPlayerUUID(), k -> new ArrayList<>());
            } else {
                // Check if it belongs to any team
                boolean belongsToTeam = false;
                if (relationData != null) {
                    for (Map.Entry<UUID, RelationResponsePacket.TeamInfo> teamEntry : relationData.getTeamInfoMap().entrySet()) {
                        UUID teamUUID = teamEntry.getKey();
                        RelationResponsePacket.TeamInfo teamInfo = teamEntry.getValue();
                        // A player listed in several teams is grouped under the first one the map
                        // iteration yields.
                        if (teamInfo.getMembers().containsKey(info.getPlayerUUID())) {
                            teamMembersMap.computeIfAbsent(teamUUID, k -> new ArrayList<>()).add(info);
                            belongsToTeam = true;
                            break;
                        }
                    }
                }
                
                // If doesn't belong to any team, add to solo players
                if (!belongsToTeam) {
                    soloPlayers.add(info);
                }
            }
        }
        
        // Apply search filter
        if (!searchText.isEmpty()) {
            // Case-insensitive substring match under the ROOT locale, so results do not depend on
            // the user's language settings.
            String searchLower = searchText.toLowerCase(Locale.ROOT);
            
            // Filter solo players
            List<PlayerRelationInfo> filteredSoloPlayers = soloPlayers.stream()
                .filter(info -> info.getPlayerName().toLowerCase(Locale.ROOT).contains(searchLower))
                .collect(Collectors.toList());
                
            // Filter team members
            Set<UUID> teamsWithMatchingMembers = new HashSet<>();
            Map<UUID, List<PlayerRelationInfo>> filteredTeamMembersMap = new HashMap<>();
            
            for (Map.Entry<UUID, List<PlayerRelationInfo>> entry : teamMembersMap.entrySet()) {
                UUID teamUUID = entry.getKey();
                List<PlayerRelationInfo> members = entry.getValue();
                
                List<PlayerRelationInfo> filteredMembers = members.stream()
                    .filter(info -> info.getPlayerName().toLowerCase(Locale.ROOT).contains(searchLower))
                    .collect(Collectors.toList());
                
                // Teams with no matching members are left out here; they come back only if their
                // own name matches.
                if (!filteredMembers.isEmpty()) {
                    filteredTeamMembersMap.put(teamUUID, filteredMembers);
                    teamsWithMatchingMembers.add(teamUUID);
                }
            }
            
            // Filter teams
            Map<UUID, PlayerRelationInfo> filteredTeamInfoMap = teamInfoMap.entrySet().stream()
                .filter(entry -> 
                    entry.getValue().getPlayerName().toLowerCase(Locale.ROOT).contains(searchLower) ||
                    teamsWithMatchingMembers.contains(entry.getKey())
                )
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            
            // Update filtered data
            soloPlayers = filteredSoloPlayers;
            // A team whose own name matches but has no matching members stays visible with an
            // empty member list.
            teamInfoMap = filteredTeamInfoMap;
            teamMembersMap = filteredTeamMembersMap;
        }
        
        // Rebuild filtered list: first solo players, then teams and their members
        filteredPlayerInfoList = new ArrayList<>();
        
        // Add solo players
        filteredPlayerInfoList.addAll(soloPlayers);
        
        // Add teams and their members
        for (Map.Entry<UUID, PlayerRelationInfo> teamEntry : teamInfoMap.entrySet()) {
            // HashMap order, so team blocks can appear in any order; each block is a team row
            // followed directly by its members.
            UUID teamUUID = teamEntry.getKey();
            PlayerRelationInfo teamInfo = teamEntry.getValue();
            
            // Add team
            filteredPlayerInfoList.add(teamInfo);
            
            // Add team members (if any)
            if (teamMembersMap.containsKey(teamUUID)) {
                filteredPlayerInfoList.addAll(teamMembersMap.get(teamUUID));
            }
        }
    }
    
    /**
     * Update player list
     */
    private void updatePlayerList() {
        if (playerListWidget != null) {
            // Clears all rows; they are rebuilt in full from filteredPlayerInfoList on each call.
            playerListWidget.method_25339();
            
            // Get current player name
            String currentPlayerName = class_310.method_1551().field_1724.method_5477().getString();
            
            // Get current player's team information
            ClientPacketHandler.requestTeamData(); // Request team data to ensure we have the latest
            // The request is sent on every rebuild, but only cached team data is read here, so the
            // own-team check can lag by one reply.
            UUID currentPlayerTeamUUID = null;
            if (ClientPacketHandler.getLatestTeamData() != null) {
                currentPlayerTeamUUID = ClientPacketHandler.getLatestTeamData().getTeamUUID();
            }
            
            // Create maps to track teams and their members
            Map<UUID, Integer> teamIndexMap = new HashMap<>(); // Team UUID -> index in filteredPlayerInfoList
            Map<UUID, List<Integer>> teamMembersMap = new HashMap<>(); // Team UUID -> list of member indices
            
            // First pass: identify teams and solo players
            for (int i = 0; i < filteredPlayerInfoList.size(); i++) {
                // Row i in the widget matches index i in filteredPlayerInfoList, because rows are
                // added in list order after the clear.
                PlayerRelationInfo info = filteredPlayerInfoList.get(i);
                
                // Check if this is the current player or their team
                boolean isSelf = info.getEntryType() == PlayerRelationListEntry.EntryType.PERSONAL && 
                                info.getPlayerName().equals(currentPlayerName);
                boolean isOwnTeam = info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM && 
                                  currentPlayerTeamUUID != null && 
                                  info.getPlayerUUID().equals(currentPlayerTeamUUID);
                
                // Create entry based on entry type - using factory method for RelationUI
                PlayerRelationListEntry entry = PlayerRelationListEntry.createForRelationUI(
                    info.getPlayerName(),
                    info.getPlayerUUID(),
                    info.getMyRelation(),
                    info.getTheirRelation(),
                    playerListWidget,
                    this::onRelationChanged,
                    info.getEntryType()
                );
                
                // Hide right relation button for self and own team
                if (isSelf || isOwnTeam) {
                    // The local player and their own team get no relation button, so their
                    // relation cannot be changed from here.
                    entry.hideRelationButton();
                }
                
                // Add to list
                int entryIndex = playerListWidget.method_25321(entry);
                
                // Track team entries for later team member association
                if (info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM) {
                    // Index is the position returned by the widget; the second pass uses
                    // filtered-list indices, which match it after the clear.
                    teamIndexMap.put(info.getPlayerUUID(), entryIndex);
                    teamMembersMap.put(info.getPlayerUUID(), new ArrayList<>());
                }
            }
            
            // Second pass: associate personal entries with their teams
            RelationResponsePacket relationData = ClientPacketHandler.getLatestRelationData();
            if (relationData != null) {
                // Needs the cached relation data; without it no team membership is passed to the
                // widget.
                for (int i = 0; i < filteredPlayerInfoList.size(); i++) {
                    PlayerRelationInfo info = filteredPlayerInfoList.get(i);
                    
                    // Skip if not a personal entry
                    if (info.getEntryType() != PlayerRelationListEntry.EntryType.PERSONAL) {
                        continue;
                    }
                    
                    // Check if this player belongs to any team
                    for (Map.Entry<UUID, RelationResponsePacket.TeamInfo> teamEntry : relationData.getTeamInfoMap().entrySet()) {
                        UUID teamUUID = teamEntry.getKey();
                        RelationResponsePacket.TeamInfo teamInfo = teamEntry.getValue();
                        
                        // A member is tied to a team only if that team also has a row; once a
                        // player's team is found, later teams are not checked.
                        if (teamInfo.getMembers().containsKey(info.getPlayerUUID())) {
                            // This player belongs to this team
                            if (teamIndexMap.containsKey(teamUUID)) {
                                // Team entry exists, add this player to its members
                                teamMembersMap.get(teamUUID).add(i);
                            }
                            // Stops at the first matching team, as the grouping does, so each
                            // player belongs to at most one team.
                            break;
                        }
                    }
                }
                
                // Set team members in the widget
                for (Map.Entry<UUID, List<Integer>> entry : teamMembersMap.entrySet()) {
                    // Teams with no visible members still get an empty list, which resets any
                    // earlier membership in the widget.
                    UUID teamUUID = entry.getKey();
                    List<Integer> memberIndices = entry.getValue();
                    
                    // Set team members in the widget
                    playerListWidget.setTeamMembers(teamUUID, memberIndices);
                }
            }
        }
    }
    
    /**
     * Handle relationship change
     */
    private void onRelationChanged(UUID playerUUID, RelationSystem.RelationType newRelation) {
        // Update relationship information in player/team information list
        for (PlayerRelationInfo info : playerInfoList) {
            // Check if this player/team matches the event
            if (info.getPlayerUUID().equals(playerUUID)) {
                // Update relationship to this player/team (my relationship to them)
                info.setMyRelation(newRelation);
                
                // If it's a team, update relationships for all team members
                if (info.getEntryType() == PlayerRelationListEntry.EntryType.TEAM) {
                    // Get team member information
                    RelationResponsePacket relationData = ClientPacketHandler.getLatestRelationData();
                    // Team member relations change only if the cached data still lists this team.
                    if (relationData != null && relationData.getTeamInfoMap().containsKey(playerUUID)) {
                        RelationResponsePacket.TeamInfo teamInfo = relationData.getTeamInfoMap().get(playerUUID);
                        
                        // Update relationship for all team members
                        for (UUID memberUUID : teamInfo.getMembers().keySet()) {
                            // Find team member in player list
                            for (PlayerRelationInfo memberInfo : playerInfoList) {
                                // Members with no personal entry in playerInfoList are skipped, so
                                // only their team's relation changes.
                                if (memberInfo.getPlayerUUID().equals(memberUUID)) {
                                    // Update my relationship to the team member
                                    memberInfo.setMyRelation(newRelation);
                                    
                                    // Update team member entry in player list UI
                                    updateMemberEntryRelation(memberUUID, newRelation);
                                    // Only the first personal entry with this UUID is updated.
                                    break;
                                }
                            }
                        }
                    }
                }
                
                // UUIDs are taken as unique across players and teams; only the first match is
                // changed.
                break;
            }
        }
        
        // Mark as changed
        hasChanges = true;
        // Set even when setMyRelation saw no real change, so leaving may still ask for
        // confirmation.
        updateApplyButton();
    }
    
    /**
     * Update relationship display for team members in the player list
     * 
     * @param memberUUID Team member UUID
     * @param newRelation New relationship
     */
    private void updateMemberEntryRelation(UUID memberUUID, RelationSystem.RelationType newRelation) {
        // Iterate through all list entries
        for (PlayerRelationListEntry entry : playerListWidget.method_25396()) {
            // Check if this is the team member we're looking for
            if (entry.getPlayerUUID().equals(memberUUID)) {
                // Update the entry's relation display
                entry.setRelation(PlayerRelationListEntry.convertFromSystemRelation(newRelation));
                // Only the first visible row is refreshed; a member hidden by the search gets its
                // new value on the next rebuild.
                break;
            }
        }
    }
    
    /**
     * Handle search text change
     */
    private void onSearchTextChanged(String text) {
        searchText = text;
        
        // Update filtered player list
        updateFilteredPlayerList();
        
        // Update player list
        updatePlayerList();
        
        // Reset scroll position
        if (playerListWidget != null) {
            // The list is rebuilt with new contents, so the old scroll offset no longer applies.
            playerListWidget.method_25307(0.0);
        }
    }
    
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Render background
        guiGraphics.method_25294(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0000000);
        
        // Render border
        guiGraphics.method_25294(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + 1, 0xFFFFFFFF);
        // Three one-pixel white edges: bottom, then left and right, after the top edge above.
        guiGraphics.method_25294(leftPos, topPos + WINDOW_HEIGHT - 1, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xFFFFFFFF);
        guiGraphics.method_25294(leftPos, topPos, leftPos + 1, topPos + WINDOW_HEIGHT, 0xFFFFFFFF);
        guiGraphics.method_25294(leftPos + WINDOW_WIDTH - 1, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xFFFFFFFF);
        
        // Render title
        guiGraphics.method_27534(this.field_22793, this.field_22785, leftPos + WINDOW_WIDTH / 2, topPos + 10, 0xFFFFFF);
        
        // Render search box label
        guiGraphics.method_25303(
            this.field_22793, 
            class_2561.method_43471("ui.hundred_years_war.search").getString().split("\\.\\.\\.")[0], // 只获取"搜索"文本，忽略"..."
            leftPos + 10, 
            topPos + 20 + 5,
            0xFFFFFF
        );
        
        // Render all widgets
        if (playerListWidget != null) {
            // The list is drawn here by hand before super, because it was added only as a child
            // for input, not as a drawable.
            playerListWidget.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        }
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return super.method_25402(mouseX, mouseY, button);
    }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // ESC key: close this screen
        if (keyCode == 256) {
            // Key code 256 is Escape; it goes through method_25419 so the unsaved-changes prompt
            // still shows.
            method_25419();
            return true;
        }
        
        // If search box has focus, pass key events to it
        if (searchBox.method_25370()) {
            // The search box gets key events first, even ones it does not handle, while it has
            // focus.
            return searchBox.method_25404(keyCode, scanCode, modifiers);
        }
        
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        // If search box has focus, pass character events to it
        if (searchBox.method_25370()) {
            return searchBox.method_25400(codePoint, modifiers);
        }
        
        return super.method_25400(codePoint, modifiers);
    }
    
    @Override
    public void method_25419() {
        // If changes have been made, show confirmation dialog
        if (hasChanges) {
            // This screen is handed to the dialog, and choosing to keep editing reopens this same
            // instance with its edits kept.
            this.field_22787.method_1507(new CustomConfirmScreen(
                this,
                class_2561.method_43471("ui.hundred_years_war.confirm"),
                class_2561.method_43471("ui.hundred_years_war.unsaved_changes_confirm"),
                confirmed -> {
                    if (confirmed) {
                        // User chose to leave without applying changes
                        class_310.method_1551().method_1507(new CustomUI());
                    } else {
                        // User chose to continue editing
                        class_310.method_1551().method_1507(this);
                    }
                }
            ));
        } else {
            // No changes made, return to main menu directly
            class_310.method_1551().method_1507(new CustomUI());
        }
    }
}
