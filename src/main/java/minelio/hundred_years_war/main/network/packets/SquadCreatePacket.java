package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.PuppetStateHandler;

/**
 * Packet sent from the client to the server to create a squad.
 * The server stores the player's current selection under the given squad number.
 */
public class SquadCreatePacket {

    // The number keys and the command wheel create squads 0 to 9.
    private static final int MAX_SQUAD_NUMBER = 9;

    private final int squadNumber;

    public SquadCreatePacket(int squadNumber) {
        this.squadNumber = squadNumber;
    }

    /**
     * Encodes the packet data into the buffer.
     */
    public static void encode(SquadCreatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.squadNumber);
    }

    /**
     * Decodes the packet data from the buffer.
     */
    public static SquadCreatePacket decode(FriendlyByteBuf buf) {
        int squadNumber = buf.readInt();
        return new SquadCreatePacket(squadNumber);
    }

    /**
     * Handles the packet when received on the server side.
     */
    public static void handle(SquadCreatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Processes the squad creation on the server side.
     *
     * @param player The player who sent the packet.
     * @param packet The packet containing the squad number.
     */
    public static void handlePacket(ServerPlayer player, SquadCreatePacket packet) {
        int number = packet.squadNumber;
        if (number < 0 || number > MAX_SQUAD_NUMBER) {
            return;
        }
        // Get the player's current selection
        SelectionSystem.Selection currentSelection = SelectionSystem.getSelection(player);
        if (currentSelection != null) {
            // Store the selection into squads
            SelectionSystem.getSquads()
                    .computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
            List<SelectionSystem.Squad> playerSquads =
                    SelectionSystem.getSquads().get(player.getUUID());

            // 确保有足够的槽位
            while (playerSquads.size() <= number) {
                playerSquads.add(null);
            }


            List<UUID> entityUUIDs = currentSelection.getEntityUUIDs();
            SelectionSystem.Squad squad = new SelectionSystem.Squad(entityUUIDs);
            playerSquads.set(number, squad);

            // 检查编队中是否包含IPuppet实体
            if (containsPuppetEntity(player, entityUUIDs)) {
                // 包含IPuppet实体，更新玩家数据
                PuppetStateHandler.updatePuppetSquadState(player.getUUID(), number, entityUUIDs);
            } else {
                // 不包含IPuppet实体，清空对应的数据
                PuppetStateHandler.clearPuppetSquadState(player.getUUID(), number);
            }
        }
    }

    // 检查编队中是否包含IPuppet实体
    private static boolean containsPuppetEntity(ServerPlayer player, List<UUID> entityUUIDs) {
        ServerLevel serverWorld = (ServerLevel) ((EntityAccessor) player).getLevel();
        for (UUID entityUUID : entityUUIDs) {
            Entity entity = serverWorld.getEntity(entityUUID);
            if (entity instanceof IPuppet puppet) {
                // 检查是否属于当前玩家
                if (player.getUUID().equals(puppet.getOwnerUUID())) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getNumber() {
        return squadNumber;
    }
}
