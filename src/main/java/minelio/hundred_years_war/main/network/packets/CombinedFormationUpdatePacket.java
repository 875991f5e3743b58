/*
 * Forms or breaks up a combined formation from the player's current selection. The client sends a
 * flag and a facing yaw. The server refreshes the selection and keeps only living units the player
 * controls. It then either builds one combined formation facing that yaw or dissolves the combined
 * formations of those units.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class CombinedFormationUpdatePacket {

    private final boolean combine;
    private final float facingYaw;

    public CombinedFormationUpdatePacket(boolean combine, float facingYaw) {
        this.combine = combine;
        this.facingYaw = facingYaw;
    }

    /**
     * encode and decode are static and must keep the same field order: the boolean first, then the
     * float.
     */
    public static void encode(CombinedFormationUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.combine);
        buf.writeFloat(packet.facingYaw);
    }

    public static CombinedFormationUpdatePacket decode(FriendlyByteBuf buf) {
        return new CombinedFormationUpdatePacket(buf.readBoolean(), buf.readFloat());
    }

    private static void handlePacket(ServerPlayer player, CombinedFormationUpdatePacket packet) {
        // A combine request with a NaN or infinite yaw is dropped before the selection is touched.
        // A dissolve request ignores the yaw, so any value passes.
        if (packet.combine && !Float.isFinite(packet.facingYaw)) {
            return;
        }
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        // Refreshing before reading means the liveness and control filters below work on the
        // refreshed entity list rather than on whatever the selection held before.
        selection.refreshEntities();
        List<BaseCombatEntity> entities = selection.getEntities().stream()
                .filter(LivingEntity::isAlive)
                .filter(entity -> ServerRelationHelper.hasControlOver(player, entity))
                .toList();
        if (packet.combine) {
            FormationManager.createCombinedFormation(entities, packet.facingYaw);
        } else {
            FormationManager.dissolveCombinedFormations(entities);
        }
    }

    public static void handle(CombinedFormationUpdatePacket packet, Supplier<PacketContext> contextSupplier) {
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
