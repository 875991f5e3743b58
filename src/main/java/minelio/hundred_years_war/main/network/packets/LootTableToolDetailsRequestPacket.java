/*
 * Asks the server for the details of one loot table at a block position. Only the position and the
 * table id cross the wire, in that order. On the server, a sender who is present and holds the
 * loot table tool gets the result of LootTableToolService.inspectDetails sent back through
 * ServerPacketHandler.sendLootTableToolDetails. Any other request gets no reply.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.loot.LootTableToolService;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class LootTableToolDetailsRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "loot_table_tool_details_request"
    );

    private final BlockPos targetPos;
    private final ResourceLocation lootTableId;

    public LootTableToolDetailsRequestPacket(BlockPos targetPos, ResourceLocation lootTableId) {
        this.targetPos = targetPos;
        this.lootTableId = lootTableId;
    }

    public static void encode(LootTableToolDetailsRequestPacket msg, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(msg.targetPos);
        // Unlike the action packet, this id has no presence flag, so it must be non-null when the
        // packet is encoded.
        buffer.writeResourceLocation(msg.lootTableId);
    }

    public static LootTableToolDetailsRequestPacket decode(FriendlyByteBuf buffer) {
        return new LootTableToolDetailsRequestPacket(
                buffer.readBlockPos(),
                buffer.readResourceLocation()
        );
    }

    public static void handle(LootTableToolDetailsRequestPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // This is the same gate the other tool requests use: without a sender or the tool in
            // hand, nothing is inspected and nothing is sent.
            if (sender != null && LootTableToolService.isHoldingLootTableTool(sender)) {
                // The lookup runs inside the queued work, and the reply goes only to the player
                // who sent the request.
                ServerPacketHandler.sendLootTableToolDetails(
                        sender,
                        LootTableToolService.inspectDetails(sender, msg.targetPos, msg.lootTableId)
                );
            }
        });
        context.setPacketHandled(true);
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }
}
