/*
 * Checks the server-side relation rules on units. Each test starts from a store emptied by loading
 * a missing file, plus two joined players who each own a militia unit through its owner id.
 * Relations are set between the players' ids and read back through the units, so a unit answers
 * with its owner's relations. Hostility from either side makes the units enemies, friendship
 * counts in one direction only, and control must be granted by the unit's owner.
 */
package minelio.hundred_years_war.main.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.RelationSystem.RelationType;

/** Teams and relations on units: who is an enemy, who is protected from friendly fire, who may command. */
class ServerRelationHelperTest {
    @TempDir
    Path dir;

    private final TestWorld world = new TestWorld();
    private ServerPlayer alice;
    private ServerPlayer bob;
    private BaseCombatEntity aliceUnit;
    private BaseCombatEntity bobUnit;

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @BeforeEach
    void setUp() {
        RelationSystem.loadRelations(dir.resolve("none.dat"));
        alice = world.join("Alice", false);
        bob = world.join("Bob", false);
        aliceUnit = unit(alice);
        bobUnit = unit(bob);
    }

    /**
     * The unit is created from the registry but never added to the level; only its owner id is
     * set.
     */
    private BaseCombatEntity unit(ServerPlayer owner) {
        BaseCombatEntity unit = HywEntityRegistry.MILITIA.get().create(world.level);
        unit.setOwnerUUID(owner.getUUID());
        return unit;
    }

    @Test
    void ownUnitsAreProtectedAndControlled() {
        BaseCombatEntity second = unit(alice);
        assertTrue(ServerRelationHelper.isRelationProtected(aliceUnit, second));
        assertFalse(ServerRelationHelper.isEnemyRelation(aliceUnit, second));
        assertTrue(ServerRelationHelper.hasControlOver(alice, aliceUnit));
        assertFalse(ServerRelationHelper.hasControlOver(alice, bobUnit));
        assertFalse(ServerRelationHelper.hasControlOver(alice, alice), "a player is not a unit");
    }

    @Test
    void hostilityFromEitherSideBeatsFriendship() {
        assertFalse(ServerRelationHelper.isEnemyRelation(aliceUnit, bobUnit), "neutral by default");
        assertTrue(ServerRelationHelper.isNeutralRelation(aliceUnit, bobUnit));

        RelationSystem.setRelation(alice.getUUID(), bob.getUUID(), RelationType.FRIENDLY);
        assertTrue(ServerRelationHelper.isRelationProtected(aliceUnit, bobUnit));
        assertTrue(ServerRelationHelper.isFriendlyRelation(aliceUnit, bobUnit));
        assertFalse(ServerRelationHelper.isFriendlyRelation(bobUnit, aliceUnit), "friendship is one way");

        RelationSystem.setRelation(bob.getUUID(), alice.getUUID(), RelationType.HOSTILE);
        assertTrue(ServerRelationHelper.isEnemyRelation(aliceUnit, bobUnit));
        // Bob's hostility toward Alice overrides Alice's friendship toward Bob, so the pair is no
        // longer protected.
        assertFalse(ServerRelationHelper.isRelationProtected(aliceUnit, bobUnit));
    }

    @Test
    void controlGrantedByOwnerLetsAnotherPlayerCommand() {
        // Bob grants Alice CONTROL, so Alice may command Bob's unit; the reverse grant was never
        // made.
        RelationSystem.setRelation(bob.getUUID(), alice.getUUID(), RelationType.CONTROL);
        assertTrue(ServerRelationHelper.hasControlOver(alice, bobUnit));
        assertFalse(ServerRelationHelper.hasControlOver(bob, aliceUnit), "only the owner's grant counts");
        // The same grant also makes the control check true between Alice's unit and Bob's unit.
        assertTrue(ServerRelationHelper.isControlRelation(aliceUnit, bobUnit));
    }
}
