/*
 * Asks the server to inspect the loot table state of a single block position. On the server, a
 * sender who is present and holds the loot table tool gets the result of
 * LootTableToolService.inspect through sendLootTableToolState. This is the same reply path the
 * bind and unbind actions use.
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

public class LootTableToolInspectRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "loot_table_tool_inspect_request"
    );

    private final BlockPos targetPos;

    public LootTableToolInspectRequestPacket(BlockPos targetPos) {
        this.targetPos = targetPos;
    }

    public static void encode(LootTableToolInspectRequestPacket msg, FriendlyByteBuf buffer) {
        // The position is the whole payload, so decode reads one BlockPos and nothing else.
        buffer.writeBlockPos(msg.targetPos);
    }

    public static LootTableToolInspectRequestPacket decode(FriendlyByteBuf buffer) {
        return new LootTableToolInspectRequestPacket(buffer.readBlockPos());
    }

    public static void handle(LootTableToolInspectRequestPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // A request that fails the sender check or the held-tool check is dropped silently.
            if (sender != null && LootTableToolService.isHoldingLootTableTool(sender)) {
                ServerPacketHandler.sendLootTableToolState(sender, LootTableToolService.inspect(sender, msg.targetPos));
            }
        });
        context.setPacketHandled(true);
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }
}
