/*
 * Carries the cast visual state of one entity id: a cast sequence number, whether casting is
 * active, a spell id, a spell level and a slot string. The constructor normalizes its input, so
 * encode never sees null strings or negative counts. decode passes the wire values back through
 * that same constructor. handle queues work that hands the packet to
 * ClientPacketHandler.onIronMageCastVisualSync under a Dist.CLIENT gate, and that handler reads
 * the fields through the getters.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class IronMageCastVisualSyncPacket {
    private final int entityId;
    private final int castSequence;
    private final boolean casting;
    private final String spellId;
    private final int spellLevel;
    private final String spellSlot;

    public IronMageCastVisualSyncPacket(int entityId,
                                        int castSequence,
                                        boolean casting,
                                        String spellId,
                                        int spellLevel,
                                        String spellSlot) {
        this.entityId = entityId;
        // Negative sequence and level values are clamped to 0, so -3 becomes 0 and 5 stays 5. The
        // values then written with writeVarInt are never negative; a negative var-int would take
        // the full five bytes.
        this.castSequence = Math.max(castSequence, 0);
        this.casting = casting;
        // A null spell id or slot becomes an empty string, so writeUtf always gets a value and the
        // getters never return null.
        this.spellId = spellId == null ? "" : spellId;
        this.spellLevel = Math.max(spellLevel, 0);
        this.spellSlot = spellSlot == null ? "" : spellSlot;
    }

    public static void encode(IronMageCastVisualSyncPacket msg, FriendlyByteBuf buffer) {
        // The entity id is a fixed four-byte int, while the sequence and the level are var-ints.
        // decode must read this exact mix of widths in this exact order.
        buffer.writeInt(msg.entityId);
        buffer.writeVarInt(msg.castSequence);
        buffer.writeBoolean(msg.casting);
        buffer.writeUtf(msg.spellId);
        buffer.writeVarInt(msg.spellLevel);
        buffer.writeUtf(msg.spellSlot);
    }

    public static IronMageCastVisualSyncPacket decode(FriendlyByteBuf buffer) {
        return new IronMageCastVisualSyncPacket(
                buffer.readInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readVarInt(),
                buffer.readUtf()
        );
    }

    public static void handle(IronMageCastVisualSyncPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // ClientPacketHandler is referenced only inside the innermost lambda, which is passed with
        // Dist.CLIENT, so the call is reached only when the executor runs it for that dist.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.onIronMageCastVisualSync(msg)
        ));
        context.setPacketHandled(true);
    }

    public int getEntityId() {
        return entityId;
    }

    public int getCastSequence() {
        return castSequence;
    }

    public boolean isCasting() {
        return casting;
    }

    public String getSpellId() {
        return spellId;
    }

    public int getSpellLevel() {
        return spellLevel;
    }

    public String getSpellSlot() {
        return spellSlot;
    }
}
