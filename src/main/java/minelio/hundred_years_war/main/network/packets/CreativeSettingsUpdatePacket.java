/*
 * Carries a creative-mode player's two toggles from client to server and applies them there. The
 * client builds the packet, encode writes both booleans in a fixed order that decode reads back,
 * and handle queues the apply step as server work before marking the packet handled. The apply
 * step drops the request unless the sender is in creative mode at that moment, then stores both
 * flags for that player in CreativeModeSettings.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;

/**
 * Client -> Server
 *
 * 创造模式设置更新包
 * 当创造模式玩家切换设置时，客户端发送此包
 */
public class CreativeSettingsUpdatePacket {

    private final boolean summonFriendly;
    private final boolean controlAllUnits;

    public CreativeSettingsUpdatePacket(boolean summonFriendly, boolean controlAllUnits) {
        this.summonFriendly = summonFriendly;
        this.controlAllUnits = controlAllUnits;
    }

    /**
     * 编码数据包
     */
    public static void encode(CreativeSettingsUpdatePacket packet, FriendlyByteBuf buf) {
        // Write order must match decode; swapping these two writes would swap the settings on
        // arrival.
        buf.writeBoolean(packet.summonFriendly);
        buf.writeBoolean(packet.controlAllUnits);
    }

    /**
     * 解码数据包
     */
    public static CreativeSettingsUpdatePacket decode(FriendlyByteBuf buf) {
        boolean summonFriendly = buf.readBoolean();
        boolean controlAllUnits = buf.readBoolean();
        return new CreativeSettingsUpdatePacket(summonFriendly, controlAllUnits);
    }

    /**
     * 处理数据包
     */
    public static void handle(CreativeSettingsUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * 数据包处理逻辑
     */
    public static void handlePacket(ServerPlayer player, CreativeSettingsUpdatePacket packet) {
        // 验证玩家是否在创造模式
        if (!player.isCreative()) {
            // Senders not in creative mode are ignored without any reply, so toggles sent after
            // leaving creative change nothing.
            return;
        }

        // 更新设置
        CreativeModeSettings.setSummonFriendly(player, packet.summonFriendly);
        CreativeModeSettings.setControlAllUnits(player, packet.controlAllUnits);
    }

    // Getters
    public boolean isSummonFriendly() {
        return summonFriendly;
    }

    public boolean isControlAllUnits() {
        return controlAllUnits;
    }
}
