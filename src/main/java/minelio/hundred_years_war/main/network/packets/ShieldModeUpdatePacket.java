/*
 * Sets the shield-use mode of the shield-capable combat entities in a player's selection. The mode
 * travels as its int id, written and read as one int, and it is turned back into a ShieldUseMode
 * only when the handler calls getMode. The deferred handler resolves each selected UUID to an
 * entity near the player and changes only those that are both BaseCombatEntity and UseShield.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.UseShield;
import minelio.hundred_years_war.main.entity.utils.ShieldUseMode;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class ShieldModeUpdatePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "shield_mode_update");

    /**
     * Only the id is stored, so the packet holds whatever int arrived and never validates it
     * against ShieldUseMode.
     */
    private final int modeId;

    public ShieldModeUpdatePacket(ShieldUseMode mode) {
        // A null mode is sent as AUTO's id, so callers may pass null to mean AUTO.
        this(mode != null ? mode.getId() : ShieldUseMode.AUTO.getId());
    }

    public ShieldModeUpdatePacket(int modeId) {
        this.modeId = modeId;
    }

    public ShieldUseMode getMode() {
        return ShieldUseMode.fromId(modeId);
    }

    public static void encode(ShieldModeUpdatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.modeId);
    }

    public static ShieldModeUpdatePacket decode(FriendlyByteBuf buffer){
        int modeId = buffer.readInt();
        return new ShieldModeUpdatePacket(modeId);
    }

    private static void handlePacket(ServerPlayer player, ShieldModeUpdatePacket message) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        // Without a selection there is nothing to change, and the packet is dropped.
        if(selection == null) return;

        ShieldUseMode mode = message.getMode();
        List<UUID> uuids = selection.getEntityUUIDs();

        for(UUID uuid : uuids) {
            // An entity that cannot be resolved comes back as something that fails the instanceof
            // test below, so it is skipped without error.
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            if(entity instanceof BaseCombatEntity baseCombatEntity) {
                // Both checks are needed: setShieldUseMode lives on BaseCombatEntity, while
                // UseShield marks entities that can actually carry a shield.
                if(entity instanceof UseShield) {
                    baseCombatEntity.setShieldUseMode(mode);
                }
            }
        }
    }

    public static void handle(ShieldModeUpdatePacket message, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A missing sender ends the work before getSelection is called with null.
            if(player == null) return;
            handlePacket(player, message);
        });
        context.setPacketHandled(true);
    }
}
