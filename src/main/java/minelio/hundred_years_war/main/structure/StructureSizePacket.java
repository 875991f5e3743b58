/*
 * Carries a structure template's size from the server to one client as three ints, X then Y then
 * Z. encode and decode must keep that order, and decode relies on Java's left-to-right argument
 * evaluation to read them back in it.
 */
package minelio.hundred_years_war.main.structure;

import net.minecraft.core.Vec3i;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.network.PacketDistributor;

import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class StructureSizePacket {
    private final Vec3i size;

    public StructureSizePacket(Vec3i size) {
        this.size = size;
    }

    public Vec3i getSize() {
        return size;
    }

    public static void encode(StructureSizePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.size.getX());
        buf.writeInt(packet.size.getY());
        buf.writeInt(packet.size.getZ());
    }

    public static StructureSizePacket decode(FriendlyByteBuf buf) {
        return new StructureSizePacket(new Vec3i(buf.readInt(), buf.readInt(), buf.readInt()));
    }

    /**
     * Sends only to the given player, through the shared ServerPacketHandler channel.
     */
    public static void sendToClient(ServerPlayer player, StructureTemplate template) {
        Vec3i size = template.getSize();
        StructureSizePacket packet = new StructureSizePacket(size);
        ServerPacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
