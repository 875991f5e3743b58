/*
 * Carries a player's list of team applications from the server to the client, each entry holding a
 * name, a UUID and an apply time. The buffer constructor reads fields in exactly the order encode
 * writes them: a count, then name, UUID and time for each entry. handle marks the packet handled
 * on either side, but queues handlePacket only when the packet arrives on the client, where it
 * goes to ClientPacketHandler on the main thread.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public class TeamApplicationsResponsePacket {
    /**
     * Channel identifier for this message, made from the mod namespace and a path unique to this
     * packet type.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_applications_response");

    private final List<Application> applications;

    public static class Application {
        private final String playerName;
        private final UUID playerUUID;
        private final long applyTime;

        public Application(String playerName, UUID playerUUID, long applyTime) {
            this.playerName = playerName;
            this.playerUUID = playerUUID;
            this.applyTime = applyTime;
        }

        public String getPlayerName() {
            return playerName;
        }

        public UUID getPlayerUUID() {
            return playerUUID;
        }

        public long getApplyTime() {
            return applyTime;
        }
    }

    public TeamApplicationsResponsePacket(List<Application> applications) {
        this.applications = applications;
    }

    /**
     * Trusts the count written by encode, so the loop reads exactly that many name, UUID and time
     * triples; any change to the field order must be made here and in encode together.
     */
    public TeamApplicationsResponsePacket(FriendlyByteBuf buf) {
        int size = buf.readInt();
        this.applications = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String playerName = buf.readUtf();
            UUID playerUUID = buf.readUUID();
            long applyTime = buf.readLong();
            this.applications.add(new Application(playerName, playerUUID, applyTime));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        // The count is a fixed four-byte int, unlike the VarInt counts used by
        // TeamInfoResponsePacket, so both ends must agree on readInt and writeInt.
        buf.writeInt(applications.size());
        for (Application app : applications) {
            buf.writeUtf(app.getPlayerName());
            buf.writeUUID(app.getPlayerUUID());
            buf.writeLong(app.getApplyTime());
        }
    }

    public static TeamApplicationsResponsePacket decode(FriendlyByteBuf buf) {
        return new TeamApplicationsResponsePacket(buf);
    }

    public List<Application> getApplications() {
        return applications;
    }

    public void handlePacket() {
        // 调用ClientPacketHandler处理团队申请响应
        ClientPacketHandler.onTeamApplicationsResponse(this);
    }

    public static void handle(TeamApplicationsResponsePacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        // A packet received on the server side is never processed, yet it is still marked handled
        // below.
        if (context.getDirection().getReceptionSide().isClient()) {
            context.enqueueWork(packet::handlePacket);
        }
        context.setPacketHandled(true);
    }
}
