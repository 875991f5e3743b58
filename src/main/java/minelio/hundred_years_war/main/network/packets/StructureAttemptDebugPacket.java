/*
 * Delivers to the client an on/off flag, a dimension id and a list of integer bounding boxes,
 * which ClientPacketHandler.onStructureAttemptDebug receives. encode and decode share one field
 * order: flag, dimension, box count, then six varints per box. handle queues the client call
 * through NeoForgeDistExecutor with Dist.CLIENT.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public final class StructureAttemptDebugPacket {
    /**
     * Identifier of this packet type in the mod's namespace.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "structure_attempt_debug");

    private final boolean enabled;
    private final ResourceLocation dimension;
    private final List<AttemptBounds> attempts;

    public StructureAttemptDebugPacket(boolean enabled, ResourceLocation dimension, List<AttemptBounds> attempts) {
        this.enabled = enabled;
        this.dimension = dimension;
        // A null list becomes empty. List.copyOf takes an unmodifiable snapshot, so later changes
        // to the caller's list do not reach the packet, and it throws if any element is null.
        this.attempts = attempts == null ? List.of() : List.copyOf(attempts);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ResourceLocation dimension() {
        return dimension;
    }

    public List<AttemptBounds> attempts() {
        return attempts;
    }

    public static void encode(StructureAttemptDebugPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.enabled);
        buf.writeResourceLocation(packet.dimension);
        // VarInts keep small counts and coordinates short; a negative coordinate still costs five
        // bytes.
        buf.writeVarInt(packet.attempts.size());
        for (AttemptBounds bounds : packet.attempts) {
            buf.writeVarInt(bounds.minX());
            buf.writeVarInt(bounds.maxX());
            buf.writeVarInt(bounds.minZ());
            buf.writeVarInt(bounds.maxZ());
            buf.writeVarInt(bounds.minY());
            buf.writeVarInt(bounds.maxY());
        }
    }

    public static StructureAttemptDebugPacket decode(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        ResourceLocation dimension = buf.readResourceLocation();
        // A negative count is clamped to zero because the ArrayList constructor would throw on a
        // negative capacity.
        int count = Math.max(0, buf.readVarInt());
        List<AttemptBounds> attempts = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the six reads fill minX, maxX, minZ,
            // maxZ, minY, maxY in the order encode wrote them.
            attempts.add(new AttemptBounds(
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt()
            ));
        }
        return new StructureAttemptDebugPacket(enabled, dimension, attempts);
    }

    private static void handlePacket(StructureAttemptDebugPacket packet) {
        ClientPacketHandler.onStructureAttemptDebug(packet);
    }

    public static void handle(StructureAttemptDebugPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // ClientPacketHandler is referenced only inside the innermost lambda, which is passed with
        // Dist.CLIENT to NeoForgeDistExecutor rather than called directly in handle.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(packet)));
        context.setPacketHandled(true);
    }

    /**
     * Field order matches the wire order used by encode and decode.
     */
    public record AttemptBounds(int minX, int maxX, int minZ, int maxZ, int minY, int maxY) {
    }
}
