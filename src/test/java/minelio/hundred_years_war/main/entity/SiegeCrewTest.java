package minelio.hundred_years_war.main.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.commands.Commands;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;
import minelio.hundred_years_war.main.entity.entities.siege.CannonEntity;

/**
 * Siege crews: an engineer beside a cannon boards it when ordered to follow it, or on its own in free fight.
 * Also the siege engines' own work: riders put down, volleys fired, ram orders ended.
 */
class SiegeCrewTest {
    private final TestWorld world = new TestWorld();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ServerPlayer op = world.join("Op", true);

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    private CannonEntity cannonWithEngineer(String engineerArgs) throws Exception {
        Commands.registerCommands(dispatcher);
        TestWorld.run(dispatcher, op, "hyw summon cannon");
        TestWorld.run(dispatcher, op, "hyw summon siege_engineer " + engineerArgs);
        return world.level.getAllEntities().stream().filter(CannonEntity.class::isInstance)
                .map(CannonEntity.class::cast).findFirst().orElseThrow();
    }

    private void tick() {
        for (int i = 0; i < 3; i++) {
            world.level.getAllEntities().forEach(e -> { if (!e.isPassenger()) e.tick(); });
        }
    }

    @Test
    void engineerOrderedToFollowACannonCrewsIt() throws Exception {
        CannonEntity cannon = cannonWithEngineer("1 Op");
        assertEquals(1, TestWorld.run(dispatcher, op,
                "hyw follow @e[type=hundred_years_war:siege_engineer] @e[type=hundred_years_war:cannon,limit=1]"));
        tick();
        BaseCombatEntity engineer = (BaseCombatEntity) cannon.getPassengers().get(0);
        assertNull(engineer.getActiveFollowTargetEntity(), "the order ends once aboard");
        assertEquals(op.getUUID(), cannon.getOwnerUUID());
    }

    @Test
    void freeFightingEngineerBoardsAFreeCannonUnordered() throws Exception {
        CannonEntity cannon = cannonWithEngineer("1 0 Op free_fight");
        tick();
        assertEquals(1, cannon.getPassengers().size());
    }

    @Test
    void ramOrderedAtABlockTooCostlyForOneHitDropsTheOrder() throws Exception {
        Commands.registerCommands(dispatcher);
        TestWorld.run(dispatcher, op, "hyw summon battering_ram 1 0 Op");
        BatteringRamEntity ram = world.level.getAllEntities().stream().filter(BatteringRamEntity.class::isInstance)
                .map(BatteringRamEntity.class::cast).findFirst().orElseThrow();
        Vec3 spot = ram.position().add(2, 0, 0);
        Block hard = new Block(BlockBehaviour.Properties.of().strength(40.0F, 1200.0F));
        world.level.setBlockAndUpdate(BlockPos.containing(spot), hard.defaultBlockState());
        ram.setPositionTarget(spot);
        ram.performPositionAttack(spot, 1.0F);
        assertFalse(ram.hasPositionTarget(), "a block no hit can afford ends the order");
    }
}
