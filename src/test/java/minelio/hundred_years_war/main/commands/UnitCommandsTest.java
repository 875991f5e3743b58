/*
 * Tests the /hyw unit commands (summon, strategy, move, follow, stop_follow) and the militia's
 * pathfinding on a step with a hole in front of it. Most tests dispatch commands against this
 * instance's TestWorld. The move-order test instead runs MoveOrder through example.StartHost,
 * which builds its own world, registers the tick handler and returns where the units stopped as "x
 * y z" strings. The ground helper lays out a raised step and an optional hole; the path tests use
 * it, with and without an open trapdoor over the hole.
 */
package minelio.hundred_years_war.main.commands;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.handler.ModTickHandler;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/** The /hyw unit commands: summon with owner and strategy, strategy by selector, follow and stop; the move order and its path, around holes and open trapdoors. */
class UnitCommandsTest {
    private final TestWorld world = new TestWorld();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<String> messages = new ArrayList<>();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    UnitCommandsTest() {
        Commands.registerCommands(dispatcher);
    }

    /**
     * Every BaseCombatEntity now in the level, in the order getAllEntities gives, for asserting
     * counts and picking units.
     */
    private List<BaseCombatEntity> units() {
        return world.level.getAllEntities().stream()
                .filter(BaseCombatEntity.class::isInstance).map(BaseCombatEntity.class::cast).toList();
    }

    @Test
    void summonWithOwnerAndStrategyThenRetarget() throws Exception {
        ServerPlayer op = world.join("Op", true, messages);
        // This one command leaves exactly one unit in the level, owned by Op with the FREE_FIGHT
        // strategy.
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw summon militia 2 1 Op free_fight"));
        assertEquals(1, units().size());
        BaseCombatEntity militia = units().get(0);
        assertEquals(op.getUUID(), militia.getOwnerUUID());
        assertEquals(AttackStrategy.FREE_FIGHT, militia.getAttackStrategy());
        assertEquals(militia.blockPosition(), op.blockPosition(), "summoned where the source stands");

        // A bad strategy returns 0, and an unknown unit type spawns nothing, so the count below
        // stays at 1.
        assertEquals(0, TestWorld.run(dispatcher, op, "hyw summon militia 1 0 Op no_such_strategy"));
        TestWorld.run(dispatcher, op, "hyw summon no_such_unit");
        assertEquals(1, units().size(), "nothing summoned for bad input");

        // The strategy is set through an entity selector, and the same militia object shows the
        // change.
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw strategy @e[type=hundred_years_war:militia] default"));
        assertEquals(AttackStrategy.DEFAULT, militia.getAttackStrategy());
    }

    @Test
    void moveOrderWalksUnitsUpAStepToTheBlockLookedAt() throws Exception {
        // MoveOrder runs through StartHost, and its results come back as strings, which the
        // assertions below parse.
        List<String> arrived = example.StartHost.call(MoveOrder.class);
        assertEquals(2, arrived.size(), arrived.toString());
        for (String position : arrived) {
            String[] xyz = position.split(" ");
            // Y = 1 is the top of the stone laid at y = 0 for z >= 5, so each unit stands on the
            // raised ground.
            assertEquals(1.0D, Double.parseDouble(xyz[1]), 1.0E-6, "on the raised ground: " + position);
            // Within 1.5 blocks, horizontally, of (0.5, 7.5), the centre of column (0, 7).
            assertTrue(Math.hypot(Double.parseDouble(xyz[0]) - 0.5D, Double.parseDouble(xyz[2]) - 7.5D) < 1.5D, position);
        }
    }

    /**
     * Runs in the start's class loader (the move order's goal reads the unit's level through an
     * accessor mixin), with the start's server tick handler, which runs the units' path requests.
     */
    public static class MoveOrder implements Callable<List<String>> {
        static {
            // Registered once, when the class loads in the start's loader, so the server ticks
            // below run the units' path requests.
            NeoForge.EVENT_BUS.register(ModTickHandler.class);
        }

