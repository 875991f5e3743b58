/*
 * Exercises SupplyManager through its static API, whose sources, relations and config flag persist
 * between tests, so setUp rebuilds them every time. Each test places the players and units along
 * the x-axis, so distances can be read straight off the x-coordinates. It then calls
 * tryEstablishSupply or SupplyManager.tick and reads back the relation recorded for the unit. The
 * game time is set to the unit's search bucket before each search. The last test sends a range
 * packet through PacketLoop instead.
 */
package minelio.hundred_years_war.main.supply;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.BaseWorkerEntity;
import minelio.hundred_years_war.main.network.packets.SupplyRangeTogglePacket;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.supply.SupplyManager.SupplySourceType;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.RelationSystem.RelationType;

/** Supply: a unit is supplied by the nearest friendly source in range, never by an enemy's; unsupplied workers strike. */
class SupplyManagerTest {
    /**
     * A fresh directory per test, so the paths the loaders are pointed at in setUp have never been
     * written.
     */
    @TempDir
    Path dir;

    /**
     * JUnit builds a new instance for each test, so each test gets its own TestWorld and level.
     */
    private final TestWorld world = new TestWorld();
    private ServerPlayer alice;
    private ServerPlayer bob;

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @BeforeEach
    void setUp() {
        // ServerModConfig.INSTANCE is shared static state, so the flag is switched on before every
        // test.
        ServerModConfig.INSTANCE.enableSupplySystem = true;
        // Both loaders read the same never-written path, so relations and supply data start from
        // what an absent file gives.
        RelationSystem.loadRelations(dir.resolve("none.dat"));
        SupplyManager.loadData(dir.resolve("none.dat"));
        alice = world.join("Alice", false);
        bob = world.join("Bob", false);
        // Each player becomes a PLAYER source with capacity 2000 and holds 500 supply, so either
        // one could serve a unit when range and relations allow.
        for (ServerPlayer player : new ServerPlayer[] {alice, bob}) {
            SupplyManager.registerSupplySource(player.getUUID(), SupplySourceType.PLAYER, 2000.0);
            SupplyManager.getSupplySource(player.getUUID()).setSupplyValue(500.0);
        }
    }

    private BaseCombatEntity unitOf(ServerPlayer owner, double x) {
        BaseCombatEntity unit = HywEntityRegistry.MILITIA.get().create(world.level);
        unit.setOwnerUUID(owner.getUUID());
        unit.moveTo(x, 0, 0, 0f, 0f);
        world.level.addFreshEntity(unit);
        // a unit searches on the tick of its own bucket
        world.level.setGameTime(Math.floorMod(unit.getUUID().hashCode(), 20));
        return unit;
    }

    @Test
    void ownerSuppliesOwnUnitAndEnemiesNever() {
        // Bob is 5 blocks from the unit and Alice 60, so the nearest source is not the one
        // expected to win.
        bob.moveTo(5, 0, 0, 0f, 0f);
        alice.moveTo(60, 0, 0, 0f, 0f);
        BaseCombatEntity unit = unitOf(alice, 0);
        // The hostility is set only after the unit spawns, but it is in place before the search
        // runs.
        RelationSystem.setRelation(alice.getUUID(), bob.getUUID(), RelationType.HOSTILE);
        SupplyManager.tryEstablishSupply(unit, world.level);
        SupplyManager.SupplyRelation relation = SupplyManager.getEntityRelations().get(unit.getUUID());
        assertNotNull(relation);
        assertEquals(alice.getUUID(), relation.getSourceId(), "the nearer source is hostile");
        assertTrue(SupplyManager.hasActiveSupply(unit));
        assertTrue(SupplyManager.getSupplySource(alice.getUUID()).getSuppliedEntities().contains(unit.getUUID()));

        // Removing the source ends the unit's active supply without any further tick.
        SupplyManager.unregisterSupplySource(alice.getUUID());
        assertFalse(SupplyManager.hasActiveSupply(unit));
    }

