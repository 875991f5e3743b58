/*
 * Lets a player set the combat form mode of every selected DualFormArcherEntity at once. The mode
 * travels as its integer id and is turned back into a CombatFormMode on the server. It is then
 * applied to each selected UUID that resolves to such an archer, and other selected units are left
 * alone.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.entity.utils.CombatFormMode;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class CombatFormUpdatePacket {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "combat_form_update");

    private final int modeId;

    public CombatFormUpdatePacket(CombatFormMode mode) {
        // A null mode is sent as AUTO's id rather than failing to encode.
        this(mode != null ? mode.getId() : CombatFormMode.AUTO.getId());
    }

    public CombatFormUpdatePacket(int modeId) {
        this.modeId = modeId;
    }

    public CombatFormMode getMode() {
        // The raw id is kept exactly as received and is only interpreted here through fromId, so
        // how an unknown id is treated depends on that method.
        return CombatFormMode.fromId(modeId);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(modeId);
    }

    public static CombatFormUpdatePacket decode(FriendlyByteBuf buf) {
        return new CombatFormUpdatePacket(buf.readInt());
    }

    private static void handlePacket(ServerPlayer player, CombatFormUpdatePacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        if (selection == null) {
            return;
        }
        CombatFormMode mode = packet.getMode();
        List<UUID> entityUUIDs = selection.getEntityUUIDs();
        for (UUID uuid : entityUUIDs) {
            // Each UUID is looked up with a radius of 200 around the player. A null result or any
            // entity that is not an archer of this kind is skipped without error.
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            if (entity instanceof DualFormArcherEntity dualFormArcher) {
                dualFormArcher.setCombatFormMode(mode);
            }
        }
    }

    public static void handle(CombatFormUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
