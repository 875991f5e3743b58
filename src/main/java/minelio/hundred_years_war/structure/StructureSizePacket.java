/*
 * Carries a structure template's size from the server to one client as three ints on the channel
 * named by ID. sendToClient builds the packet from the template, encodes it into a fresh buffer
 * and sends it, and decode must read the ints in the same x, y, z order encode writes them.
 */
package minelio.hundred_years_war.structure;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2382;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3499;

public class StructureSizePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "structure_size");
    
    private final class_2382 size;
    
    public StructureSizePacket(class_2382 size) {
        this.size = size;
    }
    
    public class_2382 getSize() {
        return size;
    }
    
    /**
     * Writes x, then y, then z as 4-byte ints, 12 bytes in all.
     */
    public static void encode(StructureSizePacket packet, class_2540 buf) {
        buf.writeInt(packet.size.method_10263());
        buf.writeInt(packet.size.method_10264());
        buf.writeInt(packet.size.method_10260());
    }
    
    public static StructureSizePacket decode(class_2540 buf) {
        return new StructureSizePacket(new class_2382(
            buf.readInt(),
            buf.readInt(),
            buf.readInt()
        ));
    }
    
    public static void sendToClient(class_3222 player, class_3499 template) {
        class_2540 buf = PacketByteBufs.create();
        StructureSizePacket packet = new StructureSizePacket(template.method_15160());
        encode(packet, buf);
        ServerPlayNetworking.send(player, ID, buf);
    }
}
