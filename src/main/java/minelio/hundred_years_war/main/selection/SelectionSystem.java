/*
 * Keeps, per server player, the combat entities they currently have selected, and, per player
 * UUID, saved squads made of entity UUIDs, both in static concurrent maps shared by all callers.
 * addEntitiesToSelection resolves requested UUIDs to nearby controlled combat entities, widens the
 * choice to their whole formations, and replaces the player's stored selection. saveSquads and
 * loadSquads move the squad map to and from a compressed NBT file. Selections stay in the map
 * until removePlayerSelection or clearAllSelections drops them.
 */
package minelio.hundred_years_war.main.selection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.utils.FreecamTrackingHelper;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class SelectionSystem {
    /**
     * Keyed by the player object itself rather than its UUID; entries are created lazily by
     * getSelection and replaced wholesale by addEntitiesToSelection.
     */
    private static final Map<ServerPlayer, Selection> selections = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID; this is the only state saveSquads writes to disk.
     */
    private static final Map<UUID, List<Squad>> squads = new ConcurrentHashMap<>();

    /**
     * getEntities hands out a fresh list each time, so callers change the selection only through
     * addEntity, removeEntity, clear and refreshEntities.
     */
    public static class Selection {
        private List<BaseCombatEntity> entities;

        public Selection(List<BaseCombatEntity> entities) {
            this.entities = new ArrayList<>(entities);  // 初始化列表
        }

        public List<BaseCombatEntity> getEntities() {
            return new ArrayList<>(entities);
        }

        /**
         * Rebuilds the list keeping only living entities, so three selected entities of which one
         * has died leave two.
         */
        public void refreshEntities() {
            entities = entities.stream()
                    .filter(LivingEntity::isAlive)
                    .collect(Collectors.toList());
        }

        public void addEntity(BaseCombatEntity entity) {
            // Null and already-present entities are ignored, so each entity appears at most once.
            if (entity != null && !entities.contains(entity)) {
                entities.add(entity);
            }
        }

        public void clear() {
            entities.clear();
        }

        public List<UUID> getEntityUUIDs() {
            return entities.stream()
                    .map(Entity::getUUID)
                    .collect(Collectors.toList());
        }

        public void removeEntity(BaseCombatEntity entity) {
            entities.remove(entity);
        }
    }

    /**
     * Holds only entity UUIDs, not live entities, so a squad can be written to disk and rebuilt on
     * load.
     */
    public static class Squad {
        private List<UUID> entityUUIDs;

        public Squad(List<UUID> entityUUIDs) {
            this.entityUUIDs = entityUUIDs;
        }

        public List<UUID> getEntityUUIDs() {
            return entityUUIDs;
        }

        public void setEntityUUIDs(List<UUID> entityUUIDs) {
            this.entityUUIDs = entityUUIDs;
        }
    }

    /**
     * Writes each player's squads as a compound holding PlayerUUID and a Squads list, each squad
     * being a list of UUID strings, then compresses the whole tree to savePath; null squads are
     * skipped.
     */
    public static void saveSquads(Path savePath) throws IOException {
        CompoundTag nbt = new CompoundTag();
        ListTag squadList = new ListTag();
        for (Map.Entry<UUID, List<Squad>> entry : squads.entrySet()) {
            UUID playerUUID = entry.getKey();
            List<Squad> playerSquads = entry.getValue();
            CompoundTag playerData = new CompoundTag();
            playerData.putUUID("PlayerUUID", playerUUID);
            ListTag squadsTag = new ListTag();
            for (Squad squad : playerSquads) {
                if (squad != null) {
                    CompoundTag squadTag = new CompoundTag();
                    ListTag entityUUIDsTag = new ListTag();
                    for (UUID entityUUID : squad.getEntityUUIDs()) {
                        entityUUIDsTag.add(StringTag.valueOf(entityUUID.toString()));
                    }
                    squadTag.put("EntityUUIDs", entityUUIDsTag);
                    squadsTag.add(squadTag);
                }
            }
            playerData.put("Squads", squadsTag);
            squadList.add(playerData);
        }
        nbt.put("Squads", squadList);
        NbtIo.writeCompressed(nbt, savePath);
    }

    public static void loadSquads(Path savePath) throws IOException {
        // A missing file leaves the current squads unchanged.
        if (Files.exists(savePath)) {
            try {
                CompoundTag nbt = NbtIo.readCompressed(savePath, NbtAccounter.unlimitedHeap());
                // Type 10 selects compound tags and type 8 below selects string tags, matching the
                // layout saveSquads writes.
                ListTag squadList = nbt.getList("Squads", 10);
                // Clearing only after the file has been read keeps the old squads if the read
                // throws.
                squads.clear();
                for (int i = 0; i < squadList.size(); i++) {
                    CompoundTag playerData = squadList.getCompound(i);
                    UUID playerUUID = playerData.getUUID("PlayerUUID");
                    ListTag squadsTag = playerData.getList("Squads", 10);
                    List<Squad> playerSquads = new ArrayList<>();
                    for (int j = 0; j < squadsTag.size(); j++) {
                        CompoundTag squadTag = squadsTag.getCompound(j);
                        ListTag entityUUIDsTag = squadTag.getList("EntityUUIDs", 8);
                        List<UUID> entityUUIDs = new ArrayList<>();
                        for (int k = 0; k < entityUUIDsTag.size(); k++) {
                            entityUUIDs.add(UUID.fromString(entityUUIDsTag.getString(k)));
                        }
                        playerSquads.add(new Squad(entityUUIDs));
                    }
                    squads.put(playerUUID, playerSquads);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Selection getSelection(ServerPlayer player) {
        // Creates and stores an empty selection on first access, so the result is never null and
        // changes to it show up in the map.
        return selections.computeIfAbsent(player, k -> new Selection(new ArrayList<>()));
    }

    public static Map<ServerPlayer, Selection> getSelections() {
        return selections;
    }

    public static Map<UUID, List<Squad>> getSquads() {
        return squads;
    }

    public static void removePlayerSelection(ServerPlayer player) {
        if (player == null) return;
        selections.remove(player);
    }

    public static void clearAllSelections() {
        selections.clear();
    }

    public static void addEntitiesToSelection(ServerPlayer player, List<UUID> entityUUIDs) {
        // The default selection is not put into the map here; a stored selection is emptied now
        // and replaced at the end.
        Selection selection = selections.getOrDefault(player, new Selection(new ArrayList<>()));
        selection.clear();

        // A LinkedHashSet keeps the order UUIDs were requested in and stops an entity being added
        // twice when its formation is merged in below.
        Set<BaseCombatEntity> selectedEntities = new LinkedHashSet<>();
        for (UUID uuid : entityUUIDs) {
            // Each UUID is searched within 200 blocks of the selection centre; unknown, distant,
            // non-combat or uncontrolled entities are dropped.
            Entity entity = getEntityByUUIDWithinRadius(player, uuid, 200);
            if (entity instanceof BaseCombatEntity && ServerRelationHelper.hasControlOver(player, entity)) {
                selectedEntities.add((BaseCombatEntity) entity);
            }
        }

        if (!selectedEntities.isEmpty()) {
            // Combined formation ids take precedence: an entity's formation group id is gathered
            // only when it has no combined id.
            Set<UUID> combinedFormationIds = selectedEntities.stream()
                    .map(BaseCombatEntity::getCombinedFormationId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            Set<UUID> formationIds = selectedEntities.stream()
                    .filter(entity -> entity.getCombinedFormationId() == null)
                    .map(BaseCombatEntity::getFormationGroupId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            // Example: selecting one soldier in group G with no combined id pulls in every
            // controlled combat entity in the box whose group is G and that has no combined id
            // itself.
            if (!formationIds.isEmpty() || !combinedFormationIds.isEmpty()) {
                Vec3 playerPos = getSelectionCenter(player);
                int radius = 200;
                AABB selectionBox = new AABB(
                        playerPos.x - radius, playerPos.y - radius, playerPos.z - radius,
                        playerPos.x + radius, playerPos.y + radius, playerPos.z + radius
                );

                List<BaseCombatEntity> formationEntities = ((EntityAccessor) player).getLevel()
                        .getEntitiesOfClass(BaseCombatEntity.class, selectionBox,
                                combatEntity -> {
                                    // An entity inside a combined formation is matched only by
                                    // that id, never by its group id.
                                    if (combatEntity.getCombinedFormationId() != null) {
                                        return combinedFormationIds.contains(combatEntity.getCombinedFormationId())
                                                && ServerRelationHelper.hasControlOver(player, combatEntity);
                                    }
                                    return formationIds.contains(combatEntity.getFormationGroupId())
                                            && ServerRelationHelper.hasControlOver(player, combatEntity);
                                });
                selectedEntities.addAll(formationEntities);
            }
        }

        // An empty request still stores an empty selection for the player.
        selection = new Selection(new ArrayList<>(selectedEntities));
        selections.put(player, selection);
    }

    /**
     * Searches a cube of half-width radius around the selection centre, so radius 200 spans 400
     * blocks per axis, and returns the first entity with that UUID or null.
     */
    public static Entity getEntityByUUIDWithinRadius(ServerPlayer player, UUID uuid, int radius) {
        Vec3 playerPos = getSelectionCenter(player);
        AABB selectionBox = new AABB(
                playerPos.x - radius, playerPos.y - radius, playerPos.z - radius,
                playerPos.x + radius, playerPos.y + radius, playerPos.z + radius
        );
        return ((EntityAccessor) player).getLevel().getEntitiesOfClass(Entity.class, selectionBox,
                        entity -> entity.getUUID().equals(uuid))
                .stream()
                .findFirst()
                .orElse(null);
    }

    private static Vec3 getSelectionCenter(ServerPlayer player) {
        return FreecamTrackingHelper.getTrackingPosition(player);
    }

    public static void clearEntityFromAllSelections(BaseCombatEntity entity) {
        // Removes the entity from every stored selection; selections that do not hold it are
        // unchanged.
        for (Selection selection : selections.values()) {
            selection.removeEntity(entity);
        }
    }
}
