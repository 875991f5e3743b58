/*
 * Carries a list of recruitment entries, each a category id, unit type id, level and quantity,
 * written as a count followed by four fields per entry. On receipt, queued work takes the sending
 * player. If the server config has the recruit system disabled, it calls
 * OpenRecruitmentPacket.send for that player and creates no order. Otherwise it asks the level's
 * RecruitmentOrderManager to create an order from all entries and shows the result message in the
 * action bar.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.recruitment.RecruitmentOrderManager;

/**
 * C2S：客户端提交征兵订单。
 */
public class RecruitmentOrderPacket {

    private final List<RecruitmentEntry> entries;

    public RecruitmentOrderPacket(List<RecruitmentEntry> entries) {
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list have no
        // effect, and null entries throw.
        this.entries = List.copyOf(entries);
    }

    public static void encode(RecruitmentOrderPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entries.size());
        for (RecruitmentEntry entry : packet.entries) {
            buf.writeUtf(entry.categoryId());
            buf.writeUtf(entry.unitTypeId());
            buf.writeInt(entry.level());
            buf.writeInt(entry.quantity());
        }
    }

    public static RecruitmentOrderPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<RecruitmentEntry> entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Arguments are evaluated left to right, giving the encode order: two strings, then
            // level, then quantity.
            entries.add(new RecruitmentEntry(
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readInt(),
                    buf.readInt()
            ));
        }
        return new RecruitmentOrderPacket(entries);
    }

    public static void handlePacket(ServerPlayer player, RecruitmentOrderPacket packet) {
        // When recruitment is disabled the entries are ignored entirely and only
        // OpenRecruitmentPacket.send runs for the player.
        if (!ServerModConfig.INSTANCE.isEnableRecruitSystem()) {
            OpenRecruitmentPacket.send(player);
            return;
        }
        // The whole entry list goes to createOrder in one call, and its message is shown as an
        // action-bar overlay.
        RecruitmentOrderManager.CreationResult result = RecruitmentOrderManager.get(player.serverLevel())
                .createOrder(player, packet.entries);
        player.displayClientMessage(result.message(), true);
    }

    public static void handle(RecruitmentOrderPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A missing sender skips all handling, though the packet is still marked handled.
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public List<RecruitmentEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public record RecruitmentEntry(String categoryId, String unitTypeId, int level, int quantity) {
    }
}
