/*
 * Carries the server's answer to `TeamRelationRequestPacket`: for one team, how it relates to each
 * outside player and outside team, in both directions. The server fills `relationInfoMap` and
 * `teamInfoMap` through the add methods and then encodes. The client decodes in the same field
 * order and rebuilds both maps. `handle` then passes the packet to `ClientPacketHandler` through a
 * client-only dispatch.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

/**
 * 队伍关系响应数据包
 * 服务器发送到客户端，响应关系请求
 */
public class TeamRelationResponsePacket  {
    // 统一的资源位置标识符
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_relation_response_packet");
    
    /**
     * 队伍关系信息
     */
    public static class RelationInfo {
        private final String playerName;
        private final RelationSystem.RelationType teamRelation; // 队伍对玩家的关系
        private final RelationSystem.RelationType theirRelation; // 玩家对队伍的关系

        /**
         * Per-player entry; the player's UUID is the key in `relationInfoMap` rather than a field
         * here.
         */
        public RelationInfo(String playerName, RelationSystem.RelationType teamRelation, RelationSystem.RelationType theirRelation) {
            this.playerName = playerName;
            this.teamRelation = teamRelation;
            this.theirRelation = theirRelation;
        }
        
        public String getPlayerName() {
            return playerName;
        }
        
        public RelationSystem.RelationType getTeamRelation() {
            return teamRelation;
        }
        
        public RelationSystem.RelationType getTheirRelation() {
            return theirRelation;
        }
    }
    
    /**
     * 队伍信息
     */
    public static class TeamInfo {
        private final String teamName;
        private final RelationSystem.RelationType teamRelation; // 当前队伍对目标队伍的关系
        /**
         * Member UUID to member type of the other team, stored as passed without copying.
         */
        private final Map<UUID, TeamRelationData.MemberType> members;
        /**
         * The only mutable field, so the other team's view can be filled in after construction
         * through `setTheirRelation`.
         */
        private RelationSystem.RelationType theirRelation; // 目标队伍对当前队伍的关系
        
        public TeamInfo(String teamName, RelationSystem.RelationType teamRelation, Map<UUID, TeamRelationData.MemberType> members) {
            // Without an explicit value, the other team's view defaults to NEUTRAL.
            this(teamName, teamRelation, members, RelationSystem.RelationType.NEUTRAL);
        }
        
        public TeamInfo(String teamName, RelationSystem.RelationType teamRelation, Map<UUID, TeamRelationData.MemberType> members, RelationSystem.RelationType theirRelation) {
            this.teamName = teamName;
            this.teamRelation = teamRelation;
            this.members = members;
            this.theirRelation = theirRelation;
        }
        
        public String getTeamName() {
            return teamName;
        }
        
        public RelationSystem.RelationType getTeamRelation() {
            return teamRelation;
        }
        
        public Map<UUID, TeamRelationData.MemberType> getMembers() {
            return members;
        }
        
        public RelationSystem.RelationType getTheirRelation() {
            return theirRelation;
        }
        
        public void setTheirRelation(RelationSystem.RelationType theirRelation) {
            this.theirRelation = theirRelation;
        }
    }
    
    /**
     * Keyed by target UUID, so adding the same UUID twice keeps only the last entry; players and
     * teams sit in separate maps because they are written as separate sections.
     */
    private final Map<UUID, RelationInfo> relationInfoMap = new HashMap<>();
    private final Map<UUID, TeamInfo> teamInfoMap = new HashMap<>();
    private final UUID teamUUID; // 请求的队伍UUID
    
