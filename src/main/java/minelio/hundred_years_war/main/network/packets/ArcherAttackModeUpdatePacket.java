/*
 * Carries one ranged attack mode, as an int id, to the server and applies it to the archers in the
 * sending player's selection. The id is the only field on the wire. handle queues the work and
 * drops it when there is no sending player. handlePacket then resolves each selected UUID to an
 * entity and sets the mode on ArcherEntity and DualFormArcherEntity instances, leaving any other
 * entity alone.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.entity.utils.RangedAttackMode;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

/**
 * ArcherEntity 攻击模式更新数据包
 * 客户端 -> 服务端，用于设置弓手成员的远程攻击模式
 *
 */
public class ArcherAttackModeUpdatePacket {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "archer_attack_mode_update");
    private final int modeId;

    public ArcherAttackModeUpdatePacket(RangedAttackMode mode) {
        // A null mode falls back to AUTO's id, so this constructor never needs a mode object to
        // build the int.
        this(mode != null ? mode.getId() : RangedAttackMode.AUTO.getId());
    }

    public ArcherAttackModeUpdatePacket(int modeId) {
        this.modeId = modeId;
    }

    public RangedAttackMode getMode() {
        // Converted through RangedAttackMode.fromId on every call; what an id with no matching
        // mode turns into is decided by fromId.
        return RangedAttackMode.fromId(modeId);
    }

    public void encode(FriendlyByteBuf buf) {
        // A single int is the whole wire format. decode reads it back with readInt into the int
        // constructor, so the id is not checked against known modes until getMode runs.
        buf.writeInt(modeId);
    }

    public static ArcherAttackModeUpdatePacket decode(FriendlyByteBuf buf) {
        return new ArcherAttackModeUpdatePacket(buf.readInt());
    }

    private static void handlePacket(ServerPlayer player, ArcherAttackModeUpdatePacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        // With no selection there is nothing to update and the packet has no effect.
        if (selection == null) return;

        RangedAttackMode mode = packet.getMode();
        List<UUID> entityUUIDs = selection.getEntityUUIDs();

        for (UUID uuid : entityUUIDs) {
            // Each UUID is looked up with a radius of 200. A result that is neither archer type,
            // including null, is skipped without error.
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            if (entity instanceof ArcherEntity archer) {
                archer.setAttackMode(mode);
            } else if (entity instanceof DualFormArcherEntity dualFormArcher) {
                dualFormArcher.setAttackMode(mode);
            }
        }
    }

    public static void handle(ArcherAttackModeUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // The packet is marked handled right after the work is queued, without waiting for that
        // work.
        context.setPacketHandled(true);
    }
}
