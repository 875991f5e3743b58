/*
 * Carries one attack particle event for an entity to the client: entity id, hand id, animation
 * name, weapon range, a light flag and two color strings. encode and decode move the seven fields
 * in the same order. handle queues ClientPacketHandler.onBetterCombatAttackParticle behind a
 * client-dist check, and the getters hand the fields to that handler.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class BetterCombatAttackParticlePacket {
    private final int entityId;
    private final int animatedHandId;
    private final String animationName;
    private final float weaponRange;
    private final boolean light;
    /**
     * Both colors travel as plain strings; this class never parses the hex text, so any format
     * check belongs to the receiver.
     */
    private final String colorHex;
    private final String colorHexSec;

    public BetterCombatAttackParticlePacket(int entityId, int animatedHandId, String animationName, float weaponRange, boolean light, String colorHex, String colorHexSec) {
        this.entityId = entityId;
        this.animatedHandId = animatedHandId;
        this.animationName = animationName;
        this.weaponRange = weaponRange;
        this.light = light;
        this.colorHex = colorHex;
        this.colorHexSec = colorHexSec;
    }

    /**
     * Wire order is int, int, string, float, boolean, string, string, and decode mirrors it
     * exactly. All three strings must be non-null for writeUtf.
     */
    public static void encode(BetterCombatAttackParticlePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeInt(packet.animatedHandId);
        buf.writeUtf(packet.animationName);
        buf.writeFloat(packet.weaponRange);
        buf.writeBoolean(packet.light);
        buf.writeUtf(packet.colorHex);
        buf.writeUtf(packet.colorHexSec);
    }

    public static BetterCombatAttackParticlePacket decode(FriendlyByteBuf buf) {
        return new BetterCombatAttackParticlePacket(
                buf.readInt(),
                buf.readInt(),
                buf.readUtf(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readUtf(),
                buf.readUtf()
        );
    }

    public static void handle(BetterCombatAttackParticlePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Runs only when the executor reports Dist.CLIENT; the inner supplier defers touching the
        // client handler until that check passes.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onBetterCombatAttackParticle(packet)));
        context.setPacketHandled(true);
    }

    public int getEntityId() { return entityId; }
    public int getAnimatedHandId() { return animatedHandId; }
    public String getAnimationName() { return animationName; }
    public float getWeaponRange() { return weaponRange; }
    public boolean isLight() { return light; }
    public String getColorHex() { return colorHex; }
    public String getColorHexSec() { return colorHexSec; }
}
