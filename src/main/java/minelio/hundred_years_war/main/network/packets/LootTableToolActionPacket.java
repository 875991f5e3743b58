/*
 * Asks the server to bind a loot table id to a block position, or to unbind one. The wire format
 * is the action, then the position, then an optional id behind a presence flag. On the server, the
 * queued work checks that a sender exists and holds the loot table tool. It then dispatches to
 * LootTableToolService.bind or unbind and sends the returned LootTableToolStatePacket back to that
 * player through ServerPacketHandler.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.loot.LootTableToolService;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class LootTableToolActionPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "loot_table_tool_action"
    );

    private final Action action;
    private final BlockPos targetPos;

    /**
     * Null when no table is given. BIND passes it to the service as is, and UNBIND never reads it.
     */
    @Nullable
    private final ResourceLocation lootTableId;

    public enum Action {
        BIND,
        UNBIND
    }

    public LootTableToolActionPacket(Action action,
                                     BlockPos targetPos,
                                     @Nullable ResourceLocation lootTableId) {
        this.action = action;
        this.targetPos = targetPos;
        this.lootTableId = lootTableId;
    }

    public static void encode(LootTableToolActionPacket msg, FriendlyByteBuf buffer) {
        // writeEnum writes the constant's ordinal, so reordering BIND and UNBIND changes what
        // existing senders mean on the wire.
        buffer.writeEnum(msg.action);
        buffer.writeBlockPos(msg.targetPos);
        // A boolean presence flag precedes the optional id, and decode reads the flag before
        // deciding whether to read an id. For example, UNBIND with a null id writes false and then
        // no location.
        buffer.writeBoolean(msg.lootTableId != null);
        if (msg.lootTableId != null) {
            buffer.writeResourceLocation(msg.lootTableId);
        }
    }

    public static LootTableToolActionPacket decode(FriendlyByteBuf buffer) {
        Action action = buffer.readEnum(Action.class);
        BlockPos targetPos = buffer.readBlockPos();
        ResourceLocation lootTableId = buffer.readBoolean() ? buffer.readResourceLocation() : null;
        return new LootTableToolActionPacket(action, targetPos, lootTableId);
    }

    public static void handle(LootTableToolActionPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // A request with no sender, or from a player not holding the tool, is dropped without
            // any response.
            if (sender != null && LootTableToolService.isHoldingLootTableTool(sender)) {
                // This switch expression has no default, so adding an Action constant without a
                // matching case fails compilation here.
                LootTableToolStatePacket response = switch (msg.action) {
                    case BIND -> LootTableToolService.bind(sender, msg.targetPos, msg.lootTableId);
                    case UNBIND -> LootTableToolService.unbind(sender, msg.targetPos);
                };
                ServerPacketHandler.sendLootTableToolState(sender, response);
            }
        });
        context.setPacketHandled(true);
    }

    public Action getAction() {
        return action;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    @Nullable
    public ResourceLocation getLootTableId() {
        return lootTableId;
    }
}
