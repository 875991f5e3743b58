/*
 * Server-to-client snapshot of the receiver's team: whether they are in one, its name and UUID,
 * the owner's display name, and the display names of members, admins and pending applicants. The
 * wire format is conditional. encode writes the isInTeam flag first and the rest only when it is
 * true. The buffer constructor mirrors that and fills local defaults when the flag is false.
 * handle queues work that forwards the packet to ClientPacketHandler only on the client
 * distribution.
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

public class TeamInfoResponsePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_info_response");

    private final boolean isInTeam;
    private final String teamName;
    private final UUID teamUUID;
    private final String teamOwnerName;
    private final List<String> teamMembers;
    private final List<String> teamAdmins;
    private final List<String> pendingApplications;

    /**
     * The lists are stored by reference, not copied, and the getters return these same list
     * objects.
     */
    public TeamInfoResponsePacket(boolean isInTeam, String teamName, UUID teamUUID,
                                  String teamOwnerName, List<String> teamMembers,
                                  List<String> teamAdmins, List<String> pendingApplications) {
        this.isInTeam = isInTeam;
        this.teamName = teamName;
        this.teamUUID = teamUUID;
        this.teamOwnerName = teamOwnerName;
        this.teamMembers = teamMembers;
        this.teamAdmins = teamAdmins;
        this.pendingApplications = pendingApplications;
    }

    public TeamInfoResponsePacket(FriendlyByteBuf buf) {
        this.isInTeam = buf.readBoolean();
        // Reads follow encode exactly: name, UUID, owner name, then three counted string lists in
        // the order members, admins, pending.
        if (isInTeam) {
            this.teamName = buf.readUtf();
            this.teamUUID = buf.readUUID();
            this.teamOwnerName = buf.readUtf();

            // The counts are VarInts, so a list with fewer than 128 entries costs one byte for its
            // length.
            int membersCount = buf.readVarInt();
            this.teamMembers = new ArrayList<>(membersCount);
            for (int i = 0; i < membersCount; i++) {
                this.teamMembers.add(buf.readUtf());
            }

            int adminsCount = buf.readVarInt();
            this.teamAdmins = new ArrayList<>(adminsCount);
            for (int i = 0; i < adminsCount; i++) {
                this.teamAdmins.add(buf.readUtf());
            }

            int pendingCount = buf.readVarInt();
            this.pendingApplications = new ArrayList<>(pendingCount);
            for (int i = 0; i < pendingCount; i++) {
                this.pendingApplications.add(buf.readUtf());
            }
        } else {
            // Nothing but the flag was sent, so defaults are built locally; the getters then
            // return empty strings and empty lists rather than null.
            this.teamName = "";
            this.teamUUID = new UUID(0L, 0L);
            this.teamOwnerName = "";
            this.teamMembers = new ArrayList<>();
            this.teamAdmins = new ArrayList<>();
            this.pendingApplications = new ArrayList<>();
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(isInTeam);
        // The reader uses this flag alone to decide whether anything follows, so both sides must
        // branch on it the same way.
        if (isInTeam) {
            buf.writeUtf(teamName);
            buf.writeUUID(teamUUID);
            buf.writeUtf(teamOwnerName);

            buf.writeVarInt(teamMembers.size());
            for (String member : teamMembers) {
                buf.writeUtf(member);
            }

            buf.writeVarInt(teamAdmins.size());
            for (String admin : teamAdmins) {
                buf.writeUtf(admin);
            }

            buf.writeVarInt(pendingApplications.size());
            for (String pending : pendingApplications) {
                buf.writeUtf(pending);
            }
        }
    }

    public static TeamInfoResponsePacket decode(FriendlyByteBuf buf) {
        return new TeamInfoResponsePacket(buf);
    }

    public static void handle(TeamInfoResponsePacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            // 客户端处理逻辑
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> handlePacket(packet));
        });
        ctx.get().setPacketHandled(true);
    }

    private static void handlePacket(TeamInfoResponsePacket packet) {
        ClientPacketHandler.onTeamInfoResponse(packet);
    }

    public boolean isInTeam() {
        return isInTeam;
    }

    public String getTeamName() {
        return teamName;
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public String getTeamOwnerName() {
        return teamOwnerName;
    }

    public List<String> getTeamMembers() {
        return teamMembers;
    }

    public List<String> getTeamAdmins() {
        return teamAdmins;
    }

    public List<String> getPendingApplications() {
        return pendingApplications;
    }
}
