/*
 * Drives siege engines and their crews through the mod's "hyw" commands, then checks the resulting
 * entity state. Each test registers the commands on its own dispatcher before running any of them,
 * and summons entities with the operator "Op" as the command source. It then finds each entity
 * again by scanning the level for the first of the wanted class. Crew tests advance the world with
 * the local tick helper so boarding can happen. The ribauldequin and ram tests call attack methods
 * directly, then count bullet entities or read the ram's target flag.
 */
package minelio.hundred_years_war.main.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.commands.Commands;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;
import minelio.hundred_years_war.main.entity.entities.siege.CannonEntity;
import minelio.hundred_years_war.main.entity.entities.siege.RibauldequinEntity;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;

/**
 * Siege crews: an engineer beside a cannon boards it when ordered to follow it, or on its own in free fight.
 * Also the siege engines' own work: riders put down, volleys fired, ram orders ended.
 */
class SiegeCrewTest {
    /**
     * JUnit creates one instance per test method, so each test gets a fresh world and no entities
     * leak between tests.
     */
    private final TestWorld world = new TestWorld();
    /**
     * Stays empty until Commands.registerCommands is called on it, so running a command before
     * that fails to parse.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * The true flag is the one the staff test uses to tell operators from plain players.
     */
    private final ServerPlayer op = world.join("Op", true);

    /**
     * Runs once before any test, so the mod's entity types exist before the first summon.
     */
    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    /**
     * Registers the commands, summons a cannon, then summons an engineer with the given arguments.
     * It returns the first cannon found and leaves the caller to reach the engineer through the
     * cannon's passengers; orElseThrow fails the test if no cannon appeared.
     */
    private CannonEntity cannonWithEngineer(String engineerArgs) throws Exception {
        Commands.registerCommands(dispatcher);
        TestWorld.run(dispatcher, op, "hyw summon cannon");
        TestWorld.run(dispatcher, op, "hyw summon siege_engineer " + engineerArgs);
        return world.level.getAllEntities().stream().filter(CannonEntity.class::isInstance)
                .map(CannonEntity.class::cast).findFirst().orElseThrow();
    }

    /**
     * Passengers are skipped, so once the engineer boards the cannon it is no longer ticked on its
     * own. Three passes give the order time to turn into boarding.
     */
    private void tick() {
        for (int i = 0; i < 3; i++) {
            world.level.getAllEntities().forEach(e -> { if (!e.isPassenger()) e.tick(); });
        }
    }

    @Test
    void engineerOrderedToFollowACannonCrewsIt() throws Exception {
        CannonEntity cannon = cannonWithEngineer("1 Op");
        // The follow command must report a result of exactly 1.
        assertEquals(1, TestWorld.run(dispatcher, op,
                "hyw follow @e[type=hundred_years_war:siege_engineer] @e[type=hundred_years_war:cannon,limit=1]"));
        tick();
        // get(0) throws if nothing boarded, so an engineer that never mounts fails here rather
        // than at the assertions below.
        BaseCombatEntity engineer = (BaseCombatEntity) cannon.getPassengers().get(0);
        assertNull(engineer.getActiveFollowTargetEntity(), "the order ends once aboard");
        assertEquals(op.getUUID(), cannon.getOwnerUUID());
    }

    @Test
    void freeFightingEngineerBoardsAFreeCannonUnordered() throws Exception {
        // No follow command runs here; with free_fight the engineer has to choose the cannon by
        // itself within the three passes.
        CannonEntity cannon = cannonWithEngineer("1 0 Op free_fight");
        tick();
        assertEquals(1, cannon.getPassengers().size());
    }

