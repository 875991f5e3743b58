/*
 * Changes the custom skin of a single combat entity on the server, or only its slim and hide-armor
 * flags. handlePacket first requires that the id resolves to a combat entity, that the sender has
 * control over it and that skin editing is supported. It then takes one of three paths: keep the
 * current skin while updating the flags, clear the custom skin when the id is empty, or validate
 * and apply a new id. A synced skin may only be applied by the player whose UUID is in its id.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 更新实体自定义皮肤的网络数据包。
 */
public class EntitySkinUpdatePacket {

    /**
     * Shared by clampSkinId, writeUtf and readUtf.
     */
    private static final int MAX_SKIN_ID_LENGTH = 512;

    private final int entityId;
    private final String skinId;
    private final boolean slimModel;
    private final boolean hideArmor;
    /**
     * When true, skinId is ignored and only the flags change.
     */
    private final boolean preserveCurrentSkin;

    public EntitySkinUpdatePacket(int entityId, String skinId, boolean slimModel, boolean hideArmor, boolean preserveCurrentSkin) {
        this.entityId = entityId;
        // Null becomes "", which on the server takes the clear-skin path unless
        // preserveCurrentSkin is set.
        this.skinId = clampSkinId(skinId);
        this.slimModel = slimModel;
        this.hideArmor = hideArmor;
        this.preserveCurrentSkin = preserveCurrentSkin;
    }

    public static void encode(EntitySkinUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.skinId, MAX_SKIN_ID_LENGTH);
        buf.writeBoolean(packet.slimModel);
        buf.writeBoolean(packet.hideArmor);
        buf.writeBoolean(packet.preserveCurrentSkin);
    }

    public static EntitySkinUpdatePacket decode(FriendlyByteBuf buf) {
        return new EntitySkinUpdatePacket(
            buf.readInt(),
            buf.readUtf(MAX_SKIN_ID_LENGTH),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readBoolean()
        );
    }

    public static void handle(EntitySkinUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntitySkinUpdatePacket packet) {
        Entity entity = player.level().getEntity(packet.entityId);
        if (!(entity instanceof BaseCombatEntity combatEntity)) {
            return;
        }
        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
            return;
        }
        if (!EntitySkinCatalog.isSkinEditingSupported(combatEntity)) {
            return;
        }

        // Pins whatever skin is currently showing as the custom skin before changing flags. For
        // example, an entity showing only its assigned pack skin gets that id copied into its
        // custom skin id, so its look does not change.
        if (packet.preserveCurrentSkin) {
            String appliedSkinId = getCurrentAppliedSkinId(combatEntity);
            // getCurrentAppliedSkinId falls back to the default builtin path, so this guard only
            // matters if that serialization yields "".
            if (!appliedSkinId.isEmpty()) {
                combatEntity.setCustomSkinId(appliedSkinId);
            }
            combatEntity.setCustomSkinSlim(packet.slimModel && EntitySkinCatalog.supportsSlimModel(combatEntity));
            combatEntity.setCustomSkinHideArmor(packet.hideArmor);
            return;
        }

        // Clearing the skin also resets hide-armor to false; the slim flag is not set on this
        // path.
        if (packet.skinId.isEmpty()) {
            combatEntity.clearCustomSkin();
            combatEntity.setCustomSkinHideArmor(false);
            return;
        }

        // An id that does not parse leaves the entity unchanged.
        EntitySkinCatalog.ParsedSkinId parsedSkinId = EntitySkinCatalog.parseSkinId(packet.skinId).orElse(null);
        if (parsedSkinId == null) {
            return;
        }
        // The same rule as in the batch packet: the provider UUID must be present and equal the
        // sender's.
        if (parsedSkinId.source() == EntitySkinCatalog.SkinSource.SYNCED) {
            if (parsedSkinId.providerUuid() == null || !parsedSkinId.providerUuid().equals(player.getUUID())) {
                return;
            }
        }

        // The catalog's per-entity check comes last, after the cheaper source and owner checks.
        if (!EntitySkinCatalog.isValidSkinSelection(combatEntity, packet.skinId)) {
            return;
        }

        combatEntity.setCustomSkinId(packet.skinId);
        // A slim request is stored as false for models without slim support.
        combatEntity.setCustomSkinSlim(packet.slimModel && EntitySkinCatalog.supportsSlimModel(combatEntity));
        combatEntity.setCustomSkinHideArmor(packet.hideArmor);
    }

    private static String clampSkinId(String skinId) {
        if (skinId == null) {
            return "";
        }
        return skinId.length() > MAX_SKIN_ID_LENGTH ? skinId.substring(0, MAX_SKIN_ID_LENGTH) : skinId;
    }

    /**
     * Precedence is custom skin, then assigned pack skin, then the entity's default builtin
     * texture serialized as a BUILTIN id.
     */
    private static String getCurrentAppliedSkinId(BaseCombatEntity combatEntity) {
        if (combatEntity.hasCustomSkin()) {
            return combatEntity.getCustomSkinId();
        }
        if (combatEntity.hasAssignedPackSkin()) {
            return combatEntity.getAssignedPackSkinId();
        }
        return EntitySkinCatalog.serializeSkinId(
                EntitySkinCatalog.SkinSource.BUILTIN,
                EntitySkinCatalog.getDefaultTextureRelativePath(combatEntity)
        );
    }
}
