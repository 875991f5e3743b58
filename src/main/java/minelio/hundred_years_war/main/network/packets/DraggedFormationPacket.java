/*
 * Moves the sender's selected units into a formation laid out along a line the player dragged
 * between two block positions. The client sends the drag's start and end, a spacing multiplier,
 * and whether units already in a combined formation should keep that layout facing a given yaw.
 * handle queues handlePacket on the server; that step rejects short or malformed drags, filters
 * the selection down to living units the player controls, clears their pathing tasks and patrol
 * points, and then hands them to FormationManager for either a combined or a plain dragged layout.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.DraggedFormationLayout;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class DraggedFormationPacket {
    private final BlockPos start;
    private final BlockPos end;
    private final int spacingMultiplier;
    private final boolean preserveCombinedLayout;
    /**
     * Only read when preserveCombinedLayout is set; the shorter constructors pass false and 0.0F.
     */
    private final float sourceFacingYaw;

    public DraggedFormationPacket(BlockPos start, BlockPos end) {
        this(start, end, 1);
    }

    public DraggedFormationPacket(BlockPos start, BlockPos end, int spacingMultiplier) {
        this(start, end, spacingMultiplier, false, 0.0F);
    }

    public DraggedFormationPacket(BlockPos start, BlockPos end, int spacingMultiplier,
                                  boolean preserveCombinedLayout, float sourceFacingYaw) {
        this.start = start;
        this.end = end;
        // Sanitized here, so packets built by the sender and packets rebuilt by decode hold the
        // same sanitized multiplier.
        this.spacingMultiplier = DraggedFormationLayout.sanitizeSpacingMultiplier(spacingMultiplier);
        this.preserveCombinedLayout = preserveCombinedLayout;
        this.sourceFacingYaw = sourceFacingYaw;
    }

    public static void encode(DraggedFormationPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.start);
        buf.writeBlockPos(packet.end);
        buf.writeVarInt(packet.spacingMultiplier);
        buf.writeBoolean(packet.preserveCombinedLayout);
        buf.writeFloat(packet.sourceFacingYaw);
    }

    public static DraggedFormationPacket decode(FriendlyByteBuf buf) {
        return new DraggedFormationPacket(buf.readBlockPos(), buf.readBlockPos(), buf.readVarInt(),
                buf.readBoolean(), buf.readFloat());
    }

    private static void handlePacket(ServerPlayer player, DraggedFormationPacket packet) {
        if (player == null || packet.start == null || packet.end == null) {
            return;
        }
        // A NaN or infinite yaw read from the wire would reach the combined layout, so such
        // packets are dropped; without the preserve flag the yaw is not used at all.
        if (packet.preserveCombinedLayout && !Float.isFinite(packet.sourceFacingYaw)) {
            return;
        }

        double dragDistance = horizontalDistance(packet.start, packet.end);
        // Drags shorter than two blocks across the ground are ignored, and height does not count:
        // start (0,64,0) to end (1,70,1) gives sqrt(1+1) ≈ 1.41, so nothing moves.
        if (dragDistance < 2.0) {
            return;
        }

        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        selection.refreshEntities();

        List<BaseCombatEntity> entities = new ArrayList<>();
        for (BaseCombatEntity entity : selection.getEntities()) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            // Without the preserve flag, units already in a combined formation are left out and
            // keep that formation.
            if (!packet.preserveCombinedLayout && entity.hasCombinedFormation()) {
                continue;
            }
            if (ServerRelationHelper.hasControlOver(player, entity)) {
                entities.add(entity);
            }
        }
        if (entities.isEmpty()) {
            return;
        }
        // With the preserve flag, at least one kept unit must belong to a combined formation,
        // otherwise there is no layout to preserve and the request is dropped.
        if (packet.preserveCombinedLayout && entities.stream().noneMatch(BaseCombatEntity::hasCombinedFormation)) {
            return;
        }

        // Existing pathing tasks and patrol points are cleared before the formation is built, so
        // they do not compete with the new formation orders.
        PathingTaskManagerRegistry.getInstance().clearTasksForEntities(entities);
        for (BaseCombatEntity entity : entities) {
            entity.clearPatrolPoints();
        }

        if (packet.preserveCombinedLayout) {
            FormationManager.createDraggedCombinedFormation(entities, packet.start, packet.end,
                    packet.sourceFacingYaw);
        } else {
            FormationManager.createDraggedFormation(entities, packet.start, packet.end, packet.spacingMultiplier);
        }
    }

    public static void handle(DraggedFormationPacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static double horizontalDistance(BlockPos start, BlockPos end) {
        double dx = end.getX() - start.getX();
        double dz = end.getZ() - start.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
