/*
 * Registers the permission-level-2 `/hyw_gen` command tree, which inspects and tunes the structure
 * generation system through `StructureGenManager`. Subcommands that touch per-level state look up
 * the overworld first and stop with a failure message and result 0 when it is null. The `debug`
 * and `tick_warn_ms` subcommands instead use static settings and need no level. The `enable`,
 * `disable` and `toggle` subcommands all go through `toggleEnabled`, which updates the saved
 * config and then the overworld manager. The `persistent_tasks` subcommand collects building and
 * action tasks that hold chunk tickets, sorts each group by chunk count and prints them up to a
 * shared limit.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.generation.StructureGenManager;
import minelio.hundred_years_war.main.template.BuildingActionTask;
import minelio.hundred_years_war.main.template.BuildingActionTaskManager;
import minelio.hundred_years_war.main.template.BuildingTask;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

/**
 * 生成命令组
 * 包含结构生成相关的管理指令
 */
public final class GenCommands {

    private GenCommands() {
        // 工具类，禁止实例化
    }

    /**
     * Builds the whole tree in one register call, and the permission check on the root literal
     * guards every child. Subcommands with an optional argument attach an executes both to the
     * literal and to the argument node, so the bare form flips or reads a value while the argument
     * form sets it. The `persistent_tasks` subcommand lists up to 200 lines by default, or the
     * given limit, which is bounded to 1..5000.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                net.minecraft.commands.Commands.literal("hyw_gen")
                        .requires(source -> source.hasPermission(2))
                        .then(net.minecraft.commands.Commands.literal("stats")
                                .executes(context -> {
                                    CommandSourceStack source = context.getSource();
                                    // Stats are only ever read from the overworld's manager,
                                    // whichever dimension the command source is in.
                                    ServerLevel level = source.getServer().overworld();
                                    if (level == null) {
                                        source.sendFailure(Component.literal("§c无法获取主世界实例"));
                                        return 0;
                                    }
                                    StructureGenManager manager = StructureGenManager.get(level);
                                    source.sendSuccess(() -> Component.literal("§6=== 结构生成系统状态 ==="), false);
                                    // `getStats` supplies the whole report body; both lines are
                                    // sent with broadcast false, so only the caller sees them.
                                    source.sendSuccess(() -> Component.literal(manager.getStats()), false);
                                    return 1;
                                }))
                        .then(net.minecraft.commands.Commands.literal("persistent_tasks")
                                .executes(context ->
                                        listPersistentTasks(context.getSource(), 200))
                                .then(net.minecraft.commands.Commands.argument("limit", IntegerArgumentType.integer(1, 5000))
                                        .executes(context ->
                                                listPersistentTasks(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "limit")
                                                ))))
                        .then(net.minecraft.commands.Commands.literal("enable")
                                .executes(context -> toggleEnabled(context.getSource(), true))
                                .then(net.minecraft.commands.Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(context -> {
                                            // An explicit value makes `enable false` behave
                                            // exactly like `disable`.
                                            boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                            return toggleEnabled(context.getSource(), enabled);
                                        })))
                        .then(net.minecraft.commands.Commands.literal("disable")
                                .executes(context -> toggleEnabled(context.getSource(), false)))
                        .then(net.minecraft.commands.Commands.literal("toggle")
                                .executes(context -> {
                                    CommandSourceStack source = context.getSource();
                                    // The flip reads the overworld manager's own state, as stats
                                    // reports it; the config flag may say otherwise on a new world.
                                    ServerLevel level = source.getServer().overworld();
                                    // When the overworld is null the value becomes true, but
                                    // `toggleEnabled` then hits the same null check, reports the
                                    // failure and returns 0, so nothing is changed.
                                    boolean newValue = level == null || !StructureGenManager.get(level).isEnabled();
                                    return toggleEnabled(source, newValue);
                                }))
                        .then(net.minecraft.commands.Commands.literal("debug")
                                .then(net.minecraft.commands.Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(context -> {
                                            boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                            // This flag is static on `StructureGenManager` rather
                                            // than held by the overworld manager, which is why
                                            // this branch needs no level lookup.
                                            StructureGenManager.setDebugLoggingEnabled(enabled);
                                            // Broadcast is true here, so other operators are told
                                            // of the change as well as the caller.
                                            context.getSource().sendSuccess(() -> Component.literal(String.format(
                                                    "§6预载Debug日志已%s",
                                                    enabled ? "开启" : "关闭"
                                            )), true);
                                            // The result encodes the new state rather than
                                            // success: 1 when logging is now on and 0 when it is
                                            // now off.
                                            return enabled ? 1 : 0;
                                        }))
                                .executes(context -> {
                                    // The bare form flips the current static flag, so repeated
                                    // calls alternate on and off.
                                    boolean next = !StructureGenManager.isDebugLoggingEnabled();
                                    StructureGenManager.setDebugLoggingEnabled(next);
                                    context.getSource().sendSuccess(() -> Component.literal(String.format(
                                            "§6预载Debug日志已%s",
                                            next ? "开启" : "关闭"
                                    )), true);
                                    return next ? 1 : 0;
                                }))
                        .then(net.minecraft.commands.Commands.literal("chunk_only")
                                .then(net.minecraft.commands.Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(context -> {
                                            // Unlike the debug logging flag, chunk-only mode is
                                            // set on the overworld manager instance, so the level
                                            // must be resolved first.
                                            boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                            CommandSourceStack source = context.getSource();
                                            ServerLevel level = source.getServer().overworld();
                                            if (level == null) {
                                                source.sendFailure(Component.literal("§c无法获取主世界实例"));
                                                return 0;
                                            }
                                            StructureGenManager manager = StructureGenManager.get(level);
                                            manager.setDebugChunkOnly(enabled);
                                            source.sendSuccess(() -> Component.literal(String.format(
                                                    "§6预载仅加载区块已%s",
                                                    enabled ? "开启" : "关闭"
                                            )), true);
                                            // As elsewhere, 0 here means the mode was switched
                                            // off, not that the command failed.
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
                                    // Reads the manager's current value and writes its inverse; it
                                    // is the same level-checked path as the argument form.
                                    boolean next = !manager.isDebugChunkOnly();
                                    manager.setDebugChunkOnly(next);
                                    source.sendSuccess(() -> Component.literal(String.format(
                                            "§6预载仅加载区块已%s",
                                            next ? "开启" : "关闭"
                                    )), true);
                                    return next ? 1 : 0;
                                }))
                        .then(net.minecraft.commands.Commands.literal("skip_cursor_move")
                                .then(net.minecraft.commands.Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(context -> {
                                            // Same pattern as `chunk_only`: a per-manager flag on
                                            // the overworld, settable explicitly or flipped by the
                                            // bare form.
                                            boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                            CommandSourceStack source = context.getSource();
                                            ServerLevel level = source.getServer().overworld();
                                            if (level == null) {
                                                source.sendFailure(Component.literal("§c无法获取主世界实例"));
                                                return 0;
                                            }
                                            StructureGenManager manager = StructureGenManager.get(level);
                                            manager.setDebugSkipCursorMove(enabled);
                                            source.sendSuccess(() -> Component.literal(String.format(
                                                    "§6预载跳过游标移动已%s",
                                                    enabled ? "开启" : "关闭"
                                            )), true);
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
                                    // Flipping reads `isDebugSkipCursorMove` from the same manager
                                    // it writes to, so the toggle is relative to that manager's
                                    // state.
                                    boolean next = !manager.isDebugSkipCursorMove();
                                    manager.setDebugSkipCursorMove(next);
                                    source.sendSuccess(() -> Component.literal(String.format(
                                            "§6预载跳过游标移动已%s",
                                            next ? "开启" : "关闭"
                                    )), true);
                                    return next ? 1 : 0;
                                }))
                        .then(net.minecraft.commands.Commands.literal("tick_warn_ms")
                                .then(net.minecraft.commands.Commands.argument("ms", DoubleArgumentType.doubleArg(0.0))
                                        .executes(context -> {
                                            // The argument type rejects negatives, but there is no
                                            // upper bound; the value goes straight to a static
                                            // setter.
                                            double ms = DoubleArgumentType.getDouble(context, "ms");
                                            StructureGenManager.setServerTickWarnThresholdMs(ms);
                                            // `Locale.ROOT` keeps the decimal point a dot
                                            // regardless of server locale, so 12.5 is shown as
                                            // 12.50ms.
                                            context.getSource().sendSuccess(() -> Component.literal(String.format(
                                                    Locale.ROOT,
                                                    "§6预载Tick告警阈值已设置为 %.2fms",
                                                    ms
                                            )), true);
                                            return 1;
                                        }))
                                .executes(context -> {
                                    // The bare form only reads the threshold, so it replies with
                                    // broadcast false and changes nothing.
                                    double ms = StructureGenManager.getServerTickWarnThresholdMs();
                                    context.getSource().sendSuccess(() -> Component.literal(String.format(
                                            Locale.ROOT,
                                            "§6当前预载Tick告警阈值: %.2fms",
                                            ms
                                    )), false);
                                    return 1;
                                }))
        );
    }

    /**
     * Shared by `enable`, `disable` and `toggle`. A null overworld returns before anything is
     * written, so the config and the manager stay in step. Because the result is 1 for enabled and
     * 0 for disabled, a successful disable returns the same value as a failure.
     */
    private static int toggleEnabled(CommandSourceStack source, boolean enabled) {
        ServerLevel level = source.getServer().overworld();
        if (level == null) {
            source.sendFailure(Component.literal("§c无法获取主世界实例"));
            return 0;
        }

        StructureGenManager manager = StructureGenManager.get(level);
        // The config field is written and saved before the manager is told, so the chosen state is
        // kept in the saved config as well as applied to the running overworld manager.
        ServerModConfig.INSTANCE.enableNearStructureGeneration = enabled;
        ServerModConfig.save();
        // The level is passed along with the flag, so the manager can act on the overworld when
        // switching state.
        manager.setEnabled(level, enabled);

        source.sendSuccess(() -> Component.literal(String.format(
                "§6结构生成系统已%s", enabled ? "启用" : "禁用"
        )), true);

        return enabled ? 1 : 0;
    }

