/*
 * Carries a snapshot of one recruitment flag's order to open its screen: order id, flag entity id,
 * anchor position, remaining ticks, a deploying flag, remaining units, and refundable items and
 * experience. The constructor clamps negative numbers to zero and copies the lists. encode writes
 * the fields in a fixed order with count-prefixed lists; decode reads that order and rebuilds
 * through the constructor, so received values are clamped too. handle queues the call that opens
 * the client screen, routed through the distribution executor for Dist.CLIENT.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class RecruitmentFlagScreenPacket {
    private final UUID orderId;
    private final int flagEntityId;
    private final BlockPos anchorPos;
    private final long remainingTicks;
    private final boolean deploying;
    private final int remainingUnitCount;
    private final List<UnitCountEntry> remainingUnits;
    private final List<ItemCostEntry> refundableItems;
    private final int refundableExperience;
    
    public RecruitmentFlagScreenPacket(UUID orderId, int flagEntityId, BlockPos anchorPos,
                                       long remainingTicks, boolean deploying, int remainingUnitCount,
                                       List<UnitCountEntry> remainingUnits, List<ItemCostEntry> refundableItems,
                                       int refundableExperience) {
        this.orderId = orderId;
        this.flagEntityId = flagEntityId;
        // immutable() keeps a mutable BlockPos passed in by the caller from changing the stored
        // anchor afterwards.
        this.anchorPos = anchorPos.immutable();
        // Negative values are clamped, e.g. remainingTicks -20 becomes 0, while 600 stays 600; the
        // two int counts below are clamped the same way.
        this.remainingTicks = Math.max(0L, remainingTicks);
        this.deploying = deploying;
        this.remainingUnitCount = Math.max(0, remainingUnitCount);
        // List.copyOf gives an unmodifiable copy and throws NullPointerException for a null list
        // or null elements.
        this.remainingUnits = List.copyOf(remainingUnits);
        this.refundableItems = List.copyOf(refundableItems);
        this.refundableExperience = Math.max(0, refundableExperience);
    }
    
    public static void encode(RecruitmentFlagScreenPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.orderId);
        buf.writeInt(packet.flagEntityId);
        buf.writeBlockPos(packet.anchorPos);
        buf.writeLong(packet.remainingTicks);
        buf.writeBoolean(packet.deploying);
        buf.writeInt(packet.remainingUnitCount);
        buf.writeInt(packet.remainingUnits.size());
        for (UnitCountEntry entry : packet.remainingUnits) {
            buf.writeUtf(entry.entityTypeId());
            buf.writeInt(entry.count());
        }
        buf.writeInt(packet.refundableItems.size());
        for (ItemCostEntry entry : packet.refundableItems) {
            buf.writeUtf(entry.itemId());
            buf.writeInt(entry.count());
        }
        buf.writeInt(packet.refundableExperience);
    }
    
    public static RecruitmentFlagScreenPacket decode(FriendlyByteBuf buf) {
        UUID orderId = buf.readUUID();
        int flagEntityId = buf.readInt();
        BlockPos anchorPos = buf.readBlockPos();
        long remainingTicks = buf.readLong();
        boolean deploying = buf.readBoolean();
        int remainingUnitCount = buf.readInt();
        int unitSize = buf.readInt();
        // The list is presized with the received count; a negative count makes the ArrayList
        // constructor throw IllegalArgumentException.
        List<UnitCountEntry> remainingUnits = new ArrayList<>(unitSize);
        for (int i = 0; i < unitSize; i++) {
            // Java evaluates constructor arguments left to right, so readUtf runs before readInt,
            // matching the id-then-count order written by encode.
            remainingUnits.add(new UnitCountEntry(buf.readUtf(), buf.readInt()));
        }
        int refundSize = buf.readInt();
        List<ItemCostEntry> refundableItems = new ArrayList<>(refundSize);
        for (int i = 0; i < refundSize; i++) {
            refundableItems.add(new ItemCostEntry(buf.readUtf(), buf.readInt()));
        }
        int refundableExperience = buf.readInt();
        // Going back through the constructor reapplies the zero clamps and list copies to the
        // decoded values.
        return new RecruitmentFlagScreenPacket(orderId, flagEntityId, anchorPos, remainingTicks,
                deploying, remainingUnitCount, remainingUnits, refundableItems, refundableExperience);
    }
    
    public static void handlePacket(RecruitmentFlagScreenPacket packet) {
        ClientPacketHandler.onOpenRecruitmentFlagScreen(packet);
    }
    
    public static void handle(RecruitmentFlagScreenPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The queued work passes a supplier of a Runnable to unsafeRunWhenOn with Dist.CLIENT, so
        // the ClientPacketHandler call is reached only inside that lambda.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(packet)));
        context.setPacketHandled(true);
    }
    
    public UUID getOrderId() {
        return orderId;
    }
    
    public int getFlagEntityId() {
        return flagEntityId;
    }
    
    public BlockPos getAnchorPos() {
        return anchorPos;
    }
    
    public long getRemainingTicks() {
        return remainingTicks;
    }
    
    public boolean isDeploying() {
        return deploying;
    }
    
    public int getRemainingUnitCount() {
        return remainingUnitCount;
    }
    
    public List<UnitCountEntry> getRemainingUnits() {
        // The field is already an unmodifiable copy, and this wraps it in a further read-only
        // view.
        return Collections.unmodifiableList(remainingUnits);
    }
    
    public List<ItemCostEntry> getRefundableItems() {
        return Collections.unmodifiableList(refundableItems);
    }
    
    public int getRefundableExperience() {
        return refundableExperience;
    }
    
    /**
     * Pairs an entity type id with how many of that type remain to be deployed.
     */
    public record UnitCountEntry(String entityTypeId, int count) {}
    
    /**
     * Pairs an item id with the number of that item that can be refunded.
     */
    public record ItemCostEntry(String itemId, int count) {}
}
