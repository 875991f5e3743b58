/*
 * Puts a spawn point block and its block entity at the origin, then sends the same kind of config
 * packet from two players. From 200 blocks away, the max-active count stays at its starting value
 * of 5. From 2 blocks away, it becomes the 7 that was sent.
 */
package minelio.hundred_years_war.main.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.network.packets.SpawnPointConfigPacket;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;

/** A spawn point's settings, sent from its screen: taken from a player at the spawn point, not from one far off. */
class SpawnPointConfigPacketTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own world.
     */
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    /**
     * Every setting except the max-active count is fixed, so the assertions can read back that one
     * field.
     */
    private static SpawnPointConfigPacket.ConfigData maxActive(int maxActive) {
        return new SpawnPointConfigPacket.ConfigData(16.0, 0, 4.0, 2.0, 1, 10, 100, 200, 100, maxActive,
                false, false, false, false, false, false, 0.0, 0L, 0L, List.of());
    }

    @Test
    void onlyAPlayerAtTheSpawnPointChangesIt() {
        BlockState state = ModBlocks.SPAWN_POINT.get().defaultBlockState();
        // Flag 3 is Minecraft's block update flag, meaning neighbours are updated and clients are
        // sent the change.
        world.level.setBlock(BlockPos.ZERO, state, 3);
        // The block entity is built and attached by hand, so the test holds the exact instance
        // whose count it reads.
        SpawnPointBlockEntity spawnPoint = new SpawnPointBlockEntity(BlockPos.ZERO, state);
        world.level.setBlockEntity(spawnPoint);

        PacketLoop.reset();
        ServerPlayer farAway = world.join("FarAway", false);
        farAway.moveTo(200.5, 0, 0.5, 0f, 0f);
        PacketLoop.sendToServer(new SpawnPointConfigPacket(BlockPos.ZERO, maxActive(9)), farAway);
        // The count is still 5, the value the block entity had before any packet, which shows the
        // far player's request was dropped.
        assertEquals(5, spawnPoint.getMaxActiveEntities(), "sent from 200 blocks away");

        ServerPlayer builder = world.join("Builder", false);
        builder.moveTo(2.5, 0, 0.5, 0f, 0f);
        PacketLoop.sendToServer(new SpawnPointConfigPacket(BlockPos.ZERO, maxActive(7)), builder);
        assertEquals(7, spawnPoint.getMaxActiveEntities());
    }
}
