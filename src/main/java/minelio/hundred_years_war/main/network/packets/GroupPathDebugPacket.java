/*
 * Sends the server's shared-path debug polyline to the client as an enabled flag and an ordered
 * list of block positions. The nodes travel as a VarInt count followed by each position, and
 * decode rebuilds the list in that same order. handle calls ClientPacketHandler.onGroupPathDebug
 * only when the executor reports the client dist.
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
 * 服务器向客户端同步“多单位共享路径”的调试节点（折线）。
 * <p>
 * 注意：仅用于调试可视化，不应影响真实寻路/移动逻辑。
 */
public class GroupPathDebugPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "group_path_debug");

    private final boolean enabled;
    private final List<BlockPos> nodes;

    public GroupPathDebugPacket(boolean enabled, List<BlockPos> nodes) {
        this.enabled = enabled;
        // A null list becomes the immutable empty List.of(), so encode writes a count of 0.
        this.nodes = nodes != null ? nodes : List.of();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<BlockPos> getNodes() {
        return nodes;
    }

    public static void encode(GroupPathDebugPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.enabled);
        // Nodes are written in list order, which is the order the polyline is drawn in.
        buf.writeVarInt(packet.nodes.size());
        for (BlockPos pos : packet.nodes) {
            buf.writeBlockPos(pos);
        }
    }

    public static GroupPathDebugPacket decode(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        int count = buf.readVarInt();
        // Math.max keeps the ArrayList constructor from throwing on a negative count; with a
        // negative count the loop then runs zero times and the list stays empty.
        List<BlockPos> nodes = new ArrayList<>(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            nodes.add(buf.readBlockPos());
        }
        return new GroupPathDebugPacket(enabled, nodes);
    }

    private static void handlePacket(GroupPathDebugPacket packet) {
        ClientPacketHandler.onGroupPathDebug(packet);
    }

    public static void handle(GroupPathDebugPacket packet, Supplier<PacketContext> ctx) {
        final PacketContext context = ctx.get();
        // The nested supplier means handlePacket runs only on the client dist.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(packet)));
        context.setPacketHandled(true);
    }
}
