/*
 * Asks the server to run equipment replacement on a targeted combat entity for the sending player.
 * The client sends only the target UUID. On the server, the handler requires the sender to be
 * sneaking, looks the entity up in the player's level, and shows a red action-bar message when the
 * replacement is refused.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;

public class EquipmentReplaceRequestPacket {

    private final UUID targetEntityUUID;

    public EquipmentReplaceRequestPacket(UUID targetEntityUUID) {
        this.targetEntityUUID = targetEntityUUID;
    }

    public static void encode(EquipmentReplaceRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.targetEntityUUID);
    }

    public static EquipmentReplaceRequestPacket decode(FriendlyByteBuf buf) {
        return new EquipmentReplaceRequestPacket(buf.readUUID());
    }

    public static void handle(EquipmentReplaceRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The work is queued, and the packet is marked handled without waiting for it.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            handlePacket(player, packet);
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EquipmentReplaceRequestPacket packet) {
        if (player == null) return;
        // The sneak state is read on the server at handling time, so the request is dropped if the
        // player is no longer sneaking when it is handled.
        if (!player.isShiftKeyDown()) return;

        Entity entity = player.serverLevel().getEntity(packet.targetEntityUUID);
        // An unknown UUID or a non-combat entity ends the request silently. Only a refused
        // replacement gives feedback, and the true flag shows it in the action bar.
        if (entity instanceof BaseCombatEntity combatEntity) {
            boolean replaced = combatEntity.tryReplaceEquipment(player);

            if (!replaced) {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.item_cannot_replace").withStyle(ChatFormatting.RED), true);
            }
        }
    }
}
