/*
 * Registers the operator-only /hyw_structure command tree and turns each branch into a static
 * handler that reads or resets structure generation, simulation, region and chunk visibility
 * state. Read-only branches (stats, regions, sim list, status queries) take per-level or
 * per-server managers through their static get methods and report counts or capped listings as
 * translatable chat lines. Mutating branches (hidden_chunks toggle/clear, timings on/off, attempts
 * on/off) change that shared manager state in place. Locate is the one asynchronous branch: it
 * starts a search and reports the outcome later on the server thread. Handlers return 1 on success
 * and 0 after sending a failure message.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.debug.StructureDebugExportService;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.generation.StructurePositionGenerationRegistry;
import minelio.hundred_years_war.main.generation.StructurePositionGenerationState;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.generation.materialization.StructureMaterializationManager;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.TemplateManager;

/**
 * Static holder for the command tree and its handlers, with no instance state; every handler reads
 * from or writes to managers looked up per call.
 */
public final class StructureCommands {
    /**
     * Caps the entries printed by the regions and sim list branches. With 25 records, 10 entry
     * lines are sent, followed by one "more" line carrying 15.
     */
    private static final int MAX_DISPLAY_LINES = 10;

    /**
     * Private so the class cannot be instantiated.
     */
    private StructureCommands() {
    }

    /**
     * Builds the whole tree in one dispatcher.register call, so the permission check set here
     * covers every subcommand. The export handler is reachable both as "debug export" and as the
     * flat "debug_export" literal. "hidden_chunks toggle" runs with or without a column argument;
     * the bare form passes null and falls back to the player's chunk.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 applies to the root literal, so a source below it cannot run or see
        // any branch.
        dispatcher.register(Commands.literal("hyw_structure")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("stats")
                        .executes(context -> executeStats(context.getSource())))
                .then(Commands.literal("regions")
                        .executes(context -> executeRegions(context.getSource())))
                .then(Commands.literal("locate")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        TemplateManager.getInstance().getAllTemplateIds().stream().sorted(),
                                        builder
                                ))
                                .executes(context -> executeLocate(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "id")
                                ))))
                .then(Commands.literal("sim")
                        .then(Commands.literal("list")
                                .executes(context -> executeSimList(context.getSource()))))
                .then(Commands.literal("debug")
                        .then(Commands.literal("export")
                                .executes(context -> executeDebugExport(context.getSource())))
                        .then(Commands.literal("timings")
                                .then(Commands.literal("on")
                                        .executes(context -> executeSetFlowTimings(context.getSource(), true)))
                                .then(Commands.literal("off")
                                        .executes(context -> executeSetFlowTimings(context.getSource(), false)))
                                .then(Commands.literal("status")
                                        .executes(context -> executeFlowTimingsStatus(context.getSource()))))
                        .then(Commands.literal("attempts")
                                .then(Commands.literal("on")
                                        .executes(context -> executeStructureAttemptDebug(context.getSource(), true)))
                                .then(Commands.literal("off")
                                        .executes(context -> executeStructureAttemptDebug(context.getSource(), false)))
                                .then(Commands.literal("status")
                                        .executes(context -> executeStructureAttemptDebugStatus(context.getSource())))))
                .then(Commands.literal("debug_export")
                        .executes(context -> executeDebugExport(context.getSource())))
                .then(Commands.literal("hidden_chunks")
                        .then(Commands.literal("toggle")
                                .executes(context -> executeToggleHiddenChunk(context.getSource(), null))
                                .then(Commands.argument("pos", ColumnPosArgument.columnPos())
                                        .executes(context -> executeToggleHiddenChunk(
                                                context.getSource(),
                                                ColumnPosArgument.getColumnPos(context, "pos")
                                        ))))
                        .then(Commands.literal("clear")
                                .executes(context -> executeClearAllGenerationState(context.getSource())))));
    }

    /**
     * Validates the config flag and the template id synchronously, then hands the search to
     * NearbyStructureGenerationManager and returns right away. The found or not-found message
     * arrives later through the completion callback.
     */
    private static int executeLocate(CommandSourceStack source, String templateId) {
        // When near-structure generation is turned off in the server config, the command fails
        // before normalizing the id or starting any search.
        if (!ServerModConfig.INSTANCE.isEnableNearStructureGeneration()) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.locate.generation_disabled"));
            return 0;
        }
        // Normalizes the raw argument first, so the metadata lookup, the started message and the
        // result messages all use the same id. The typed text may therefore differ from what is
        // echoed back.
        String normalizedId = TemplateManager.normalizeTemplateId(templateId);
        // A null metadata result is the only unknown-template check; no search is started for such
        // an id.
        if (TemplateManager.getInstance().getMetadata(normalizedId) == null) {
            source.sendFailure(Component.translatable(
                    "command.hundred_years_war.structure.locate.unknown_template",
                    normalizedId
            ));
            return 0;
        }