    /**
     * Gathers the tasks that keep chunks force-loaded and prints a summary plus one line per task.
     * Building tasks come first and action tasks after, all under one shared limit.
     */
    private static int listPersistentTasks(CommandSourceStack source, int limit) {
        ServerLevel level = source.getServer().overworld();
        if (level == null) {
            source.sendFailure(Component.literal("§c无法获取主世界实例"));
            return 0;
        }

        HywChunkManager chunkManager = HywChunkManager.get(level);
        // -1 in the header marks a missing chunk manager, keeping it distinct from a real count of
        // zero chunks or references.
        int persistentChunkCount = chunkManager != null ? chunkManager.getPersistentTicketChunkCount() : -1;
        int persistentRefTotal = chunkManager != null ? chunkManager.getPersistentTicketRefTotal() : -1;

        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        BuildingActionTaskManager actionTaskManager = BuildingActionTaskManager.get(level);
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);

        // Only tasks currently holding chunk tickets are kept; null entries in the snapshot are
        // skipped rather than failing the command.
        List<minelio.hundred_years_war.main.template.BuildingTask> buildingTasks = new ArrayList<>();
        for (minelio.hundred_years_war.main.template.BuildingTask task : taskManager.getActiveTasksSnapshot()) {
            if (task == null || !task.isHoldingChunkTickets()) {
                continue;
            }
            buildingTasks.add(task);
        }
        // Sorts descending by required chunk count, with a null chunk list counted as 0. For
        // example, tasks needing 9, 25 and 4 chunks print in the order 25, 9, 4.
        buildingTasks.sort(Comparator.comparingInt((minelio.hundred_years_war.main.template.BuildingTask task) ->
                task.getRequiredChunks() != null ? task.getRequiredChunks().size() : 0
        ).reversed());

