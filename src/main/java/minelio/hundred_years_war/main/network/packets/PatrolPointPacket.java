/*
 * Client-to-server command that adds one patrol point to every entity in the sender's selection.
 * The packet carries the clicked block hit and a queue flag. On the server the hit is resolved to
 * a target position, and each selected combat entity gets its own adjusted target from
 * GroupPathingManager, appended to its patrol list. Without queue mode all commanded goals are
 * cleared first; with it only the non-patrol ones are cleared.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.BlockTargetingHelper;

public class PatrolPointPacket {
    private final BlockHitResult hitResult;
    /**
     * false means the new point replaces the current commands, and true means it is added after
     * them.
     */
    private final boolean queueMode;

    public PatrolPointPacket(BlockHitResult hitResult, boolean queueMode) {
        this.hitResult = hitResult;
        this.queueMode = queueMode;
    }

    public static void encode(PatrolPointPacket msg, FriendlyByteBuf buf) {
        buf.writeBlockHitResult(msg.hitResult);
        buf.writeBoolean(msg.queueMode);
    }

    public static PatrolPointPacket decode(FriendlyByteBuf buf) {
        BlockHitResult hitResult = buf.readBlockHitResult();
        boolean queueMode = buf.readBoolean();
        return new PatrolPointPacket(hitResult, queueMode);
    }

    public static void handle(PatrolPointPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                ServerLevel level = player.serverLevel();
                // When the hit cannot be resolved to a target, the whole command is dropped for
                // every selected entity.
                BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(level, msg.hitResult);
                if (targetPos == null) {
                    return;
                }
                SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
                // A player with no selection sends a command that changes nothing.
                if (selection != null) {
                    for (BaseCombatEntity entity : selection.getEntities()) {
                        // Adjusted per entity from the shared target, so entities in one selection
                        // can receive different points.
                        BlockPos adjustedTargetPos = GroupPathingManager.resolveAdjustedCommandTarget(level, entity, targetPos);
                        if (!msg.queueMode) {
                            // Clearing happens before the append, so the new point is added after
                            // the goals are reset.
                            entity.clearCommandedGoals();
                        } else {
                            entity.clearNonPatrolCommandedGoals();
                        }
                        // Appended at the end, so in queue mode points are patrolled in the order
                        // the commands were sent.
                        entity.getPatrolPoints().add(adjustedTargetPos);
                    }
                }
            }
        });
        context.setPacketHandled(true);
    }
}
