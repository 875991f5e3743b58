/*
 * Server-to-client result of a team creation request: a success flag, a status key and a team
 * UUID, written and read in that order. handle queues work that forwards the packet to
 * ClientPacketHandler only when running on the client distribution, and it marks the packet
 * handled in every case.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class TeamCreateResponsePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_create_response");

    private final boolean success;
    private final String message;
    private final UUID teamUUID;

    public TeamCreateResponsePacket(boolean success, String message, UUID teamUUID) {
        this.success = success;
        this.message = message;
        // writeUUID in encode needs a value, so a null argument from a failed creation is replaced
        // here.
        this.teamUUID = teamUUID != null ? teamUUID : new UUID(0L, 0L);
    }

    /**
     * Read order must mirror encode: boolean, then string, then UUID.
     */
    public TeamCreateResponsePacket(FriendlyByteBuf buf) {
        this.success = buf.readBoolean();
        this.message = buf.readUtf();
        this.teamUUID = buf.readUUID();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(success);
        buf.writeUtf(message);
        buf.writeUUID(teamUUID);
    }

    public static TeamCreateResponsePacket decode(FriendlyByteBuf buf) {
        return new TeamCreateResponsePacket(buf);
    }

    public static void handle(TeamCreateResponsePacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            // 客户端处理逻辑
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> handlePacket(packet));
        });
        ctx.get().setPacketHandled(true);
    }

    private static void handlePacket(TeamCreateResponsePacket packet) {
        ClientPacketHandler.onTeamCreateResponse(packet);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }
}
