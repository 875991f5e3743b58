/*
 * Client-to-server question: can the sender recall a given entity into a scroll? The server looks
 * up the entity by UUID in the sender's level and asks the matching entity type. It always replies
 * through sendScrollRecallHintResponse with the same UUID and a true or false answer. The wire
 * form is a single UUID.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class ScrollRecallHintRequestPacket {
    private final UUID targetEntityUUID;

    public ScrollRecallHintRequestPacket(UUID targetEntityUUID) {
        this.targetEntityUUID = targetEntityUUID;
    }

    public static void encode(ScrollRecallHintRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.targetEntityUUID);
    }

    public static ScrollRecallHintRequestPacket decode(FriendlyByteBuf buf) {
        return new ScrollRecallHintRequestPacket(buf.readUUID());
    }

    public static void handle(ScrollRecallHintRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The sender is read inside the queued task and may be null, which handlePacket checks
        // first.
        context.enqueueWork(() -> handlePacket(context.getSender(), packet));
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, ScrollRecallHintRequestPacket packet) {
        if (player == null) return;
        // Searches only the player's current server level; an entity elsewhere, or one no longer
        // present, gives null.
        Entity entity = player.serverLevel().getEntity(packet.targetEntityUUID);

        boolean canRecall = false;

        // Only these three entity types are asked. No entity, or any other type, leaves canRecall
        // false, and a reply is still sent.
        if (entity instanceof BaseCombatEntity baseCombatEntity) {
            canRecall = baseCombatEntity.canConvertToScroll(player);
        } else if (entity instanceof HywHorseEntity horseEntity) {
            canRecall = horseEntity.canConvertToScroll(player);
        } else if (entity instanceof HywCamelEntity camelEntity) {
            canRecall = camelEntity.canConvertToScroll(player);
        }

        // The request's UUID is echoed back so the client can match the answer to the entity it
        // asked about.
        ServerPacketHandler.sendScrollRecallHintResponse(player, packet.targetEntityUUID, canRecall);
    }
}
