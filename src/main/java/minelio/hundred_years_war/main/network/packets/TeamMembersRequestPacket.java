/*
 * Answers a client's request for one team's roster. The packet carries only a team UUID. On the
 * server, handlePacket reads the team from RelationSystem, turns each member entry into a
 * TeamMembersResponsePacket.Member with a display name, role and timestamp, and sends the result
 * back to the requesting player. A request for an unknown team still gets a reply, with a
 * placeholder name and no members.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.PlayerRelationData;
import minelio.hundred_years_war.main.utils.RelationData;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

/**
 * Packet for requesting team members information
 */
public class TeamMembersRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_members_request");
    private final UUID teamUUID;

    public TeamMembersRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    public TeamMembersRequestPacket(FriendlyByteBuf buf) {
        this.teamUUID = buf.readUUID();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(teamUUID);
    }

    public static TeamMembersRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamMembersRequestPacket(buf);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public static void handle(TeamMembersRequestPacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                handlePacket(player, packet.getTeamUUID());
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, UUID teamUUID) {
        // Get team data
        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);

        if (teamData != null) {
            List<TeamMembersResponsePacket.Member> members = new ArrayList<>();
            String teamName = teamData.getTeamName();

            // Add team members
            Map<UUID, TeamRelationData.MemberType> allMembers = teamData.getAllMembers();
            // Members are added in the iteration order of the map getAllMembers returns. No
            // sorting happens here, so for example the owner is not guaranteed to come first.
            for (Map.Entry<UUID, TeamRelationData.MemberType> entry : allMembers.entrySet()) {
                UUID memberUUID = entry.getKey();
                TeamRelationData.MemberType memberType = entry.getValue();

                // Get member name from PlayerRelationData if available
                String memberName;
                // Names are resolved in two steps. A stored PlayerRelationData name is preferred,
                // so members without an online player still get their name. Otherwise an online
                // player's current name is used, and a member with neither shows as Unknown.
                RelationData relationData = RelationSystem.getRelationData(memberUUID);
                if (relationData instanceof PlayerRelationData) {
                    memberName = ((PlayerRelationData) relationData).getPlayerName();
                } else {
                    // Fallback to server player lookup
                    memberName = Optional.ofNullable(player.getServer().getPlayerList().getPlayer(memberUUID))
                            .map(p -> p.getName().getString())
                            .orElse("Unknown");
                }

                TeamMembersResponsePacket.Member.Role role;
                // MemberType and Role are separate enums mapped here by explicit cases, not by
                // ordinal. OWNER and ADMIN map by name, and any other MemberType becomes MEMBER.
                switch (memberType) {
                    case OWNER:
                        role = TeamMembersResponsePacket.Member.Role.OWNER;
                        break;
                    case ADMIN:
                        role = TeamMembersResponsePacket.Member.Role.ADMIN;
                        break;
                    default:
                        role = TeamMembersResponsePacket.Member.Role.MEMBER;
                        break;
                }

                // Use current time as join time
                long joinTime = System.currentTimeMillis();

                // The timestamp is taken while this response is built, so all members of one
                // response carry nearly the same value, and it changes on every request.
                members.add(new TeamMembersResponsePacket.Member(memberName, memberUUID, role, joinTime));
            }

            // Create and send response packet
            TeamMembersResponsePacket responsePacket = new TeamMembersResponsePacket(teamUUID, teamName, members);
            ServerPacketHandler.sendToPlayer(responsePacket, player);
        } else {
            // Team not found, send empty response
            List<TeamMembersResponsePacket.Member> emptyList = new ArrayList<>();
            // Replying with a placeholder name and an empty member list means a request for a team
            // that is not found still produces a response.
            TeamMembersResponsePacket responsePacket = new TeamMembersResponsePacket(teamUUID, "Unknown Team", emptyList);
            ServerPacketHandler.sendToPlayer(responsePacket, player);
        }
    }
}