        List<BuildingActionTask> actionTasks = new ArrayList<>();
        for (BuildingActionTask task : actionTaskManager.getActiveTasksSnapshot()) {
            if (task == null || !task.isHoldingChunkTickets()) {
                continue;
            }
            actionTasks.add(task);
        }
        // Action tasks get the same descending order, using their own `getRequiredChunkCount`.
        actionTasks.sort(Comparator.comparingInt(BuildingActionTask::getRequiredChunkCount).reversed());

        // This counts every qualifying task before the limit applies; the remainder line at the
        // end relies on it.
        int totalLines = buildingTasks.size() + actionTasks.size();
        source.sendSuccess(() -> Component.literal("§6=== 持久加载任务 ==="), false);
        // The header reports the full counts of both groups whatever the limit is, so the totals
        // stay visible even when lines are cut.
        source.sendSuccess(() -> Component.literal(String.format(
                Locale.ROOT,
                "持久票据: %d(%d) | BuildTask:%d | ActionTask:%d | limit:%d",
                persistentChunkCount,
                persistentRefTotal,
                buildingTasks.size(),
                actionTasks.size(),
                limit
        )), false);

        // One counter spans both loops, so building tasks fill the limit first. With limit 200,
        // 150 building tasks and 80 action tasks, all 150 building lines and 50 action lines
        // print, leaving 30 unshown.
        int shown = 0;
        for (minelio.hundred_years_war.main.template.BuildingTask task : buildingTasks) {
            if (shown >= limit) {
                break;
            }
            BlockPos center = task.getCenterPosition();
            int chunkCount = task.getRequiredChunks() != null ? task.getRequiredChunks().size() : 0;
            // Progress is scaled to a percentage and rounded, so 0.456 is shown as 46%.
            int progressPercent = Math.round(task.getProgress() * 100F);
            String line = String.format(
                    Locale.ROOT,
                    "§e[BuildTask] pos:(%d,%d,%d) | template:%s | chunks:%d | progress:%d%% | player:%s | id:%s",
                    center.getX(),
                    center.getY(),
                    center.getZ(),
                    task.getTemplateId(),
                    chunkCount,
                    progressPercent,
                    task.getPlayerName(),
                    task.getTaskId()
            );
            // `line` is a fresh local on each pass, so each supplier captures its own text.
            source.sendSuccess(() -> Component.literal(line), false);
            shown++;
        }

