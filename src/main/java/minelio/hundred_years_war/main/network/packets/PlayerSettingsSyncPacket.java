/*
 * Carries two formation name strings to the client and, once handled there, passes the packet to
 * ClientPacketHandler.onPlayerSettingsSync. encode writes the two strings in a fixed order and
 * decode reads them back in that same order, so changing the order on one side only would swap the
 * values. handle queues the client call and marks the packet handled at once.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * 玩家设置数据包
 * 用于同步玩家的编队设置到客户端
 */
public class PlayerSettingsSyncPacket {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "player_settings_sync");
    
    private final String currentFormation;
    private final String lastNonNoneFormation;
    
    /**
     * Values are stored as given, with no null or length check here.
     */
    public PlayerSettingsSyncPacket(String currentFormation, String lastNonNoneFormation) {
        this.currentFormation = currentFormation;
        this.lastNonNoneFormation = lastNonNoneFormation;
    }
    
    public static void encode(PlayerSettingsSyncPacket packet, FriendlyByteBuf buffer) {
        // currentFormation is written first and lastNonNoneFormation second, matching the order
        // decode reads them.
        buffer.writeUtf(packet.currentFormation);
        buffer.writeUtf(packet.lastNonNoneFormation);
    }
    
    public static PlayerSettingsSyncPacket decode(FriendlyByteBuf buffer) {
        // readUtf without an argument applies FriendlyByteBuf's default maximum length of 32767
        // characters.
        String currentFormation = buffer.readUtf();
        String lastNonNoneFormation = buffer.readUtf();
        return new PlayerSettingsSyncPacket(currentFormation, lastNonNoneFormation);
    }
    
    public static void handle(PlayerSettingsSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Queued rather than run inline. The client hook receives the packet itself and reads the
        // values through the getters.
        context.enqueueWork(() -> {
            // 仅在客户端执行处理逻辑
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                handlePacket(packet);
            });
        });
        context.setPacketHandled(true);
    }
    
    private static void handlePacket(PlayerSettingsSyncPacket packet) {
        ClientPacketHandler.onPlayerSettingsSync(packet);
    }
    
    // 获取数据的方法
    public String getCurrentFormation() {
        return currentFormation;
    }
    
    public String getLastNonNoneFormation() {
        return lastNonNoneFormation;
    }
}
