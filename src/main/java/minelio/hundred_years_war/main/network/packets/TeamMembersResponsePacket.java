/*
 * Carries one team's roster from the server to a client: a team UUID, a team name and a list of
 * members, each with a name, UUID, role and timestamp. encode and the buffer constructor together
 * define the wire layout. handle queues work that, on the client dist, hands the decoded packet to
 * ClientPacketHandler.onTeamMembersResponse.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Packet for sending team members information to client
 */
public class TeamMembersResponsePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_members_response");
    private final UUID teamUUID;
    private final String teamName;
    /**
     * Held by reference: the constructor stores the caller's list and getMembers returns that same
     * list, so later changes to it show up in what encode writes.
     */
    private final List<Member> members;

    /**
     * Class to store member information
     */
    public static class Member {
        private final String playerName;
        private final UUID playerUUID;
        private final Role role;
        private final long joinTime; // Timestamp of when the player joined the team

        /**
         * Sent as its ordinal in a single byte, so on the wire OWNER is 0, ADMIN 1 and MEMBER 2.
         * Reordering or inserting constants changes what each byte means to the reading side.
         */
        public enum Role {
            OWNER, ADMIN, MEMBER
        }

        public Member(String playerName, UUID playerUUID, Role role, long joinTime) {
            this.playerName = playerName;
            this.playerUUID = playerUUID;
            this.role = role;
            this.joinTime = joinTime;
        }

        public String getPlayerName() {
            return playerName;
        }

        public UUID getPlayerUUID() {
            return playerUUID;
        }

        public Role getRole() {
            return role;
        }

        public long getJoinTime() {
            return joinTime;
        }
    }

    public TeamMembersResponsePacket(UUID teamUUID, String teamName, List<Member> members) {
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        this.members = members;
    }

    public TeamMembersResponsePacket(FriendlyByteBuf buf) {
        this.teamUUID = buf.readUUID();
        this.teamName = buf.readUtf();

        int size = buf.readInt();
        // A negative count read from the buffer makes the ArrayList constructor throw
        // IllegalArgumentException, which aborts the decode.
        this.members = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            String playerName = buf.readUtf();
            UUID playerUUID = buf.readUUID();
            // The byte is signed and used directly as an array index, so any value outside 0 to 2
            // throws ArrayIndexOutOfBoundsException instead of producing a role.
            Member.Role role = Member.Role.values()[buf.readByte()];
            long joinTime = buf.readLong();

            members.add(new Member(playerName, playerUUID, role, joinTime));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(teamUUID);
        buf.writeUtf(teamName);

        // The count is written before the entries so the reader can size its list and loop. Each
        // entry is then name, UUID, role byte and long, in the same order the reader expects.
        buf.writeInt(members.size());
        for (Member member : members) {
            buf.writeUtf(member.getPlayerName());
            buf.writeUUID(member.getPlayerUUID());
            buf.writeByte(member.getRole().ordinal());
            buf.writeLong(member.getJoinTime());
        }
    }

    public static TeamMembersResponsePacket decode(FriendlyByteBuf buf) {
        return new TeamMembersResponsePacket(buf);
    }

    public static void handle(TeamMembersResponsePacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> 
                () -> handlePacket(packet)));
        ctx.get().setPacketHandled(true);
    }

    private static void handlePacket(TeamMembersResponsePacket packet) {
        ClientPacketHandler.onTeamMembersResponse(packet);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public String getTeamName() {
        return teamName;
    }

    public List<Member> getMembers() {
        return members;
    }
}
