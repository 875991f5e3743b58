package minelio.hundred_years_war.main.network.packets;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

/**
 * Packet for requesting list of all teams
 */
public class TeamListRequestPacket {
    /**
     * Channel id for this packet; it must match the id the handler registers on both sides.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_list_request");

    /**
     * The request carries no payload, so the server learns who asked only from the packet
     * context's sender.
     */
    public TeamListRequestPacket() {
        // No data to send
    }

    public TeamListRequestPacket(FriendlyByteBuf buf) {
        // No data to read
    }

    public void encode(FriendlyByteBuf buf) {
        // No data to write
    }

    /**
     * Reads nothing from the buffer, so an empty payload decodes to a usable request.
     */
    public static TeamListRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamListRequestPacket(buf);
    }

    /**
     * The work is queued instead of run on the network thread, and the packet is marked handled
     * right away. A null sender skips the reply.
     */
    public static void handle(TeamListRequestPacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                handlePacket(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Builds one entry per known team and sends it only to the requesting player. With no teams,
     * an empty list is sent.
     */
    public static void handlePacket(ServerPlayer player) {
        // Create response packet
        TeamListResponsePacket responsePacket = new TeamListResponsePacket();

        // Get all teams
        Map<UUID, TeamRelationData> allTeams = RelationSystem.getAllTeams();

        // Look up player's team (result not used)
        RelationSystem.getPlayerTeamUUID(player.getUUID());

        // Add team information to response packet
        for (Map.Entry<UUID, TeamRelationData> entry : allTeams.entrySet()) {
            // The team UUID is the response map key, so each team appears exactly once.
            UUID teamUUID = entry.getKey();
            TeamRelationData teamData = entry.getValue();

            // Get owner UUID
            UUID ownerUUID = null;
            // Takes the first OWNER found in the member map. If there is none, ownerName stays
            // "Unknown".
            for (Map.Entry<UUID, TeamRelationData.MemberType> memberEntry : teamData.getAllMembers().entrySet()) {
                if (memberEntry.getValue() == TeamRelationData.MemberType.OWNER) {
                    ownerUUID = memberEntry.getKey();
                    break;
                }
            }

            // Get owner name
            String ownerName = ownerUUID != null ? 
                    Optional.ofNullable(player.getServer().getPlayerList().getPlayer(ownerUUID))
                    .map(p -> p.getName().getString())
                    .orElse("Unknown") : "Unknown";

            // Get member count
            int memberCount = teamData.getAllMembers().size();

            // Determine player's relation with this team
            RelationSystem.RelationType relation = RelationSystem.getPlayerRelationWithTeam(player.getUUID(), teamUUID);

            // Add team to response packet
            responsePacket.addTeam(
                    teamUUID,
                    teamData.getTeamName(),
                    memberCount,
                    ownerName,
                    relation
            );
        }

        // Send response to player
        ServerPacketHandler.sendToPlayer(responsePacket, player);
    }
}
