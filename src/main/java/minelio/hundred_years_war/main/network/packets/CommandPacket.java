/*
 * Applies a named order, "hold" or "cancel", to every unit in the sender's selection, and ignores
 * any other command string. Hold makes units stand with a HoldGoal, either after their current
 * orders or replacing them. Cancel wipes pathing tasks, commanded goals, home position and patrol
 * points. The helper methods recover the facing of the formation a unit is marching in, so that an
 * immediate hold keeps that facing.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.HoldGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class CommandPacket {
    private final String command;
    /**
     * When true, hold is added without clearing the unit's current commanded goals or resetting
     * its home position, and no formation facing is carried over.
     */
    private final boolean queueMode;

    public CommandPacket(String command, boolean queueMode) {
        this.command = command;
        this.queueMode = queueMode;
    }

    public static void encode(CommandPacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.command);
        buf.writeBoolean(packet.queueMode);
    }

    public static CommandPacket decode(FriendlyByteBuf buf) {
        String command = buf.readUtf();
        boolean queueMode = buf.readBoolean();
        return new CommandPacket(command, queueMode);
    }

    public static void handle(CommandPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
                if (selection != null) {

                    if (packet.command.equals("hold")) {

                        for (BaseCombatEntity entity : selection.getEntities()) {
                            Float preservedFacingYaw = null;

                            if (!packet.queueMode) {
                                // 非队列模式下，清除命令前先记下所在方阵的朝向，之后作为待机朝向。
                                preservedFacingYaw = resolveQueuedFormationFacingYaw(entity);
                                // Goals are cleared only after the yaw lookup above, because that
                                // lookup reads the current and queued FormMoveGoal that clearing
                                // would remove.
                                entity.clearCommandedGoals();
                                entity.setHomePosition(entity.blockPosition());
                            }

                            // Patrol points are cleared in both modes, so even a queued hold stops
                            // patrolling.
                            entity.clearPatrolPoints();

                            if (preservedFacingYaw != null) {
                                entity.setIdleFacingDirection(preservedFacingYaw);
                            }

                            entity.addCustomGoal(1, new HoldGoal(entity));
                        }
                    }
                    if (packet.command.equals("cancel")) {
                        List<BaseCombatEntity> entities = selection.getEntities();
                        // Pathing tasks are cleared for the whole list in one call, before the
                        // per-unit resets.
                        PathingTaskManagerRegistry.getInstance().clearTasksForEntities(entities);
                        for (BaseCombatEntity entity : entities) {
                            entity.clearCommandedGoals();
                            entity.setHomePosition(entity.blockPosition());
                            entity.clearPatrolPoints();
                        }
                    }
                }
            }
        });
        context.setPacketHandled(true);
    }

    private static Float resolveQueuedFormationFacingYaw(BaseCombatEntity entity) {
        UUID formationUUID = findQueuedFormationUUID(entity);
        if (formationUUID == null) {
            return null;
        }

        FormationManager.FormationStatus formationStatus = FormationManager.getFormationStatus(formationUUID);
        if (formationStatus == null) {
            return null;
        }

        return toFacingYaw(formationStatus.getFormDirection());
    }

    /**
     * The current commanded goal takes precedence over the queue. Otherwise the first FormMoveGoal
     * in queue order supplies the formation UUID, and null means the unit has no formation move at
     * all.
     */
    private static UUID findQueuedFormationUUID(BaseCombatEntity entity) {
        if (entity == null) {
            return null;
        }

        PrioritizedGoal currentGoal = entity.getCurrentCommandedGoal();
        if (currentGoal != null && currentGoal.goal instanceof FormMoveGoal formMoveGoal) {
            return formMoveGoal.getFormationUUID();
        }

        for (PrioritizedGoal queuedGoal : entity.getGoalQueue()) {
            if (queuedGoal != null && queuedGoal.goal instanceof FormMoveGoal formMoveGoal) {
                return formMoveGoal.getFormationUUID();
            }
        }

        return null;
    }

    /**
     * Turns a horizontal direction into a yaw in degrees. For example, (0, 0, 1) gives atan2(1, 0)
     * = 90, minus 90 = 0, and (1, 0, 0) gives 0 - 90 = -90. Vectors with squared length under 1e-6
     * have no usable direction and yield null, so the idle facing is left unchanged.
     */
    private static Float toFacingYaw(Vec3 formDirection) {
        if (formDirection == null || formDirection.lengthSqr() < 1.0E-6) {
            return null;
        }

        return (float) (Math.toDegrees(Math.atan2(formDirection.z, formDirection.x)) - 90.0);
    }
}
