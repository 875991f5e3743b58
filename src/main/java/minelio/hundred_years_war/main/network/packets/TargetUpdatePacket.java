/*
 * Orders the sender's selected combat units to attack a living entity identified by UUID. On the
 * server thread, handle resolves the target in the sender's level, copies the current selection
 * and drops NonCombatUnit members. Without queue mode it first clears their pathing tasks and
 * commanded goals. Patrol points are cleared in both modes. Each unit then gets a TargetAttackGoal
 * at priority 1 with speed 1.0 and its own attack reach.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

/**
 * Packet sent from client to server to set a target for attack goals
 */
public class TargetUpdatePacket {
    
    /**
     * Must resolve to a LivingEntity in the sender's level, or the packet is ignored.
     */
    private final UUID targetUUID;
    /**
     * When true, existing pathing tasks and commanded goals are kept, so the attack is added
     * alongside them instead of replacing them.
     */
    private final boolean queueMode;

    public TargetUpdatePacket(UUID targetUUID, boolean queueMode) {
        this.targetUUID = targetUUID;
        this.queueMode = queueMode;
    }

    /**
     * Encodes the packet data into the buffer.
     */
    public static void encode(TargetUpdatePacket packet, FriendlyByteBuf buf) {
        // UUID first, then the flag; decode reads them in this order.
        buf.writeUUID(packet.targetUUID);
        buf.writeBoolean(packet.queueMode);
    }

    /**
     * Decodes the packet data from the buffer.
     */
    public static TargetUpdatePacket decode(FriendlyByteBuf buf) {
        UUID targetUUID = buf.readUUID();
        boolean queueMode = buf.readBoolean();
        return new TargetUpdatePacket(targetUUID, queueMode);
    }

    /**
     * Handles the packet when received on the server side.
     */
    public static void handle(TargetUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // 获取目标实体
                ServerLevel world = (ServerLevel) ((EntityAccessor) player).getLevel();
                // A missing target, or one that is not a LivingEntity, leaves every unit's orders
                // untouched.
                Entity targetEntity = world.getEntity(packet.targetUUID);
                if (targetEntity instanceof LivingEntity livingTarget) {
                    // 获取玩家的当前选择
                    SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
                    if (selection != null) {
                        // 过滤掉非战斗单位
                        List<BaseCombatEntity> entities = new ArrayList<>(selection.getEntities());
                        // Works on a copy, so filtering out non-combat units leaves the stored
                        // selection unchanged.
                        entities.removeIf(entity -> entity instanceof NonCombatUnit);

                        // 只有在非队列模式下才清除寻路任务
                        if (!packet.queueMode) {
                            // 清除这些实体的寻路任务
                            PathingTaskManagerRegistry.getInstance()
                                .clearTasksForEntities(entities);
                        }

                        // 为每个实体设置目标攻击目标
                        for (BaseCombatEntity entity : entities) {
                            // 清除现有的行为目标，除非是队列模式
                            if (!packet.queueMode) {
                                // Skipped in queue mode, so the new attack goal joins the unit's
                                // existing commanded goals.
                                entity.clearCommandedGoals();
                            }
                            // 清除巡逻点
                            entity.clearPatrolPoints();
                            // 添加新的攻击目标
                            entity.addCustomGoal(1, new TargetAttackGoal(
                                entity,
                                1.0,
                                entity.getAttackReach(),
                                livingTarget
                            ));
                        }
                    }
                }
            }
        });
        // Set before the queued work runs.
        context.setPacketHandled(true);
    }
}