        @Override
        public List<String> call() throws Exception {
            ModRegistration.ensure();
            TestWorld world = new TestWorld();
            ground(world, false);
            ServerPlayer op = world.join("Op", true);
            // Pitch 5 tilts the view slightly downward from eye height, toward the step ahead
            // along +z.
            op.moveTo(0.5D, 0.0D, 0.5D, 0.0F, 5.0F); // looking at the raised ground at (0, 0, 7)
            CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
            Commands.registerCommands(dispatcher);
            // Two summons and then the move order go out one per tick over the first three ticks;
            // the remaining 97 ticks let the units walk.
            List<String> lines = List.of("hyw summon militia 1 0 Op", "hyw summon militia 1 0 Op", "hyw move @e[type=hundred_years_war:militia] false");
            for (int tick = 0; tick < 100; tick++) {
                if (tick < lines.size()) {
                    TestWorld.run(dispatcher, op, lines.get(tick));
                }
                // The supplier always answers true, so each server tick is treated as having time
                // to spare.
                world.server.tickServer(() -> true);
            }
            return world.level.getAllEntities().stream().filter(BaseCombatEntity.class::isInstance)
                    .map(unit -> unit.getX() + " " + unit.getY() + " " + unit.getZ()).toList();
        }
    }

    /** The ground, one block higher from z = 5 on; with a bottomless hole, across it at z = 2..3 but for the column x = 3. */
    static void ground(TestWorld world, boolean hole) {
        // The floor spans x -3..3 and z -3..12 before the step and the hole are cut.
        world.floor(-3, -3, 3, 12);
        for (int x = -3; x <= 3; x++) {
            for (int z = 2; z <= 12; z++) {
                if (z >= 5) {
                    // Raising y = 0 from z = 5 onward makes a one-block step up.
                    world.level.setBlockAndUpdate(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
                } else if (hole && z <= 3 && x < 3) {
                    for (int y = -4; y <= -1; y++) { // through the generated ground's four layers
                        world.level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
    }

    @Test
    void aUnitsPathGoesAroundAHoleAndUpAStep() {
        ground(world, true);
        assertPathAroundTheHole();
    }

    @Test
    void noPathCrossesAnOpenTrapdoor() {
        ground(world, true);
        // An open trapdoor gives the hole a block that does not work as a walkable floor.
        BlockState open = new TrapDoorBlock(BlockBehaviour.Properties.of()).defaultBlockState().setValue(TrapDoorBlock.OPEN, true);
        for (int z = 2; z <= 3; z++) { // a floor across the hole at x = 0, left open
            world.level.setBlockAndUpdate(new BlockPos(0, -1, z), open);
        }
        // The path must still avoid the hole, so the open trapdoor made no crossing.
        assertPathAroundTheHole();
    }

    /** A unit at the origin finds a path up the step that keeps off the hole's cells. */
    private void assertPathAroundTheHole() {
        BaseCombatEntity unit = HywEntityRegistry.MILITIA.get().create(world.level);
        unit.moveTo(0.5D, 0.0D, 0.5D, 0.0F, 0.0F);
        // The unit has to be in the level and ticked once before its navigation can plan a path.
        world.level.addFreshEntity(unit);
        world.level.tick(() -> true);
        // The target (0, 1, 7) is on top of the step, and accuracy 0 asks for that exact block.
        Path path = unit.getNavigation().createPath(new BlockPos(0, 1, 7), 0);
        assertTrue(path.canReach());
        for (int i = 0; i < path.getNodeCount(); i++) {
            BlockPos node = path.getNodePos(i);
            // Any node with z in 2..3 and x below 3 is over the hole; only x = 3 is allowed there.
            assertFalse(node.getZ() >= 2 && node.getZ() <= 3 && node.getX() < 3, "over the hole: " + node);
        }
    }

    @Test
    void followNeedsControlAndStopFollowClearsIt() throws Exception {
        ServerPlayer op = world.join("Op", true, messages);
        ServerPlayer other = world.join("Other", true);
        TestWorld.run(dispatcher, op, "hyw summon militia 1 0 Op");
        TestWorld.run(dispatcher, op, "hyw summon militia 1 0 Other");
        // The selector matches both militia, yet the result is 1, because only the unit Op owns
        // takes the order.
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw follow @e[type=hundred_years_war:militia] Other"),
                "only the unit the operator owns follows");
        // The unit is picked by owner, since units() gives no fixed order.
        BaseCombatEntity mine = units().stream().filter(u -> op.getUUID().equals(u.getOwnerUUID())).findFirst().orElseThrow();
        assertSame(other, mine.getActiveFollowTargetEntity());

        assertEquals(1, TestWorld.run(dispatcher, op, "hyw stop_follow @e[type=hundred_years_war:militia]"));
        assertNull(mine.getActiveFollowTargetEntity());
        // With no unit following anyone, a second stop returns 0.
        assertEquals(0, TestWorld.run(dispatcher, op, "hyw stop_follow @e[type=hundred_years_war:militia]"), "nothing left to stop");
    }
}
