/*
 * Tests the relation store directly, with no world: relations between ids, damage counting with
 * its step-down immunity and 30-second reset, teams, and the save file. The store is global.
 * Before each test it is loaded from a file that does not exist, which leaves it empty; the tests
 * rely on that and on fresh random ids. Relations are one-way, except hostility, which setRelation
 * applies in both directions.
 */
package minelio.hundred_years_war.main.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import minelio.hundred_years_war.main.utils.RelationSystem.RelationType;

/** Teams and relations: the relation rules, teams, hit counting with its immunity, and the save file. */
class RelationSystemTest {
    @TempDir
    Path dir;

    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    private final UUID c = UUID.randomUUID();

    @BeforeEach
    void reset() {
        RelationSystem.loadRelations(dir.resolve("none.dat"));
    }

    @Test
    void hostileIsMutualFriendlyIsOneWayNeutralIsRemoved() {
        // An id's relation to itself comes back as CONTROL.
        assertEquals(RelationType.CONTROL, RelationSystem.getRelation(a, a));
        RelationSystem.setRelation(a, b, RelationType.FRIENDLY);
        assertEquals(RelationType.FRIENDLY, RelationSystem.getRelation(a, b));
        assertEquals(RelationType.NEUTRAL, RelationSystem.getRelation(b, a));
        assertFalse(RelationSystem.hasMutualRelation(a, b));

        RelationSystem.setRelation(a, c, RelationType.HOSTILE);
        // A HOSTILE relation set from a to c is also read from c's side, unlike the FRIENDLY
        // relation above.
        assertEquals(RelationType.HOSTILE, RelationSystem.getRelation(c, a));
        assertTrue(RelationSystem.hasMutualRelation(a, c, RelationType.HOSTILE));

        // Setting NEUTRAL removes the stored entry instead of keeping it, so getAllRelations no
        // longer lists b, while c stays.
        RelationSystem.setRelation(a, b, RelationType.NEUTRAL);
        assertTrue(RelationSystem.getAllRelations(a).containsKey(c));
        assertFalse(RelationSystem.getAllRelations(a).containsKey(b));
        assertEquals(1, RelationSystem.getRelationsByType(a, RelationType.HOSTILE).size());
    }

    @Test
    void stepDownFromHostileGivesImmunityUntilHostileAgain() {
        RelationSystem.setRelation(a, b, RelationType.HOSTILE);
        // recordDamage returns the running hit count from attacker b to victim a: 1, then 2.
        assertEquals(1, RelationSystem.recordDamage(b, a));
        assertEquals(2, RelationSystem.recordDamage(b, a));

        // a steps down: damage from b to a is not counted for 30 s
        RelationSystem.setRelation(a, b, RelationType.NEUTRAL);
        assertEquals(0, RelationSystem.recordDamage(b, a));
        // other direction is not covered
        assertEquals(1, RelationSystem.recordDamage(a, b));

        // hostile again cancels the immunity
        RelationSystem.setRelation(b, a, RelationType.HOSTILE);
        // Once b is hostile again, the count continues from 2 to 3, so the hits counted before the
        // immunity were kept.
        assertEquals(3, RelationSystem.recordDamage(b, a));
    }

    @Test
    void hitCountStartsAgainAfterThirtySeconds() {
        assertEquals(1, RelationSystem.recordDamage(b, a));
        assertEquals(2, RelationSystem.recordDamage(b, a));
        // Moves the last hit 31 seconds back, past the 30-second window, so the next hit counts as
        // 1 again.
        RelationSystem.getDamageRecord(b, a).setLastDamageTime(System.currentTimeMillis() - 31_000);
        assertEquals(1, RelationSystem.recordDamage(b, a));
    }

    @Test
    void unreadableSaveIsNotOverwritten() throws Exception {
        Path file = dir.resolve("relations.dat");
        Files.writeString(file, "not nbt");
        // Loading a file that is not NBT leaves it untouched. The later save refuses with an
        // IOException instead of overwriting it, so the unreadable data is not lost.
        RelationSystem.loadRelations(file);
        RelationSystem.setRelation(a, b, RelationType.FRIENDLY);
        assertThrows(IOException.class, () -> RelationSystem.saveRelations(file));
        assertEquals("not nbt", Files.readString(file));
    }