    public TeamRelationResponsePacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }
    
    /**
     * Must read in exactly the order `encode` writes. Relation and member types arrive as constant
     * names, and `valueOf` throws `IllegalArgumentException` for a name the local enum lacks,
     * which aborts the whole decode.
     */
    public static TeamRelationResponsePacket decode(FriendlyByteBuf buf) {
        UUID teamUUID = buf.readUUID();
        TeamRelationResponsePacket packet = new TeamRelationResponsePacket(teamUUID);
        
        // 读取关系信息
        int playerCount = buf.readInt();
        for (int i = 0; i < playerCount; i++) {
            UUID uuid = buf.readUUID();
            String playerName = buf.readUtf();
            RelationSystem.RelationType teamRelation = RelationSystem.RelationType.valueOf(buf.readUtf());
            RelationSystem.RelationType theirRelation = RelationSystem.RelationType.valueOf(buf.readUtf());
            packet.relationInfoMap.put(uuid, new RelationInfo(playerName, teamRelation, theirRelation));
        }
        
        // 读取队伍信息
        int teamCount = buf.readInt();
        for (int i = 0; i < teamCount; i++) {
            UUID otherTeamUuid = buf.readUUID();
            String teamName = buf.readUtf();
            RelationSystem.RelationType teamRelation = RelationSystem.RelationType.valueOf(buf.readUtf());
            RelationSystem.RelationType theirRelation = RelationSystem.RelationType.valueOf(buf.readUtf());
            
            // 读取成员信息
            int memberCount = buf.readInt();
            Map<UUID, TeamRelationData.MemberType> members = new HashMap<>();
            for (int j = 0; j < memberCount; j++) {
                UUID memberUuid = buf.readUUID();
                TeamRelationData.MemberType memberType = TeamRelationData.MemberType.valueOf(buf.readUtf());
                members.put(memberUuid, memberType);
            }
            
            packet.teamInfoMap.put(otherTeamUuid, new TeamInfo(teamName, teamRelation, members, theirRelation));
        }
        
        return packet;
    }
    
    /**
     * Layout: team UUID; int player count, then per player UUID, name, team relation name, their
     * relation name; int team count, then per team UUID, name, both relation names, int member
     * count, then UUID and type name per member. For example, one player and one two-member team
     * give the UUID, 1, one player record, 1, one team record, 2, and two member pairs.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(teamUUID);
        
        // 写入关系信息
        buf.writeInt(relationInfoMap.size());
        for (Map.Entry<UUID, RelationInfo> entry : relationInfoMap.entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeUtf(entry.getValue().getPlayerName());
            buf.writeUtf(entry.getValue().getTeamRelation().name());
            buf.writeUtf(entry.getValue().getTheirRelation().name());
        }
        
        // 写入队伍信息
        buf.writeInt(teamInfoMap.size());
        for (Map.Entry<UUID, TeamInfo> entry : teamInfoMap.entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeUtf(entry.getValue().getTeamName());
            buf.writeUtf(entry.getValue().getTeamRelation().name());
            buf.writeUtf(entry.getValue().getTheirRelation().name());
            
            // 写入成员信息
            Map<UUID, TeamRelationData.MemberType> members = entry.getValue().getMembers();
            buf.writeInt(members.size());
            for (Map.Entry<UUID, TeamRelationData.MemberType> memberEntry : members.entrySet()) {
                buf.writeUUID(memberEntry.getKey());
                buf.writeUtf(memberEntry.getValue().name());
            }
        }
    }
    
    /**
     * 添加关系信息
     */
    public void addRelationInfo(UUID uuid, String playerName, RelationSystem.RelationType teamRelation, RelationSystem.RelationType theirRelation) {
        relationInfoMap.put(uuid, new RelationInfo(playerName, teamRelation, theirRelation));
    }
    
    /**
     * 添加队伍信息
     */
    public void addTeamInfo(UUID teamUuid, String teamName, RelationSystem.RelationType teamRelation, Map<UUID, TeamRelationData.MemberType> members) {
        // Shorthand that records the other team's relation as NEUTRAL.
        addTeamInfo(teamUuid, teamName, teamRelation, members, RelationSystem.RelationType.NEUTRAL);
    }
    
    /**
     * 添加队伍信息
     */
    public void addTeamInfo(UUID teamUuid, String teamName, RelationSystem.RelationType teamRelation, Map<UUID, TeamRelationData.MemberType> members, RelationSystem.RelationType theirRelation) {
        teamInfoMap.put(teamUuid, new TeamInfo(teamName, teamRelation, members, theirRelation));
    }
    
    /**
     * Returns the live map, so callers see and can change the packet's contents directly.
     */
    public Map<UUID, RelationInfo> getRelationInfoMap() {
        return relationInfoMap;
    }
    
    public Map<UUID, TeamInfo> getTeamInfoMap() {
        return teamInfoMap;
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    /**
     * 处理从服务器接收到的响应数据包
     */
    public static void handle(TeamRelationResponsePacket packet, Supplier<PacketContext> context) {
        PacketContext ctx = context.get();
        ctx.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(packet)));
        ctx.setPacketHandled(true);
}

private static void handlePacket(TeamRelationResponsePacket packet) {
    ClientPacketHandler.onTeamRelationResponse(packet);
}
}
