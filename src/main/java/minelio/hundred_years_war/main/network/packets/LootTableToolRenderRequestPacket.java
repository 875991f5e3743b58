/*
 * Asks the server for the loot table render targets within a radius. Only the radius crosses the
 * wire. On the server, the handler checks the sender and the held tool, gathers targets with
 * LootTableToolService.collectRenderTargets and replies with a LootTableToolRenderDataPacket.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.loot.LootTableToolService;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class LootTableToolRenderRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "loot_table_tool_render_request"
    );

    private static final int MAX_RADIUS = 32;

    private final int radius;

    public LootTableToolRenderRequestPacket(int radius) {
        // The radius is clamped to the range 1 to MAX_RADIUS, so 0 becomes 1, 10 stays 10 and 100
        // becomes 32.
        this.radius = Math.min(Math.max(radius, 1), MAX_RADIUS);
    }

    public static void encode(LootTableToolRenderRequestPacket msg, FriendlyByteBuf buffer) {
        buffer.writeVarInt(msg.radius);
    }

    public static LootTableToolRenderRequestPacket decode(FriendlyByteBuf buffer) {
        // Decoding goes through the same constructor, so a received radius outside the range is
        // clamped again on the server before it is used.
        return new LootTableToolRenderRequestPacket(buffer.readVarInt());
    }

    public static void handle(LootTableToolRenderRequestPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender != null && LootTableToolService.isHoldingLootTableTool(sender)) {
                ServerPacketHandler.sendLootTableToolRenderData(
                        sender,
                        new LootTableToolRenderDataPacket(LootTableToolService.collectRenderTargets(sender, msg.radius))
                );
            }
        });
        context.setPacketHandled(true);
    }
}
