/*
 * Answers a player's request for how many live combat entities each of their squads holds. The
 * request has no payload: encode writes nothing and decode builds an empty packet. The handler
 * looks up the player's squad list in SelectionSystem, counts the UUIDs that resolve to living
 * BaseCombatEntity instances in the player's level, and sends the counts back in a
 * SquadCountSyncPacket.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class SquadCountRequestPacket {
    /**
     * Inclusive upper bound, so squads 0 to 9 are reported and the reply always holds ten entries.
     */
    private static final int MAX_SQUAD_NUMBER = 9;

    /**
     * Intentionally empty: the request has no fields, so encode and decode agree on a zero-byte
     * body.
     */
    public static void encode(SquadCountRequestPacket packet, FriendlyByteBuf buf) {
    }

    public static SquadCountRequestPacket decode(FriendlyByteBuf buf) {
        return new SquadCountRequestPacket();
    }

    public static void handlePacket(ServerPlayer player, SquadCountRequestPacket packet) {
        // computeIfAbsent stores an empty list for a player with no squads, so the squads map
        // gains an entry as a side effect.
        List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().computeIfAbsent(player.getUUID(), key -> new ArrayList<>());
        Map<Integer, Integer> squadCounts = new LinkedHashMap<>();
        ServerLevel serverLevel = player.serverLevel();

        for (int squadNumber = 0; squadNumber <= MAX_SQUAD_NUMBER; squadNumber++) {
            int count = 0;
            // A player with three squads gets real counts for 0 to 2 and zero for 3 to 9; null
            // slots also report zero.
            if (squadNumber < playerSquads.size() && playerSquads.get(squadNumber) != null) {
                count = countExistingCombatEntities(serverLevel, playerSquads.get(squadNumber).getEntityUUIDs());
            }
            squadCounts.put(squadNumber, count);
        }

        ServerPacketHandler.sendToPlayer(new SquadCountSyncPacket(squadCounts), player);
    }

    private static int countExistingCombatEntities(ServerLevel serverLevel, List<UUID> entityUUIDs) {
        int count = 0;

        for (UUID entityUUID : entityUUIDs) {
            Entity entity = serverLevel.getEntity(entityUUID);
            // Only the player's current level is searched, so squad members in another level, dead
            // ones, or other entity types are not counted.
            if (entity instanceof BaseCombatEntity baseCombatEntity && baseCombatEntity.isAlive()) {
                count++;
            }
        }

        return count;
    }

    public static void handle(SquadCountRequestPacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
