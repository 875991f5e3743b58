/*
 * Tells the server where the player's selected units should unload passengers, or cancels that
 * order. encode always writes three doubles then two booleans, with a null position sent as zeros,
 * and a cancel packet decodes its position as null whatever coordinates arrive. On the server,
 * each selected entity found within radius 200 that implements UnloadPassengerable has its patrol
 * points cleared, its commanded goals cleared outside queue mode, and then its unload target set
 * or cleared.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

/**
 * 卸载乘客数据包
 * 用于通知服务器玩家需要执行卸载操作
 */
public class UnloadPassengersPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "unload_passengers");

    private final Vec3 position;

    /**
     * true means the unload target is cleared rather than set.
     */
    private final boolean cancel;

    /**
     * In queue mode the existing commanded goals are kept instead of cleared.
     */
    private final boolean queueMode;

    public UnloadPassengersPacket(Vec3 position, boolean cancel, boolean queueMode) {
        this.position = position;
        this.cancel = cancel;
        this.queueMode = queueMode;
    }

    /**
     * Reads fields in the order encode writes them: x, y, z, cancel, queue mode.
     */
    public UnloadPassengersPacket(FriendlyByteBuf buf) {
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        this.cancel = buf.readBoolean();
        this.queueMode = buf.readBoolean();

        // A cancel packet yields a null position regardless of the coordinates sent.
        if (this.cancel) {
            this.position = null;
        } else {
            this.position = new Vec3(x, y, z);
        }
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isQueueMode() {
        return queueMode;
    }

    public void encode(FriendlyByteBuf buf) {
        if (position != null) {
            buf.writeDouble(position.x);
            buf.writeDouble(position.y);
            buf.writeDouble(position.z);
        } else {
            // Zeros keep the layout fixed, so decode can always read three doubles before the
            // flags.
            buf.writeDouble(0);
            buf.writeDouble(0);
            buf.writeDouble(0);
        }
        buf.writeBoolean(cancel);
        buf.writeBoolean(queueMode);
    }

    public static UnloadPassengersPacket decode(FriendlyByteBuf buf) {
        return new UnloadPassengersPacket(buf);
    }

    public void handle(Supplier<PacketContext> ctx) {
        // The sender is read inside the queued task, where it may be null, in which case nothing
        // happens.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                handlePacket(player, this);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, UnloadPassengersPacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        if (selection != null) {
            List<UUID> entityUUIDs = selection.getEntityUUIDs();

            // Selected entities that are not found within the radius or do not implement
            // UnloadPassengerable are skipped without notice.
            for (UUID uuid : entityUUIDs) {
                Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
                if (entity instanceof UnloadPassengerable unloadPassengerable) {
                    // 根据队列模式决定是否清除现有指令
                    if (!packet.queueMode && entity instanceof BaseCombatEntity baseCombatEntity) {
                        // 非队列模式：清空所有指令队列
                        baseCombatEntity.clearCommandedGoals();
                    }
                    // Patrol points are cleared in both modes, so unloading replaces any patrol.
                    if (entity instanceof BaseCombatEntity baseCombatEntity) {
                        baseCombatEntity.clearPatrolPoints();
                    }
                    // A cancel sets the unload target to null; otherwise it is set to the decoded
                    // position, which is non-null when cancel is false.
                    if (packet.isCancel()) {
                        // 取消卸载目标
                        unloadPassengerable.setUnloadTarget(null);
                    } else {
                        unloadPassengerable.setUnloadTarget(packet.getPosition());
                    }
                }
            }
        }
    }
}
