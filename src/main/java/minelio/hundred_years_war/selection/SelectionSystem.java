/*
 * Keeps, for each player, a live selection of combat entities and, per player UUID, a list of
 * squads stored as entity UUIDs, both in static concurrent maps shared by every caller.
 * addEntitiesToSelection resolves incoming UUIDs against entities near the player, keeps those the
 * player may command, and replaces that player's selection in place. saveSquads and loadSquads
 * round-trip the squad map through an NBT file keyed by player UUID, and a successful load
 * replaces the whole map. Selections are not written to the file.
 */
package minelio.hundred_years_war.selection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2519;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.mixins.EntityAccessor;
import minelio.hundred_years_war.utils.ServerRelationHelper;

public class SelectionSystem {
    /**
     * Keyed by the player object, not its UUID. Entries are created by getSelection or
     * addEntitiesToSelection, and nothing in this class removes an entry.
     */
    private static final Map<class_3222, Selection> selections = new ConcurrentHashMap<>();
    /**
     * Maps a player UUID to that player's squads. It is filled by loadSquads or by callers holding
     * the map from getSquads, and written out by saveSquads.
     */
    private static final Map<UUID, List<Squad>> squads = new ConcurrentHashMap<>();

    // Selection class
    public static class Selection {
        /**
         * Holds live entity references. getEntities hands out copies, so the selection itself
         * changes only through addEntity, removeEntity, clear and refreshEntities.
         */
        private List<BaseCombatEntity> entities;

        public Selection(List<BaseCombatEntity> entities) {
            // Copies the argument, so later changes to the caller's list do not reach the
            // selection.
            this.entities = new ArrayList<>(entities);
        }

        public List<BaseCombatEntity> getEntities() {
            return new ArrayList<>(entities);
        }

        public void refreshEntities() {
            // Swaps in a new list holding only entities for which method_5805 returns true, in
            // their original order.
            entities = entities.stream().filter(class_1309::method_5805).collect(Collectors.toList());
        }

        public void addEntity(BaseCombatEntity entity) {
            // contains compares with equals, so each entity appears at most once. A null entity is
            // ignored.
            if (entity != null && !entities.contains(entity)) {
                entities.add(entity);
            }
        }

        public void clear() {
            entities.clear();
        }

        public List<UUID> getEntityUUIDs() {
            // Maps each entity to its method_5667 UUID in selection order, which is the form a
            // Squad stores.
            return entities.stream().map(class_1297::method_5667).collect(Collectors.toList());
        }

        public void removeEntity(BaseCombatEntity entity) {
            // Removing an entity that is not in the list does nothing.
            entities.remove(entity);
        }
    }

    // Squad class
    public static class Squad {
        /**
         * Stores UUIDs rather than entity references, so saveSquads and loadSquads can write and
         * read it as strings.
         */
        private List<UUID> entityUUIDs;

        public Squad(List<UUID> entityUUIDs) {
            // Keeps the given list itself, not a copy, so later changes made by the caller show up
            // in the squad.
            this.entityUUIDs = entityUUIDs;
        }

        public List<UUID> getEntityUUIDs() {
            return entityUUIDs;
        }

        public void setEntityUUIDs(List<UUID> entityUUIDs) {
            this.entityUUIDs = entityUUIDs;
        }
    }

    // Method to save squads to NBT file
    public static void saveSquads(Path savePath) throws IOException {
        class_2487 nbt = new class_2487();
        class_2499 squadList = new class_2499();

        for (Map.Entry<UUID, List<Squad>> entry : squads.entrySet()) {
            UUID playerUUID = entry.getKey();
            List<Squad> playerSquads = entry.getValue();

            class_2487 playerData = new class_2487();
            // One compound per player holds its UUID under PlayerUUID and its squads under Squads.
            // loadSquads reads the same keys back.
            playerData.method_25927("PlayerUUID", playerUUID);

            class_2499 squadsTag = new class_2499();
            for (Squad squad : playerSquads) {
                // Null squads are dropped from the file, so a reload gives a list without them.
                if (squad != null) { // Check if the squad is not null
                    class_2487 squadTag = new class_2487();
                    class_2499 entityUUIDsTag = new class_2499();
                    for (UUID entityUUID : squad.getEntityUUIDs()) {
                        // UUIDs are written in string form and parsed back with UUID.fromString on
                        // load.
                        entityUUIDsTag.add(class_2519.method_23256(entityUUID.toString()));
                    }
                    squadTag.method_10566("EntityUUIDs", entityUUIDsTag);
                    squadsTag.add(squadTag);
                }
            }

            playerData.method_10566("Squads", squadsTag);
            squadList.add(playerData);
        }

        nbt.method_10566("Squads", squadList);
        // Nothing here catches a write failure, so it reaches the caller as the declared
        // IOException.
        class_2507.method_30614(nbt, savePath.toFile());
    }

