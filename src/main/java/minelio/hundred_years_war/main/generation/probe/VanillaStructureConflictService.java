/*
 * Finds the vanilla structure pieces that would overlap a planned building. It first gathers
 * structure starts in a square of chunks around the placement, then keeps the pieces whose boxes
 * meet the placement box and, when a template is known, its non-air blocks. The scan runs in two
 * phases. prepareConflictScan reads starts from chunks already loaded and must run on the server
 * thread; it lists the rest as unresolved. completeConflictScan handles those unresolved chunks
 * from saved chunk data when the chunk was fully generated, or otherwise by running
 * structure-start generation on a throwaway chunk. Candidates are keyed by structure id and start
 * chunk, and the first one added for a key wins.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.ticks.ProtoChunkTicks;

import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService.TerrainMode;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates.PlacementSource;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateOccupancy;

public class VanillaStructureConflictService {
    /**
     * Chunks added on each side of the placement's chunk range. For a placement spanning x 0..20,
     * the chunks are 0..1, which widens to -8..9, so 18 columns.
     */
    static final int STRUCTURE_START_SEARCH_RADIUS_CHUNKS = 8;

    public record StructureCandidate(
        String structureId,
        long startChunkKey,
        BoundingBox overallBox,
        List<BoundingBox> pieceBoxes,
        @Nullable TerrainMode terrainMode
    ) {
        /**
         * Uses Long.MIN_VALUE as the start chunk key. Candidates built this way that share a
         * structure id therefore share one deduplication key, and only the first of them is kept.
         */
        public StructureCandidate(String structureId, BoundingBox overallBox, List<BoundingBox> pieceBoxes, @Nullable TerrainMode terrainMode) {
            this(structureId, Long.MIN_VALUE, overallBox, pieceBoxes, terrainMode);
        }

        /**
         * Normalises inputs: a null id becomes "" and a null mode becomes NOISE_SIMULATED. The
         * overall box is copied (a null box stays null), and the piece list is copied without its
         * null entries into an unmodifiable list.
         */
        public StructureCandidate {
            structureId = structureId == null ? "" : structureId;
            overallBox = VanillaStructureConflictService.copyBox(overallBox);
            pieceBoxes = VanillaStructureConflictService.freezeBoxes(pieceBoxes);
            terrainMode = terrainMode == null ? TerrainMode.NOISE_SIMULATED : terrainMode;
        }

        String deduplicationKey() {
            return structureId + "@" + startChunkKey;
        }
    }

    /**
     * Carries what was read on the server thread into the completion phase, together with the
     * serialization context needed to decode saved starts. Both lists are copied into unmodifiable
     * lists.
     */
    public record PreparedConflictScan(
        ServerLevel level,
        SimulatedBuildingPlacement placement,
        @Nullable ProbeContext context,
        @Nullable HywStructureTemplate template,
        float currentPlayerYaw,
        @Nullable StructurePieceSerializationContext serializationContext,
        List<StructureCandidate> realCandidates,
        List<Long> unresolvedStartChunkKeys
    ) {
        public PreparedConflictScan {
            realCandidates = realCandidates == null ? List.of() : List.copyOf(realCandidates);
            unresolvedStartChunkKeys = unresolvedStartChunkKeys == null ? List.of() : List.copyOf(unresolvedStartChunkKeys);
        }
    }

    public record StructureConflict(String structureId, BoundingBox pieceBox, TerrainMode terrainMode) {
        public StructureConflict {
            structureId = structureId == null ? "" : structureId;
            pieceBox = VanillaStructureConflictService.copyBox(pieceBox);
            terrainMode = terrainMode == null ? TerrainMode.NOISE_SIMULATED : terrainMode;
        }

        /**
         * pieceBox goes through saveBox; a null box would be stored as an empty compound.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("structureId", structureId);
            tag.putString("terrainMode", terrainMode.name());
            tag.put("pieceBox", VanillaStructureConflictService.saveBox(pieceBox));
            return tag;
        }

        /**
         * Missing keys read back as defaults. getString yields "", which readTerrainMode turns
         * into NOISE_SIMULATED, and an absent pieceBox compound reads as a box with all
         * coordinates zero.
         */
        public static StructureConflict load(CompoundTag tag) {
            if (tag == null) {
                return new StructureConflict(
                    "",
                    new BoundingBox(0, 0, 0, 0, 0, 0),
                    TerrainMode.NOISE_SIMULATED
                );
            }
            return new StructureConflict(
                tag.getString("structureId"),
                VanillaStructureConflictService.loadBox(tag.getCompound("pieceBox")),
                VanillaStructureConflictService.readTerrainMode(tag.getString("terrainMode"))
            );
        }
    }

    public record StructureConflictResult(List<StructureConflict> conflicts) {
        public StructureConflictResult {
            conflicts = conflicts == null ? List.of() : List.copyOf(conflicts);
        }

        public static StructureConflictResult none() {
            return new StructureConflictResult(List.of());
        }

        public boolean hasConflicts() {
            return !conflicts.isEmpty();
        }

        /**
         * The placement source is not consulted: every recorded conflict is returned as blocking.
         */
        public List<StructureConflict> blockingConflicts(PlacementSource placementSource) {
            return conflicts;
        }

        public boolean hasBlockingConflicts(PlacementSource placementSource) {
            return hasConflicts();
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            ListTag conflictList = new ListTag();
            for (StructureConflict conflict : conflicts) {
                conflictList.add(conflict.save());
            }
            tag.put("conflicts", conflictList);
            return tag;
        }

        public static StructureConflictResult load(CompoundTag tag) {
            if (tag == null) {
                return none();
            }
            List<StructureConflict> conflicts = new ArrayList<>();
            // 10 is the NBT compound tag type. A "conflicts" list holding any other element type
            // comes back empty, so no conflicts load.
            ListTag conflictList = tag.getList("conflicts", 10);
            for (int i = 0; i < conflictList.size(); i++) {
                conflicts.add(StructureConflict.load(conflictList.getCompound(i)));
            }
            return new StructureConflictResult(conflicts);
        }
    }

    public StructureConflictResult findConflicts(ServerLevel level, SimulatedBuildingPlacement placement, @Nullable ProbeContext context) {
        // A template is looked up only when a context with a non-empty template id is given.
        // Without one, conflicts are judged by box overlap alone.
        HywStructureTemplate template = context == null || context.templateId().isEmpty()
            ? null
            : TemplateManager.getInstance().loadTemplate(context.templateId());
        return findConflicts(level, placement, context, template);
    }

    public StructureConflictResult findConflicts(ServerLevel level, SimulatedBuildingPlacement placement, @Nullable ProbeContext context, @Nullable HywStructureTemplate template) {
        // Calls from another thread submit the preparation to the server and block until it
        // finishes, so the loaded-chunk reads happen on the server thread. Completion then runs on
        // the calling thread. A null level skips the hop; it gives an empty scan that completes as
        // no conflicts.
        PreparedConflictScan prepared = level == null || level.getServer().isSameThread()
            ? prepareConflictScan(level, placement, context, template)
            : level.getServer().submit(() -> prepareConflictScan(level, placement, context, template)).join();
        return completeConflictScan(prepared);
    }

    public PreparedConflictScan prepareConflictScan(
        ServerLevel level,
        SimulatedBuildingPlacement placement,
        @Nullable ProbeContext context,
        @Nullable HywStructureTemplate template
    ) {
        // The null guard returns an empty scan carrying a yaw of zero.
        if (level == null || placement == null) {
            return new PreparedConflictScan(level, placement, context, template, 0.0F, null, List.of(), List.of());
        }
        return prepareConflictScan(level, placement, context, template, 0.0F);
    }

    public PreparedConflictScan prepareConflictScan(
        ServerLevel level,
        SimulatedBuildingPlacement placement,
        @Nullable ProbeContext context,
        @Nullable HywStructureTemplate template,
        float currentPlayerYaw
    ) {
        // A null level or placement yields an empty scan without a serialization context.
        if (level == null || placement == null) {
            return new PreparedConflictScan(level, placement, context, template, currentPlayerYaw, null, List.of(), List.of());
        }

        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        LinkedHashMap<String, StructureCandidate> realCandidates = new LinkedHashMap<>();
        List<Long> unresolvedStartChunkKeys = new ArrayList<>();
        // getChunkNow returns only chunks already in memory and does not load any. Every key it
        // cannot answer is handed to the completion phase.
        for (long chunkKey : expandedStartChunkKeys(placement)) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            ChunkAccess realChunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
            if (realChunk == null) {
                unresolvedStartChunkKeys.add(chunkKey);
                continue;
            }
            for (StructureStart start : realChunk.getAllStarts().values()) {
                // Starts from loaded chunks take their terrain mode from the probe context through
                // resolveTerrainMode. With no context, that mode is GENERATED_REAL.
                addCandidate(realCandidates, toCandidate(
                    registry,
                    start,
                    resolveTerrainMode(context, placement, start == null ? null : start.getBoundingBox())
                ));
            }
        }
        return new PreparedConflictScan(
            level,
            placement,
            context,
            template,
            currentPlayerYaw,
            StructurePieceSerializationContext.fromLevel(level),
            List.copyOf(realCandidates.values()),
            unresolvedStartChunkKeys
        );
    }

    public StructureConflictResult completeConflictScan(PreparedConflictScan prepared) {
        if (prepared == null || prepared.level() == null || prepared.placement() == null) {
            return StructureConflictResult.none();
        }

        ServerLevel level = prepared.level();
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // Loaded-chunk candidates go in first, so they win deduplication over the same start found
        // later in saved data or by simulation.
        LinkedHashMap<String, StructureCandidate> candidates = new LinkedHashMap<>();
        for (StructureCandidate candidate : prepared.realCandidates()) {
            addCandidate(candidates, candidate);
        }

        LinkedHashMap<Long, SavedChunkScan> savedScans = new LinkedHashMap<>();
        for (long chunkKey : prepared.unresolvedStartChunkKeys()) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            // Collects only the Status string and the structures compound, so each scan reads a
            // partial tag instead of the whole saved chunk.
            CollectFields collector = new CollectFields(
                new FieldSelector(StringTag.TYPE, "Status"),
                new FieldSelector(CompoundTag.TYPE, "structures")
            );
            savedScans.put(chunkKey, new SavedChunkScan(
                collector,
                level.getChunkSource().chunkScanner().scanChunk(chunkPos, collector)
            ));
        }
        // Waits for every scan to finish before any collector result is read below.
        CompletableFuture.allOf(savedScans.values().stream()
            .map(SavedChunkScan::future)
            .toArray(CompletableFuture[]::new)).join();

        StructurePieceSerializationContext serializationContext = prepared.serializationContext();
        for (Map.Entry<Long, SavedChunkScan> entry : savedScans.entrySet()) {
            // A result that is missing or not a compound is treated as having no saved data. Such
            // a chunk is not full and falls through to simulation.
            CompoundTag savedChunk = entry.getValue().collector().getResult() instanceof CompoundTag tag ? tag : null;
            // A fully generated saved chunk already holds its final starts. Those are used as
            // GENERATED_REAL, and the continue skips simulation for that chunk.
            if (isSavedFullChunk(savedChunk)) {
                for (StructureStart start : loadSavedStarts(savedChunk, serializationContext, level.getSeed())) {
                    addCandidate(candidates, toCandidate(registry, start, TerrainMode.GENERATED_REAL));
                }
                continue;
            }

            ChunkPos chunkPos = new ChunkPos(entry.getKey());
            // A cheap placement check comes first. Chunks where no structure set can start are
            // skipped without building a probe chunk.
            if (!mayStartAnyStructure(level, chunkPos)) {
                continue;
            }
            ProtoChunk probeChunk = createStructureStartProbeChunk(level, chunkPos);
            for (StructureStart start : probeChunk.getAllStarts().values()) {
                addCandidate(candidates, toCandidate(registry, start, TerrainMode.NOISE_SIMULATED));
            }
        }

        // The merged candidates are tested against the placement, using the template and yaw kept
        // from preparation.
        return findConflicts(prepared.placement(), candidates.values(), prepared.template(), prepared.currentPlayerYaw());
    }

    public StructureConflictResult findConflicts(SimulatedBuildingPlacement placement, Iterable<StructureCandidate> candidates) {
        return findConflicts(placement, candidates, null, 0.0F);
    }

    /**
     * A candidate is first filtered by its overall box, then tested piece by piece. One conflict
     * is recorded for each intersecting piece, so a single structure can yield several conflicts.
     * With a template, a piece counts only if it meets a non-air block of the rotated template
     * anchored at the entrance position.
     */
    private StructureConflictResult findConflicts(
        SimulatedBuildingPlacement placement,
        Iterable<StructureCandidate> candidates,
        @Nullable HywStructureTemplate template,
        float currentPlayerYaw
    ) {
        if (placement == null || candidates == null) {
            return StructureConflictResult.none();
        }
        // fromCorners orders each axis itself, so minPos and maxPos need not be sorted.
        BoundingBox placementBox = BoundingBox.fromCorners(placement.minPos(), placement.maxPos());
        int totalRotation = template == null
            ? 0
            : TemplateOccupancy.resolveTotalRotation(template, placement.rotation(), currentPlayerYaw);
        List<StructureConflict> conflicts = new ArrayList<>();
        for (StructureCandidate candidate : candidates) {
            if (candidate == null || candidate.overallBox() == null || !candidate.overallBox().intersects(placementBox)) {
                continue;
            }

            // A start with no piece boxes falls back to its overall box as the only collision box.
            List<BoundingBox> collisionBoxes = candidate.pieceBoxes().isEmpty()
                ? List.of(candidate.overallBox())
                : candidate.pieceBoxes();
            for (BoundingBox pieceBox : collisionBoxes) {
                if (pieceBox == null || !pieceBox.intersects(placementBox)) {
                    continue;
                }
                if (template != null && !TemplateOccupancy.intersectsNonAir(
                    template,
                    placement.entrancePos(),
                    totalRotation,
                    pieceBox
                )) {
                    continue;
                }
                conflicts.add(new StructureConflict(candidate.structureId(), pieceBox, candidate.terrainMode()));
            }
        }
        return new StructureConflictResult(conflicts);
    }

    static Set<Long> expandedStartChunkKeys(SimulatedBuildingPlacement placement) {
        if (placement == null) {
            return Set.of();
        }
        // floorDiv rounds toward negative infinity, so x = -1 maps to chunk -1, not 0. For x from
        // -5 to 20 the range is -1..1, widened to -9..9.
        int minChunkX = Math.floorDiv(Math.min(placement.minPos().getX(), placement.maxPos().getX()), 16) - STRUCTURE_START_SEARCH_RADIUS_CHUNKS;
        int maxChunkX = Math.floorDiv(Math.max(placement.minPos().getX(), placement.maxPos().getX()), 16) + STRUCTURE_START_SEARCH_RADIUS_CHUNKS;
        int minChunkZ = Math.floorDiv(Math.min(placement.minPos().getZ(), placement.maxPos().getZ()), 16) - STRUCTURE_START_SEARCH_RADIUS_CHUNKS;
        int maxChunkZ = Math.floorDiv(Math.max(placement.minPos().getZ(), placement.maxPos().getZ()), 16) + STRUCTURE_START_SEARCH_RADIUS_CHUNKS;
        // The set is pre-sized to the exact grid size and filled x-major, so iteration order is
        // stable for the unresolved list and the candidate order.
        LinkedHashSet<Long> chunkKeys = new LinkedHashSet<>((maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1));
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunkKeys.add(ChunkPos.asLong(chunkX, chunkZ));
            }
        }
        return Collections.unmodifiableSet(chunkKeys);
    }

    /**
     * Builds an empty proto chunk with fresh sections for every section of the level, empty
     * upgrade data and new tick containers. It then runs only the generator's structure-start step
     * on it. The starts come from the generator state, not from saved or loaded data.
     */
    private static ProtoChunk createStructureStartProbeChunk(ServerLevel level, ChunkPos chunkPos) {
        Registry<Biome> biomeRegistry = level.registryAccess().registryOrThrow(Registries.BIOME);
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(biomeRegistry);
        }
        ProtoChunk probeChunk = new ProtoChunk(
            chunkPos,
            UpgradeData.EMPTY,
            sections,
            new ProtoChunkTicks(),
            new ProtoChunkTicks(),
            level,
            biomeRegistry,
            null
        );
        level.getChunkSource().getGenerator().createStructures(
            level.registryAccess(),
            level.getChunkSource().getGeneratorState(),
            level.structureManager(),
            probeChunk,
            level.getServer().getStructureManager()
        );
        return probeChunk;
    }

    /**
     * Returns true as soon as any possible structure set's placement accepts this chunk. Returns
     * false if none does.
     */
    private static boolean mayStartAnyStructure(ServerLevel level, ChunkPos chunkPos) {
        var structureState = level.getChunkSource().getGeneratorState();
        for (var structureSet : structureState.possibleStructureSets()) {
            if (structureSet.value().placement().isStructureChunk(structureState, chunkPos.x, chunkPos.z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts both the namespaced and the bare form of the full status.
     */
    private static boolean isSavedFullChunk(@Nullable CompoundTag chunkTag) {
        if (chunkTag == null) {
            return false;
        }
        String status = chunkTag.getString("Status");
        return "minecraft:full".equals(status) || "full".equals(status);
    }

    /**
     * Decodes each entry under structures.starts with the world seed, dropping null or invalid
     * starts. Any decode failure is rethrown with the offending key and ends the whole completion
     * phase.
     */
    private static List<StructureStart> loadSavedStarts(
        CompoundTag chunkTag,
        @Nullable StructurePieceSerializationContext serializationContext,
        long worldSeed
    ) {
        if (chunkTag == null || serializationContext == null) {
            return List.of();
        }
        CompoundTag startsTag = chunkTag.getCompound("structures").getCompound("starts");
        if (startsTag.isEmpty()) {
            return List.of();
        }
        List<StructureStart> starts = new ArrayList<>(startsTag.size());
        for (String structureId : startsTag.getAllKeys()) {
            try {
                StructureStart start = StructureStart.loadStaticStart(serializationContext, startsTag.getCompound(structureId), worldSeed);
                if (start != null && start.isValid()) {
                    starts.add(start);
                }
            } catch (RuntimeException exception) {
                throw new IllegalStateException("Unable to decode saved structure start " + structureId, exception);
            }
        }
        return List.copyOf(starts);
    }

    /**
     * A null or invalid start gives null, which addCandidate ignores.
     */
    private static StructureCandidate toCandidate(Registry<Structure> registry, StructureStart start, TerrainMode terrainMode) {
        if (start == null || !start.isValid()) {
            return null;
        }
        // Uses the registry key as the id when the structure is registered. Otherwise the
        // structure's toString is used.
        String structureId = registry.getResourceKey(start.getStructure())
            .map(key -> key.location().toString())
            .orElseGet(() -> start.getStructure().toString());
        List<BoundingBox> pieceBoxes = new ArrayList<>();
        for (StructurePiece piece : start.getPieces()) {
            if (piece != null) {
                pieceBoxes.add(piece.getBoundingBox());
            }
        }
        // A start without a chunk position gets Long.MIN_VALUE, the same key the short
        // StructureCandidate constructor uses.
        ChunkPos startChunk = start.getChunkPos();
        return new StructureCandidate(
            structureId,
            startChunk == null ? Long.MIN_VALUE : startChunk.toLong(),
            start.getBoundingBox(),
            pieceBoxes,
            terrainMode
        );
    }

    private static void addCandidate(Map<String, StructureCandidate> candidates, @Nullable StructureCandidate candidate) {
        if (candidate == null) {
            return;
        }
        // putIfAbsent keeps the first candidate for a key, so call order sets the priority between
        // sources.
        candidates.putIfAbsent(candidate.deduplicationKey(), candidate);
    }

    /**
     * Uses the context's related chunks when a context is present. Otherwise it returns the anchor
     * chunk plus the placement's required chunks.
     */
    private static Set<Long> relatedChunkKeys(SimulatedBuildingPlacement placement, @Nullable ProbeContext context) {
        if (context != null) {
            return context.relatedChunkKeys();
        }
        LinkedHashSet<Long> chunkKeys = new LinkedHashSet<>();
        chunkKeys.add(placement.anchorChunk().toLong());
        chunkKeys.addAll(placement.requiredChunks());
        return Collections.unmodifiableSet(chunkKeys);
    }

    /**
     * Picks the stricter mode across the related chunks that the structure box covers. Chunks
     * outside that set are ignored; if none match, or there is no context or box, the result is
     * GENERATED_REAL.
     */
    private static TerrainMode resolveTerrainMode(
        @Nullable ProbeContext context,
        SimulatedBuildingPlacement placement,
        @Nullable BoundingBox structureBox
    ) {
        if (context == null || structureBox == null) {
            return TerrainMode.GENERATED_REAL;
        }

        TerrainMode selected = null;
        Set<Long> relatedChunkKeys = relatedChunkKeys(placement, context);
        // Shifting right by 4 is floor division by 16. A box from x 30 to 50 covers chunks 1
        // through 3.
        int minChunkX = structureBox.minX() >> 4;
        int maxChunkX = structureBox.maxX() >> 4;
        int minChunkZ = structureBox.minZ() >> 4;
        int maxChunkZ = structureBox.maxZ() >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
                if (!relatedChunkKeys.contains(chunkKey)) {
                    continue;
                }
                selected = TerrainMode.stricterOf(selected, context.chunkMode(chunkKey));
            }
        }
        return selected == null ? TerrainMode.GENERATED_REAL : selected;
    }

    /**
     * A null box is saved as an empty compound, which loadBox reads back as a box with all
     * coordinates zero.
     */
    private static CompoundTag saveBox(BoundingBox box) {
        CompoundTag tag = new CompoundTag();
        if (box == null) {
            return tag;
        }
        tag.putInt("minX", box.minX());
        tag.putInt("minY", box.minY());
        tag.putInt("minZ", box.minZ());
        tag.putInt("maxX", box.maxX());
        tag.putInt("maxY", box.maxY());
        tag.putInt("maxZ", box.maxZ());
        return tag;
    }

    private static BoundingBox loadBox(CompoundTag tag) {
        if (tag == null) {
            return new BoundingBox(0, 0, 0, 0, 0, 0);
        }
        return new BoundingBox(
            tag.getInt("minX"),
            tag.getInt("minY"),
            tag.getInt("minZ"),
            tag.getInt("maxX"),
            tag.getInt("maxY"),
            tag.getInt("maxZ")
        );
    }

    /**
     * Drops null entries and copies each remaining box into an unmodifiable list.
     */
    private static List<BoundingBox> freezeBoxes(List<BoundingBox> boxes) {
        if (boxes == null || boxes.isEmpty()) {
            return List.of();
        }
        List<BoundingBox> frozen = new ArrayList<>(boxes.size());
        for (BoundingBox box : boxes) {
            if (box != null) {
                frozen.add(copyBox(box));
            }
        }
        return List.copyOf(frozen);
    }

    /**
     * Gives each record its own box instance, separate from the one passed in.
     */
    private static BoundingBox copyBox(BoundingBox box) {
        if (box == null) {
            return null;
        }
        return new BoundingBox(
            box.minX(),
            box.minY(),
            box.minZ(),
            box.maxX(),
            box.maxY(),
            box.maxZ()
        );
    }

    /**
     * Empty, missing or unrecognised names all fall back to NOISE_SIMULATED instead of failing the
     * load.
     */
    private static TerrainMode readTerrainMode(String modeName) {
        if (modeName == null || modeName.isEmpty()) {
            return TerrainMode.NOISE_SIMULATED;
        }
        try {
            return TerrainMode.valueOf(modeName);
        } catch (IllegalArgumentException ignored) {
            return TerrainMode.NOISE_SIMULATED;
        }
    }

    /**
     * Pairs each collector with its pending scan so the result can be read once the future
     * completes.
     */
    private record SavedChunkScan(CollectFields collector, CompletableFuture<?> future) {
    }
}
