/*
 * Server-to-client packet that switches the road node debug display on or off and carries the node
 * positions to show. The wire layout is a boolean, a VarInt count, then that many block positions;
 * decode reads them in the same order. handle queues the packet for the client handler under
 * Dist.CLIENT.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * 开关道路节点调试显示的网络包。
 */
public class RoadNodeDebugPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "road_node_debug");

    private final boolean enabled;
    private final List<BlockPos> nodes;

    public RoadNodeDebugPacket(boolean enabled, List<BlockPos> nodes) {
        this.enabled = enabled;
        // A null list becomes an empty immutable list, so getNodes and encode never see null.
        this.nodes = nodes != null ? nodes : List.of();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<BlockPos> getNodes() {
        return nodes;
    }

    public static void encode(RoadNodeDebugPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.enabled);
        // The count is a VarInt, so decode must read it with readVarInt, not readInt.
        buf.writeVarInt(packet.nodes.size());
        for (BlockPos pos : packet.nodes) {
            buf.writeBlockPos(pos);
        }
    }

    public static RoadNodeDebugPacket decode(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        int count = buf.readVarInt();
        // Math.max keeps a negative count from reaching the ArrayList constructor, which throws on
        // negative capacity; the loop then simply does not run.
        List<BlockPos> nodes = new ArrayList<>(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            nodes.add(buf.readBlockPos());
        }
        return new RoadNodeDebugPacket(enabled, nodes);
    }

    private static void handlePacket(RoadNodeDebugPacket packet) {
        ClientPacketHandler.onRoadNodeDebug(packet);
    }

    public static void handle(RoadNodeDebugPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The client handler call is queued and wrapped for Dist.CLIENT. The packet is marked
        // handled before that work runs.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(packet)));
        context.setPacketHandled(true);
    }
}