        for (BuildingActionTask task : actionTasks) {
            if (shown >= limit) {
                break;
            }
            // Action tasks carry only a building id; the position comes from that building's
            // entrance in the registry, or reads "unknown" when the id is not registered.
            PlacedBuilding building = registry.getBuilding(task.getBuildingId());
            String posStr;
            if (building != null) {
                BlockPos pos = building.getEntrancePos();
                posStr = String.format(Locale.ROOT, "(%d,%d,%d)", pos.getX(), pos.getY(), pos.getZ());
            } else {
                posStr = "unknown";
            }
            String line = String.format(
                    Locale.ROOT,
                    "§b[ActionTask] pos:%s | action:%s | template:%s | chunks:%d | building:%s | id:%s",
                    posStr,
                    task.getAction().name(),
                    task.getTemplateId(),
                    task.getRequiredChunkCount(),
                    task.getBuildingId(),
                    task.getTaskId()
            );
            source.sendSuccess(() -> Component.literal(line), false);
            shown++;
        }

        // The remainder line appears only when the limit actually cut lines, and it points to the
        // limit argument for seeing more.
        if (totalLines > shown) {
            int remaining = totalLines - shown;
            source.sendSuccess(() -> Component.literal(String.format(
                    Locale.ROOT,
                    "§7... 还有 %d 条未显示，使用 /hyw_gen persistent_tasks <limit> 查看更多",
                    remaining
            )), false);
        }

        // Returns 1 even when no task holds tickets; an empty result still prints the header with
        // zero counts.
        return 1;
    }
}
