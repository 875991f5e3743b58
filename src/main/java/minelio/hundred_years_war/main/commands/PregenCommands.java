/*
 * Registers the operator-only /hyw_pregen command tree, which inspects and changes the structure
 * pregeneration manager and lists building tasks that hold persistent chunk tickets. Most
 * subcommands resolve the overworld, fetch its StructureGenManager, change or read one setting and
 * report back in chat. Flag subcommands take an optional boolean: given, it sets the flag;
 * omitted, the current value is flipped. The debug logging flag and the tick warning threshold are
 * set through static methods, while enabled, chunk_only and skip_cursor_move are set on the
 * per-level manager instance.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.generation.StructureGenManager;
import minelio.hundred_years_war.main.template.BuildingActionTask;
import minelio.hundred_years_war.main.template.BuildingActionTaskManager;
import minelio.hundred_years_war.main.template.BuildingTask;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

/**
 * Final with a private constructor, so it is used only through the static register method.
 */
public final class PregenCommands {

    private PregenCommands() {
    }

    /**
     * The permission check sits on the root literal, so every subcommand requires level 2;
     * persistent_tasks without a limit argument lists up to 200 entries.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hyw_pregen")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("stats")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            // Every handler that needs the overworld fails with 0 and a chat error
                            // when it cannot be obtained, before touching any manager.
                            ServerLevel level = source.getServer().overworld();
                            if (level == null) {
                                source.sendFailure(Component.literal("§c无法获取主世界实例"));
                                return 0;
                            }
                            StructureGenManager manager = StructureGenManager.get(level);
                            // Stats output goes only to the caller (false), not to other
                            // operators, as it changes nothing.
                            source.sendSuccess(() -> Component.literal("§6=== 预载系统状态 ==="), false);
                            source.sendSuccess(() -> Component.literal(manager.getStats()), false);
                            return 1;
                        }))
                .then(Commands.literal("persistent_tasks")
                        .executes(context -> listPersistentTasks(context.getSource(), 200))
                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 5000))
                                .executes(context -> listPersistentTasks(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "limit")
                                ))))
                .then(Commands.literal("enable")
                        .executes(context -> toggleEnabled(context.getSource(), true))
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> {
                                    // With an explicit false, enable behaves exactly like disable,
                                    // since both go through toggleEnabled.
                                    boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                    return toggleEnabled(context.getSource(), enabled);
                                })))
                .then(Commands.literal("disable")
                        .executes(context -> toggleEnabled(context.getSource(), false)))
                .then(Commands.literal("toggle")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            ServerLevel level = source.getServer().overworld();
                            if (level == null) {
                                source.sendFailure(Component.literal("§c无法获取主世界实例"));
                                return 0;
                            }
                            StructureGenManager manager = StructureGenManager.get(level);
                            // Reads the manager's current flag and stores the inverse; setEnabled
                            // also takes the level, unlike the other setters used here.
                            boolean newValue = !manager.isEnabled();
                            manager.setEnabled(level, newValue);
                            // Passing true broadcasts the change to other operators, as every
                            // state-changing subcommand here does.
                            source.sendSuccess(() -> Component.literal(
                                    String.format("§6预载系统已%s", newValue ? "启用" : "禁用")
                            ), true);
                            // The result mirrors the new state, so a successful switch to disabled
                            // returns 0, the same value as the missing-overworld failure.
                            return newValue ? 1 : 0;
                        }))
                .then(Commands.literal("debug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> {
                                    boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                    // Debug logging is a static switch on StructureGenManager, so
                                    // this path needs no overworld lookup.
                                    StructureGenManager.setDebugLoggingEnabled(enabled);
                                    context.getSource().sendSuccess(
                                            () -> Component.literal(String.format("§6预载Debug日志已%s", enabled ? "开启" : "关闭")),
                                            true
                                    );
                                    return enabled ? 1 : 0;
                                }))
                        .executes(context -> {
                            // Without an argument the static debug flag is flipped and the new
                            // value reported.
                            boolean next = !StructureGenManager.isDebugLoggingEnabled();
                            StructureGenManager.setDebugLoggingEnabled(next);
                            context.getSource().sendSuccess(
                                    () -> Component.literal(String.format("§6预载Debug日志已%s", next ? "开启" : "关闭")),
                                    true
                            );
                            return next ? 1 : 0;
                        }))
                .then(Commands.literal("chunk_only")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> {
                                    boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                    CommandSourceStack source = context.getSource();
                                    ServerLevel level = source.getServer().overworld();
                                    if (level == null) {
                                        source.sendFailure(Component.literal("§c无法获取主世界实例"));
                                        return 0;
                                    }

                                    StructureGenManager manager = StructureGenManager.get(level);
                                    // chunk_only lives on the manager instance, unlike the static
                                    // debug flag, so the overworld must be resolved first.
                                    manager.setDebugChunkOnly(enabled);
                                    source.sendSuccess(
                                            () -> Component.literal(String.format("§6预载仅加载区块已%s", enabled ? "开启" : "关闭")),
                                            true
                                    );
                                    return enabled ? 1 : 0;
                                }))
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            ServerLevel level = source.getServer().overworld();
                            if (level == null) {
                                source.sendFailure(Component.literal("§c无法获取主世界实例"));
                                return 0;
                            }

                            StructureGenManager manager = StructureGenManager.get(level);
                            // Reads and inverts the current chunk-only flag; the returned 1 or 0
                            // reflects the new value.
                            boolean next = !manager.isDebugChunkOnly();
                            manager.setDebugChunkOnly(next);
                            source.sendSuccess(
                                    () -> Component.literal(String.format("§6预载仅加载区块已%s", next ? "开启" : "关闭")),
                                    true
                            );
                            return next ? 1 : 0;
                        }))
                .then(Commands.literal("skip_cursor_move")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> {
                                    boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                    CommandSourceStack source = context.getSource();
                                    ServerLevel level = source.getServer().overworld();
                                    if (level == null) {
                                        source.sendFailure(Component.literal("§c无法获取主世界实例"));
                                        return 0;
                                    }

                                    StructureGenManager manager = StructureGenManager.get(level);
                                    // skip_cursor_move is another per-manager flag handled the
                                    // same way as chunk_only.
                                    manager.setDebugSkipCursorMove(enabled);
                                    source.sendSuccess(
                                            () -> Component.literal(String.format("§6预载跳过游标移动已%s", enabled ? "开启" : "关闭")),
                                            true
                                    );
                                    return enabled ? 1 : 0;
                                }))
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            ServerLevel level = source.getServer().overworld();
                            if (level == null) {
                                source.sendFailure(Component.literal("§c无法获取主世界实例"));
                                return 0;
                            }

                            StructureGenManager manager = StructureGenManager.get(level);
                            // Flips the current skip-cursor flag on the manager fetched above.
                            boolean next = !manager.isDebugSkipCursorMove();
                            manager.setDebugSkipCursorMove(next);
                            source.sendSuccess(
                                    () -> Component.literal(String.format("§6预载跳过游标移动已%s", next ? "开启" : "关闭")),
                                    true
                            );
                            return next ? 1 : 0;
                        }))
                .then(Commands.literal("tick_warn_ms")
                        .then(Commands.argument("ms", DoubleArgumentType.doubleArg(0.0D))
                                .executes(context -> {
                                    // The argument type rejects negatives, so the threshold is
                                    // always at least 0.0 with no upper bound.
                                    double ms = DoubleArgumentType.getDouble(context, "ms");
                                    StructureGenManager.setServerTickWarnThresholdMs(ms);
                                    // Locale.ROOT keeps a dot as the decimal separator; a value of
                                    // 12.5 prints as 12.50ms.
                                    context.getSource().sendSuccess(
                                            () -> Component.literal(String.format(java.util.Locale.ROOT, "§6预载Tick告警阈值已设置为 %.2fms", ms)),
                                            true
                                    );
                                    return 1;
                                }))
                        .executes(context -> {
                            // With no argument the threshold is only read, and the reply is sent
                            // to the caller alone.
                            double ms = StructureGenManager.getServerTickWarnThresholdMs();
                            context.getSource().sendSuccess(
                                    () -> Component.literal(String.format(java.util.Locale.ROOT, "§6当前预载Tick告警阈值: %.2fms", ms)),
                                    false
                            );
                            return 1;
                        }))
        );
    }

    /**
     * Shared by enable, enable <bool> and disable; returns 1 only when the new state is enabled.
     */
    private static int toggleEnabled(CommandSourceStack source, boolean enabled) {
        ServerLevel level = source.getServer().overworld();
        if (level == null) {
            source.sendFailure(Component.literal("§c无法获取主世界实例"));
            return 0;
        }

        StructureGenManager manager = StructureGenManager.get(level);
        manager.setEnabled(level, enabled);
        source.sendSuccess(() -> Component.literal(String.format("§6预载系统已%s", enabled ? "启用" : "禁用")), true);
        return enabled ? 1 : 0;
    }

