/*
 * Server-to-client signal with an empty payload. send builds a fresh buffer, lets encode write
 * nothing into it, and sends it to one player under this ID; decode ignores its buffer and returns
 * a new instance.
 */
package minelio.hundred_years_war.network.packets;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public class OpenManualPacket {
    
    public static final class_2960 ID = new class_2960("hundred_years_war", "open_manual");
    
    public OpenManualPacket() {
    }
    
    public void encode(class_2540 buf) {
    }
    
    public static OpenManualPacket decode(class_2540 buf) {
        return new OpenManualPacket();
    }
    
    public static void handle(class_3222 player) {
    }
    
    public static void send(class_3222 player) {
        class_2540 buf = PacketByteBufs.create();
        new OpenManualPacket().encode(buf);
        ServerPlayNetworking.send(player, ID, buf);
    }
}
