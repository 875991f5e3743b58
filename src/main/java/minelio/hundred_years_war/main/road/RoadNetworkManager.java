/*
 * Keeps a saved, per-dimension road graph of nodes joined by segments, plus a reference-counted
 * record of every world block it paved, and turns finished buildings into road-building work.
 * handleBuildingCompleted validates the building, clears nodes it now covers, creates or reuses an
 * anchor above its entrance and schedules tasks toward the nearest road node, a known road block
 * or four seed points. Every task passes through enqueueTask, which allows one computing task per
 * connected network at a time. tick advances active tasks, passes this manager to each, and starts
 * the next queued task once a task's computation is complete. Only nodes, segments, block records
 * and the last tick are saved; queues, active tasks and debug viewers live in memory only.
 */
package minelio.hundred_years_war.main.road;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.BuildingTask;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.TerrainRestoreUtil;

/**
 * As SavedData, its contents reach disk through save() only after setDirty(), which is why every
 * mutating method below calls it.
 */
public class RoadNetworkManager extends SavedData {
    /**
     * Storage key used by get(); a different key would make existing worlds start with an empty
     * network.
     */
    private static final String DATA_NAME = "hundred_years_war_road_network";
    private static final Logger LOGGER = LoggerFactory.getLogger(RoadNetworkManager.class);
    private static final int DEFAULT_ROAD_WIDTH = 3;
    private static final int DEFAULT_CLEARANCE_HEIGHT = 2;
    /**
     * Horizontal search radius in blocks, used both for nearby road nodes and for recorded road
     * blocks.
     */
    private static final int CONNECT_RADIUS = 64;
    /**
     * Offset in blocks from the anchor to each seed target; scheduleSeedConnections uses the
     * larger of this and SEED_COUNT, which is 12 here.
     */
    private static final int SEED_DISTANCE = 12;
    private static final int SEED_COUNT = 4;
    /**
     * Blocks in this tag are the only ones resolveRoadBlockState will pave over.
     */
    private static final TagKey<Block> ROAD_REPLACEABLE_TAG = TagKey.create(
        Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "road_replaceable")
    );

    /**
     * Primary node store; nodeByPos must be kept in step with it so that each node position maps
     * back to its id.
     */
    private final Map<UUID, RoadNode> nodes = new HashMap<>();
    private final Map<UUID, RoadSegment> segments = new HashMap<>();
    /**
     * Keyed by packed BlockPos longs; each record holds the replaced and placed block states and
     * how many segments share that block.
     */
    private final Long2ObjectOpenHashMap<RoadBlockRecord> roadBlocks = new Long2ObjectOpenHashMap<>();
    /**
     * Position index used to merge a new node into an existing one at the same block instead of
     * adding a duplicate.
     */
    private final Long2ObjectOpenHashMap<UUID> nodeByPos = new Long2ObjectOpenHashMap<>();
    /**
     * Tasks currently ticked, whether still computing or already past computation; they are not
     * saved.
     */
    private final Map<UUID, RoadGenerationTask> activeTasks = new HashMap<>();
    /**
     * Per network key, tasks waiting until the running task for that network finishes computing.
     */
    private final Map<UUID, ArrayDeque<RoadGenerationTask>> pendingTasksByNetwork = new HashMap<>();
    /**
     * Task id to the network key it was started under, so the right network can be released later.
     */
    private final Map<UUID, UUID> taskNetworkKeys = new HashMap<>();
    /**
     * Network keys that currently have a task in its computation phase; at most one per key.
     */
    private final Set<UUID> activeComputationNetworks = new HashSet<>();
    /**
     * Tasks whose network lock was already released, so releaseNetworkComputation runs once per
     * task.
     */
    private final Set<UUID> computationReleasedTasks = new HashSet<>();
    private final Set<UUID> debugNodeViewers = new HashSet<>();
    /**
     * Highest game tick processed; saved so a tick equal to or below it after reload is skipped.
     */
    private long lastTickTime;
    /**
     * Set when nodes change while someone is viewing them; cleared once tick has broadcast
     * positions.
     */
    private boolean debugNodesDirty;

    /**
     * Returns the single instance stored for this level, building it from saved NBT or empty on
     * first use.
     */
    public static RoadNetworkManager get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        return storage.computeIfAbsent(
            new SavedData.Factory<>(RoadNetworkManager::new, (CompoundTag tag, HolderLookup.Provider registries) ->
                new RoadNetworkManager(tag, registries), null),
            DATA_NAME
        );
    }

    public RoadNetworkManager() {
    }

    /**
     * Rebuilds nodes, the position index, segments and block records from the lists written by
     * save(); type 10 reads each list as compound tags. Task queues start empty.
     */
    public RoadNetworkManager(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag nodeList = tag.getList("nodes", 10);
        for (int i = 0; i < nodeList.size(); i++) {
            RoadNode node = RoadNode.load(nodeList.getCompound(i));
            nodes.put(node.getNodeId(), node);
            // Rebuild the position index here because save() stores only the nodes themselves.
            nodeByPos.put(node.getPos().asLong(), node.getNodeId());
        }

        ListTag segmentList = tag.getList("segments", 10);
        for (int i = 0; i < segmentList.size(); i++) {
            RoadSegment segment = RoadSegment.load(segmentList.getCompound(i));
            segments.put(segment.getSegmentId(), segment);
        }

        ListTag roadBlockList = tag.getList("roadBlocks", 10);
        for (int i = 0; i < roadBlockList.size(); i++) {
            RoadBlockRecord record = RoadBlockRecord.load(roadBlockList.getCompound(i));
            roadBlocks.put(record.getPos(), record);
        }

        lastTickTime = tag.getLong("lastTickTime");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag nodeList = new ListTag();
        for (RoadNode node : nodes.values()) {
            nodeList.add(node.save());
        }
        tag.put("nodes", nodeList);

        ListTag segmentList = new ListTag();
        for (RoadSegment segment : segments.values()) {
            segmentList.add(segment.save());
        }
        tag.put("segments", segmentList);

        ListTag roadBlockList = new ListTag();
        for (RoadBlockRecord record : roadBlocks.values()) {
            roadBlockList.add(record.save());
        }
        tag.put("roadBlocks", roadBlockList);
        tag.putLong("lastTickTime", lastTickTime);
        return tag;
    }

    /**
     * Runs once per new tick value. Ticks a copy of the active tasks because releasing a network
     * can start a queued task and add it to activeTasks mid-loop; such a task is first ticked on
     * the next call. Finished tasks are dropped after the loop.
     */
    public void tick(ServerLevel level, long currentTick) {
        if (currentTick <= lastTickTime) {
            return;
        }
        lastTickTime = currentTick;

        if (!activeTasks.isEmpty()) {
            List<UUID> completed = new ArrayList<>();
            List<RoadGenerationTask> tasks = new ArrayList<>(activeTasks.values());
            for (RoadGenerationTask task : tasks) {
                boolean finished = task.tick(level, this);
                UUID taskId = task.getTaskId();
                // The lock is released as soon as computation is complete, even while the task
                // keeps working, so the next task for the same network can begin computing.
                if (!computationReleasedTasks.contains(taskId) && task.isComputationComplete()) {
                    releaseNetworkComputation(taskId);
                }
                if (finished) {
                    completed.add(task.getTaskId());
                }
            }
            // Clearing all three maps ends every record of the finished task; a task that never
            // released its lock keeps its network marked busy.
            for (UUID taskId : completed) {
                activeTasks.remove(taskId);
                taskNetworkKeys.remove(taskId);
                computationReleasedTasks.remove(taskId);
            }
        }

        // Batching broadcasts here sends at most one update per tick however many nodes changed.
        if (debugNodesDirty) {
            broadcastDebugNodes(level);
            debugNodesDirty = false;
        }
    }

    /**
     * Entry point after a building is placed. Exits early for failed or unfinished tasks, disabled
     * roads, a missing or unregistered building, an existing anchor for the building, or a zero
     * road width. Otherwise it removes covered nodes, schedules reconnects for their neighbours,
     * then connects the anchor.
     */
    public void handleBuildingCompleted(ServerLevel level, BuildingTask task) {
        if (level == null || task == null || task.isFailed() || !task.isCompleted()) {
            return;
        }
        HywLogger.roadInfo(LOGGER,
            "Road | Building completed | buildingId={} templateId={} generateRoads={} entrance={}",
            task.getRegisteredBuildingId(), task.getTemplateId(), task.shouldGenerateRoads(), task.getEntrancePos());
        if (!task.shouldGenerateRoads()) {
            HywLogger.roadInfo(LOGGER,
                "Road | Skip roads (generateRoads disabled) | buildingId={} templateId={}",
                task.getRegisteredBuildingId(), task.getTemplateId());
            return;
        }

        UUID buildingId = task.getRegisteredBuildingId();
        if (buildingId == null) {
            LOGGER.warn("Road | Skip roads (missing buildingId) | templateId={}", task.getTemplateId());
            return;
        }

        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = registry.getBuilding(buildingId);
        if (building == null) {
            LOGGER.warn("Road | Skip roads (building not found) | buildingId={} templateId={}", buildingId, task.getTemplateId());
            return;
        }

        // An existing anchor means this building's roads were already handled, so a repeated call
        // schedules nothing.
        if (findAnchorNodeForBuilding(buildingId) != null) {
            HywLogger.roadInfo(LOGGER,
                "Road | Skip roads (anchor already exists) | buildingId={}", buildingId);
            return;
        }

        HywStructureTemplate template = task.getTemplate();
        int roadWidth = resolveRoadWidth(template);
        int clearanceHeight = resolveClearanceHeight(template);
        // resolveClearanceHeight never returns below 1, so in practice only a zero width from a
        // non-positive template value stops here.
        if (roadWidth <= 0 || clearanceHeight <= 0) {
            LOGGER.warn("Road | Skip roads (invalid attributes) | buildingId={} roadWidth={} clearanceHeight={}",
                buildingId, roadWidth, clearanceHeight);
            return;
        }

        // These covered positions are also passed to every task scheduled below.
        LongSet occupiedPositions = task.getNonAirPlacementPositions();

        // Overlapping nodes are removed before the anchor is created, so a stale node on the
        // building's blocks cannot be reused as its anchor.
        RemovalImpact impact = removeNodesOverlappingBuilding(level, occupiedPositions, buildingId);
        if (impact.removedCount > 0) {
            HywLogger.roadInfo(LOGGER,
                "Road | Removed {} overlapping nodes | buildingId={}",
                impact.removedCount, buildingId);
        }

        BlockPos entrancePos = building.getEntrancePos();
        // The anchor sits one block above the entrance; with no entrance it falls back to the
        // world origin.
        BlockPos anchorPos = entrancePos != null ? entrancePos.above() : BlockPos.ZERO;
        RoadNode anchor = getOrCreateAnchorNode(buildingId, anchorPos, roadWidth, clearanceHeight);
        double blocksPerSecond = resolveBlocksPerSecond(task);
        HywLogger.roadInfo(LOGGER,
            "Road | Anchor ready | buildingId={} pos={} width={} clearance={} blocksPerSecond={}",
            buildingId, anchor.getPos(), roadWidth, clearanceHeight, String.format("%.2f", blocksPerSecond));

        // Reconnect tasks are enqueued before the anchor's own connection, so within a shared
        // network they compute first.
        if (!impact.affectedNodes.isEmpty()) {
            scheduleReconnectTasks(level, impact.affectedNodes, blocksPerSecond, buildingId, occupiedPositions);
        }

        List<RoadNode> nearbyRoadNodes = getNearbyNodes(anchor.getPos(), CONNECT_RADIUS, RoadNode.Type.ROAD);
        if (nearbyRoadNodes.isEmpty()) {
            BlockPos roadBlockPos = findNearestRoadBlock(level, anchor.getPos(), CONNECT_RADIUS);
            if (roadBlockPos != null) {
                HywLogger.roadInfo(LOGGER,
                    "Road | Connect to nearest road block | buildingId={} anchor={} target={}",
                    buildingId, anchor.getPos(), roadBlockPos);
                scheduleConnection(level, anchor, roadBlockPos, roadWidth, clearanceHeight, blocksPerSecond, buildingId, occupiedPositions);
            } else {
                // With nothing nearby, the anchor becomes the start of a new network, so it is
                // flagged to survive as a plain road node if the building is removed later.
                anchor.setRetainOnBuildingRemoval(true);
                setDirty();
                HywLogger.roadInfo(LOGGER,
                    "Road | No nearby nodes or road blocks, seeding connections | buildingId={} anchor={}",
                    buildingId, anchor.getPos());
                scheduleSeedConnections(level, anchor, roadWidth, clearanceHeight, blocksPerSecond, buildingId, occupiedPositions);
            }
            return;
        }

        RoadNode target = chooseBestTarget(anchor.getPos(), nearbyRoadNodes);
        if (target == null) {
            HywLogger.roadInfo(LOGGER,
                "Road | No target selected, seeding connections | buildingId={} anchor={}",
                buildingId, anchor.getPos());
            scheduleSeedConnections(level, anchor, roadWidth, clearanceHeight, blocksPerSecond, buildingId, occupiedPositions);
            return;
        }

        // A wider new road marks the target for widening, for example width 5 joining a width-3
        // node.
        boolean upgradeTarget = roadWidth > target.getRoadWidth();
        HywLogger.roadInfo(LOGGER,
            "Road | Connect to road node | buildingId={} anchor={} target={} upgradeTarget={}",
            buildingId, anchor.getPos(), target.getPos(), upgradeTarget);
        scheduleConnection(level, anchor, target, roadWidth, clearanceHeight, blocksPerSecond, upgradeTarget, buildingId, occupiedPositions);
    }

    /**
     * Clears the building's anchors. An anchor that is flagged to be kept, or that joins more than
     * one segment, stays as an ordinary road node so the roads through it survive. Any other
     * anchor is removed with its segments, which releases their blocks.
     */
    public void removeAnchorNodesForBuilding(ServerLevel level, UUID buildingId) {
        if (level == null || buildingId == null) {
            return;
        }
        List<RoadNode> toRemove = new ArrayList<>();
        for (RoadNode node : nodes.values()) {
            if (node.getType() == RoadNode.Type.ANCHOR && buildingId.equals(node.getBuildingId())) {
                toRemove.add(node);
            }
        }
        for (RoadNode node : toRemove) {
            if (node.isRetainOnBuildingRemoval() || node.getConnectedSegments().size() > 1) {
                node.setRetainOnBuildingRemoval(false);
                node.setType(RoadNode.Type.ROAD);
                node.setBuildingId(null);
                setDirty();
            } else {
                removeNode(level, node.getNodeId());
            }
        }
    }

    /**
     * Schedules a new-node connection to each of four points at the anchor's height, east, west,
     * south and north of it; with distance 12 and SEED_COUNT 4 all four are created.
     */
    private void scheduleSeedConnections(ServerLevel level, RoadNode anchor, int roadWidth, int clearanceHeight,
                                         double blocksPerSecond, UUID buildingId, LongSet anchorBlocks) {
        if (anchor == null || level == null) {
            return;
        }
        int distance = Math.max(SEED_DISTANCE, SEED_COUNT);
        BlockPos base = anchor.getPos();
        BlockPos[] offsets = new BlockPos[]{
            new BlockPos(distance, 0, 0),
            new BlockPos(-distance, 0, 0),
            new BlockPos(0, 0, distance),
            new BlockPos(0, 0, -distance)
        };
        int created = 0;
        for (BlockPos offset : offsets) {
            if (created >= SEED_COUNT) {
                break;
            }
            BlockPos targetPos = base.offset(offset);
            scheduleConnection(level, anchor, targetPos, roadWidth, clearanceHeight, blocksPerSecond, buildingId, anchorBlocks);
            created++;
        }
        HywLogger.roadInfo(LOGGER,
            "Road | Seed connections scheduled | buildingId={} anchor={} count={} distance={}",
            buildingId, base, created, distance);
    }

    /**
     * Links an existing source node to an existing target node. The path uses the higher of the
     * two clearances, for example 2 and 4 give 4, and the target's own width and clearance are
     * passed along too. The task queues under the source's network.
     */
    private void scheduleConnection(ServerLevel level, RoadNode source, RoadNode target, int roadWidth,
                                    int clearanceHeight, double blocksPerSecond, boolean upgradeTarget,
                                    UUID buildingId, LongSet anchorBlocks) {
        if (target == null) {
            return;
        }
        int pathClearance = Math.max(clearanceHeight, target.getClearanceHeight());
        HywLogger.roadInfo(LOGGER,
            "Road | Schedule connection | source={} target={} roadWidth={} clearance={} upgradeTarget={}",
            source.getPos(), target.getPos(), roadWidth, pathClearance, upgradeTarget);
        RoadGenerationTask task = RoadGenerationTask.connectExisting(
            source.getNodeId(),
            target.getNodeId(),
            target.getPos(),
            roadWidth,
            pathClearance,
            target.getRoadWidth(),
            target.getClearanceHeight(),
            blocksPerSecond,
            upgradeTarget,
            buildingId,
            anchorBlocks
        );
        enqueueTask(task, source.getNodeId());
    }

    /**
     * Schedules a task to build a road from the source to a position that has no node yet; the
     * task is created with the ROAD node type for that end.
     */
    private void scheduleConnection(ServerLevel level, RoadNode source, BlockPos targetPos, int roadWidth,
                                    int clearanceHeight, double blocksPerSecond, UUID buildingId, LongSet anchorBlocks) {
        HywLogger.roadInfo(LOGGER,
            "Road | Schedule new node connection | source={} targetPos={} roadWidth={} clearance={}",
            source.getPos(), targetPos, roadWidth, clearanceHeight);
        RoadGenerationTask task = RoadGenerationTask.createNewNode(
            source.getNodeId(),
            targetPos,
            RoadNode.Type.ROAD,
            roadWidth,
            clearanceHeight,
            blocksPerSecond,
            buildingId,
            anchorBlocks
        );
        enqueueTask(task, source.getNodeId());
    }

    /**
     * Starts the task at once when its network has no task computing, otherwise appends it to that
     * network's queue. A null source id skips locking entirely and stores a null key, which
     * releaseNetworkComputation later ignores.
     */
    private void enqueueTask(RoadGenerationTask task, UUID sourceNodeId) {
        if (task == null) {
            return;
        }
        UUID networkKey = resolveNetworkKey(sourceNodeId);
        if (networkKey == null) {
            activeTasks.put(task.getTaskId(), task);
            taskNetworkKeys.put(task.getTaskId(), sourceNodeId);
            return;
        }

        // The queue is created even when the task starts immediately; startNextQueuedTask removes
        // it again once it is found empty.
        ArrayDeque<RoadGenerationTask> queue = pendingTasksByNetwork.computeIfAbsent(networkKey, key -> new ArrayDeque<>());
        if (!activeComputationNetworks.contains(networkKey)) {
            activeComputationNetworks.add(networkKey);
            activeTasks.put(task.getTaskId(), task);
            taskNetworkKeys.put(task.getTaskId(), networkKey);
            return;
        }
        queue.add(task);
    }

    /**
     * Frees the network the task was started under and promotes the next waiting task, if any;
     * marking the task first stops tick from calling this again.
     */
    private void releaseNetworkComputation(UUID taskId) {
        UUID networkKey = taskNetworkKeys.get(taskId);
        if (networkKey == null) {
            return;
        }
        computationReleasedTasks.add(taskId);
        activeComputationNetworks.remove(networkKey);
        startNextQueuedTask(networkKey);
    }

    /**
     * Starts the oldest waiting task for the key; an empty or missing queue is dropped so the map
     * does not keep dead keys.
     */
    private void startNextQueuedTask(UUID networkKey) {
        ArrayDeque<RoadGenerationTask> queue = pendingTasksByNetwork.get(networkKey);
        if (queue == null || queue.isEmpty()) {
            pendingTasksByNetwork.remove(networkKey);
            return;
        }
        RoadGenerationTask next = queue.poll();
        if (next == null) {
            return;
        }
        activeComputationNetworks.add(networkKey);
        activeTasks.put(next.getTaskId(), next);
        taskNetworkKeys.put(next.getTaskId(), networkKey);
    }

    /**
     * Breadth-first walk over segments from the start node, returning the smallest UUID seen, so
     * every node in one connected network yields the same key. A key is fixed when the task is
     * enqueued; segments added later can change the key later tasks receive. An id with no stored
     * node is its own key.
     */
    private UUID resolveNetworkKey(UUID startNodeId) {
        if (startNodeId == null) {
            return null;
        }
        RoadNode start = getNode(startNodeId);
        if (start == null) {
            return startNodeId;
        }
        UUID minId = startNodeId;
        ArrayDeque<UUID> queue = new ArrayDeque<>();
        Set<UUID> visited = new HashSet<>();
        queue.add(startNodeId);
        visited.add(startNodeId);

        while (!queue.isEmpty()) {
            UUID nodeId = queue.poll();
            if (nodeId.compareTo(minId) < 0) {
                minId = nodeId;
            }
            RoadNode node = getNode(nodeId);
            if (node == null) {
                continue;
            }
            for (UUID segmentId : node.getConnectedSegments()) {
                RoadSegment segment = segments.get(segmentId);
                if (segment == null) {
                    continue;
                }
                // Segments are undirected, so the neighbour is whichever end is not the current
                // node.
                UUID otherId = segment.getNodeA().equals(nodeId) ? segment.getNodeB() : segment.getNodeA();
                if (otherId != null && visited.add(otherId)) {
                    queue.add(otherId);
                }
            }
        }

        return minId;
    }

    private RoadNode chooseBestTarget(BlockPos anchorPos, List<RoadNode> candidates) {
        return chooseBestTarget(anchorPos, candidates, Collections.emptySet());
    }

    /**
     * Picks the candidate with the smallest 3D Manhattan distance, skipping excluded ids; on equal
     * distances the first one met wins, which follows HashMap order.
     */
    private RoadNode chooseBestTarget(BlockPos anchorPos, List<RoadNode> candidates, Set<UUID> excludedNodes) {
        if (anchorPos == null || candidates == null || candidates.isEmpty()) {
            return null;
        }
        RoadNode best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (RoadNode node : candidates) {
            if (node == null) {
                continue;
            }
            if (excludedNodes != null && excludedNodes.contains(node.getNodeId())) {
                continue;
            }
            int distance = anchorPos.distManhattan(node.getPos());
            if (distance < bestDistance) {
                best = node;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Reads road_width from the template or defaults to 3. Even widths gain one, so 4 becomes 5
     * and 3 stays 3; zero or negative gives 0, which the caller treats as a reason to skip.
     */
    private int resolveRoadWidth(HywStructureTemplate template) {
        int width = DEFAULT_ROAD_WIDTH;
        if (template != null) {
            width = TemplateAttributes.getIntOrDefault(template.getCustomAttributes(), "road_width", DEFAULT_ROAD_WIDTH);
        }
        if (width <= 0) {
            return 0;
        }
        if ((width & 1) == 0) {
            width += 1;
        }
        return width;
    }

    /**
     * Reads road_clearance_height or defaults to 2, clamped to at least 1, so 0 or -3 becomes 1.
     */
    private int resolveClearanceHeight(HywStructureTemplate template) {
        int height = DEFAULT_CLEARANCE_HEIGHT;
        if (template != null) {
            height = TemplateAttributes.getIntOrDefault(template.getCustomAttributes(), "road_clearance_height", DEFAULT_CLEARANCE_HEIGHT);
        }
        return Math.max(1, height);
    }

    /**
     * Matches the building's average pace at 20 ticks per second: 600 blocks over 1200 ticks is 60
     * seconds, so 10 blocks per second. The result is never below 1, and a zero build time gives
     * infinity.
     */
    private double resolveBlocksPerSecond(BuildingTask task) {
        if (task == null) {
            return 1;
        }
        int totalBlocks = task.getTotalPlacementCount();
        long totalTimeTicks = task.getTotalBuildTimeTicks();
        if (totalTimeTicks <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        double seconds = totalTimeTicks / 20.0;
        if (seconds <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.max(1, totalBlocks / seconds);
    }

    /**
     * Reuses a node already at the position, turning it into this building's anchor and widening
     * its width and clearance to the larger values; otherwise adds a new anchor.
     */
    private RoadNode getOrCreateAnchorNode(UUID buildingId, BlockPos pos, int roadWidth, int clearanceHeight) {
        RoadNode existing = getNodeAt(pos);
        if (existing != null) {
            existing.setType(RoadNode.Type.ANCHOR);
            existing.setBuildingId(buildingId);
            existing.setRoadWidth(Math.max(existing.getRoadWidth(), roadWidth));
            existing.setClearanceHeight(Math.max(existing.getClearanceHeight(), clearanceHeight));
            setDirty();
            return existing;
        }
        RoadNode node = new RoadNode(UUID.randomUUID(), pos, RoadNode.Type.ANCHOR, roadWidth, clearanceHeight, buildingId);
        addNode(node);
        return node;
    }

    /**
     * Linear scan; returns the first anchor found for the building, or null.
     */
    private RoadNode findAnchorNodeForBuilding(UUID buildingId) {
        if (buildingId == null) {
            return null;
        }
        for (RoadNode node : nodes.values()) {
            if (node.getType() == RoadNode.Type.ANCHOR && buildingId.equals(node.getBuildingId())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Filters by type, with null allowing all, inside a horizontal circle that ignores Y. With
     * radius 64, dx 40 and dz 50 give 1600 + 2500 = 4100, above 4096, so that node is left out.
     */
    private List<RoadNode> getNearbyNodes(BlockPos center, int radius, RoadNode.Type type) {
        List<RoadNode> result = new ArrayList<>();
        if (center == null) {
            return result;
        }
        int radiusSq = radius * radius;
        for (RoadNode node : nodes.values()) {
            if (type != null && node.getType() != type) {
                continue;
            }
            BlockPos pos = node.getPos();
            int dx = pos.getX() - center.getX();
            int dz = pos.getZ() - center.getZ();
            if (dx * dx + dz * dz <= radiusSq) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Nearest recorded road block within the horizontal circle that is not inside any registered
     * building's box. The building check runs only for a would-be new best, which saves registry
     * lookups for farther blocks.
     */
    private BlockPos findNearestRoadBlock(ServerLevel level, BlockPos center, int radius) {
        if (center == null || roadBlocks.isEmpty()) {
            return null;
        }
        int radiusSq = radius * radius;
        BlockPos bestPos = null;
        int bestDistance = Integer.MAX_VALUE;
        for (RoadBlockRecord record : roadBlocks.values()) {
            BlockPos pos = BlockPos.of(record.getPos());
            int dx = pos.getX() - center.getX();
            int dz = pos.getZ() - center.getZ();
            int distSq = dx * dx + dz * dz;
            if (distSq > radiusSq) {
                continue;
            }
            if (distSq < bestDistance) {
                if (level != null && isBlockedByBuilding(level, pos, null)) {
                    continue;
                }
                bestDistance = distSq;
                bestPos = pos;
            }
        }
        return bestPos;
    }

    /**
     * Removes every node on the building's blocks except this building's own anchor. Surviving
     * neighbours are gathered first, because removeNode deletes the segments that link them; each
     * keeps its smallest Manhattan distance to any removed node. Neighbours that are themselves
     * being removed are skipped.
     */
    private RemovalImpact removeNodesOverlappingBuilding(ServerLevel level, LongSet occupiedPositions, UUID buildingId) {
        if (occupiedPositions == null || occupiedPositions.isEmpty()) {
            return new RemovalImpact(0, List.of());
        }
        List<RoadNode> toRemove = new ArrayList<>();
        for (RoadNode node : nodes.values()) {
            if (buildingId != null && buildingId.equals(node.getBuildingId()) && node.getType() == RoadNode.Type.ANCHOR) {
                continue;
            }
            if (occupiedPositions.contains(node.getPos().asLong())) {
                toRemove.add(node);
            }
        }
        if (toRemove.isEmpty()) {
            return new RemovalImpact(0, List.of());
        }
        Set<UUID> removeIds = new HashSet<>();
        for (RoadNode node : toRemove) {
            removeIds.add(node.getNodeId());
        }
        Map<UUID, AffectedNode> affected = new HashMap<>();
        for (RoadNode node : toRemove) {
            BlockPos removedPos = node.getPos();
            for (UUID segmentId : node.getConnectedSegments()) {
                RoadSegment segment = segments.get(segmentId);
                if (segment == null) {
                    continue;
                }
                UUID otherId = segment.getNodeA().equals(node.getNodeId()) ? segment.getNodeB() : segment.getNodeA();
                if (otherId == null || removeIds.contains(otherId)) {
                    continue;
                }
                RoadNode other = getNode(otherId);
                if (other == null) {
                    continue;
                }
                int distance = removedPos.distManhattan(other.getPos());
                AffectedNode existing = affected.get(otherId);
                if (existing == null || distance < existing.distance) {
                    affected.put(otherId, new AffectedNode(other, distance));
                }
            }
        }
        for (RoadNode node : toRemove) {
            removeNode(level, node.getNodeId());
        }
        return new RemovalImpact(toRemove.size(), new ArrayList<>(affected.values()));
    }

    /**
     * Sorts the affected list in place, nearest first, so closer neighbours are enqueued first;
     * non-empty lists here are ArrayLists, so the sort is allowed.
     */
    private void scheduleReconnectTasks(ServerLevel level, List<AffectedNode> affectedNodes, double blocksPerSecond,
                                        UUID buildingId, LongSet anchorBlocks) {
        if (affectedNodes == null || affectedNodes.isEmpty()) {
            return;
        }
        affectedNodes.sort(Comparator.comparingInt(item -> item.distance));
        for (AffectedNode affected : affectedNodes) {
            RoadNode node = affected.node;
            if (node == null) {
                continue;
            }
            scheduleReconnect(level, node, blocksPerSecond, buildingId, anchorBlocks);
        }
    }

    /**
     * Reconnects a cut-off node with its own width and clearance, trying in order a nearby road
     * node that is neither the node itself nor a direct neighbour, then the nearest road block,
     * then four seed connections.
     */
    private void scheduleReconnect(ServerLevel level, RoadNode source, double blocksPerSecond, UUID buildingId,
                                   LongSet anchorBlocks) {
        if (source == null) {
            return;
        }
        List<RoadNode> nearbyRoadNodes = getNearbyNodes(source.getPos(), CONNECT_RADIUS, RoadNode.Type.ROAD);
        Set<UUID> connected = collectConnectedNodes(source);
        RoadNode target = chooseBestTarget(source.getPos(), nearbyRoadNodes, connected);
        if (target != null) {
            boolean upgradeTarget = source.getRoadWidth() > target.getRoadWidth();
            scheduleConnection(level, source, target, source.getRoadWidth(), source.getClearanceHeight(), blocksPerSecond,
                upgradeTarget, buildingId, anchorBlocks);
            return;
        }
        BlockPos roadBlockPos = findNearestRoadBlock(level, source.getPos(), CONNECT_RADIUS);
        if (roadBlockPos != null) {
            scheduleConnection(level, source, roadBlockPos, source.getRoadWidth(), source.getClearanceHeight(),
                blocksPerSecond, buildingId, anchorBlocks);
            return;
        }
        scheduleSeedConnections(level, source, source.getRoadWidth(), source.getClearanceHeight(), blocksPerSecond,
            buildingId, anchorBlocks);
    }

    /**
     * Includes the node itself so chooseBestTarget cannot pick a node as its own target.
     */
    private Set<UUID> collectConnectedNodes(RoadNode node) {
        Set<UUID> connected = new HashSet<>();
        if (node == null) {
            return connected;
        }
        for (UUID segmentId : node.getConnectedSegments()) {
            RoadSegment segment = segments.get(segmentId);
            if (segment == null) {
                continue;
            }
            UUID otherId = segment.getNodeA().equals(node.getNodeId()) ? segment.getNodeB() : segment.getNodeA();
            if (otherId != null) {
                connected.add(otherId);
            }
        }
        connected.add(node.getNodeId());
        return connected;
    }

    /**
     * A fresh list of node positions, sent to debug viewers.
     */
    public List<BlockPos> getNodePositionsSnapshot() {
        List<BlockPos> positions = new ArrayList<>(nodes.size());
        for (RoadNode node : nodes.values()) {
            positions.add(node.getPos());
        }
        return positions;
    }

    /**
     * Enabling adds the viewer and sends the current positions right away; disabling sends an
     * empty list with the flag off.
     */
    public void setDebugNodesEnabled(ServerPlayer player, boolean enabled) {
        if (player == null) {
            return;
        }
        if (enabled) {
            debugNodeViewers.add(player.getUUID());
            ServerPacketHandler.sendRoadDebugNodes(player, true, getNodePositionsSnapshot());
        } else {
            debugNodeViewers.remove(player.getUUID());
            ServerPacketHandler.sendRoadDebugNodes(player, false, Collections.emptyList());
        }
    }

    public boolean isDebugNodesEnabled(ServerPlayer player) {
        return player != null && debugNodeViewers.contains(player.getUUID());
    }

    /**
     * With no viewers nothing is flagged, so node edits cause no broadcast work.
     */
    private void markDebugNodesDirty() {
        if (!debugNodeViewers.isEmpty()) {
            debugNodesDirty = true;
        }
    }

    /**
     * Sends the same snapshot to each viewer and drops viewers no longer online, so the set
     * shrinks as players leave.
     */
    private void broadcastDebugNodes(ServerLevel level) {
        if (level == null || debugNodeViewers.isEmpty()) {
            return;
        }
        List<BlockPos> positions = getNodePositionsSnapshot();
        Iterator<UUID> iterator = debugNodeViewers.iterator();
        while (iterator.hasNext()) {
            UUID playerId = iterator.next();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player == null) {
                iterator.remove();
                continue;
            }
            ServerPacketHandler.sendRoadDebugNodes(player, true, positions);
        }
    }

    /**
     * Result of removeNodesOverlappingBuilding: how many nodes went and which surviving neighbours
     * lost a link.
     */
    private static final class RemovalImpact {
        private final int removedCount;
        private final List<AffectedNode> affectedNodes;

        private RemovalImpact(int removedCount, List<AffectedNode> affectedNodes) {
            this.removedCount = removedCount;
            this.affectedNodes = affectedNodes != null ? affectedNodes : List.of();
        }
    }

    /**
     * A surviving neighbour with its smallest Manhattan distance to a removed node; reconnects are
     * ordered by this distance.
     */
    private static final class AffectedNode {
        private final RoadNode node;
        private final int distance;

        private AffectedNode(RoadNode node, int distance) {
            this.node = node;
            this.distance = distance;
        }
    }

    /**
     * Adds without checking the position index, so callers that may hit an occupied block go
     * through getNodeAt first.
     */
    private void addNode(RoadNode node) {
        nodes.put(node.getNodeId(), node);
        nodeByPos.put(node.getPos().asLong(), node.getNodeId());
        markDebugNodesDirty();
        setDirty();
    }


    /**
     * Adds a task's node, or merges it into the node already at that block by keeping the larger
     * width and clearance. An ANCHOR node takes over the existing one's type and building id, and
     * its retain flag can only be turned on here. Callers should keep using the returned node,
     * since it may not be the one passed in.
     */
    public RoadNode addNodeForTask(RoadNode node) {
        if (node == null) {
            return null;
        }
        RoadNode existing = getNodeAt(node.getPos());
        if (existing != null) {
            existing.setRoadWidth(Math.max(existing.getRoadWidth(), node.getRoadWidth()));
            existing.setClearanceHeight(Math.max(existing.getClearanceHeight(), node.getClearanceHeight()));
            if (node.getType() == RoadNode.Type.ANCHOR) {
                existing.setType(RoadNode.Type.ANCHOR);
                existing.setBuildingId(node.getBuildingId());
                if (node.isRetainOnBuildingRemoval()) {
                    existing.setRetainOnBuildingRemoval(true);
                }
            }
            setDirty();
            return existing;
        }
        addNode(node);
        return node;
    }

    private RoadNode getNodeAt(BlockPos pos) {
        if (pos == null) {
            return null;
        }
        UUID nodeId = nodeByPos.get(pos.asLong());
        return nodeId != null ? nodes.get(nodeId) : null;
    }

    private RoadNode getNode(UUID nodeId) {
        return nodeId != null ? nodes.get(nodeId) : null;
    }

    public RoadNode getNodeForTask(UUID nodeId) {
        return getNode(nodeId);
    }

    /**
     * Moves a node and re-keys the position index, dropping the old position's entry before adding
     * the new one.
     */
    public void updateNodePosition(UUID nodeId, BlockPos newPos) {
        RoadNode node = getNode(nodeId);
        if (node == null || newPos == null) {
            return;
        }
        nodeByPos.remove(node.getPos().asLong());
        node.setPos(newPos);
        nodeByPos.put(newPos.asLong(), nodeId);
        markDebugNodesDirty();
        setDirty();
    }

    /**
     * Stores the segment and registers it on each endpoint that exists; missing endpoints are
     * skipped quietly.
     */
    public void addSegment(RoadSegment segment) {
        segments.put(segment.getSegmentId(), segment);
        RoadNode nodeA = getNode(segment.getNodeA());
        RoadNode nodeB = getNode(segment.getNodeB());
        if (nodeA != null) {
            nodeA.addSegment(segment.getSegmentId());
        }
        if (nodeB != null) {
            nodeB.addSegment(segment.getSegmentId());
        }
        setDirty();
    }

    /**
     * The node leaves the maps before its segments are removed, so removeSegment detaches only the
     * other endpoints and releases the segment blocks. The id list is copied before that loop.
     */
    public void removeNode(ServerLevel level, UUID nodeId) {
        RoadNode node = nodes.remove(nodeId);
        if (node == null) {
            return;
        }
        nodeByPos.remove(node.getPos().asLong());
        for (UUID segmentId : new ArrayList<>(node.getConnectedSegments())) {
            removeSegment(level, segmentId);
        }
        markDebugNodesDirty();
        setDirty();
    }

    /**
     * Detaches the segment from both endpoints and, given a level, releases each of its blocks
     * once; with a null level the block counts stay as they were.
     */
    public void removeSegment(ServerLevel level, UUID segmentId) {
        RoadSegment segment = segments.remove(segmentId);
        if (segment == null) {
            return;
        }
        RoadNode nodeA = getNode(segment.getNodeA());
        RoadNode nodeB = getNode(segment.getNodeB());
        if (nodeA != null) {
            nodeA.removeSegment(segmentId);
        }
        if (nodeB != null) {
            nodeB.removeSegment(segmentId);
        }
        if (level != null) {
            for (long pos : segment.getBlockPositions()) {
                releaseRoadBlock(level, pos);
            }
        }
        setDirty();
    }

    /**
     * Only increases width or clearance; smaller values are ignored and setDirty runs only when
     * something grew.
     */
    public void upgradeNodeIfNeeded(UUID nodeId, int roadWidth, int clearanceHeight) {
        RoadNode node = getNode(nodeId);
        if (node == null) {
            return;
        }
        boolean changed = false;
        if (roadWidth > node.getRoadWidth()) {
            node.setRoadWidth(roadWidth);
            changed = true;
        }
        if (clearanceHeight > node.getClearanceHeight()) {
            node.setClearanceHeight(clearanceHeight);
            changed = true;
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * True when the position is inside the inclusive box of any building the registry lists for
     * that position's chunk, except the allowed building; a null allowed id checks all of them.
     */
    public boolean isBlockedByBuilding(ServerLevel level, BlockPos pos, UUID allowedBuildingId) {
        if (level == null || pos == null) {
            return false;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        List<PlacedBuilding> buildings = registry.getBuildingsInChunk(new ChunkPos(pos));
        if (buildings.isEmpty()) {
            return false;
        }
        for (PlacedBuilding building : buildings) {
            if (allowedBuildingId != null && allowedBuildingId.equals(building.getBuildingId())) {
                continue;
            }
            if (pos.getX() < building.getMinPos().getX() || pos.getX() > building.getMaxPos().getX()) {
                continue;
            }
            if (pos.getY() < building.getMinPos().getY() || pos.getY() > building.getMaxPos().getY()) {
                continue;
            }
            if (pos.getZ() < building.getMinPos().getZ() || pos.getZ() > building.getMaxPos().getZ()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Inclusive box test against one building; an unknown id or missing input returns false.
     */
    public boolean isInsideBuilding(ServerLevel level, BlockPos pos, UUID buildingId) {
        if (level == null || pos == null || buildingId == null) {
            return false;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = registry.getBuilding(buildingId);
        if (building == null) {
            return false;
        }
        return pos.getX() >= building.getMinPos().getX()
            && pos.getX() <= building.getMaxPos().getX()
            && pos.getY() >= building.getMinPos().getY()
            && pos.getY() <= building.getMaxPos().getY()
            && pos.getZ() >= building.getMinPos().getZ()
            && pos.getZ() <= building.getMaxPos().getZ();
    }
    /**
     * Counts paving by reference. An already-recorded block only gains a count and returns false
     * without touching the world. A new block stores the replaced and road states as NBT for later
     * restoring, then places the road with flags that update neighbours and clients and suppress
     * drops. Only that case returns true.
     */
    public boolean placeRoadBlock(ServerLevel level, long pos, BlockState roadState) {
        if (level == null) {
            return false;
        }
        RoadBlockRecord existing = roadBlocks.get(pos);
        if (existing != null) {
            existing.increment();
            setDirty();
            return false;
        }
        if (roadState == null) {
            return false;
        }
        BlockPos blockPos = BlockPos.of(pos);
        BlockState currentState = level.getBlockState(blockPos);
        CompoundTag originalTag = NbtUtils.writeBlockState(currentState);
        CompoundTag roadTag = NbtUtils.writeBlockState(roadState);
        roadBlocks.put(pos, new RoadBlockRecord(pos, originalTag, roadTag, 1));
        int flags = 1 | 2 | 32;
        level.setBlock(blockPos, roadState, flags);
        setDirty();
        return true;
    }

    /**
     * Lowers the count; for example, a block shared by two segments stays after the first release
     * and is restored after the second. At zero the record goes, and the original terrain comes
     * back only if the world still shows the exact road state placed, so blocks changed since then
     * are left alone.
     */
    public void releaseRoadBlock(ServerLevel level, long pos) {
        RoadBlockRecord record = roadBlocks.get(pos);
        if (record == null) {
            return;
        }
        record.decrement();
        setDirty();
        if (record.getRefCount() > 0) {
            return;
        }
        roadBlocks.remove(pos);
        if (level != null) {
            HolderGetter<Block> holderGetter = level.holderLookup(Registries.BLOCK);
            BlockPos blockPos = BlockPos.of(pos);
            BlockState currentState = level.getBlockState(blockPos);
            BlockState roadState = NbtUtils.readBlockState(holderGetter, record.getRoadState());
            if (roadState != null && currentState.equals(roadState)) {
                BlockState originalState = NbtUtils.readBlockState(holderGetter, record.getOriginalState());
                if (originalState != null) {
                    // TerrainRestoreUtil may map the stored state to another one; a null or air
                    // result falls back to the stored original.
                    BlockState restoreState = TerrainRestoreUtil.resolveRestoreState(originalState);
                    if (restoreState == null || restoreState.isAir()) {
                        restoreState = originalState;
                    }
                    level.setBlock(blockPos, restoreState, 3);
                }
            }
        }
        setDirty();
    }

    /**
     * Returns null for blocks outside the replaceable tag, meaning they are not paved. Soil and
     * sand kinds become dirt paths; anything else in the tag becomes stone bricks.
     */
    public BlockState resolveRoadBlockState(BlockState originalState) {
        if (originalState == null || !isRoadReplaceable(originalState)) {
            return null;
        }
        if (originalState.is(Blocks.GRASS_BLOCK)
            || originalState.is(Blocks.PODZOL)
            || originalState.is(Blocks.MYCELIUM)
            || originalState.is(Blocks.DIRT_PATH)
            || originalState.is(BlockTags.DIRT)
            || originalState.is(BlockTags.SAND)) {
            return Blocks.DIRT_PATH.defaultBlockState();
        }
        return Blocks.STONE_BRICKS.defaultBlockState();
    }

    public boolean isRoadReplaceable(BlockState state) {
        return state != null && state.is(ROAD_REPLACEABLE_TAG);
    }

    public boolean isRoadBlock(long pos) {
        return roadBlocks.containsKey(pos);
    }

    /**
     * Air or null counts as clear; any fluid, including waterlogged blocks, does not; other blocks
     * are clear when they do not block motion.
     */
    public boolean isClearBlock(BlockState state) {
        if (state == null || state.isAir()) {
            return true;
        }
        FluidState fluidState = state.getFluidState();
        if (!fluidState.isEmpty()) {
            return false;
        }
        return !state.blocksMotion();
    }

    /**
     * Needs a non-air, fluid-free block that blocks motion, so a waterlogged solid block is
     * neither clear nor a support.
     */
    public boolean isSolidSupport(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }
        if (!state.getFluidState().isEmpty()) {
            return false;
        }
        return state.blocksMotion();
    }

}