    /**
     * Collects building tasks and action tasks that currently hold chunk tickets, sorts each list
     * by how many chunks it needs, and prints at most limit lines, building tasks first.
     */
    private static int listPersistentTasks(CommandSourceStack source, int limit) {
        ServerLevel level = source.getServer().overworld();
        if (level == null) {
            source.sendFailure(Component.literal("§c无法获取主世界实例"));
            return 0;
        }

        HywChunkManager chunkManager = HywChunkManager.get(level);
        // Both header counts fall back to -1 when no chunk manager exists, so the header still
        // prints.
        int persistentChunkCount = chunkManager != null ? chunkManager.getPersistentTicketChunkCount() : -1;
        int persistentRefTotal = chunkManager != null ? chunkManager.getPersistentTicketRefTotal() : -1;

        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        BuildingActionTaskManager actionTaskManager = BuildingActionTaskManager.get(level);
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);

        List<BuildingTask> buildingTasks = new ArrayList<>();
        // Iterates a snapshot of the active tasks, skipping null entries and tasks that are not
        // holding chunk tickets.
        for (BuildingTask task : taskManager.getActiveTasksSnapshot()) {
            if (task != null && task.isHoldingChunkTickets()) {
                buildingTasks.add(task);
            }
        }
        // Sorts largest chunk demand first, counting a null chunk list as 0; the explicit
        // parameter type lets reversed() compile on the chained comparator.
        buildingTasks.sort(Comparator.comparingInt((BuildingTask t) ->
                t.getRequiredChunks() != null ? t.getRequiredChunks().size() : 0
        ).reversed());

