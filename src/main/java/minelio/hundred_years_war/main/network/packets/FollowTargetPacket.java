/*
 * Orders the sender's selected combat entities to follow a target entity identified by UUID. On
 * the server, the target is looked up in the player's level and the current selection is copied.
 * Each selected entity then drops its patrol points and gets either a living follow target or a
 * vehicle follow target. Queue mode keeps existing commanded goals instead of clearing them. Debug
 * snapshots of the combined formations are logged before and after the change.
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
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class FollowTargetPacket {
    private final UUID targetUUID;
    private final boolean queueMode;

    public FollowTargetPacket(UUID targetUUID, boolean queueMode) {
        this.targetUUID = targetUUID;
        this.queueMode = queueMode;
    }

    public static void encode(FollowTargetPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.targetUUID);
        buf.writeBoolean(packet.queueMode);
    }

    public static FollowTargetPacket decode(FriendlyByteBuf buf) {
        UUID targetUUID = buf.readUUID();
        boolean queueMode = buf.readBoolean();
        return new FollowTargetPacket(targetUUID, queueMode);
    }

    public static void handle(FollowTargetPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // 获取目标实体
                ServerLevel world = (ServerLevel) ((EntityAccessor)player).getLevel();
                Entity targetEntity = world.getEntity(packet.targetUUID);

                // If the UUID matches no entity in this level, or the player has no selection, the
                // packet does nothing.
                if (targetEntity != null) {
                    // 获取玩家选择的实体
                    SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
                    if (selection != null) {
                        // The entities are copied into a new list, so the loop and both snapshots
                        // work on the same fixed set.
                        List<BaseCombatEntity> selectedEntities = new ArrayList<>(selection.getEntities());
                        FormationManager.logCombinedFormationDebugSnapshot(
                                "server_follow_before target=" + packet.targetUUID + " queue=" + packet.queueMode,
                                selectedEntities
                        );

                        for (BaseCombatEntity entity : selectedEntities) {
                            // Without queue mode, the new follow order replaces earlier commanded
                            // goals; with queue mode, those goals are kept.
                            if (!packet.queueMode) {
                                entity.clearCommandedGoals();
                            }

                            // 清除之前的巡逻点
                            entity.clearPatrolPoints();

                            // Living targets take the follow-target path, and the continue keeps
                            // them from also getting a vehicle target.
                            if (targetEntity instanceof LivingEntity livingTarget) {
                                entity.setFollowTarget(livingTarget);
                                continue;
                            }

                            // Non-living targets are followed as vehicle targets.
                            entity.setFollowVehicleTarget(targetEntity);
                        }

                        // The after snapshot logs the same list with the same label format apart
                        // from the prefix, so the two log lines can be compared directly.
                        FormationManager.logCombinedFormationDebugSnapshot(
                                "server_follow_after target=" + packet.targetUUID + " queue=" + packet.queueMode,
                                selectedEntities
                        );
                    }
                }
            }
        });
        context.setPacketHandled(true);
    }
}
