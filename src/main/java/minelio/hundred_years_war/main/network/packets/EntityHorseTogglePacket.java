/*
 * Sets whether a combat unit that supports a horse uses it, on request from a client. The packet
 * holds the entity id and the wanted state as an explicit value rather than a flip. handle queues
 * the server step, which needs the entity to be both a BaseCombatEntity and CavalryMountToggleable
 * and under the player's control, applies the state and sends the refreshed control-screen data
 * back.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class EntityHorseTogglePacket {
    private final int entityId;
    private final boolean horseEnabled;

    public EntityHorseTogglePacket(int entityId, boolean horseEnabled) {
        this.entityId = entityId;
        this.horseEnabled = horseEnabled;
    }

    public static void encode(EntityHorseTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeBoolean(packet.horseEnabled);
    }

    public static EntityHorseTogglePacket decode(FriendlyByteBuf buf) {
        return new EntityHorseTogglePacket(buf.readInt(), buf.readBoolean());
    }

    public static void handle(EntityHorseTogglePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntityHorseTogglePacket packet) {
        Entity entity = player.level().getEntity(packet.entityId);
        // Both type checks are needed: the control check and the screen refresh take the combat
        // type, while the setter lives on the toggle interface.
        if (!(entity instanceof BaseCombatEntity combatEntity) || !(entity instanceof CavalryMountToggleable toggleable)) {
            return;
        }
        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
            return;
        }

        toggleable.setHorseEnabled(packet.horseEnabled);
        EntityControlScreenPacket.send(player, combatEntity, false);
    }
}