        List<BuildingActionTask> actionTasks = new ArrayList<>();
        for (BuildingActionTask task : actionTaskManager.getActiveTasksSnapshot()) {
            if (task != null && task.isHoldingChunkTickets()) {
                actionTasks.add(task);
            }
        }
        // Action tasks report their chunk count directly and are ordered the same way, largest
        // first.
        actionTasks.sort(Comparator.comparingInt(BuildingActionTask::getRequiredChunkCount).reversed());

        // Counts every matching task regardless of limit, so the footer can say how many were cut.
        int totalLines = buildingTasks.size() + actionTasks.size();
        source.sendSuccess(() -> Component.literal("§6=== 持久加载任务 ==="), false);
        source.sendSuccess(
                () -> Component.literal(String.format(
                        java.util.Locale.ROOT,
                        "持久票据: %d(%d) | BuildTask:%d | ActionTask:%d | limit:%d",
                        persistentChunkCount, persistentRefTotal,
                        buildingTasks.size(), actionTasks.size(), limit
                )),
                false
        );

        // One counter spans both loops, so the limit caps the combined output: with limit 5, 3
        // building tasks and 4 action tasks, all 3 building lines and 2 action lines print.
        int shown = 0;
        for (BuildingTask task : buildingTasks) {
            if (shown >= limit) break;
            net.minecraft.core.BlockPos center = task.getCenterPosition();
            int chunkCount = task.getRequiredChunks() != null ? task.getRequiredChunks().size() : 0;
            // Scales the progress to a whole percentage by rounding: 0.456 becomes 45.6 and prints
            // as 46%.
            int progressPercent = Math.round(task.getProgress() * 100.0f);
            String line = String.format(
                    java.util.Locale.ROOT,
                    "§e[BuildTask] pos:(%d,%d,%d) | template:%s | chunks:%d | progress:%d%% | player:%s | id:%s",
                    center.getX(), center.getY(), center.getZ(),
                    task.getTemplateId(), chunkCount, progressPercent,
                    task.getPlayerName(), task.getTaskId()
            );
            // The formatted line is an effectively final local, so the message supplier can
            // capture it.
            source.sendSuccess(() -> Component.literal(line), false);
            shown++;
        }

        for (BuildingActionTask task : actionTasks) {
            if (shown >= limit) break;
            // The action task stores only a building id; the registry supplies the entrance
            // position, or "unknown" when no building matches.
            PlacedBuilding building = registry.getBuilding(task.getBuildingId());
            String posStr;
            if (building != null) {
                net.minecraft.core.BlockPos pos = building.getEntrancePos();
                posStr = String.format(java.util.Locale.ROOT, "(%d,%d,%d)", pos.getX(), pos.getY(), pos.getZ());
            } else {
                posStr = "unknown";
            }
            // The action is printed by its enum constant name.
            String line = String.format(
                    java.util.Locale.ROOT,
                    "§b[ActionTask] pos:%s | action:%s | template:%s | chunks:%d | building:%s | id:%s",
                    posStr, task.getAction().name(), task.getTemplateId(),
                    task.getRequiredChunkCount(), task.getBuildingId(), task.getTaskId()
            );
            source.sendSuccess(() -> Component.literal(line), false);
            shown++;
        }

        // Prints a footer only when the limit hid something; in the limit 5 example, 7 total minus
        // 5 shown leaves 2.
        if (totalLines > shown) {
            int remaining = totalLines - shown;
            source.sendSuccess(
                    () -> Component.literal(String.format(
                            java.util.Locale.ROOT,
                            "§7... 还有 %d 条未显示，使用 /hyw_pregen persistent_tasks <limit> 查看更多",
                            remaining
                    )),
                    false
            );
        }

        // Returns 1 once the header is sent, even when no task is holding tickets.
        return 1;
    }
}
