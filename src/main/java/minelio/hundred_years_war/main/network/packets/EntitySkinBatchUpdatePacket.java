/*
 * Applies one skin choice, with its slim-model and hide-armor flags, to every unit in the sender's
 * current selection on the server. The skin id is clamped to 512 characters when the packet is
 * built, so writer and decoder see at most that length. handle queues handlePacket, which
 * refreshes the selection and checks the id once for the whole batch. It then filters each entity
 * by ownership, editing support and per-entity validity. An entity that fails a check is skipped
 * rather than ending the batch, so a mixed selection can be updated partly.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

/**
 * 将选中实体的皮肤应用到当前选中的所有可控单位上。
 */
public class EntitySkinBatchUpdatePacket {

    /**
     * Shared by clampSkinId, writeUtf and readUtf, so a clamped id always fits the wire limit.
     */
    private static final int MAX_SKIN_ID_LENGTH = 512;

    private final String skinId;
    private final boolean slimModel;
    private final boolean hideArmor;

    public EntitySkinBatchUpdatePacket(String skinId, boolean slimModel, boolean hideArmor) {
        // A null id becomes "" and a 600-character id keeps its first 512 characters.
        this.skinId = clampSkinId(skinId);
        this.slimModel = slimModel;
        this.hideArmor = hideArmor;
    }

    public static void encode(EntitySkinBatchUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.skinId, MAX_SKIN_ID_LENGTH);
        buf.writeBoolean(packet.slimModel);
        buf.writeBoolean(packet.hideArmor);
    }

    public static EntitySkinBatchUpdatePacket decode(FriendlyByteBuf buf) {
        return new EntitySkinBatchUpdatePacket(
                buf.readUtf(MAX_SKIN_ID_LENGTH),
                buf.readBoolean(),
                buf.readBoolean()
        );
    }

    public static void handle(EntitySkinBatchUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntitySkinBatchUpdatePacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        // The selection is refreshed before the list is read, so the loop works on the refreshed
        // entities.
        selection.refreshEntities();
        List<BaseCombatEntity> selectedEntities = selection.getEntities();
        if (selectedEntities.isEmpty()) {
            return;
        }

        // An empty id ends the batch, so unlike the single-entity packet this one never clears
        // skins.
        if (packet.skinId.isEmpty()) {
            return;
        }

        EntitySkinCatalog.ParsedSkinId parsedSkinId = EntitySkinCatalog.parseSkinId(packet.skinId).orElse(null);
        if (parsedSkinId == null) {
            return;
        }
        // A synced skin may only be applied by the player whose UUID the id carries. An id whose
        // provider is another player, or has no provider, rejects the whole batch.
        if (parsedSkinId.source() == EntitySkinCatalog.SkinSource.SYNCED) {
            if (parsedSkinId.providerUuid() == null || !parsedSkinId.providerUuid().equals(player.getUUID())) {
                return;
            }
        }

        for (BaseCombatEntity combatEntity : selectedEntities) {
            // Each per-entity check only skips that entity; the remaining selected units are still
            // processed.
            if (!canBatchEditSkin(player, combatEntity)) {
                continue;
            }
            if (!EntitySkinCatalog.isSkinEditingSupported(combatEntity)) {
                continue;
            }
            if (!EntitySkinCatalog.isValidSkinSelection(combatEntity, packet.skinId)) {
                continue;
            }

            combatEntity.setCustomSkinId(packet.skinId);
            // The slim flag is kept only if the entity supports it. A request with slimModel true
            // on an entity without slim support stores false.
            combatEntity.setCustomSkinSlim(packet.slimModel && EntitySkinCatalog.supportsSlimModel(combatEntity));
            combatEntity.setCustomSkinHideArmor(packet.hideArmor);
        }
    }

    /**
     * Creative players may edit any selected unit. Otherwise the entity's owner UUID must equal
     * the sender's, and an entity with no owner fails. This compares owners directly rather than
     * calling ServerRelationHelper.hasControlOver.
     */
    private static boolean canBatchEditSkin(ServerPlayer player, BaseCombatEntity combatEntity) {
        if (player.isCreative()) {
            return true;
        }

        UUID ownerUuid = combatEntity.getOwnerUUID();
        return ownerUuid != null && Objects.equals(ownerUuid, player.getUUID());
    }

    /**
     * Null becomes the empty string. Longer ids are cut to MAX_SKIN_ID_LENGTH, so writeUtf never
     * sees an over-long id.
     */
    private static String clampSkinId(String skinId) {
        if (skinId == null) {
            return "";
        }
        return skinId.length() > MAX_SKIN_ID_LENGTH ? skinId.substring(0, MAX_SKIN_ID_LENGTH) : skinId;
    }
}
