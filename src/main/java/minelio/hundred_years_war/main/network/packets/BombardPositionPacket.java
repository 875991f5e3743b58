/*
 * Sends a position-attack order, or its cancellation, to the server for the sender's selected
 * units. A cancel packet still writes three coordinates, and decode turns every cancel packet back
 * into a null position. For each selected unit that implements PositionAttackable, the handler
 * clears its patrol points. It also clears commanded goals unless queue mode is on, then sets or
 * clears the position target. Selected entities that are not PositionAttackable are left
 * untouched.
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
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

/**
 * 轰炸位置数据包
 * 从客户端发送到服务器，用于处理锁定位置攻击
 *
 */
public class BombardPositionPacket {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bombard_position");
    private final Vec3 position;
    private final boolean cancel;
    private final boolean queueMode; // 是否为队列模式

    public BombardPositionPacket(Vec3 position, boolean cancel, boolean queueMode) {
        this.position = position;
        this.cancel = cancel;
        this.queueMode = queueMode;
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

    public static void encode(BombardPositionPacket packet, FriendlyByteBuf buf) {

        // A null position is sent as 0,0,0, so the layout is always three doubles followed by two
        // booleans.
        if (packet.position != null) {
            buf.writeDouble(packet.position.x);
            buf.writeDouble(packet.position.y);
            buf.writeDouble(packet.position.z);
        } else {

            buf.writeDouble(0.0);
            buf.writeDouble(0.0);
            buf.writeDouble(0.0);
        }
        buf.writeBoolean(packet.cancel);
        buf.writeBoolean(packet.queueMode);
    }

    public static BombardPositionPacket decode(FriendlyByteBuf buf) {
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        // The three doubles are read unconditionally to keep the buffer aligned before the flags
        // are read.
        boolean cancel = buf.readBoolean();
        boolean queueMode = buf.readBoolean();
        // Coordinates are discarded when cancel is set: a cancel packet carrying 0,0,0 decodes
        // with position null, whatever coordinates were written.
        Vec3 position = cancel ? null : new Vec3(x, y, z);
        return new BombardPositionPacket(position, cancel, queueMode);
    }

    public static void handle(BombardPositionPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            // 获取发送数据包的玩家
            ServerPlayer player = context.getSender();
            if (player != null) {
                // 在服务器端处理数据包
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }


    private static void handlePacket(ServerPlayer player, BombardPositionPacket packet) {
        // 获取玩家的选中状态
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);

        if (selection != null) {
            // 处理所有选中的实体
            List<UUID> entityUUIDs = selection.getEntityUUIDs();

            for (UUID uuid : entityUUIDs) {
                // Each UUID is looked up with a radius of 200; a null result fails the instanceof
                // check and is skipped.
                Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);

                if (entity instanceof PositionAttackable positionAttackable) {
                    // 如果不是队列模式，清除命令目标
                    if (!packet.queueMode && entity instanceof BaseCombatEntity baseCombatEntity) {
                        baseCombatEntity.clearCommandedGoals();
                    }

                    // 无论队列模式如何，都要清除巡逻点
                    if (entity instanceof BaseCombatEntity baseCombatEntity) {
                        baseCombatEntity.clearPatrolPoints();
                    }

                    // Cancel passes null explicitly instead of relying on getPosition, which
                    // decode also leaves null in that case.
                    if (packet.isCancel()) {
                        positionAttackable.setPositionTarget(null);
                    } else {
                        positionAttackable.setPositionTarget(packet.getPosition());
                    }
                }
            }
        }
    }
}
