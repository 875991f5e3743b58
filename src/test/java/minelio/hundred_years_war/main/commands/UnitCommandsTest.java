package minelio.hundred_years_war.main.commands;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;

/** The /hyw unit commands: summon with owner and strategy, strategy by selector, follow and stop. */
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

    private List<BaseCombatEntity> units() {
        return world.level.getAllEntities().stream()
                .filter(BaseCombatEntity.class::isInstance).map(BaseCombatEntity.class::cast).toList();
    }

    @Test
    void summonWithOwnerAndStrategyThenRetarget() throws Exception {
        ServerPlayer op = world.join("Op", true, messages);
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw summon militia 2 1 Op free_fight"));
        assertEquals(1, units().size());
        BaseCombatEntity militia = units().get(0);
        assertEquals(op.getUUID(), militia.getOwnerUUID());
        assertEquals(AttackStrategy.FREE_FIGHT, militia.getAttackStrategy());
        assertEquals(militia.blockPosition(), op.blockPosition(), "summoned where the source stands");

        assertEquals(0, TestWorld.run(dispatcher, op, "hyw summon militia 1 0 Op no_such_strategy"));
        TestWorld.run(dispatcher, op, "hyw summon no_such_unit");
        assertEquals(1, units().size(), "nothing summoned for bad input");

        assertEquals(1, TestWorld.run(dispatcher, op, "hyw strategy @e[type=hundred_years_war:militia] default"));
        assertEquals(AttackStrategy.DEFAULT, militia.getAttackStrategy());
    }

    @Test
    void followNeedsControlAndStopFollowClearsIt() throws Exception {
        ServerPlayer op = world.join("Op", true, messages);
        ServerPlayer other = world.join("Other", true);
        TestWorld.run(dispatcher, op, "hyw summon militia 1 0 Op");
        TestWorld.run(dispatcher, op, "hyw summon militia 1 0 Other");
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw follow @e[type=hundred_years_war:militia] Other"),
                "only the unit the operator owns follows");
        BaseCombatEntity mine = units().stream().filter(u -> op.getUUID().equals(u.getOwnerUUID())).findFirst().orElseThrow();
        assertSame(other, mine.getActiveFollowTargetEntity());

        assertEquals(1, TestWorld.run(dispatcher, op, "hyw stop_follow @e[type=hundred_years_war:militia]"));
        assertNull(mine.getActiveFollowTargetEntity());
        assertEquals(0, TestWorld.run(dispatcher, op, "hyw stop_follow @e[type=hundred_years_war:militia]"), "nothing left to stop");
    }
}
