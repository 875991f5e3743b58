/*
 * Covers the data each manager keeps across server restarts. Each test writes that data into a
 * temporary directory and clears or replaces the in-memory copy. It then reads the file back and
 * checks what came through. Supply sources, squads and puppet states, and per-player formation
 * settings are covered, including how settings loading treats bad entries and unreadable files.
 */
package minelio.hundred_years_war.main.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.supply.SupplyManager.SupplySource;
import minelio.hundred_years_war.main.supply.SupplyManager.SupplySourceType;

/**
 * World start and stop: each manager's save file, written at server stop and read back at the
 * next start, under the names the mod gives them.
 */
class WorldSaveDataTest {
    @TempDir
    Path world;

    @Test
    void supplySourcesSurviveRestart() throws Exception {
        // Loading a path not yet written resets the static supply data before sources are added.
        SupplyManager.loadData(world.resolve("supply.dat"));
        UUID player = UUID.randomUUID();
        UUID point = UUID.randomUUID();
        SupplyManager.registerSupplySource(player, SupplySourceType.PLAYER, 2000.0);
        SupplyManager.registerSupplySource(point, SupplySourceType.SUPPLY_POINT, SupplyManager.SUPPLY_POINT_MAX_SUPPLY,
                new BlockPos(10, 64, -20), Level.OVERWORLD);
        SupplySource source = SupplyManager.getSupplySource(point);
        // The 25000 is capped at SUPPLY_POINT_MAX_SUPPLY. Taking 4000 succeeds, and the 7000
        // request is refused without change, so the reloaded 6000 implies a cap of 10000.
        source.addSupply(25000);
        assertEquals(SupplyManager.SUPPLY_POINT_MAX_SUPPLY, source.getSupplyValue(), "supply is capped");
        assertTrue(source.consumeSupply(4000));
        assertFalse(source.consumeSupply(7000));
        SupplyManager.setSupplySourceOwner(point, player);

        SupplyManager.saveData(world.resolve("supply.dat"));
        // Removing the source first proves that the reload restores it from the file rather than
        // from memory.
        SupplyManager.unregisterSupplySource(point);
        assertNull(SupplyManager.getSupplySource(point));
        SupplyManager.loadData(world.resolve("supply.dat"));

        SupplySource loaded = SupplyManager.getSupplySource(point);
        assertEquals(6000.0, loaded.getSupplyValue());
        assertEquals(new BlockPos(10, 64, -20), loaded.getBlockPos());
        assertEquals(Level.OVERWORLD, loaded.getDimension());
        assertEquals(player, loaded.getOwnerId());
        // Only the point's owner was set, yet the player's own source reports the player as owner.
        assertEquals(player, SupplyManager.getSupplySource(player).getOwnerId(), "a player's source is owned by the player");
    }

    @Test
    void squadsAndPuppetStatesSurviveRestart() throws Exception {
        UUID player = UUID.randomUUID();
        List<UUID> members = List.of(UUID.randomUUID(), UUID.randomUUID());
        SelectionSystem.getSquads().put(player, new ArrayList<>(List.of(new SelectionSystem.Squad(new ArrayList<>(members)))));
        // Puppet states are recorded for indices 3 and 5 over the same two members.
        PuppetStateHandler.updatePuppetSquadState(player, 3, members);
        PuppetStateHandler.updatePuppetSquadState(player, 5, members);

        SelectionSystem.saveSquads(world.resolve("squads.dat"));
        PuppetStateHandler.savePersistentStates(world.resolve("puppet_states.dat"));
        // Both stores are emptied so that the asserts below can only pass through the loaders.
        SelectionSystem.getSquads().clear();
        PuppetStateHandler.clearAllStates();

        SelectionSystem.loadSquads(world.resolve("squads.dat"));
        PuppetStateHandler.loadPersistentStates(world.resolve("puppet_states.dat"));
        assertEquals(members, SelectionSystem.getSquads().get(player).get(0).getEntityUUIDs());
        assertTrue(PuppetStateHandler.isPuppetInSquad(player, 3));
        assertTrue(PuppetStateHandler.isPuppetInSquad(player, 5));

        PuppetStateHandler.removePuppetFromSquad(player, 3);
        PuppetStateHandler.removePuppetFromSquad(player, 5);
        // Removing both recorded puppets leaves the player with no saved state.
        assertFalse(PuppetStateHandler.hasSavedState(player));
    }

    @Test
    void playerSettingsAreSanitizedAndSaved() throws Exception {
        Path file = world.resolve("player_settings.json");
        // With no file yet, a new player's formation reads as "none".
        PlayerSettingsManager.load(file);
        UUID player = UUID.randomUUID();
        assertEquals("none", PlayerSettingsManager.getSettings(player).getCurrentFormation());
        // An unknown formation is replaced by DEFAULT_FORMATION in both fields, even though "none"
        // was passed as the last non-none formation. The update also writes the file.
        PlayerSettingsManager.updateFormation(player, "no-such-formation", "none");
        assertTrue(Files.exists(file), "an update writes the file");
        assertEquals(FormationTypes.DEFAULT_FORMATION, PlayerSettingsManager.getSettings(player).getCurrentFormation());
        assertEquals(FormationTypes.DEFAULT_FORMATION, PlayerSettingsManager.getSettings(player).getLastNonNoneFormation());
        // Picks a formation that is neither "none" nor "tight"; orElseThrow fails the test if none
        // exists.
        String other = FormationTypes.getAll().stream().filter(f -> !f.equals("none") && !f.equals("tight")).findFirst().orElseThrow();
        PlayerSettingsManager.updateFormation(player, other, other);

        Files.writeString(world.resolve("other.json"), "[]");
        // A JSON array instead of an object replaces the loaded settings, so the player falls back
        // to "none" until the first file is loaded again.
        PlayerSettingsManager.load(world.resolve("other.json"));
        assertEquals("none", PlayerSettingsManager.getSettings(player).getCurrentFormation());
        PlayerSettingsManager.load(file);
        assertEquals(other, PlayerSettingsManager.getSettings(player).getCurrentFormation());
        assertEquals(other, PlayerSettingsManager.getSettings(player).getLastNonNoneFormation());
    }

    @Test
    void playerSettingsSkipABadEntryAndKeepAnUnreadableFile() throws Exception {
        Path file = world.resolve("player_settings.json");
        UUID player = UUID.randomUUID();
        // Of the three entries, one is a bare number and one has a null formation; only the third
        // player's "tight" entry is expected to load.
        Files.writeString(file, "{\"" + UUID.randomUUID() + "\": 5, \"" + UUID.randomUUID() + "\": {\"currentFormation\": null}, \""
                + player + "\": {\"currentFormation\": \"tight\"}}");
        PlayerSettingsManager.load(file);
        assertEquals("tight", PlayerSettingsManager.getSettings(player).getCurrentFormation());

        // The file is cut off mid-object; after loading it, an update must leave its text exactly
        // as written.
        Files.writeString(file, "{\"" + player + "\": {");
        PlayerSettingsManager.load(file);
        PlayerSettingsManager.updateFormation(player, "tight", "tight");
        assertEquals("{\"" + player + "\": {", Files.readString(file));
    }
}