        // BlockPos.containing floors the source's double position, so a caller at x = -0.5
        // searches from block x = -1.
        BlockPos origin = BlockPos.containing(source.getPosition());
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.structure.locate.started",
                normalizedId
        ), false);

        // Passes the floored origin and a fixed 128 to locate. The result is consumed with
        // whenComplete, which may run on whichever thread finishes the search, so the callback
        // re-posts its work to the server executor before touching the command source.
        NearbyStructureGenerationManager.get(source.getLevel())
                .locate(source.getLevel(), normalizedId, origin, 128)
                .whenComplete((found, error) -> source.getServer().execute(() -> {
                    // An exception takes precedence over the result. A normal completion with a
                    // null position is reported as not found rather than as an error.
                    if (error != null) {
                        source.sendFailure(Component.translatable(
                                "command.hundred_years_war.structure.locate.failed",
                                error.getMessage()
                        ));
                    } else if (found == null) {
                        source.sendFailure(Component.translatable(
                                "command.hundred_years_war.structure.locate.not_found",
                                normalizedId
                        ));
                    } else {
                        source.sendSuccess(() -> Component.translatable(
                                "command.hundred_years_war.structure.locate.found",
                                normalizedId,
                                found.getX(),
                                found.getY(),
                                found.getZ()
                        ), false);
                    }
                }));
        // Returns 1 as soon as the search is started, whatever its eventual outcome, so command
        // result consumers only learn that the request was accepted.
        return 1;
    }

    /**
     * Gathers counts from four sources: the server-wide simulated building registry and three
     * managers for the caller's current level. It then prints them as a fixed sequence of chat
     * lines, the header first.
     */
    private static int executeStats(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        SimulatedBuildingRegistry simulatedRegistry = SimulatedBuildingRegistry.get(source.getServer());
        StructurePositionGenerationRegistry positionGenerationRegistry = StructurePositionGenerationRegistry.get(level);
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);

        List<SimulatedBuildingRecord> records = simulatedRegistry.getAllRecords();
        // Counts only records whose materialization state is exactly WAITING_PLAYER_TRIGGER.
        long waitingPlayerTrigger = records.stream()
                .filter(record -> record.materializationState() == SimulatedBuildingStates.MaterializationState.WAITING_PLAYER_TRIGGER)
                .count();
        // Counts every record whose progress authority is anything other than SIMULATION, so any
        // authority value added later is also counted here.
        long worldTaskControlled = records.stream()
                .filter(record -> record.progressAuthority() != SimulatedBuildingStates.ProgressAuthority.SIMULATION)
                .count();
        // Each position-state count calls getAllRecords again and streams it separately. Records
        // in states other than these three appear in the slot total but in none of the three
        // counts.
        long positionInProgress = positionGenerationRegistry.getAllRecords().stream()
                .filter(record -> record.state() == StructurePositionGenerationState.IN_PROGRESS)
                .count();
        long positionCompleted = positionGenerationRegistry.getAllRecords().stream()
                .filter(record -> record.state() == StructurePositionGenerationState.COMPLETED)
                .count();
        long positionFailed = positionGenerationRegistry.getAllRecords().stream()
                .filter(record -> record.state() == StructurePositionGenerationState.FAILED_PERMANENT)
                .count();

        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.stats.header"), false);
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.structure.stats.simulated_buildings",
                records.size()
        ), false);
        // The slot total is a fresh getAllRecords call, separate from the ones used for the three
        // state counts above.
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.structure.stats.position_slots",
                positionGenerationRegistry.getAllRecords().size()
        ), false);
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.structure.stats.position_states",
                positionInProgress,
                positionCompleted,
                positionFailed
        ), false);
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.structure.stats.waiting_player_trigger",
                waitingPlayerTrigger
        ), false);
        // The active region and active task sizes are read inside the message suppliers rather
        // than into locals like the other counts.
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.structure.stats.active_regions",
                regionManager.getActiveRegions().size()
        ), false);
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.structure.stats.world_task_controlled",
                worldTaskControlled
        ), false);
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.structure.stats.active_tasks",
                taskManager.getActiveTaskSnapshots().size()
        ), false);
        return 1;
    }

    /**
     * Lists the caller's level's active regions up to the display cap. An empty list gets a
     * dedicated message and still counts as success.
     */
    private static int executeRegions(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        List<HYWGenerationRegionRecord> regions = HYWGenerationRegionManager.get(level).getActiveRegions();
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.regions.header"), false);

        if (regions.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.regions.empty"), false);
            return 1;
        }

        // The loop bound is the smaller of the cap and the list size, so lists shorter than the
        // cap print every entry.
        int displayCount = Math.min(MAX_DISPLAY_LINES, regions.size());
        for (int i = 0; i < displayCount; i++) {
            HYWGenerationRegionRecord record = regions.get(i);
            // Each entry shows the region id, its phase, the number of hidden chunks and the
            // frozen simulation progress.
            source.sendSuccess(() -> Component.translatable(
                    "command.hundred_years_war.structure.regions.entry",
                    record.regionId(),
                    record.phase(),
                    record.hiddenChunks().size(),
                    String.format(Locale.ROOT, "%.2f", record.frozenSimulationProgress())
            ), false);
        }

        // The overflow line appears only when entries were cut off; it reports how many were left
        // out.
        if (regions.size() > displayCount) {
            source.sendSuccess(() -> Component.translatable(
                    "command.hundred_years_war.structure.regions.more",
                    regions.size() - displayCount
            ), false);
        }
        return 1;
    }

    /**
     * Same capped listing as executeRegions, but over the server-wide simulated building registry
     * rather than one level, and in the order the registry returns its records.
     */
    private static int executeSimList(CommandSourceStack source) {
        List<SimulatedBuildingRecord> records = SimulatedBuildingRegistry.get(source.getServer()).getAllRecords();
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.sim.header"), false);

        if (records.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.sim.empty"), false);
            return 1;
        }

        int displayCount = Math.min(MAX_DISPLAY_LINES, records.size());
        for (int i = 0; i < displayCount; i++) {
            SimulatedBuildingRecord record = records.get(i);
            // Each entry shows the building id, template id, probe and materialization states, and
            // effective progress formatted to two decimals with Locale.ROOT.
            source.sendSuccess(() -> Component.translatable(
                    "command.hundred_years_war.structure.sim.entry",
                    record.simulationBuildingId(),
                    record.templateId(),
                    record.probeState(),
                    record.materializationState(),
                    String.format(Locale.ROOT, "%.2f", record.effectiveProgress())
            ), false);
        }

        if (records.size() > displayCount) {
            source.sendSuccess(() -> Component.translatable(
                    "command.hundred_years_war.structure.sim.more",
                    records.size() - displayCount
            ), false);
        }
        return 1;
    }

    /**
     * Flips visibility of one chunk in the caller's current level, even when an explicit column is
     * given.
     */
    private static int executeToggleHiddenChunk(CommandSourceStack source, ColumnPos columnPos) {
        ServerLevel level = source.getLevel();
        ChunkPos targetChunk = resolveTargetChunk(source, columnPos);
        // A null target happens only when no column was given and the source is not a player, for
        // example the console.
        if (targetChunk == null) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.hidden_chunks.target_required"));
            return 0;
        }

        // The returned boolean is the chunk's state after the flip; true selects the "hidden"
        // message.
        boolean hidden = ChunkVisibilityManager.get(level).toggleChunkVisibility(targetChunk);
        String translationKey = hidden
                ? "command.hundred_years_war.structure.hidden_chunks.toggled.hidden"
                : "command.hundred_years_war.structure.hidden_chunks.toggled.visible";
        source.sendSuccess(() -> Component.translatable(
                translationKey,
                targetChunk.x,
                targetChunk.z
        ), false);
        return 1;
    }

    /**
     * Resets generation state in every loaded level and sums what was removed into one broadcast
     * summary.
     */
    private static int executeClearAllGenerationState(CommandSourceStack source) {
        int clearedRegions = 0;
        int clearedVisibilityEntries = 0;
        int clearedPositionSlots = 0;

        for (ServerLevel level : source.getServer().getAllLevels()) {
            StructureMaterializationManager materializationManager = StructureMaterializationManager.get(level);
            // Regions are counted before clearAllActiveRegions runs further down, because counting
            // after the clear would report how many remain rather than how many were removed.
            clearedRegions += HYWGenerationRegionManager.get(level).getActiveRegions().size();
            // Clears the nearby-generation position slots, passing the level's current game time,
            // and adds the returned number of cleared slots to the total.
            clearedPositionSlots += NearbyStructureGenerationManager.get(level)
                    .clearAllGenerationStateForDebug(level, level.getGameTime());
            materializationManager.clearAllActiveRegions();
            // Visibility entries are cleared last in each level, and the returned count is added
            // to the total.
            clearedVisibilityEntries += ChunkVisibilityManager.get(level).clearAllVisibilityStateForDebug();
        }

        // Copies the accumulated counters into final locals, because the message supplier lambda
        // can capture only effectively final variables.
        int finalClearedRegions = clearedRegions;
        int finalClearedVisibilityEntries = clearedVisibilityEntries;
        int finalClearedPositionSlots = clearedPositionSlots;
        // The true flag broadcasts the summary to other operators, unlike the read-only branches.
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.structure.hidden_chunks.cleared",
                finalClearedRegions,
                finalClearedPositionSlots,
                finalClearedVisibilityEntries
        ), true);
        return 1;
    }

    /**
     * Needs a player, because the export is built for that player. Any exception from the export
     * is turned into a failure message with the exception's text and a result of 0.
     */
    private static int executeDebugExport(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.debug_export.player_only"));
            return 0;
        }

        try {
            // The path returned by the export service is echoed to the caller so the generated
            // file can be found.
            Path outputPath = StructureDebugExportService.exportForPlayer(player);
            source.sendSuccess(() -> Component.translatable(
                    "command.hundred_years_war.structure.debug_export.generated",
                    outputPath
            ), false);
            return 1;
        } catch (Exception ex) {
            source.sendFailure(Component.translatable(
                    "command.hundred_years_war.structure.debug_export.failed",
                    ex.getMessage()
            ));
            return 0;
        }
    }

    /**
     * Sets a static flag on NearbyStructureGenerationManager, so the setting applies to every
     * level at once rather than to the caller's level. The confirmation is broadcast to other
     * operators.
     */
    private static int executeSetFlowTimings(CommandSourceStack source, boolean enabled) {
        NearbyStructureGenerationManager.setFlowTimingLoggingEnabled(enabled);
        String translationKey = enabled
                ? "command.hundred_years_war.structure.timings.set.enabled"
                : "command.hundred_years_war.structure.timings.set.disabled";
        source.sendSuccess(() -> Component.translatable(translationKey), true);
        return 1;
    }

    /**
     * Reads the same static flag that executeSetFlowTimings writes, and sends the answer only to
     * the caller.
     */
    private static int executeFlowTimingsStatus(CommandSourceStack source) {
        boolean enabled = NearbyStructureGenerationManager.isFlowTimingLoggingEnabled();
        String translationKey = enabled
                ? "command.hundred_years_war.structure.timings.status.enabled"
                : "command.hundred_years_war.structure.timings.status.disabled";
        source.sendSuccess(() -> Component.translatable(translationKey), false);
        return 1;
    }

    /**
     * The attempt-debug flag is stored per player on the manager of the player's own level, found
     * through player.serverLevel() rather than the source's level.
     */
    private static int executeStructureAttemptDebug(CommandSourceStack source, boolean enabled) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.attempts.set.player_only"));
            return 0;
        }

        NearbyStructureGenerationManager
                .get(player.serverLevel())
                .setStructureAttemptDebugEnabled(player, enabled);
        String translationKey = enabled
                ? "command.hundred_years_war.structure.attempts.set.enabled"
                : "command.hundred_years_war.structure.attempts.set.disabled";
        source.sendSuccess(() -> Component.translatable(translationKey), false);
        return 1;
    }

    /**
     * Queries the manager of the player's current level. After the player changes dimension, this
     * may report a different value than the one set earlier in another level.
     */
    private static int executeStructureAttemptDebugStatus(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.attempts.status.player_only"));
            return 0;
        }

        boolean enabled = NearbyStructureGenerationManager
                .get(player.serverLevel())
                .isStructureAttemptDebugEnabled(player);
        String translationKey = enabled
                ? "command.hundred_years_war.structure.attempts.status.enabled"
                : "command.hundred_years_war.structure.attempts.status.disabled";
        source.sendSuccess(() -> Component.translatable(translationKey), false);
        return 1;
    }

    /**
     * An explicit column wins over the player's position. toChunkPos shifts block coordinates
     * right by 4, so column (35, -1) maps to chunk (2, -1). Without a column, a non-player source
     * yields null.
     */
    private static ChunkPos resolveTargetChunk(CommandSourceStack source, ColumnPos columnPos) {
        if (columnPos != null) {
            return columnPos.toChunkPos();
        }

        ServerPlayer player = source.getPlayer();
        return player == null ? null : player.chunkPosition();
    }
}
