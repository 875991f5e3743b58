/*
 * Answers a client's request for its own team details on the server; the request carries no
 * payload, so encode and the buffer constructor do nothing and all the work is in handle. handle
 * takes the first team RelationSystem lists for the player and resolves the owner, members, admins
 * and pending applicants to display names. It then sends them back as a TeamInfoResponsePacket, or
 * sends one whose flag is false when there is no team or no team data. The join and leave handlers
 * call handle after acting, so the client's view is refreshed.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TeamRelationData;

/**
 * 队伍信息请求数据包 - 客户端到服务器
 * 请求当前玩家的队伍信息
 */
public class TeamInfoRequestPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_info_request");

    public TeamInfoRequestPacket() {
    }

    /**
     * Reads nothing because encode writes nothing; the two must stay in step if a field is ever
     * added.
     */
    public TeamInfoRequestPacket(class_2540 buf) {
    }

    public void encode(class_2540 buf) {
    }

    public static TeamInfoRequestPacket decode(class_2540 buf) {
        return new TeamInfoRequestPacket(buf);
    }

    /**
     * Each path through this method sends exactly one TeamInfoResponsePacket, either full or
     * empty.
     */
    public static void handle(class_3222 player) {
        UUID playerUUID = player.method_5667();

        List<UUID> playerTeams = RelationSystem.getPlayerTeams(playerUUID);

        if (!playerTeams.isEmpty()) {
            // Only the first team in the list is reported; any further memberships are ignored.
            UUID teamUUID = playerTeams.get(0);
            TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);

            if (teamData != null) {
                Map<UUID, TeamRelationData.MemberType> allMembers = teamData.getAllMembers();
                UUID ownerUUID = null;

                // Stops at the first OWNER in map iteration order; if none is found ownerUUID
                // stays null and the name becomes Unknown.
                for (Map.Entry<UUID, TeamRelationData.MemberType> entry : allMembers.entrySet()) {
                    if (entry.getValue() == TeamRelationData.MemberType.OWNER) {
                        ownerUUID = entry.getKey();
                        break;
                    }
                }

                // The player lookup may yield null, and then the name falls back to Unknown even
                // though an owner exists.
                String ownerName = ownerUUID != null ?
                        Optional.ofNullable(player.method_5682().method_3760().method_14602(ownerUUID))
                                .map(onlinePlayer -> onlinePlayer.method_5477().getString())
                                .orElse("Unknown") : "Unknown";

                List<String> memberNames = new ArrayList<>();
                List<String> adminNames = new ArrayList<>();

                // MEMBER entries go to memberNames and ADMIN entries to adminNames, while any
                // other type, OWNER included, is left out. For example, owner A, admin B and
                // members C and D yield adminNames [B] and memberNames [C, D].
                for (Map.Entry<UUID, TeamRelationData.MemberType> entry : allMembers.entrySet()) {
                    UUID memberUUID = entry.getKey();
                    TeamRelationData.MemberType memberType = entry.getValue();

                    // Each name is looked up separately, so several unresolved members give
                    // repeated Unknown entries.
                    String memberName = Optional.ofNullable(player.method_5682().method_3760().method_14602(memberUUID))
                            .map(onlinePlayer -> onlinePlayer.method_5477().getString())
                            .orElse("Unknown");

                    if (memberType == TeamRelationData.MemberType.MEMBER) {
                        memberNames.add(memberName);
                    } else if (memberType == TeamRelationData.MemberType.ADMIN) {
                        adminNames.add(memberName);
                    }
                }

                List<String> pendingNames = new ArrayList<>();

                // Applicants are resolved the same way and kept in the order
                // getPendingApplications returns them.
                for (UUID applicantUUID : teamData.getPendingApplications()) {
                    String applicantName = Optional.ofNullable(player.method_5682().method_3760().method_14602(applicantUUID))
                            .map(onlinePlayer -> onlinePlayer.method_5477().getString())
                            .orElse("Unknown");

                    pendingNames.add(applicantName);
                }

                TeamInfoResponsePacket responsePacket = new TeamInfoResponsePacket(
                        true,
                        teamData.getTeamName(),
                        teamUUID,
                        ownerName,
                        memberNames,
                        adminNames,
                        pendingNames
                );

                class_2540 responseBuf = PacketByteBufs.create();

                responsePacket.encode(responseBuf);

                ServerPlayNetworking.send(player, TeamInfoResponsePacket.ID, responseBuf);
            } else {
                sendEmptyTeamInfoResponse(player);
            }
        } else {
            sendEmptyTeamInfoResponse(player);
        }
    }

    /**
     * The flag is false, so TeamInfoResponsePacket.encode writes only that boolean and the other
     * arguments never reach the wire.
     */
    private static void sendEmptyTeamInfoResponse(class_3222 player) {
        TeamInfoResponsePacket responsePacket = new TeamInfoResponsePacket(
                false,
                "",
                new UUID(0, 0),
                "",
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>()
        );

        class_2540 responseBuf = PacketByteBufs.create();

        responsePacket.encode(responseBuf);

        ServerPlayNetworking.send(player, TeamInfoResponsePacket.ID, responseBuf);
    }
}
