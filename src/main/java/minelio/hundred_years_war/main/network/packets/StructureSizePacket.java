/*
 * Carries a structure's dimensions from server to client. sendToClient builds it from a template's
 * size on the server, and handle passes the size to BuildModeRenderer on the client. The three
 * axes travel as variable-length ints.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Vec3i;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import minelio.hundred_years_war.client.structure.BuildModeRenderer;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class StructureSizePacket {
    private final Vec3i size;

    public StructureSizePacket(Vec3i size) {
        this.size = size;
    }

    public Vec3i getSize() {
        return size;
    }

    // ================== 核心处理逻辑 ==================
    public static void encode(StructureSizePacket packet, FriendlyByteBuf buf) {
        // Axes are written in x, y, z order, and decode must read them the same way.
        buf.writeVarInt(packet.size.getX());
        buf.writeVarInt(packet.size.getY());
        buf.writeVarInt(packet.size.getZ());
    }

    public static StructureSizePacket decode(FriendlyByteBuf buf) {
        int x = buf.readVarInt();
        int y = buf.readVarInt();
        int z = buf.readVarInt();
        return new StructureSizePacket(new Vec3i(x, y, z));
    }

    public static void handle(StructureSizePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Acts only when the packet arrives on the client, and is marked handled either way.
        if (context.getDirection().getReceptionSide().isClient()) {
            context.enqueueWork(() -> {
                // Posts the update onto the Minecraft client thread, where the renderer state is
                // changed.
                Minecraft.getInstance().execute(() -> {
                    // 客户端逻辑：更新结构大小信息
                    BuildModeRenderer.updateStructureSize(packet.getSize());
                });
            });
        }
        context.setPacketHandled(true);
    }

    /**
     * Server side: sends the template's unrotated size to one player through ServerPacketHandler.
     */
    public static void sendToClient(ServerPlayer player, StructureTemplate template) {
        Vec3i size = template.getSize();
        StructureSizePacket packet = new StructureSizePacket(size);
        ServerPacketHandler.sendToPlayer(packet, player);
    }
}
