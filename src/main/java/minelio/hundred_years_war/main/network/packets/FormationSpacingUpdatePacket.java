/*
 * Re-spaces the formations that contain the sender's currently selected units by a spacing
 * multiplier. The multiplier goes through DraggedFormationLayout.sanitizeSpacingMultiplier in the
 * constructor, which decode also uses, and travels as one VarInt. On the server the selection is
 * refreshed, then filtered to live units the sender controls that belong to an active formation
 * group, and grouped by group ID. Each group then has its pathing tasks and patrol points cleared
 * before FormationManager.adjustFormationSpacing is applied to it.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.DraggedFormationLayout;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class FormationSpacingUpdatePacket {
    /**
     * Already sanitized, so encode and handlePacket only ever see the sanitized value.
     */
    private final int spacingMultiplier;

    public FormationSpacingUpdatePacket(int spacingMultiplier) {
        this.spacingMultiplier = DraggedFormationLayout.sanitizeSpacingMultiplier(spacingMultiplier);
    }

    public static void encode(FormationSpacingUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.spacingMultiplier);
    }

    public static FormationSpacingUpdatePacket decode(FriendlyByteBuf buf) {
        return new FormationSpacingUpdatePacket(buf.readVarInt());
    }

    private static void handlePacket(ServerPlayer player, FormationSpacingUpdatePacket packet) {
        // 只使用本次选取覆盖的实体；若部分实体没有编队关系则自动忽略。
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        // The selection is refreshed before getEntities is read, so the filter below works on
        // current entities.
        selection.refreshEntities();

        // LinkedHashMap keeps groups in the order they are first seen in the selection, so groups
        // are adjusted in that order.
        Map<UUID, List<BaseCombatEntity>> selectedFormations = new LinkedHashMap<>();
        for (BaseCombatEntity entity : selection.getEntities()) {
            if (entity == null || !entity.isAlive() || !ServerRelationHelper.hasControlOver(player, entity)) {
                continue;
            }

            UUID formationGroupId = entity.getFormationGroupId();
            // Units with no group, or whose formation type is not active, are left out.
            if (formationGroupId == null || !FormationTypes.isActive(entity.getFormationType())) {
                continue;
            }
            // Example: if the selection holds 3 units of group A and 2 of group B, this builds two
            // lists, A with 3 and B with 2. Unselected members of A are not included, so only the
            // selected part of a formation is re-spaced.
            selectedFormations.computeIfAbsent(formationGroupId, ignored -> new ArrayList<>()).add(entity);
        }

        for (List<BaseCombatEntity> formationEntities : selectedFormations.values()) {
            // Pending pathing tasks and patrol points of these units are cleared first, so the
            // spacing change is applied only after those orders are gone.
            PathingTaskManagerRegistry.getInstance().clearTasksForEntities(formationEntities);
            for (BaseCombatEntity entity : formationEntities) {
                entity.clearPatrolPoints();
            }
            FormationManager.adjustFormationSpacing(formationEntities, packet.spacingMultiplier);
        }
    }

    public static void handle(FormationSpacingUpdatePacket packet, Supplier<PacketContext> contextSupplier) {
        final PacketContext context = contextSupplier.get();
        // The change runs on the queued work, and only when a sending player is present.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
