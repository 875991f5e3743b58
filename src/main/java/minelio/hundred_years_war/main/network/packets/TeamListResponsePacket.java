/*
 * Carries a snapshot of teams from the server to a client. The server fills it through addTeam,
 * encode writes a count followed by one record per team, and the buffer constructor reads the same
 * fields back, in the same order, into a map keyed by team UUID. On the receiving side, handle
 * queues work that, on the client dist, passes the whole packet to
 * ClientPacketHandler.onTeamListResponse, which reads it through getTeams.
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

/**
 * Packet for sending list of all teams to clients
 */
public class TeamListResponsePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_list_response");
    /**
     * Keyed by team UUID, so adding the same UUID twice keeps only the last TeamInfo. As a HashMap
     * it has no defined order, so the client receives teams in no particular order.
     */
    private final Map<UUID, TeamInfo> teams = new HashMap<>();

    /**
     * Class to store team information
     */
    public static class TeamInfo {
        private final String teamName;
        private final int memberCount;
        private final String ownerName;
        private final RelationSystem.RelationType relation;

        public TeamInfo(String teamName, int memberCount, String ownerName, RelationSystem.RelationType relation) {
            this.teamName = teamName;
            this.memberCount = memberCount;
            this.ownerName = ownerName;
            this.relation = relation;
        }

        public String getTeamName() {
            return teamName;
        }

        public int getMemberCount() {
            return memberCount;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public RelationSystem.RelationType getRelation() {
            return relation;
        }
    }

    public TeamListResponsePacket() {
        // Default constructor
    }

    /**
     * Must read fields in exactly the order encode writes them: the count, then for each team its
     * UUID, name, member count, owner name and relation name. A relation name the receiving enum
     * lacks makes valueOf throw IllegalArgumentException, which fails the whole decode.
     */
    public TeamListResponsePacket(FriendlyByteBuf buf) {
        int teamCount = buf.readInt();
        for (int i = 0; i < teamCount; i++) {
            UUID teamUUID = buf.readUUID();
            String teamName = buf.readUtf();
            int memberCount = buf.readInt();
            String ownerName = buf.readUtf();
            RelationSystem.RelationType relation = RelationSystem.RelationType.valueOf(buf.readUtf());

            teams.put(teamUUID, new TeamInfo(teamName, memberCount, ownerName, relation));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(teams.size());
        for (Map.Entry<UUID, TeamInfo> entry : teams.entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeUtf(entry.getValue().getTeamName());
            buf.writeInt(entry.getValue().getMemberCount());
            buf.writeUtf(entry.getValue().getOwnerName());
            // The relation travels as its enum constant name, not its ordinal, so reordering
            // RelationType constants keeps the format readable but renaming one does not.
            buf.writeUtf(entry.getValue().getRelation().name());
        }
    }

    public static TeamListResponsePacket decode(FriendlyByteBuf buf) {
        return new TeamListResponsePacket(buf);
    }

    public static void handle(TeamListResponsePacket packet, Supplier<PacketContext> ctx) {
        // The callback is given as a supplier that returns a runnable, so handlePacket, and with
        // it the client-side handler class, is reached only when the executor runs it for
        // Dist.CLIENT.
        ctx.get().enqueueWork(() -> 
                NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> 
                        () -> handlePacket(packet)));
        ctx.get().setPacketHandled(true);
    }

    private static void handlePacket(TeamListResponsePacket packet) {
        ClientPacketHandler.onTeamListResponse(packet);
    }

    /**
     * Add a team to the response packet
     */
    public void addTeam(UUID teamUUID, String teamName, int memberCount, String ownerName, RelationSystem.RelationType relation) {
        teams.put(teamUUID, new TeamInfo(teamName, memberCount, ownerName, relation));
    }

    /**
     * Get all teams from the response packet
     */
    public Map<UUID, TeamInfo> getTeams() {
        // Returns the packet's own map, not a copy, so changes made by callers alter what encode
        // would send.
        return teams;
    }
}
