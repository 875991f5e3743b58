/*
 * Tests the /hyw relation subcommands as run by Alice against Bob, with both players online. Each
 * command's effect is checked in RelationSystem's static store, and its feedback is checked as the
 * translation keys captured in messages. Only Alice's feedback is recorded, because she issues
 * every command.
 */
package minelio.hundred_years_war.main.commands;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.RelationSystem.RelationType;

/** /hyw relation set|get|list, run by a player against another player online. */
class PlayerRelationCommandsTest {
    @TempDir
    java.nio.file.Path dir;

    private final TestWorld world = new TestWorld();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<String> messages = new ArrayList<>();
    private ServerPlayer alice;
    private ServerPlayer bob;

    @BeforeEach
    void setUp() {
        // Points the static relation store at a file that was never written in this test's own
        // temp directory, so relations set in other tests do not carry over.
        RelationSystem.loadRelations(dir.resolve("none.dat"));
        PlayerRelationCommands.register(dispatcher);
        // Passing the list makes TestWorld record this player's feedback, and the assertions below
        // compare translation keys rather than rendered text.
        alice = world.join("Alice", false, messages);
        bob = world.join("Bob", false);
    }

    @Test
    void setThenGetAndList() throws Exception {
        assertEquals(1, TestWorld.run(dispatcher, alice, "hyw relation set Bob hostile"));
        assertEquals(RelationType.HOSTILE, RelationSystem.getRelation(alice.getUUID(), bob.getUUID()));
        assertEquals("relation.set.success", messages.get(0));

        // Cleared between commands so that each assertion sees only the lines from one command.
        messages.clear();
        TestWorld.run(dispatcher, alice, "hyw relation get Bob");
        // A get reports three lines in this order: Alice's view of Bob, Bob's view of Alice, and
        // the mutual result.
        assertEquals(List.of("relation.get.result.my", "relation.get.result.their", "relation.get.result.mutual"), messages);

        messages.clear();
        TestWorld.run(dispatcher, alice, "hyw relation list hostile");
        // After Alice alone sets hostile, the list shows a header and then one entry of the mutual
        // kind.
        assertEquals(List.of("relation.list.type.header", "relation.list.type.entry.mutual"), messages);

        messages.clear();
        TestWorld.run(dispatcher, alice, "hyw relation list friendly");
        assertEquals(List.of("relation.list.type.empty"), messages);
    }

    @Test
    void badTypeAndSelfAreRefused() throws Exception {
        // An unknown type still parses as a word; the command itself rejects it, returning 0 with
        // an error key instead of throwing.
        assertEquals(0, TestWorld.run(dispatcher, alice, "hyw relation set Bob enemy"));
        assertEquals(List.of("relation.error.invalid_type"), messages);
        messages.clear();
        TestWorld.run(dispatcher, alice, "hyw relation set Alice friendly");
        assertEquals(List.of("relation.error.self"), messages);
        // Neither refused command leaves any stored relation behind.
        assertTrue(RelationSystem.getAllRelations(alice.getUUID()).isEmpty());
    }
}
