/*
 * Sends a transport order's item data from server to client under a request UUID. The public
 * constructor pulls a "BoundPos" long and a "TransportData" compound from the item's tag, using
 * null for either one when it is absent. encode writes each behind a presence boolean, and decode
 * rebuilds the packet through the private constructor. On receipt, handle runs handlePacket behind
 * a client-dist check. getItemStack rebuilds a fresh TRANSPORT_ORDER stack carrying the same two
 * entries.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class OpenTransportOrderSyncPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "open_transport_order_sync");
    private final UUID requestId;
    /**
     * Null when the source item had no tag or no "BoundPos" key.
     */
    private final BlockPos boundPos;
    /**
     * Null when "TransportData" is absent; otherwise a private copy, so later edits to the source
     * item do not change what is sent.
     */
    private final CompoundTag transportDataTag;

    public OpenTransportOrderSyncPacket(UUID requestId, ItemStack itemStack) {
        this(requestId, readBoundPos(itemStack), readTransportDataTag(itemStack));
    }

    private OpenTransportOrderSyncPacket(UUID requestId, BlockPos boundPos, CompoundTag transportDataTag) {
        this.requestId = requestId;
        this.boundPos = boundPos;
        // Copying again here also isolates the tag produced by decode from the buffer's reader.
        this.transportDataTag = transportDataTag != null ? transportDataTag.copy() : null;
    }

    public static void encode(OpenTransportOrderSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.requestId);
        // The field order must match decode exactly: UUID, flag, position, flag, tag. For example,
        // a bound position with no data writes the UUID, true, the position, then false.
        buf.writeBoolean(msg.boundPos != null);
        if (msg.boundPos != null) {
            buf.writeBlockPos(msg.boundPos);
        }
        buf.writeBoolean(msg.transportDataTag != null);
        if (msg.transportDataTag != null) {
            buf.writeNbt(msg.transportDataTag);
        }
    }

    public static OpenTransportOrderSyncPacket decode(FriendlyByteBuf buf) {
        UUID requestId = buf.readUUID();
        // The boolean written by encode decides whether a position follows; reading it out of
        // order would shift every later field.
        BlockPos boundPos = buf.readBoolean() ? buf.readBlockPos() : null;
        CompoundTag transportDataTag = buf.readBoolean() ? buf.readNbt() : null;
        return new OpenTransportOrderSyncPacket(requestId, boundPos, transportDataTag);
    }

    public static void handle(OpenTransportOrderSyncPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // handlePacket is wrapped as a supplier of a runnable and handed to NeoForgeDistExecutor
        // with Dist.CLIENT, so whether it runs is decided by that dist check, not by the sender.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(msg)));
        context.setPacketHandled(true);
    }

    private static void handlePacket(OpenTransportOrderSyncPacket msg) {
        ClientPacketHandler.onOpenTransportOrderSync(msg);
    }

    public UUID getRequestId() {
        return requestId;
    }

    /**
     * Builds a new stack on each call, so callers can modify it without affecting the packet.
     */
    public ItemStack getItemStack() {
        ItemStack stack = new ItemStack(HywItemRegistry.TRANSPORT_ORDER.get());
        CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(stack);
        if (boundPos != null) {
            // asLong packs x, y and z into one long; readBoundPos reverses this with BlockPos.of,
            // so (10, 64, -5) round-trips unchanged.
            tag.putLong("BoundPos", boundPos.asLong());
        }
        if (transportDataTag != null) {
            // Copied again so the returned stack never shares the packet's tag.
            tag.put("TransportData", transportDataTag.copy());
        }
        ItemStackNbtCompat.setTag(stack, tag);
        return stack;
    }

    private static BlockPos readBoundPos(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        // A missing tag or key yields null, which encode then sends as a false presence flag.
        return tag != null && tag.contains("BoundPos") ? BlockPos.of(tag.getLong("BoundPos")) : null;
    }

    private static CompoundTag readTransportDataTag(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        return tag != null && tag.contains("TransportData") ? tag.getCompound("TransportData").copy() : null;
    }
}
