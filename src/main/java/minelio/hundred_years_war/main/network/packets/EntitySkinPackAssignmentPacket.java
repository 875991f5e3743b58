/*
 * Sends the skin-pack entries a client picked for several entities to the server, which stores
 * each as that entity's assigned pack skin. The list is capped at 64 entries both when the packet
 * is built and when it is decoded, and each skin id is clamped to 512 characters on write.
 * handlePacket walks the entries in order and skips any whose entity is missing, already has a
 * pack skin, is outside the sender's control, or fails catalog validation. The hide-armor flag is
 * copied only when the entity's setting has not been initialized.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 客户端 -> 服务端：持久化自动分配到实体上的皮肤包条目。
 */
public class EntitySkinPackAssignmentPacket {

    /**
     * Public so callers can size their batches. Lists longer than this are truncated rather than
     * rejected.
     */
    public static final int MAX_ASSIGNMENTS = 64;
    private static final int MAX_SKIN_ID_LENGTH = 512;

    private final List<Assignment> assignments;

    public EntitySkinPackAssignmentPacket(List<Assignment> assignments) {
        // Null becomes an empty list, and a list of 100 keeps only its first 64 entries.
        // List.copyOf yields an unmodifiable copy and rejects null elements.
        this.assignments = assignments == null
                ? List.of()
                : List.copyOf(assignments.subList(0, Math.min(assignments.size(), MAX_ASSIGNMENTS)));
    }

    public static void encode(EntitySkinPackAssignmentPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.assignments.size());
        for (Assignment assignment : packet.assignments) {
            buf.writeInt(assignment.entityId());
            // Assignment does not clamp its id, so clamping happens here to keep writeUtf within
            // the limit.
            buf.writeUtf(clampSkinId(assignment.skinId()), MAX_SKIN_ID_LENGTH);
            buf.writeBoolean(assignment.hideArmor());
        }
    }

    public static EntitySkinPackAssignmentPacket decode(FriendlyByteBuf buf) {
        // The count read from the wire is bounded to 0..64, so -3 gives 0 and 200 gives 64 before
        // any list is allocated.
        int count = Math.max(0, Math.min(buf.readVarInt(), MAX_ASSIGNMENTS));
        List<Assignment> assignments = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            assignments.add(new Assignment(
                    buf.readInt(),
                    buf.readUtf(MAX_SKIN_ID_LENGTH),
                    buf.readBoolean()
            ));
        }
        return new EntitySkinPackAssignmentPacket(assignments);
    }

    public static void handle(EntitySkinPackAssignmentPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntitySkinPackAssignmentPacket packet) {
        for (Assignment assignment : packet.assignments) {
            Entity entity = player.level().getEntity(assignment.entityId());
            if (!(entity instanceof BaseCombatEntity combatEntity)) {
                continue;
            }
            // An entity that already has a pack skin keeps it; this packet never replaces one.
            if (combatEntity.hasAssignedPackSkin()) {
                continue;
            }
            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                continue;
            }
            if (!EntitySkinCatalog.isValidSkinSelection(combatEntity, assignment.skinId())) {
                continue;
            }

            // A pack entry is looked up only for BUILTIN ids. Other sources, or ids that do not
            // parse, leave packEntry null and are gated only by isValidSkinSelection.
            EntitySkinCatalog.ParsedSkinId parsedSkinId = EntitySkinCatalog.parseSkinId(assignment.skinId()).orElse(null);
            EntitySkinPackCatalog.SkinPackEntry packEntry = parsedSkinId != null
                    && parsedSkinId.source() == EntitySkinCatalog.SkinSource.BUILTIN
                    ? EntitySkinPackCatalog.getEntry(parsedSkinId.relativePath())
                    : null;
            // A builtin id must also match a pack entry that is valid for this entity. A builtin
            // path with no pack entry is not rejected here.
            if (packEntry != null && !EntitySkinCatalog.isValidSkinPackEntry(combatEntity, packEntry)) {
                continue;
            }

            combatEntity.setAssignedPackSkinId(assignment.skinId());
            // A hide-armor value already set on the entity is kept, so the pack's default only
            // fills in an unset flag.
            if (!combatEntity.isSkinHideArmorInitialized()) {
                combatEntity.setCustomSkinHideArmor(assignment.hideArmor());
            }
        }
    }

    private static String clampSkinId(String skinId) {
        if (skinId == null) {
            return "";
        }
        return skinId.length() > MAX_SKIN_ID_LENGTH ? skinId.substring(0, MAX_SKIN_ID_LENGTH) : skinId;
    }

    /**
     * Plain holder for one entry. Its skinId may be null or over-long until encode clamps it.
     */
    public record Assignment(int entityId, String skinId, boolean hideArmor) {
    }
}
