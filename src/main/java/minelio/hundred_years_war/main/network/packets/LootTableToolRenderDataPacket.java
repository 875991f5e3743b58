/*
 * Maps block positions to loot table ids and sends the map to the client. The map goes out as a
 * var-int count followed by position–id pairs, and decode rebuilds it from them. It is then handed
 * to ClientPacketHandler.onLootTableToolRenderData behind a Dist.CLIENT gate.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class LootTableToolRenderDataPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "loot_table_tool_render_data"
    );

    private final Map<BlockPos, ResourceLocation> renderTargets;

    public LootTableToolRenderDataPacket(Map<BlockPos, ResourceLocation> renderTargets) {
        // Map.copyOf takes an immutable snapshot, so later edits to the caller's map do not reach
        // the packet. It throws on a null key or value.
        this.renderTargets = Map.copyOf(renderTargets);
    }

    public static void encode(LootTableToolRenderDataPacket msg, FriendlyByteBuf buffer) {
        buffer.writeVarInt(msg.renderTargets.size());
        // Pairs are written in the snapshot's iteration order, which Map.copyOf does not define,
        // with each position written before its id.
        for (Map.Entry<BlockPos, ResourceLocation> entry : msg.renderTargets.entrySet()) {
            buffer.writeBlockPos(entry.getKey());
            buffer.writeResourceLocation(entry.getValue());
        }
    }

    public static LootTableToolRenderDataPacket decode(FriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // The LinkedHashMap keeps wire order while decoding, and a repeated position keeps its
        // later id. The constructor's Map.copyOf then drops that order.
        Map<BlockPos, ResourceLocation> targets = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            targets.put(buffer.readBlockPos(), buffer.readResourceLocation());
        }
        return new LootTableToolRenderDataPacket(targets);
    }

    public static void handle(LootTableToolRenderDataPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.onLootTableToolRenderData(msg)
        ));
        context.setPacketHandled(true);
    }

    public Map<BlockPos, ResourceLocation> getRenderTargets() {
        return Collections.unmodifiableMap(renderTargets);
    }
}
