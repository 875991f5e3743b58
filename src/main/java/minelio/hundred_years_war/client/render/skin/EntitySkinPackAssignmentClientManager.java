/*
 * Periodically queues and sends pooled skin-pack assignments to the server for combat entities the
 * local player controls. Every 20 game ticks, tick scans the rendered entities and calls queue for
 * each combat entity. queue skips any entity that already has a custom, assigned or previewed
 * skin, and picks the entry through EntitySkinPackClientManager.selectPooledEntry. Each tick then
 * sends up to 64 queued assignments in one packet. PENDING, LAST_SENT_TICK and the scan timestamp
 * all belong to one ClientLevel: resetForLevel wipes them when the level changes, and clear wipes
 * them when there is no level or player.
 */
package minelio.hundred_years_war.client.render.skin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.client.config.EntitySkinPackClientConfig;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;
import minelio.hundred_years_war.main.network.packets.EntitySkinPackAssignmentPacket;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * Assigns skin pack entries from the client pool to the combat entities the local player controls
 * and sends those assignments to the server.
 */
public final class EntitySkinPackAssignmentClientManager {
    /**
     * After an entity is sent, it cannot be queued again for this many ticks; for example, an
     * entity sent at game time 1000 can be queued again from 1200.
     */
    private static final long RETRY_DELAY_TICKS = 200L;
    private static final long ASSIGNMENT_SCAN_INTERVAL_TICKS = 20L;
    /**
     * Insertion order is kept, so tick sends the oldest queued assignments first; keys are entity
     * UUIDs, so each entity has at most one queued assignment.
     */
    private static final Map<UUID, EntitySkinPackAssignmentPacket.Assignment> PENDING = new LinkedHashMap<>();
    private static final Map<UUID, Long> LAST_SENT_TICK = new LinkedHashMap<>();

    private static ClientLevel currentLevel;
    /**
     * Long.MIN_VALUE means the level has not been scanned yet, so the first tick scans at once.
     */
    private static long lastAssignmentScanTick = Long.MIN_VALUE;

    private EntitySkinPackAssignmentClientManager() {
    }

    /** Adds a PENDING assignment if a controlled entity has not been assigned and the client pool has an available entry. */
    private static void queue(BaseCombatEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        if (entity.hasCustomSkin()
            || entity.hasAssignedPackSkin()
            || EntitySkinPreviewManager.getPreviewSkin(entity.getId()) != null
            || ClientRelationHelper.getInstance().getRelationWithPlayer(entity) != RelationSystem.RelationType.CONTROL) {
            return;
        }
        // Runs before the maps are read, so pending entries or cooldowns left from a previous
        // level cannot block this entity.
        resetForLevel(minecraft.level);

        UUID entityUuid = entity.getUUID();
        if (PENDING.containsKey(entityUuid)) {
            return;
        }

        long now = minecraft.level.getGameTime();
        Long lastSentTick = LAST_SENT_TICK.get(entityUuid);
        // Cooldown check; without it an entity whose assignment has not yet shown up on the client
        // would be re-sent on every scan.
        if (lastSentTick != null && now - lastSentTick < RETRY_DELAY_TICKS) {
            return;
        }

        EntitySkinPackCatalog.SkinPackEntry entry = EntitySkinPackClientManager.selectPooledEntry(
            entity,
            EntitySkinCatalog.getDefaultTextureRelativePath(entity)
        );
        if (entry == null) {
            return;
        }

        String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, entry.texturePath());
        // An empty id means the texture path gave no usable skin id, so nothing is queued.
        if (skinId.isEmpty()) {
            return;
        }
        EntitySkinPackCatalog.SkinPack pack = EntitySkinPackCatalog.getPack(entry.packId());
        // If the pack is unknown in the catalog, hideArmor is false.
        boolean hideArmor = pack != null && EntitySkinPackClientConfig.hideArmorByDefault(pack);
        PENDING.putIfAbsent(entityUuid, new EntitySkinPackAssignmentPacket.Assignment(entity.getId(), skinId, hideArmor));
    }

    /** Periodically scans client entities and sends up to 64 queued assignments per tick. */
    public static void tick(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            clear();
            return;
        }

        resetForLevel(minecraft.level);
        scanForAssignments(minecraft);
        if (PENDING.isEmpty()) {
            return;
        }

        long now = minecraft.level.getGameTime();
        // Capacity is capped at the per-packet limit of 64 used by the loop below.
        List<EntitySkinPackAssignmentPacket.Assignment> assignments = new ArrayList<>(Math.min(PENDING.size(), 64));

        Iterator<Map.Entry<UUID, EntitySkinPackAssignmentPacket.Assignment>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext() && assignments.size() < 64) {
            Map.Entry<UUID, EntitySkinPackAssignmentPacket.Assignment> queuedEntry = iterator.next();
            assignments.add(queuedEntry.getValue());
            // The send time is recorded before the entry is removed, so the next scans skip this
            // UUID for RETRY_DELAY_TICKS. With 150 pending, three ticks send 64, 64 and 22.
            LAST_SENT_TICK.put(queuedEntry.getKey(), now);
            iterator.remove();
        }

        ClientPacketHandler.sendEntitySkinPackAssignmentPacket(assignments);
    }

    /** Clears all queued assignments and cooldowns. */
    public static void clear() {
        currentLevel = null;
        lastAssignmentScanTick = Long.MIN_VALUE;
        PENDING.clear();
        LAST_SENT_TICK.clear();
    }

    /** Cooldown and pending queue are tied to a specific ClientLevel; clear when switching worlds. */
    private static void resetForLevel(ClientLevel level) {
        if (currentLevel != level) {
            currentLevel = level;
            lastAssignmentScanTick = Long.MIN_VALUE;
            PENDING.clear();
            LAST_SENT_TICK.clear();
        }
    }

    private static void scanForAssignments(Minecraft minecraft) {
        long now = minecraft.level.getGameTime();
        // The sentinel check comes first, so the subtraction never runs with Long.MIN_VALUE, which
        // would overflow.
        if (lastAssignmentScanTick != Long.MIN_VALUE && now - lastAssignmentScanTick < ASSIGNMENT_SCAN_INTERVAL_TICKS) {
            return;
        }
        lastAssignmentScanTick = now;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof BaseCombatEntity combatEntity) {
                queue(combatEntity);
            }
        }
    }
}
