/*
 * Carries a bombard order for the sender's current selection: a point to fire at, a cancel flag
 * and a queue flag. encode and decode must agree on a fixed layout of three doubles followed by
 * two booleans. handle walks the selected entity UUIDs, and for each one that implements
 * PositionAttackable it either clears or replaces the position target, first clearing commanded
 * goals when queue mode is off.
 */
package minelio.hundred_years_war.network.packets;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.selection.SelectionSystem;

// 炮轰指定位置的网络包
public class BombardPositionPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war",
            "bombard_position");
    /**
     * Null whenever cancel is true after decoding; handle never reads it on the cancel path.
     */
    private final class_243 position;
    private final boolean cancel;
    private final boolean queueMode;

    public BombardPositionPacket(class_243 position, boolean cancel,
            boolean queueMode) {
        this.position = position;
        this.cancel = cancel;
        this.queueMode = queueMode;
    }

    public class_243 getPosition() {
        return position;
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isQueueMode() {
        return queueMode;
    }

    // 编码方法
    public void encode(class_2540 buf) {
        // Zeros are written for a null position so the buffer always holds three doubles before
        // the booleans, because decode reads that count unconditionally.
        if (position != null) {
            buf.writeDouble(position.field_1352);
            buf.writeDouble(position.field_1351);
            buf.writeDouble(position.field_1350);
        } else {
            buf.writeDouble(0.0);
            buf.writeDouble(0.0);
            buf.writeDouble(0.0);
        }
        buf.writeBoolean(cancel);
        buf.writeBoolean(queueMode);
    }

    // 解码方法
    public static BombardPositionPacket decode(class_2540 buf) {
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        boolean cancel = buf.readBoolean();
        boolean queueMode = buf.readBoolean();
        // On cancel the three doubles are still read, then dropped, so the booleans are reached.
        // Example: cancel=true yields a null position, while cancel=false with zeros sent from a
        // null position yields new class_243(0,0,0).
        class_243 position = cancel ? null : new class_243(x, y, z);
        return new BombardPositionPacket(position, cancel, queueMode);
    }

    // 处理逻辑
    public static void handle(class_3222 player,
            BombardPositionPacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        // Without a selection the packet does nothing.
        if (selection != null) {
            List<UUID> entityUUIDs = selection.getEntityUUIDs();
            for (UUID uuid : entityUUIDs) {
                class_1297 entity = SelectionSystem
                        .getEntityByUUIDWithinRadius(player, uuid, 200);
                if (entity instanceof PositionAttackable positionAttackable) {
                    // Queue mode keeps existing commanded goals; only BaseCombatEntity instances
                    // get cleared, and other PositionAttackable types just have their target
                    // replaced.
                    if (!packet.queueMode
                            && entity instanceof BaseCombatEntity combatEntity) {
                        combatEntity.clearCommandedGoals(); // 非队列模式：清空目标
                    }
                    if (packet.isCancel()) {
                        positionAttackable.setPositionTarget(null); // 取消
                    } else {
                        positionAttackable.setPositionTarget(packet.getPosition()); // 设置位置目标
                    }
                }
            }
        }
    }

}
