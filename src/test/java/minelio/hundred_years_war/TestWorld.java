package minelio.hundred_years_war;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** A stand-in server with its overworld, as the start builds it, and players that record what they are told. */
public final class TestWorld {
    public final MinecraftServer server;
    public final ServerLevel level;

    public TestWorld() {
        this(null);
    }

    /** On the given world folder (as the start's --world gives it), or on a new temporary one when null. */
    public TestWorld(Path worldFolder) {
        // Registers the packet table on every construction, before the server exists.
        minelio.hundred_years_war.main.network.ServerPacketHandler.register();
        try {
            // The temporary folder is never deleted.
            server = new MinecraftServer(worldFolder != null ? worldFolder : Files.createTempDirectory("hyw-test-world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Uses seed 0.
        level = new ServerLevel(server, Level.OVERWORLD, server.registryAccess(), 0L);
        server.addLevel(level);
    }

    /** Stone at y -1 over the area, the ground units stand and walk on. */
    public void floor(int minX, int minZ, int maxX, int maxZ) {
        // Both bounds are inclusive: floor(0, 0, 2, 2) places 9 blocks. A min greater than its max
        // places none.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                level.setBlockAndUpdate(new net.minecraft.core.BlockPos(x, -1, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
            }
        }
    }

    /** A player online in the overworld; an operator when {@code op}. Its messages land in {@code messages}. */
    public ServerPlayer join(String name, boolean op, List<String> messages) {
        // The UUID depends only on the name, so two joins named "Alice" get the same UUID.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op) {
            server.getPlayerList().op(profile);
        }
        ServerPlayer player = new ServerPlayer(server, level, profile);
        // Set before the player is placed, so messages sent on join are captured too.
        player.setMessageSink((message, overlay) -> messages.add(describe(message)));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public ServerPlayer join(String name, boolean op) {
        // Messages are collected into a list nobody keeps.
        return join(name, op, new ArrayList<>());
    }

    /** Runs one command line (no slash) as the player through the dispatcher; returns its result. */
    public static int run(CommandDispatcher<CommandSourceStack> dispatcher, ServerPlayer player, String line) throws CommandSyntaxException {
        return dispatcher.execute(line, player.createCommandSourceStack());
    }

    /** Waits for work the mod hands to other threads, running the server's queued tasks meanwhile as its ticks would. */
    public <T> T await(java.util.concurrent.CompletableFuture<T> future) throws Exception {
        // After 10 seconds the loop stops; get then waits one more second and throws
        // TimeoutException, or ExecutionException if the work failed.
        long end = System.currentTimeMillis() + 10_000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            server.runAllTasks();
            // A short sleep between task runs keeps the loop from spinning.
            Thread.sleep(2);
        }
        return future.get(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The translation key of a message when it has one, its text otherwise. */
    public static String describe(Component message) {
        // A translation key comes first, so assertions do not depend on the language.
        if (message.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t) {
            return t.getKey();
        }
        // For empty text with children, only the first sibling is described, recursively.
        if (message.getString().isEmpty() && !message.getSiblings().isEmpty()) {
            return describe(message.getSiblings().get(0));
        }
        return message.getString();
    }
}
