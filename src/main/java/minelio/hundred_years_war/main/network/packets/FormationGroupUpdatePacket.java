/*
 * Carries a client request to put a list of units into a formation group, move them to another
 * group, or take them out of one, and applies it on the server. encode and decode handle the
 * fields in one fixed order: the entity count and UUIDs, a presence flag plus the group UUID, the
 * formation type string, and a presence flag plus the facing yaw. handle queues handlePacket,
 * which resolves each UUID for the sender and keeps only combat units the sender controls. It
 * resets their combined formation and group, and reassigns them when a group ID is given. The
 * reassigned units are formed up only when a yaw, a group ID and an active type are all present.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 统一的编队组设置包
 * 处理单位入队、修改归属和出队
 * 
 * 功能说明：
 * - 设置编队ID，清除旧编队
 * - 统一处理入队、修改归属、出队操作
 */
public class FormationGroupUpdatePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "formation_group_update");

    private final List<UUID> entityIds;
    private final UUID formationGroupId; // 新的编队ID，null表示移出编队
    private final String formationType;
    /**
     * Optional facing yaw; null means the units are regrouped without being placed into formation.
     */
    private final Float initialFacingYaw;

    public FormationGroupUpdatePacket(List<UUID> entityIds, UUID formationGroupId, String formationType) {
        this(entityIds, formationGroupId, formationType, null);
    }

    public FormationGroupUpdatePacket(List<UUID> entityIds, UUID formationGroupId, String formationType, Float initialFacingYaw) {
        // A null list becomes an empty one, so encode writes a count of 0 and the handler loop
        // runs zero times.
        this.entityIds = entityIds != null ? entityIds : new ArrayList<>();
        this.formationGroupId = formationGroupId;
        // decode also builds the packet through this constructor, so the type string is sanitized
        // on both the sending and the receiving side.
        this.formationType = FormationTypes.sanitize(formationType);
        this.initialFacingYaw = initialFacingYaw;
    }

    public static void encode(FormationGroupUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityIds.size());
        for (UUID id : packet.entityIds) {
            buf.writeUUID(id);
        }
        // Each nullable field is preceded by a boolean flag, and decode must read that flag before
        // the value; changing the order here without changing decode shifts every later field.
        buf.writeBoolean(packet.formationGroupId != null);
        if (packet.formationGroupId != null) {
            buf.writeUUID(packet.formationGroupId);
        }
        buf.writeUtf(packet.formationType);
        buf.writeBoolean(packet.initialFacingYaw != null);
        if (packet.initialFacingYaw != null) {
            buf.writeFloat(packet.initialFacingYaw);
        }
    }

    public static FormationGroupUpdatePacket decode(FriendlyByteBuf buf) {
        // Reads in exactly the order encode writes: the count, then that many UUIDs.
        int size = buf.readInt();
        List<UUID> entityIds = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            entityIds.add(buf.readUUID());
        }
        UUID formationGroupId = null;
        if (buf.readBoolean()) {
            formationGroupId = buf.readUUID();
        }
        String formationType = buf.readUtf();
        Float initialFacingYaw = null;
        if (buf.readBoolean()) {
            initialFacingYaw = buf.readFloat();
        }
        return new FormationGroupUpdatePacket(entityIds, formationGroupId, formationType, initialFacingYaw);
    }

    /**
     * 服务端处理包的逻辑：修改编队状态，有初始朝向时在选取密度中心成阵
     */
    private static void handlePacket(ServerPlayer player, FormationGroupUpdatePacket packet) {
        List<BaseCombatEntity> updatedEntities = new ArrayList<>();
        for (UUID uuid : packet.entityIds) {
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            // A UUID that does not resolve to a BaseCombatEntity, including a null lookup result,
            // fails this instanceof check and is skipped.
            if (entity instanceof BaseCombatEntity combatEntity) {
                // 只处理玩家拥有控制权的实体
                if (ServerRelationHelper.hasControlOver(player, entity)) {
                    if (packet.formationGroupId == null) {
                        // 移出编队
                        combatEntity.clearCombinedFormation();
                        combatEntity.clearFormationGroup();
                    } else {
                        // 加入/修改编队
                        combatEntity.clearCombinedFormation();
                        combatEntity.clearFormationGroup();
                        combatEntity.assignFormationGroup(packet.formationGroupId, packet.formationType);
                        // Only reassigned units are collected, so units removed from a group are
                        // never formed up.
                        updatedEntities.add(combatEntity);
                    }
                }
            }
        }

        // Formation happens only if all four conditions hold. For example, a request with a yaw
        // but no group ID just removes the units.
        if (packet.initialFacingYaw != null && packet.formationGroupId != null
                && FormationTypes.isActive(packet.formationType) && !updatedEntities.isEmpty()) {
            FormationManager
                    .formAtSelectionDensityCenter(updatedEntities, packet.formationType, packet.initialFacingYaw);
        }
    }

    // 统一的处理函数
    public static void handle(FormationGroupUpdatePacket packet, Supplier<PacketContext> ctx) {
        final PacketContext context = ctx.get();
        // The sender is read inside the queued task, and a request with no sender is dropped.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // The packet is marked handled right away, before the queued work has run.
        context.setPacketHandled(true);
    }
}
