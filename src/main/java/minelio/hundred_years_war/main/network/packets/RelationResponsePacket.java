/*
 * Carries a snapshot of relations from the server to the client: one entry per player and one per
 * team, each with the relation in both directions. Callers fill the packet through addRelationInfo
 * and addTeamInfo, encode writes both maps, and decode reads them back in the same order into a
 * fresh packet. The wire layout is all players first (UUID, name, my relation, their relation),
 * then all teams (UUID, name, my relation, their relation, member count and entries, my-teams
 * count and UUIDs). Each list is preceded by an int count. Enums travel as their name() strings,
 * so both sides must share the same constant names. handle passes the decoded packet to the client
 * handler on the main thread.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * 关系列表响应数据包
 * 从服务器发送到客户端，包含关系列表的详细信息
 */
public class RelationResponsePacket {
    /**
     * Constant identifier for this packet type, built from the mod namespace and a fixed path.
     */
    public static final ResourceLocation RELATION_RESPONSE_PACKET_ID =
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "relation_response_packet");

    // 关系信息映射：玩家UUID -> 关系详情
    private final Map<UUID, RelationInfo> relationInfoMap = new HashMap<>();

    // 团体信息映射：团体UUID -> 团体详情
    private final Map<UUID, TeamInfo> teamInfoMap = new HashMap<>();

    /**
     * 单个关系信息
     */
    public static class RelationInfo {
        /**
         * The display name for this player entry; it is sent as a string alongside the UUID key,
         * which lives only in the outer map.
         */
        private final String playerName;
        private final RelationSystem.RelationType myRelation;    // 我对他的关系
        private final RelationSystem.RelationType theirRelation; // 他对我的关系

        /**
         * Stores the values exactly as given, with no null checks; a null relation would only fail
         * later, when encode calls name() on it.
         */
        public RelationInfo(String playerName, RelationSystem.RelationType myRelation, RelationSystem.RelationType theirRelation) {
            this.playerName = playerName;
            this.myRelation = myRelation;
            this.theirRelation = theirRelation;
        }

        public String getPlayerName() { return playerName; }
        public RelationSystem.RelationType getMyRelation() { return myRelation; }
        public RelationSystem.RelationType getTheirRelation() { return theirRelation; }
    }

    /**
     * 团体信息
     */
    public static class TeamInfo {
        private final String teamName;
        private final RelationSystem.RelationType myRelation;
        /**
         * Member map kept by reference, not copied, so later changes to the caller's map show up
         * in this packet and in what encode writes.
         */
        private final Map<UUID, TeamRelationData.MemberType> members;
        /**
         * Stored by reference like members; encode writes it after the member entries as a count
         * followed by the UUIDs.
         */
        private final List<UUID> myTeams; // 我方加入的团体列表
        /**
         * The only non-final field, so setTheirRelation can fill it in after construction when the
         * reverse relation is known later.
         */
        private RelationSystem.RelationType theirRelation; // 对方团体对我的关系

        public TeamInfo(String teamName, RelationSystem.RelationType myRelation,
                       Map<UUID, TeamRelationData.MemberType> members, List<UUID> myTeams) {
            // The shorter form fixes the reverse relation at NEUTRAL until setTheirRelation
            // changes it.
            this(teamName, myRelation, members, myTeams, RelationSystem.RelationType.NEUTRAL);
        }

        public TeamInfo(String teamName, RelationSystem.RelationType myRelation,
                       Map<UUID, TeamRelationData.MemberType> members, List<UUID> myTeams,
                       RelationSystem.RelationType theirRelation) {
            this.teamName = teamName;
            this.myRelation = myRelation;
            this.members = members;
            this.myTeams = myTeams;
            this.theirRelation = theirRelation;
        }

        public String getTeamName() { return teamName; }
        public RelationSystem.RelationType getMyRelation() { return myRelation; }
        public Map<UUID, TeamRelationData.MemberType> getMembers() { return members; }
        public List<UUID> getMyTeams() { return myTeams; }
        public RelationSystem.RelationType getTheirRelation() { return theirRelation; }
        public void setTheirRelation(RelationSystem.RelationType theirRelation) { this.theirRelation = theirRelation; }
    }

    /**
     * Starts with both maps empty; decode and server-side callers fill them afterwards through the
     * add methods.
     */
    public RelationResponsePacket() {
        // 默认构造函数
    }

    /**
     * 从字节缓冲区解码数据包
     */
    public static RelationResponsePacket decode(FriendlyByteBuf buf) {
        // Reads fields in exactly the order encode writes them; any mismatch shifts every later
        // read and corrupts the rest of the packet.
        RelationResponsePacket packet = new RelationResponsePacket();

        // 读取玩家关系信息
        int playerCount = buf.readInt();
        // A count of zero or below skips the loop, leaving the player map empty.
        for (int i = 0; i < playerCount; i++) {
            UUID uuid = buf.readUUID();
            String playerName = buf.readUtf();
            // valueOf throws IllegalArgumentException if the sent name matches no RelationType
            // constant, which aborts decoding of the whole packet.
            RelationSystem.RelationType myRelation = RelationSystem.RelationType.valueOf(buf.readUtf());
            RelationSystem.RelationType theirRelation = RelationSystem.RelationType.valueOf(buf.readUtf());
            // If the same UUID appears twice, the later entry replaces the earlier one in the map.
            packet.addRelationInfo(uuid, playerName, myRelation, theirRelation);
        }

        // 读取团体信息
        int teamCount = buf.readInt();
        for (int i = 0; i < teamCount; i++) {
            UUID teamUuid = buf.readUUID();
            String teamName = buf.readUtf();
            RelationSystem.RelationType myRelation = RelationSystem.RelationType.valueOf(buf.readUtf());
            // The reverse relation is read before the member list, because encode writes it at
            // that point too.
            RelationSystem.RelationType theirRelation = RelationSystem.RelationType.valueOf(buf.readUtf());

            // 读取成员信息
            int memberCount = buf.readInt();
            // A new map is built for each team, so decoded teams never share member collections.
            Map<UUID, TeamRelationData.MemberType> members = new HashMap<>();
            for (int j = 0; j < memberCount; j++) {
                UUID memberUuid = buf.readUUID();
                TeamRelationData.MemberType memberType = TeamRelationData.MemberType.valueOf(buf.readUtf());
                members.put(memberUuid, memberType);
            }

            // 读取我方团体列表
            int myTeamsCount = buf.readInt();
            List<UUID> myTeams = new ArrayList<>();
            for (int j = 0; j < myTeamsCount; j++) {
                myTeams.add(buf.readUUID());
            }

            // Uses the six-argument overload so the decoded reverse relation is kept instead of
            // the NEUTRAL default.
            packet.addTeamInfo(teamUuid, teamName, myRelation, members, myTeams, theirRelation);
        }

        return packet;
    }

    /**
     * 将数据包编码到字节缓冲区
     */
    public void encode(FriendlyByteBuf buf) {
        // 写入玩家关系信息
        buf.writeInt(relationInfoMap.size());
        // HashMap order is unspecified, but decoding does not depend on it because each entry
        // carries its own UUID key.
        for (Map.Entry<UUID, RelationInfo> entry : relationInfoMap.entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeUtf(entry.getValue().getPlayerName());
            // name() is used rather than ordinal(), so decoding matches by constant name and does
            // not depend on declaration order.
            buf.writeUtf(entry.getValue().getMyRelation().name());
            buf.writeUtf(entry.getValue().getTheirRelation().name());
        }

        // 写入团体信息
        buf.writeInt(teamInfoMap.size());
        for (Map.Entry<UUID, TeamInfo> entry : teamInfoMap.entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeUtf(entry.getValue().getTeamName());
            buf.writeUtf(entry.getValue().getMyRelation().name());
            // Written before the member list, matching the read order in decode.
            buf.writeUtf(entry.getValue().getTheirRelation().name());

            // 写入成员信息
            Map<UUID, TeamRelationData.MemberType> members = entry.getValue().getMembers();
            // The count goes first so decode knows how many UUID and type pairs follow; for
            // example, a team with 2 members writes 2, then two UUID and name pairs.
            buf.writeInt(members.size());
            for (Map.Entry<UUID, TeamRelationData.MemberType> memberEntry : members.entrySet()) {
                buf.writeUUID(memberEntry.getKey());
                buf.writeUtf(memberEntry.getValue().name());
            }

            // 写入我方团体列表
            List<UUID> myTeams = entry.getValue().getMyTeams();
            // Written as a count followed by bare UUIDs, mirroring the list loop in decode.
            buf.writeInt(myTeams.size());
            for (UUID teamUuid : myTeams) {
                buf.writeUUID(teamUuid);
            }
        }
    }

    /**
     * 添加玩家关系信息
     */
    public void addRelationInfo(UUID uuid, String playerName, RelationSystem.RelationType myRelation, RelationSystem.RelationType theirRelation) {
        // Keyed by UUID, so adding the same player again replaces the previous entry.
        relationInfoMap.put(uuid, new RelationInfo(playerName, myRelation, theirRelation));
    }

    /**
     * 添加团体信息（对方关系默认为中立）
     */
    public void addTeamInfo(UUID teamUuid, String teamName, RelationSystem.RelationType myRelation,
                           Map<UUID, TeamRelationData.MemberType> members, List<UUID> myTeams) {
        // Delegates with NEUTRAL as the reverse relation, which encode then sends as that
        // constant's name.
        addTeamInfo(teamUuid, teamName, myRelation, members, myTeams, RelationSystem.RelationType.NEUTRAL);
    }

    /**
     * 添加团体信息（包含对方关系）
     */
    public void addTeamInfo(UUID teamUuid, String teamName, RelationSystem.RelationType myRelation,
                           Map<UUID, TeamRelationData.MemberType> members, List<UUID> myTeams,
                           RelationSystem.RelationType theirRelation) {
        // Replaces any existing entry for the same team UUID.
        teamInfoMap.put(teamUuid, new TeamInfo(teamName, myRelation, members, myTeams, theirRelation));
    }

    /**
     * 获取玩家关系信息映射
     */
    public Map<UUID, RelationInfo> getRelationInfoMap() {
        // Returns the live map, not a copy, so callers that modify it change what encode will
        // send.
        return relationInfoMap;
    }

    /**
     * 获取团体信息映射
     */
    public Map<UUID, TeamInfo> getTeamInfoMap() {
        // Also returns the live map; edits made here, including setTheirRelation on its values,
        // reach encode.
        return teamInfoMap;
    }

    /**
     * 处理客户端接收到的数据包
     */
    public void handle(Supplier<PacketContext> context) {
        // The work is queued rather than run directly. The client handler call is wrapped in a
        // nested supplier passed to unsafeRunWhenOn with Dist.CLIENT, so it is tied to the client
        // side.
        context.get().enqueueWork(() -> {
            // 将响应转发到客户端包处理器
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onRelationResponse(this));
        });
        // Marked as handled right after queuing, before the queued work has run.
        context.get().setPacketHandled(true);
    }
}