    @Test
    void teamJoinLeaveAndDisband() {
        TeamRelationData team = RelationSystem.createTeam("Red", a);
        UUID teamId = team.getUUID();
        // The relation is set on the team's id like on any other id, before b joins.
        RelationSystem.setRelation(teamId, c, RelationType.HOSTILE);

        assertTrue(RelationSystem.joinTeam(b, teamId, TeamRelationData.MemberType.MEMBER));
        // Joining makes the owner and the new member FRIENDLY in both directions.
        assertEquals(RelationType.FRIENDLY, RelationSystem.getRelation(a, b));
        assertEquals(RelationType.FRIENDLY, RelationSystem.getRelation(b, a));
        // the team's relations pass to the new member
        assertEquals(RelationType.HOSTILE, RelationSystem.getRelation(b, c));
        assertEquals(teamId, RelationSystem.getPlayerTeamUUID(b));
        assertEquals(RelationType.FRIENDLY, RelationSystem.getPlayerRelationWithTeam(b, teamId));

        // the owner leaving hands the team to the remaining member
        assertTrue(RelationSystem.leaveTeam(a, teamId));
        assertFalse(team.isMember(a));
        assertEquals(TeamRelationData.MemberType.OWNER, team.getMemberType(b));
        assertEquals(RelationType.NEUTRAL, RelationSystem.getRelation(a, teamId));

        assertFalse(RelationSystem.disbandTeam(teamId, a), "only the owner disbands");
        // Joining a team id that does not exist fails.
        assertFalse(RelationSystem.joinTeam(c, UUID.randomUUID(), TeamRelationData.MemberType.MEMBER));
        assertTrue(RelationSystem.disbandTeam(teamId, b));
        assertNull(RelationSystem.getTeamRelationData(teamId));
        // Disbanding removes the team's data and also every relation other ids held toward the
        // team id.
        assertFalse(RelationSystem.getAllRelations(c).containsKey(teamId));
        assertTrue(RelationSystem.getPlayerTeams(b).isEmpty());
    }

    @Test
    void saveAndLoadRestoreTeamsRelationsAndImmunity() throws Exception {
        RelationSystem.getOrCreatePlayerRelationData(a, "Alice");
        TeamRelationData team = RelationSystem.createTeam("Blue", a);
        team.addApplication(c);
        RelationSystem.setRelation(a, b, RelationType.HOSTILE);
        // Hostile, then neutral, from a: a steps down, so b keeps its hostile view of a and b's
        // hits on a fall under the immunity. Both effects are checked after reloading.
        RelationSystem.setRelation(a, b, RelationType.NEUTRAL);
        RelationSystem.setRelation(a, c, RelationType.FRIENDLY);
        Path file = dir.resolve("relations.dat");
        RelationSystem.saveRelations(file);
        assertTrue(Files.size(file) > 0);

        // Loading the missing file empties the store, which proves that the values read afterwards
        // come from the saved file.
        RelationSystem.loadRelations(dir.resolve("none.dat"));
        assertEquals(RelationType.NEUTRAL, RelationSystem.getRelation(a, c));

        RelationSystem.loadRelations(file);
        assertEquals(RelationType.FRIENDLY, RelationSystem.getRelation(a, c));
        assertEquals(RelationType.NEUTRAL, RelationSystem.getRelation(a, b));
        assertEquals(RelationType.HOSTILE, RelationSystem.getRelation(b, a), "b never stepped down");
        TeamRelationData loaded = RelationSystem.getTeamRelationData(team.getUUID());
        assertNotNull(loaded);
        assertEquals("Blue", loaded.getTeamName());
        assertEquals(TeamRelationData.MemberType.OWNER, loaded.getMemberType(a));
        assertTrue(loaded.hasApplication(c));
        assertEquals("Alice", ((PlayerRelationData) RelationSystem.getRelationData(a)).getPlayerName());
        assertEquals(0, RelationSystem.recordDamage(b, a), "immunity survives a restart");
    }
}