    @Test
    void towerRiderDismountingOverRaisedGroundLandsOnTopOfIt() throws Exception {
        // Fills a 17 by 17 stone pad from y 0 to y 3, so the top surface of the ground is at y 4.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                for (int y = 0; y <= 3; y++) {
                    world.level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
                }
            }
        }
        Commands.registerCommands(dispatcher);
        TestWorld.run(dispatcher, op, "hyw summon siege_tower 1 0 Op");
        TestWorld.run(dispatcher, op, "hyw summon militia 1 0 Op");
        SiegeTowerEntity tower = world.level.getAllEntities().stream().filter(SiegeTowerEntity.class::isInstance)
                .map(SiegeTowerEntity.class::cast).findFirst().orElseThrow();
        MilitiaEntity rider = world.level.getAllEntities().stream().filter(MilitiaEntity.class::isInstance)
                .map(MilitiaEntity.class::cast).findFirst().orElseThrow();
        // startRiding must succeed first; otherwise stopRiding would have nothing to end, and the
        // check would only test the spawn height.
        assertTrue(rider.startRiding(tower));
        rider.stopRiding();
        // The blocks at y 3 have their top at 4.0, so any lower value puts the rider inside the
        // stone.
        assertEquals(4.0, rider.getY(), "on top of the raised ground, not inside it");
    }

    private RibauldequinEntity ribauldequin() throws Exception {
        Commands.registerCommands(dispatcher);
        TestWorld.run(dispatcher, op, "hyw summon ribauldequin 1 0 Op");
        return world.level.getAllEntities().stream().filter(RibauldequinEntity.class::isInstance)
                .map(RibauldequinEntity.class::cast).findFirst().orElseThrow();
    }

    /**
     * Bullets are never cleared between shots, so tests compare the count before and after firing.
     */
    private long bullets() {
        return world.level.getAllEntities().stream().filter(BulletEntity.class::isInstance).count();
    }

    @Test
    void ribauldequinFiresAVolleyWithoutATarget() throws Exception {
        // A null target: the gun must fire even when it has nothing to aim at.
        ribauldequin().performRangedAttack(null, 1.0F);
        // One bullet right after the call means only the first barrel fires at once; the rest of
        // the volley is left to later ticks, which the next test relies on.
        assertEquals(1, bullets(), "the first barrel fires at once");
    }

    @Test
    void ribauldequinSavedMidVolleyFiresAgainAfterLoading() throws Exception {
        RibauldequinEntity gun = ribauldequin();
        gun.performRangedAttack(null, 1.0F);
        // Saves the mid-volley state and reads it into a new entity of the same type. That entity
        // is never added to the level, so any new bullets can only come from its own ticks.
        CompoundTag saved = new CompoundTag();
        gun.addAdditionalSaveData(saved);
        RibauldequinEntity loaded = (RibauldequinEntity) gun.getType().create(world.level);
        loaded.readAdditionalSaveData(saved);
        // Counted after the reload, so only bullets fired by the loaded gun add to the total.
        long before = bullets();
        // Twenty direct ticks give the restored volley time to reach its next shot.
        for (int i = 0; i < 20; i++) {
            loaded.tick();
        }
        assertTrue(bullets() > before, "the volley goes on after loading");
    }

    @Test
    void ramOrderedAtABlockTooCostlyForOneHitDropsTheOrder() throws Exception {
        Commands.registerCommands(dispatcher);
        TestWorld.run(dispatcher, op, "hyw summon battering_ram 1 0 Op");
        BatteringRamEntity ram = world.level.getAllEntities().stream().filter(BatteringRamEntity.class::isInstance)
                .map(BatteringRamEntity.class::cast).findFirst().orElseThrow();
        // Two blocks along +x from the ram, at the same height.
        Vec3 spot = ram.position().add(2, 0, 0);
        // Hardness 40 and blast resistance 1200, so that no single ram hit can pay the cost of
        // breaking the block.
        Block hard = new Block(BlockBehaviour.Properties.of().strength(40.0F, 1200.0F));
        world.level.setBlockAndUpdate(BlockPos.containing(spot), hard.defaultBlockState());
        // The target is set first, so the assertion shows that performPositionAttack cleared it,
        // not that it was never set.
        ram.setPositionTarget(spot);
        ram.performPositionAttack(spot, 1.0F);
        assertFalse(ram.hasPositionTarget(), "a block no hit can afford ends the order");
    }
}