    @Test
    void friendlyNearerSourceIsChosenAndOutOfRangeIsNot() {
        bob.moveTo(5, 0, 0, 0f, 0f);
        alice.moveTo(60, 0, 0, 0f, 0f);
        // Here the nearer source, Bob, is friendly to Alice, so he is chosen over Alice herself at
        // 60 blocks.
        RelationSystem.setRelation(bob.getUUID(), alice.getUUID(), RelationType.FRIENDLY);
        BaseCombatEntity unit = unitOf(alice, 0);
        SupplyManager.tryEstablishSupply(unit, world.level);
        assertEquals(bob.getUUID(), SupplyManager.getEntityRelations().get(unit.getUUID()).getSourceId());

        // The far unit at x=300 is 200 blocks from Alice at 500 and 295 from Bob at 5.
        alice.moveTo(500, 0, 0, 0f, 0f);
        BaseCombatEntity far = unitOf(alice, 300);
        SupplyManager.tryEstablishSupply(far, world.level);
        assertNull(SupplyManager.getEntityRelations().get(far.getUUID()), "no source within 100 blocks");
        assertFalse(SupplyManager.hasActiveSupply(far));
    }

    @Test
    void workersStrikeWithoutSupply() {
        // The worker's first tick finds Alice 500 blocks away and no relation for it, so it goes
        // on strike.
        alice.moveTo(500, 0, 0, 0f, 0f);
        BaseWorkerEntity worker = HywEntityRegistry.LUMBERJACK.get().create(world.level);
        worker.setOwnerUUID(alice.getUUID());
        worker.moveTo(0, 0, 0, 0f, 0f);
        world.level.addFreshEntity(worker);
        worker.tick();
        assertTrue(worker.isOnStrike(), "no source within reach");

        alice.moveTo(10, 0, 0, 0f, 0f);
        // The worker was not made by unitOf, so its own bucket time is set here before the search.
        world.level.setGameTime(Math.floorMod(worker.getUUID().hashCode(), 20));
        SupplyManager.tryEstablishSupply(worker, world.level);
        worker.tick();
        assertFalse(worker.isOnStrike());
    }

    @Test
    void onlyPlayersTheOwnerAllowsSetTheSupplyPointRange() {
        SupplyPointBlockEntity point = new SupplyPointBlockEntity(BlockPos.ZERO, ModBlocks.SUPPLY_POINT.get().defaultBlockState());
        world.level.setBlockEntity(point);
        point.setOwner(alice);
        // Both players stand 2 blocks from the point, so only the relation to the owner separates
        // Bob's refused packet from Alice's accepted one.
        alice.moveTo(2, 0, 0, 0f, 0f);
        bob.moveTo(-2, 0, 0, 0f, 0f);
        RelationSystem.setRelation(alice.getUUID(), bob.getUUID(), RelationType.HOSTILE);
        PacketLoop.reset();
        PacketLoop.sendToServer(new SupplyRangeTogglePacket(BlockPos.ZERO, 80, true), bob);
        // The refused packet leaves the range at DEFAULT_SUPPLY_RANGE rather than at 80.
        assertEquals(SupplyPointBlockEntity.DEFAULT_SUPPLY_RANGE, point.getSupplyRange(), "a hostile neighbour is refused");
        PacketLoop.sendToServer(new SupplyRangeTogglePacket(BlockPos.ZERO, 80, true), alice);
        assertEquals(80, point.getSupplyRange());
    }

    @Test
    void aPlayerWhoWalksAwayStopsSupplying() {
        alice.moveTo(5, 0, 0, 0f, 0f);
        // Bob is kept 505 blocks away so that Alice is the only candidate.
        bob.moveTo(-500, 0, 0, 0f, 0f);
        BaseCombatEntity unit = unitOf(alice, 0);
        SupplyManager.tryEstablishSupply(unit, world.level);
        assertEquals(alice.getUUID(), SupplyManager.getEntityRelations().get(unit.getUUID()).getSourceId());

        alice.moveTo(500, 0, 0, 0f, 0f);
        // A plain tick, with no new search, is enough to drop a relation whose source has moved
        // out of reach.
        SupplyManager.tick(world.level);
        assertNull(SupplyManager.getEntityRelations().get(unit.getUUID()), "the source is 500 blocks away");
    }
}