    // Method to load squads from NBT file
    public static void loadSquads(Path savePath) throws IOException {
        // A missing file leaves the current squad map unchanged.
        if (Files.exists(savePath)) {
            try {
                class_2487 nbt = class_2507.method_30613(savePath.toFile());
                // The second argument filters list elements by tag type. It must match the element
                // type that saveSquads wrote under this key.
                class_2499 squadList = nbt.method_10554("Squads", 10);

                // The map is cleared only after the file has been read, so a read failure keeps
                // the old squads. Players who are absent from the file lose their squads.
                squads.clear();

                for (int i = 0; i < squadList.size(); i++) {
                    class_2487 playerData = squadList.method_10602(i);
                    UUID playerUUID = playerData.method_25926("PlayerUUID");

                    class_2499 squadsTag = playerData.method_10554("Squads", 10);
                    List<Squad> playerSquads = new ArrayList<>();

                    for (int j = 0; j < squadsTag.size(); j++) {
                        class_2487 squadTag = squadsTag.method_10602(j);
                        class_2499 entityUUIDsTag = squadTag.method_10554("EntityUUIDs", 8);
                        List<UUID> entityUUIDs = new ArrayList<>();

                        for (int k = 0; k < entityUUIDsTag.size(); k++) {
                            entityUUIDs.add(UUID.fromString(entityUUIDsTag.method_10608(k)));
                        }

                        playerSquads.add(new Squad(entityUUIDs));
                    }

                    // A PlayerUUID that appears twice in the file keeps only its later entry.
                    squads.put(playerUUID, playerSquads);
                }
            } catch (IOException e) {
                // IOExceptions raised while reading are printed and not rethrown.
                e.printStackTrace();
            }
        }
    }

    // Method to get selection for a player
    public static Selection getSelection(class_3222 player) {
        // Creates and stores an empty selection the first time a player asks. The result is never
        // null, and it is the same shared object on every later call.
        return selections.computeIfAbsent(player, k -> new Selection(new ArrayList<>()));
    }

    // Method to get all selections
    public static Map<class_3222, Selection> getSelections() {
        // Returns the live map, not a copy.
        return selections;
    }

    // Method to get all squads
    public static Map<UUID, List<Squad>> getSquads() {
        // Returns the live map, so changes made by callers are saved by the next saveSquads call.
        return squads;
    }

    // Replace the player's selection with the given entities they may control
    public static void addEntitiesToSelection(class_3222 player, List<UUID> entityUUIDs) {
        // getOrDefault does not store the default, so a new selection is registered only by the
        // put at the end. An existing selection is reused and emptied, so anyone holding it sees
        // the new contents.
        Selection selection = selections.getOrDefault(player, new Selection(new ArrayList<>()));

        // Clear existing entities before adding new ones
        selection.clear();

        // Add each UUID to the selection
        for (UUID uuid : entityUUIDs) {
            // Only entities within 200 of the player on every axis are found. Anything farther
            // away is skipped silently.
            class_1297 entity = getEntityByUUIDWithinRadius(player, uuid, 200);
            // UUIDs that resolve to nothing, to another entity type, or to an entity the player
            // may not control are dropped without notice. The selection can therefore be smaller
            // than the list.
            if (entity instanceof BaseCombatEntity && (ServerRelationHelper.hasControlOver(player, entity) || player.method_7337())) {
                selection.addEntity((BaseCombatEntity) entity);
            }
        }

        selections.put(player, selection);
    }

    // Method to get an entity by UUID within a specific radius around the player
    public static class_1297 getEntityByUUIDWithinRadius(class_3222 player, UUID uuid, int radius) {
        // Get player position
        class_243 playerPos = player.method_19538();

        // Create a bounding box with the specified radius around the player's position
        class_238 selectionBox = new class_238(
            playerPos.field_1352 - radius, playerPos.field_1351 - radius, playerPos.field_1350 - radius,
            playerPos.field_1352 + radius, playerPos.field_1351 + radius, playerPos.field_1350 + radius
        );

        // Retrieve the entity with the matching UUID within the bounding box
        return ((EntityAccessor) player).getLevel().method_8390(class_1297.class, selectionBox, entity -> entity.method_5667().equals(uuid)).stream().findFirst().orElse(null);
    }

    // Method to clear an entity from all selections
    public static void clearEntityFromAllSelections(BaseCombatEntity entity) {
        // Squads are not touched, so they still keep the entity's UUID.
        for (Selection selection : selections.values()) {
            selection.removeEntity(entity);
        }
    }
}
