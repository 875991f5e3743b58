/*
 * Toggles whether one combat unit follows the sending player. The entity id travels as an int;
 * handle queues the server-side step, which ignores ids that are not a BaseCombatEntity under the
 * player's control, flips the follow state and sends the refreshed control-screen state back.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class EntityFollowTogglePacket {
    private final int entityId;

    public EntityFollowTogglePacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(EntityFollowTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
    }

    public static EntityFollowTogglePacket decode(FriendlyByteBuf buf) {
        return new EntityFollowTogglePacket(buf.readInt());
    }

    public static void handle(EntityFollowTogglePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntityFollowTogglePacket packet) {
        Entity entity = player.level().getEntity(packet.entityId);
        if (!(entity instanceof BaseCombatEntity combatEntity)) {
            return;
        }
        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
            return;
        }

        // A unit with no active follow target starts following the sender; a unit following
        // anyone, not only the sender, stops.
        if (combatEntity.getActiveFollowTargetEntity() == null) {
            combatEntity.setFollowTarget(player);
        } else {
            combatEntity.clearFollowTargets();
            // After following stops, the home position is reset to the block the unit currently
            // occupies.
            combatEntity.setHomePosition(combatEntity.blockPosition());
        }

        EntityControlScreenPacket.send(player, combatEntity, false);
    }
}
