/*
 * Carries a player's move-attack order, which is a targeted block hit plus queue and formation
 * settings, from the client to the server. There the player's current selection of combat entities
 * is sent toward the resolved target. encode and decode move the fields in a fixed order, and
 * handle queues handlePacket for the sending player. handlePacket resolves the target, refreshes
 * the selection, clears existing pathing tasks unless queueing, clears patrol points and
 * dispatches the group move.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.BlockTargetingHelper;

public class MoveAttackCommandPacket {
    private final BlockHitResult hitResult;
    private final boolean queueMode;
    private final boolean formationMode;
    private final String formationType;

    public MoveAttackCommandPacket(BlockHitResult hitResult, boolean queueMode, boolean formationMode, String formationType) {
        this.hitResult = hitResult;
        this.queueMode = queueMode;
        this.formationMode = formationMode;
        this.formationType = formationType;
    }

    public MoveAttackCommandPacket(BlockHitResult hitResult, boolean queueMode, boolean formationMode) {
        // Convenience constructor that fills formationType with "loose".
        this(hitResult, queueMode, formationMode, "loose");
    }

    public static void encode(MoveAttackCommandPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockHitResult(packet.hitResult);
        buf.writeBoolean(packet.queueMode);
        buf.writeBoolean(packet.formationMode);
        // writeUtf cannot write null, so formationType must be set; the three-argument constructor
        // ensures this.
        buf.writeUtf(packet.formationType);
    }

    public static MoveAttackCommandPacket decode(FriendlyByteBuf buf) {
        BlockHitResult hitResult = buf.readBlockHitResult();
        boolean queueMode = buf.readBoolean();
        boolean formationMode = buf.readBoolean();
        String formationType = buf.readUtf();
        return new MoveAttackCommandPacket(hitResult, queueMode, formationMode, formationType);
    }

    public static void handlePacket(ServerPlayer player, MoveAttackCommandPacket packet) {
        HitResult hitResult = packet.hitResult;
        // Any hit type other than BLOCK or MISS leaves the selection and its tasks untouched.
        if (hitResult.getType() == HitResult.Type.BLOCK || hitResult.getType() == HitResult.Type.MISS) {
            BlockHitResult blockHitResult = (BlockHitResult) hitResult;
            // BlockTargetingHelper turns the raw hit into the block position used as the move
            // target.
            BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(player.serverLevel(), blockHitResult);
            SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
            // Refreshing before getEntities means the list read next is the refreshed selection.
            selection.refreshEntities();

            List<BaseCombatEntity> entities = selection.getEntities();
            // Without queue mode the existing pathing tasks are cleared first, so the new move
            // replaces them; in queue mode they are kept and the move is issued with queueMode
            // true.
            if (!packet.queueMode) {
                PathingTaskManagerRegistry.getInstance().clearTasksForEntities(entities);
            }
            // Patrol points are cleared in both modes, so any order from this packet ends
            // patrolling.
            for (BaseCombatEntity entity : entities) {
                entity.clearPatrolPoints();
            }
            // Passes 3 as the third argument, where the plain move in MoveCommandPacket passes 1.
            FormationManager.moveByFormationGroups(entities, targetPos, 3, packet.queueMode);
        }
    }

    public static void handle(MoveAttackCommandPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // The packet is marked handled as soon as the work is queued, before handlePacket runs.
        context.setPacketHandled(true);
    }
}
