/*
 * Registers one operator-only server command, hyw_preheat, whose subcommands read and change the
 * chunk preheat settings held by HywChunkManager. Every handler talks only to that manager through
 * static getters and setters, so this class keeps no state of its own. The on/off handlers follow
 * one pattern: with no argument they read the current value, flip it, write it back and report it;
 * with a boolean argument they write that value directly. Each handler also returns a result that
 * tells the caller what happened. The budget subcommand forwards two range-checked integers, and
 * the status and stats subcommands only read and print.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.main.chunk.HywChunkManager;

/**
 * Holds only static members and is never instantiated here; register must run against the server's
 * dispatcher before hyw_preheat can be parsed.
 */
public class ChunkPreheatCommands {

    /**
     * Builds the whole command tree in one register call. Because the permission check sits on the
     * root literal, it gates every nested literal and argument beneath it, so no subcommand needs
     * its own requires clause.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hyw_preheat")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status")
                    .executes(context -> {
                        // Handlers with no arguments still go through the context to get the
                        // source, which is where chat feedback is sent.
                        CommandSourceStack source = context.getSource();
                        // Both flags are copied into locals before any message is built, so the
                        // three lines printed below describe one consistent snapshot even though
                        // the suppliers run later.
                        boolean enabled = HywChunkManager.isAutoPreheatEnabled();
                        boolean debugLogging = HywChunkManager.isPreheatDebugLoggingEnabled();

                        // Status lines pass false as the second sendSuccess argument, so they go
                        // only to the caller; the lines that change a setting pass true so the
                        // change is also reported to other operators and the log.
                        source.sendSuccess(() -> Component.literal("§6=== 区块预热系统状态 ==="), false);
                        source.sendSuccess(() -> Component.literal(String.format("§7自动预热: %s", enabled ? "§a启用" : "§c禁用")), false);
                        source.sendSuccess(() -> Component.literal(String.format("§7预热日志: %s", debugLogging ? "§a开启" : "§c关闭")), false);

                        // Always returns 1 because this branch only reads state and cannot fail
                        // once the permission check has passed.
                        return 1;
                    }))
                .then(Commands.literal("enable")
                    .executes(context -> {
                        // A bare enable with no argument is a toggle, not a forced on: if
                        // preheating is already enabled, running it turns preheating off.
                        CommandSourceStack source = context.getSource();
                        // The new value is computed from the current one before the setter runs,
                        // and that same local is used for the message and the return value, so all
                        // three agree even if the getter later returns something else.
                        boolean newValue = !HywChunkManager.isAutoPreheatEnabled();
                        // For example, with auto preheat currently true, newValue becomes false,
                        // the manager is set to false, the message shows the disabled wording, and
                        // the command returns 0.
                        HywChunkManager.setAutoPreheatEnabled(newValue);

                        source.sendSuccess(() -> Component.literal(String.format("§6区块预热系统已%s", newValue ? "§a启用" : "§c禁用")), true);
                        // The returned number is the Brigadier result, so callers that capture it,
                        // such as stored execute results, see 1 when the setting ends up on and 0
                        // when it ends up off, not a success or failure code.
                        return newValue ? 1 : 0;
                    })
                    .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            // BoolArgumentType parses only true or false; any other token is
                            // rejected during parsing, so this line never sees an invalid value.
                            boolean enabled = BoolArgumentType.getBool(context, "enabled");
                            HywChunkManager.setAutoPreheatEnabled(enabled);

                            source.sendSuccess(() -> Component.literal(String.format("§6区块预热系统已%s", enabled ? "§a启用" : "§c禁用")), true);
                            // Returns the value that was set, not a change flag: setting true when
                            // it was already true still returns 1.
                            return enabled ? 1 : 0;
                        })))
                .then(Commands.literal("budget")
                    .then(Commands.argument("ops_per_tick", IntegerArgumentType.integer(32, 4096))
                        .then(Commands.argument("chunks_per_tick", IntegerArgumentType.integer(1, 64))
                            .executes(context -> {
                                // This executes only exists on the chunks_per_tick node, so budget
                                // alone or budget with a single number is an incomplete command
                                // and never reaches the setter.
                                CommandSourceStack source = context.getSource();
                                // Brigadier has already enforced the declared bounds, 32 to 4096
                                // for operations and 1 to 64 for chunks, so a value such as 10 or
                                // 5000 is refused before this handler runs.
                                int opsPerTick = IntegerArgumentType.getInteger(context, "ops_per_tick");
                                int chunksPerTick = IntegerArgumentType.getInteger(context, "chunks_per_tick");

                                // Both budgets are always passed together in one call; there is no
                                // path that updates one without the other.
                                HywChunkManager.setPreheatBudgets(opsPerTick, chunksPerTick);

                                // The confirmation repeats the two accepted numbers, for example
                                // 256 operations and 8 chunks per tick, and is broadcast like
                                // other changes.
                                source.sendSuccess(() -> Component.literal(String.format("§a预热预算已更新: %d 操作/tick, %d 区块/tick", opsPerTick, chunksPerTick)), true);
                                // Always returns 1, since all input checking is done by the
                                // argument types before execution.
                                return 1;
                            }))))
                .then(Commands.literal("debug")
                    .then(Commands.literal("logging")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            // The debug logging toggle uses the same read, flip, write pattern as
                            // enable; its boolean child below sets the value directly instead.
                            boolean newValue = !HywChunkManager.isPreheatDebugLoggingEnabled();
                            HywChunkManager.setPreheatDebugLoggingEnabled(newValue);

                            source.sendSuccess(() -> Component.literal(String.format("§6预热日志输出已%s", newValue ? "§a开启" : "§c关闭")), true);
                            return newValue ? 1 : 0;
                        })
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(context -> {
                                CommandSourceStack source = context.getSource();
                                boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                HywChunkManager.setPreheatDebugLoggingEnabled(enabled);

                                source.sendSuccess(() -> Component.literal(String.format("§6预热日志输出已%s", enabled ? "§a开启" : "§c关闭")), true);
                                return enabled ? 1 : 0;
                            })))
                    .then(Commands.literal("skip_all")
                        .executes(context -> {
                            // skip_all is the master switch over the stage skip flags listed under
                            // stats.
                            CommandSourceStack source = context.getSource();
                            // The toggle keys off areAllStagesSkipped rather than a stored flag,
                            // so a partial state counts as off. For example, if only the light
                            // stage is skipped, the getter gives false, newValue becomes true, and
                            // setSkipAllStages(true) is called.
                            boolean newValue = !HywChunkManager.areAllStagesSkipped();
                            // What setSkipAllStages changes in the individual stage flags is
                            // decided by HywChunkManager; this handler only passes the computed
                            // boolean.
                            HywChunkManager.setSkipAllStages(newValue);
                            source.sendSuccess(() -> Component.literal(String.format("§6所有预热阶段调试跳过已%s", newValue ? "§a启用" : "§c禁用")), true);
                            return newValue ? 1 : 0;
                        })
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(context -> {
                                CommandSourceStack source = context.getSource();
                                boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                HywChunkManager.setSkipAllStages(enabled);
                                source.sendSuccess(() -> Component.literal(String.format("§6所有预热阶段调试跳过已%s", enabled ? "§a启用" : "§c禁用")), true);
                                return enabled ? 1 : 0;
                            })))
                    .then(Commands.literal("stats")
                        .executes(context -> {
                            // Reads only and changes nothing, so every line below is sent with
                            // false and goes only to the caller.
                            CommandSourceStack source = context.getSource();
                            source.sendSuccess(() -> Component.literal("§6=== 预热阶段跳过状态 ==="), false);
                            // Unlike status, these lines call the manager getters inside each
                            // supplier instead of snapshotting them into locals first, so each
                            // line reflects the state at the moment its supplier is evaluated.
                            source.sendSuccess(() -> Component.literal(String.format("§7Instant模式: %s", HywChunkManager.isInstantModeEnabled() ? "§a开启" : "§c关闭")), false);
                            // Each stage line goes through stageStatusComponent so the six stage
                            // rows share one layout and one skipped/runs wording.
                            source.sendSuccess(() -> stageStatusComponent("结构索引阶段", HywChunkManager.isSkipStructureStage()), false);
                            source.sendSuccess(() -> stageStatusComponent("高度采样阶段", HywChunkManager.isSkipHeightmapStage()), false);
                            source.sendSuccess(() -> stageStatusComponent("方块采样阶段", HywChunkManager.isSkipBlockSampleStage()), false);
                            source.sendSuccess(() -> stageStatusComponent("方块实体阶段", HywChunkManager.isSkipBlockEntityStage()), false);
                            source.sendSuccess(() -> stageStatusComponent("光照阶段", HywChunkManager.isSkipLightStage()), false);
                            source.sendSuccess(() -> stageStatusComponent("32级脉冲阶段", HywChunkManager.isSkipPulseStage()), false);
                            // Printed last as a summary, so a reader can compare it with the six
                            // per-stage rows above it.
                            source.sendSuccess(() -> Component.literal(String.format("§7全部跳过: %s", HywChunkManager.areAllStagesSkipped() ? "§a是" : "§c否")), false);
                            // Always returns 1 because this branch only reports state.
                            return 1;
                        }))
                    .then(Commands.literal("instant_mode")
                        .executes(context -> {
                            // Instant mode is toggled here and shown at the top of stats, but it
                            // is not one of the stage flags that skip_all or the stage rows cover.
                            CommandSourceStack source = context.getSource();
                            boolean newValue = !HywChunkManager.isInstantModeEnabled();
                            HywChunkManager.setInstantModeEnabled(newValue);
                            source.sendSuccess(() -> Component.literal(String.format("§6Instant模式已%s", newValue ? "§a开启" : "§c关闭")), true);
                            return newValue ? 1 : 0;
                        })
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(context -> {
                                CommandSourceStack source = context.getSource();
                                boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                HywChunkManager.setInstantModeEnabled(enabled);
                                source.sendSuccess(() -> Component.literal(String.format("§6Instant模式已%s", enabled ? "§a开启" : "§c关闭")), true);
                                return enabled ? 1 : 0;
                            })))
                    .then(Commands.literal("skip_struct")
                        .executes(context -> {
                            // Each of the six skip_ literals below repeats the toggle-or-set
                            // pattern for one stage, pairing one getter with its setter; a new
                            // stage needs a new pair here, a new stats row and possibly a change
                            // in areAllStagesSkipped.
                            CommandSourceStack source = context.getSource();
                            boolean newValue = !HywChunkManager.isSkipStructureStage();
                            HywChunkManager.setSkipStructureStage(newValue);
                            source.sendSuccess(() -> Component.literal(String.format("§6结构索引阶段调试跳过已%s", newValue ? "§a启用" : "§c禁用")), true);
                            return newValue ? 1 : 0;
                        })
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(context -> {
                                CommandSourceStack source = context.getSource();
                                boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                HywChunkManager.setSkipStructureStage(enabled);
                                source.sendSuccess(() -> Component.literal(String.format("§6结构索引阶段调试跳过已%s", enabled ? "§a启用" : "§c禁用")), true);
                                return enabled ? 1 : 0;
                            })))
                    .then(Commands.literal("skip_height")
                        .executes(context -> {
                            // The height sampling stage handler pairs isSkipHeightmapStage with
                            // setSkipHeightmapStage; the message text names the same stage that
                            // the stats row labels.
                            CommandSourceStack source = context.getSource();
                            boolean newValue = !HywChunkManager.isSkipHeightmapStage();
                            HywChunkManager.setSkipHeightmapStage(newValue);
                            source.sendSuccess(() -> Component.literal(String.format("§6高度采样阶段调试跳过已%s", newValue ? "§a启用" : "§c禁用")), true);
                            return newValue ? 1 : 0;
                        })
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(context -> {
                                CommandSourceStack source = context.getSource();
                                boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                HywChunkManager.setSkipHeightmapStage(enabled);
                                source.sendSuccess(() -> Component.literal(String.format("§6高度采样阶段调试跳过已%s", enabled ? "§a启用" : "§c禁用")), true);
                                return enabled ? 1 : 0;
                            })))
                    .then(Commands.literal("skip_blocks")
                        .executes(context -> {
                            // The block sampling stage toggle reads and writes the same flag that
                            // stats reports in its block sampling row.
                            CommandSourceStack source = context.getSource();
                            boolean newValue = !HywChunkManager.isSkipBlockSampleStage();
                            HywChunkManager.setSkipBlockSampleStage(newValue);
                            source.sendSuccess(() -> Component.literal(String.format("§6方块采样阶段调试跳过已%s", newValue ? "§a启用" : "§c禁用")), true);
                            return newValue ? 1 : 0;
                        })
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(context -> {
                                CommandSourceStack source = context.getSource();
                                boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                HywChunkManager.setSkipBlockSampleStage(enabled);
                                source.sendSuccess(() -> Component.literal(String.format("§6方块采样阶段调试跳过已%s", enabled ? "§a启用" : "§c禁用")), true);
                                return enabled ? 1 : 0;
                            })))
                    .then(Commands.literal("skip_block_entities")
                        .executes(context -> {
                            // The block entity stage toggle mirrors the other stage handlers, and
                            // its confirmation is broadcast with true.
                            CommandSourceStack source = context.getSource();
                            boolean newValue = !HywChunkManager.isSkipBlockEntityStage();
                            HywChunkManager.setSkipBlockEntityStage(newValue);
                            source.sendSuccess(() -> Component.literal(String.format("§6方块实体阶段调试跳过已%s", newValue ? "§a启用" : "§c禁用")), true);
                            return newValue ? 1 : 0;
                        })
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(context -> {
                                CommandSourceStack source = context.getSource();
                                boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                HywChunkManager.setSkipBlockEntityStage(enabled);
                                source.sendSuccess(() -> Component.literal(String.format("§6方块实体阶段调试跳过已%s", enabled ? "§a启用" : "§c禁用")), true);
                                return enabled ? 1 : 0;
                            })))
                    .then(Commands.literal("skip_light")
                        .executes(context -> {
                            // The light stage toggle mirrors the other stage handlers; it returns
                            // 1 when the stage ends up skipped and 0 when it will run.
                            CommandSourceStack source = context.getSource();
                            boolean newValue = !HywChunkManager.isSkipLightStage();
                            HywChunkManager.setSkipLightStage(newValue);
                            source.sendSuccess(() -> Component.literal(String.format("§6光照阶段调试跳过已%s", newValue ? "§a启用" : "§c禁用")), true);
                            return newValue ? 1 : 0;
                        })
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(context -> {
                                CommandSourceStack source = context.getSource();
                                boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                HywChunkManager.setSkipLightStage(enabled);
                                source.sendSuccess(() -> Component.literal(String.format("§6光照阶段调试跳过已%s", enabled ? "§a启用" : "§c禁用")), true);
                                return enabled ? 1 : 0;
                            })))
                    .then(Commands.literal("skip_pulse")
                        .executes(context -> {
                            // The pulse stage toggle is the last child of debug; the closing
                            // parentheses after its boolean branch also close debug, the root
                            // literal and the register call.
                            CommandSourceStack source = context.getSource();
                            boolean newValue = !HywChunkManager.isSkipPulseStage();
                            HywChunkManager.setSkipPulseStage(newValue);
                            source.sendSuccess(() -> Component.literal(String.format("§632级脉冲阶段调试跳过已%s", newValue ? "§a启用" : "§c禁用")), true);
                            return newValue ? 1 : 0;
                        })
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(context -> {
                                CommandSourceStack source = context.getSource();
                                boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                HywChunkManager.setSkipPulseStage(enabled);
                                source.sendSuccess(() -> Component.literal(String.format("§632级脉冲阶段调试跳过已%s", enabled ? "§a启用" : "§c禁用")), true);
                                return enabled ? 1 : 0;
                            })))));
    }

    /**
     * Produces one gray stats row from a label and a flag: a skipped stage shows the green skip
     * wording, any other stage shows the red runs wording.
     */
    private static Component stageStatusComponent(String stageName, boolean skipped) {
        // For example, a call with the light stage label and true gives the label, a colon and the
        // green skip text; with false the same label is followed by the red runs text.
        return Component.literal(String.format("§7%s: %s", stageName, skipped ? "§a跳过" : "§c执行"));
    }
}
