/*
 * Registers the operator-only /hyw_chunk_test command tree, whose subcommands report on, switch,
 * clear, release and reset the chunk-load test system. Each handler fetches the
 * ChunkLoadTestManager for the source's level via ChunkLoadTestManager.get(level) and sends chat
 * feedback. The on/off state is read and written through static methods on ChunkLoadTestManager,
 * with no level argument. Chunk release, record clearing and reset go through the level's manager
 * instance.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import minelio.hundred_years_war.main.chunk.ChunkLoadTestManager;

public class ChunkLoadTestCommands {
    /**
     * Expected to be called once with the server's dispatcher; requires(hasPermission(2)) applies
     * to the root literal, so every subcommand under it needs permission level 2.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(net.minecraft.commands.Commands.literal("hyw_chunk_test")
                .requires(source -> source.hasPermission(2))

                .then(net.minecraft.commands.Commands.literal("stats")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            ServerLevel level = source.getLevel();
                            ChunkLoadTestManager manager = ChunkLoadTestManager.get(level);

                            // The false flag keeps these lines to the caller only, while
                            // state-changing subcommands pass true so the feedback is also
                            // broadcast to other operators.
                            source.sendSuccess(() -> Component.literal("§6=== 区块加载测试系统状态 ==="), false);
                            source.sendSuccess(() -> Component.literal(manager.getStats()), false);

                            return 1;
                        })
                )

                .then(net.minecraft.commands.Commands.literal("enable")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            ServerLevel level = source.getLevel();
                            ChunkLoadTestManager manager = ChunkLoadTestManager.get(level);

                            // With no argument, "enable" toggles: if the system is currently on,
                            // newValue is false, so one command both turns it off and releases
                            // chunks.
                            boolean newValue = !ChunkLoadTestManager.isTestEnabled();

                            // Release runs before the flag is cleared, so releaseAllChunks is
                            // called while the manager still reports the system as enabled.
                            if (!newValue) {
                                manager.releaseAllChunks();
                            }

                            ChunkLoadTestManager.setTestEnabled(newValue);

                            source.sendSuccess(() -> Component.literal(
                                    String.format("§6区块加载测试系统已%s", newValue ? "启用" : "禁用")), true);

                            if (!newValue) {
                                source.sendSuccess(() -> Component.literal("§7已自动释放所有测试区块"), false);
                            }

                            // The command result is 1 after switching on and 0 after switching
                            // off, so the result reflects the new state rather than success.
                            return newValue ? 1 : 0;
                        })
                        .then(net.minecraft.commands.Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> {
                                    CommandSourceStack source = context.getSource();
                                    ServerLevel level = source.getLevel();
                                    ChunkLoadTestManager manager = ChunkLoadTestManager.get(level);
                                    // Explicit form: "enable false" turns the system off even
                                    // though the literal is named enable; setting the value it
                                    // already has is allowed and still releases chunks when false.
                                    boolean enabled = BoolArgumentType.getBool(context, "enabled");

                                    if (!enabled) {
                                        manager.releaseAllChunks();
                                    }

                                    ChunkLoadTestManager.setTestEnabled(enabled);

                                    source.sendSuccess(() -> Component.literal(
                                            String.format("§6区块加载测试系统已%s", enabled ? "启用" : "禁用")), true);

                                    if (!enabled) {
                                        source.sendSuccess(() -> Component.literal("§7已自动释放所有测试区块"), false);
                                    }

                                    // Mirrors the toggle branch's result: 1 when on, 0 when off.
                                    return enabled ? 1 : 0;
                                })
                        )
                )

                .then(net.minecraft.commands.Commands.literal("clear")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            ServerLevel level = source.getLevel();
                            ChunkLoadTestManager manager = ChunkLoadTestManager.get(level);

                            // Clears stored test records only; loaded chunks and the enabled flag
                            // are left alone, unlike reset below.
                            manager.clearRecords();

                            source.sendSuccess(() -> Component.literal("§a已清除所有测试记录"), true);

                            return 1;
                        })
                )

                .then(net.minecraft.commands.Commands.literal("release")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            ServerLevel level = source.getLevel();
                            ChunkLoadTestManager manager = ChunkLoadTestManager.get(level);

                            // Releases chunks without changing the enabled flag, so the system
                            // stays in whatever state it was.
                            manager.releaseAllChunks();

                            source.sendSuccess(() -> Component.literal("§a已释放所有测试区块的票据"), true);
                            // Releasing the test tickets does not force an unload; other tickets
                            // such as player presence can keep the chunks loaded, which this line
                            // tells the user.
                            source.sendSuccess(() -> Component.literal("§7注意：区块可能因为玩家或其他系统而保持加载状态"), false);

                            return 1;
                        })
                )

                .then(net.minecraft.commands.Commands.literal("reset")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            ServerLevel level = source.getLevel();
                            ChunkLoadTestManager manager = ChunkLoadTestManager.get(level);

                            // Whatever reset() clears is decided by the manager; this handler only
                            // reports success and always returns 1.
                            manager.reset();

                            source.sendSuccess(() -> Component.literal("§a测试系统已完全重置"), true);

                            return 1;
                        })
                )
        );
    }
}
