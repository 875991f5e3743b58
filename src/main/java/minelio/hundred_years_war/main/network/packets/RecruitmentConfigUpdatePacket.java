/*
 * Carries a category id, a unit type id and an integer level from the client to the server. encode
 * and decode keep the order category, unit type, level. On the server, handle queues work for the
 * sending player. When the server config has the recruit system disabled, the player is sent
 * OpenRecruitmentPacket and processing stops there.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.network.PacketContext;

public class RecruitmentConfigUpdatePacket {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "recruitment_config_update");
    private final String categoryId;
    private final String unitTypeId;
    private final int level;
    
    public RecruitmentConfigUpdatePacket(String categoryId, String unitTypeId, int level) {
        this.categoryId = categoryId;
        this.unitTypeId = unitTypeId;
        this.level = level;
    }
    
    public static void encode(RecruitmentConfigUpdatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeUtf(packet.categoryId);
        buffer.writeUtf(packet.unitTypeId);
        // Written as a fixed 4-byte int, so any int value round-trips unchanged.
        buffer.writeInt(packet.level);
    }
    
    public static RecruitmentConfigUpdatePacket decode(FriendlyByteBuf buffer) {
        String categoryId = buffer.readUtf();
        String unitTypeId = buffer.readUtf();
        int level = buffer.readInt();
        return new RecruitmentConfigUpdatePacket(categoryId, unitTypeId, level);
    }
    
    private static void handlePacket(ServerPlayer player, RecruitmentConfigUpdatePacket packet) {
        // Read from ServerModConfig.INSTANCE on each packet rather than cached.
        if (!ServerModConfig.INSTANCE.isEnableRecruitSystem()) {
            OpenRecruitmentPacket.send(player);
            return;
        }
    }
    
    public static void handle(RecruitmentConfigUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Ignored when the context reports no sending player.
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
    
    // Getter方法
    public String getCategoryId() {
        return categoryId;
    }
    
    public String getUnitTypeId() {
        return unitTypeId;
    }
    
    public int getLevel() {
        return level;
    }
}
