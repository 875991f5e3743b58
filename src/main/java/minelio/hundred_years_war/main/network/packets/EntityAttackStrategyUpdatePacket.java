/*
 * Lets a client change the attack strategy of one combat unit by entity id. The strategy travels
 * as a string id; handle queues the work on the server, where the entity is looked up in the
 * sender's level, checked to be a BaseCombatEntity the player controls, given the strategy, and
 * the refreshed control-screen state is sent back without opening the screen.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class EntityAttackStrategyUpdatePacket {
    private final int entityId;
    private final String strategyId;

    public EntityAttackStrategyUpdatePacket(int entityId, String strategyId) {
        this.entityId = entityId;
        // The id is passed through AttackStrategy.fromId both when the sender builds the packet
        // and when decode rebuilds it, so the field holds the id that fromId maps the input to.
        this.strategyId = AttackStrategy.fromId(strategyId).getId();
    }

    public static void encode(EntityAttackStrategyUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.strategyId);
    }

    public static EntityAttackStrategyUpdatePacket decode(FriendlyByteBuf buf) {
        return new EntityAttackStrategyUpdatePacket(buf.readInt(), buf.readUtf());
    }

    public static void handle(EntityAttackStrategyUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntityAttackStrategyUpdatePacket packet) {
        Entity entity = player.level().getEntity(packet.entityId);
        if (!(entity instanceof BaseCombatEntity combatEntity)) {
            return;
        }
        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
            return;
        }

        combatEntity.setAttackStrategy(AttackStrategy.fromId(packet.strategyId));
        EntityControlScreenPacket.send(player, combatEntity, false);
    }
}
