package minelio.hundred_years_war.main.generation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

/**
 * Generates structure locations deterministically based on world seed
 * Uses grid-based system: structures spawn at fixed grid positions with random offsets
 *
 * Key Design:
 * - Grid system divides world into cells (default 128x128 blocks)
 * - Each grid cell uses ONLY (worldSeed, gridX, gridZ) for generation
 * - Random offset within grid cell creates variation
 * - This ensures deterministic generation independent of spawn order
 */
public class StructureLocationGenerator {

    /**
     * Same seed and the same template pool always give the same structures per grid cell, whatever
     * order chunks load in.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StructureLocationGenerator.class);
    // Grid size: 128 blocks means each cell is 8x8 chunks
    private static final int GRID_SIZE = 128;
    // Structure generation probability
    private static final double GENERATION_PROBABILITY = 1.0;
    private final long worldSeed;
    private final ServerLevel level;
    private final List<WeightedTemplate> weightedTemplates;
    private final int totalWeight;

    /**
     * Represents a template with its generation weight
     */
    private static class WeightedTemplate {
        final String templateId;
        final TemplateMetadata metadata;
        final int weight;
        final Set<ResourceLocation> biomeBlacklist;
        final Set<ResourceLocation> biomeWhitelist;

        WeightedTemplate(String templateId, TemplateMetadata metadata, int weight) {
            this.templateId = templateId;
            this.metadata = metadata;
            this.weight = weight;
            this.biomeBlacklist = Set.copyOf(metadata.getBiomeBlacklist());
            this.biomeWhitelist = Set.copyOf(metadata.getBiomeWhitelist());
        }

        /**
         * A null biome, which happens when the holder has no key, matches every template. An empty
         * whitelist allows every biome that is not blacklisted.
         */
        boolean matchesAnchorBiome(ResourceLocation biomeId) {
            if (biomeId == null) {
                return true;
            }
            return !biomeBlacklist.contains(biomeId)
                    && (biomeWhitelist.isEmpty() || biomeWhitelist.contains(biomeId));
        }
    }

    public StructureLocationGenerator(ServerLevel level) {
        this.level = level;
        this.worldSeed = level.getSeed();

        // Build weighted template list
        List<WeightedTemplate> templates = new ArrayList<>();
        int totalW = 0;

        List<TemplateMetadata> metadataPool = new ArrayList<>(TemplateManager.getInstance().getAllMetadata());
        // Sorting by template id fixes the weight order, so weighted picks stay stable however the
        // manager returns its metadata; null metadata sorts as an empty id and is skipped below.
        metadataPool.sort(Comparator.comparing(metadata -> metadata == null ? "" : String.valueOf(metadata.getTemplateId())));

        for (TemplateMetadata metadata : metadataPool) {
            // Only enabled templates with positive weight join the pool, so totalWeight stays at
            // zero exactly when the pool is empty.
            if (metadata != null && metadata.isGenerationEnabled() && metadata.getGenerationWeight() > 0) {
                templates.add(new WeightedTemplate(
                        metadata.getTemplateId(),
                        metadata,
                        metadata.getGenerationWeight()
                ));
                totalW += metadata.getGenerationWeight();
            }
        }

        this.weightedTemplates = templates;
        this.totalWeight = totalW;

        LOGGER.info("Initialized structure generator with {} templates (total weight: {}, world seed: {})",
            templates.size(), totalWeight, worldSeed);
    }

    /**
     * Get structure at specific grid position
     * IMPORTANT: Generation is purely based on (worldSeed, gridX, gridZ)
     * This ensures deterministic generation regardless of spawn order
     *
     * @param gridX Grid X coordinate
     * @param gridZ Grid Z coordinate
     * @return StructurePosition if structure exists at this grid location, null otherwise
     */
    public StructurePosition getStructureAt(int gridX, int gridZ) {
        // The call order on random (anchorX, anchorZ, template, rotation, seed) is part of the
        // deterministic output; reordering or adding a draw moves every existing structure.
        if (weightedTemplates.isEmpty()) {
            return null;
        }

        // Generate deterministic random based on world seed and grid position
        // Uses 'seed ^ ((long)gridX * 341873128712L + (long)gridZ * 132897987541L)' formula + LCG variant.
        Random random = createGridRandom(gridX, gridZ);

        // Generate anchor block coordinates within the grid cell.
        int anchorX = gridX * GRID_SIZE + random.nextInt(GRID_SIZE);
        // Anchor falls in [grid*128, grid*128+127]; for gridX = -1 that is -128 to -1.
        int anchorZ = gridZ * GRID_SIZE + random.nextInt(GRID_SIZE);

        // Selection stays deterministic from (worldSeed, gridX, gridZ), but eligibility is filtered by biome at the anchor.
        WeightedTemplate selectedTemplate = selectTemplate(random, resolveBiomeId(new BlockPos(anchorX, 0, anchorZ)));
        // Null when no template is allowed in the anchor biome, so that cell stays empty.
        if (selectedTemplate == null) {
            return null;
        }

        // Generate random rotation (0, 90, 180, 270 degrees)
        int rotation = random.nextInt(4) * 90;
        // Anchor-center the template footprint.
        BlockPos position = centerTemplateOnAnchor(anchorX, anchorZ, selectedTemplate.metadata, rotation);

        // Generate random mirror (disabled for now)
        boolean mirror = false;

        // Generate unique seed for this structure instance
        long generationSeed = random.nextLong();

        return new StructurePosition(
                position,
                selectedTemplate.templateId,
                rotation,
                mirror,
                generationSeed,
                anchorX,
                anchorZ
        );
    }

    /**
     * Cheap pre-check with no biome sampling, so a true result can still give a null from
     * getStructureAt.
     */
    public boolean mayHaveStructureAt(int gridX, int gridZ) {
        return !weightedTemplates.isEmpty() && passesGenerationProbability(worldSeed, gridX, gridZ);
    }

    static boolean passesGenerationProbability(long worldSeed, int gridX, int gridZ) {
        return true;
    }

    /**
     * Center the rotated template footprint on the sampled anchor point and keep its entrance offset attached to that footprint.
     */
    private BlockPos centerTemplateOnAnchor(int anchorX, int anchorZ, TemplateMetadata metadata, int rotation) {
        BlockPos size = metadata.getSize();
        BlockPos entrance = metadata.getEntrance() == null ? BlockPos.ZERO : metadata.getEntrance();
        // The saved yaw snaps to the nearest multiple of 90 and is added to the random rotation,
        // so the entrance is rotated by the combined angle.
        int savedRotation = StructurePlacementHelper.normalizeRotation(
                Math.round(StructurePlacementHelper.normalizeAngle(metadata.getPlayerYaw()) / 90.0F) * 90
        );
        int totalRotation = StructurePlacementHelper.normalizeRotation(rotation + savedRotation);
        BlockPos transformedEntrance = StructurePlacementHelper.rotatePosition(entrance, size, totalRotation);

        int footprintX = totalRotation % 180 == 0 ? size.getX() : size.getZ();
        int footprintZ = totalRotation % 180 == 0 ? size.getZ() : size.getX();

        int originX = anchorX - (footprintX / 2);
        // Integer halving puts the extra column on the positive side for even widths.
        int originZ = anchorZ - (footprintZ / 2);
        return new BlockPos(
                originX + transformedEntrance.getX(),
                0,
                originZ + transformedEntrance.getZ()
        );
    }

    /**
     * Get all structures in a chunk range
     * Returns all structures whose grid cells overlap the given chunk range
     */
    public List<StructurePosition> getStructuresInChunkRange(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        List<StructurePosition> structures = new ArrayList<>();

        // Convert chunk range to grid range
        int minGridX = chunkToGrid(minChunkX);
        int minGridZ = chunkToGrid(minChunkZ);
        int maxGridX = chunkToGrid(maxChunkX);
        int maxGridZ = chunkToGrid(maxChunkZ);

        // Check all potentially affected grid cells
        for (int gridX = minGridX; gridX <= maxGridX; gridX++) {
            for (int gridZ = minGridZ; gridZ <= maxGridZ; gridZ++) {
                StructurePosition structure = getStructureAt(gridX, gridZ);
                if (structure != null) {
                    structures.add(structure);
                }
            }
        }

        return structures;
    }

    /**
     * Get all structures within a square region around a chunk
     */
    public List<StructurePosition> getStructuresAroundChunk(int centerChunkX, int centerChunkZ, int chunkRadius) {
        return getStructuresInChunkRange(
                centerChunkX - chunkRadius,
                centerChunkZ - chunkRadius,
                centerChunkX + chunkRadius,
                centerChunkZ + chunkRadius
        );
    }

    /**
     * Get structures around a block position
     */
    public List<StructurePosition> getStructuresAroundPosition(BlockPos centerPos, int blockRadius) {
        ChunkPos centerChunk = new ChunkPos(centerPos);
        // The +1 adds a one-chunk margin so a radius that is not a multiple of 16 is still fully
        // covered.
        int chunkRadius = (blockRadius / 16) + 1;
        return getStructuresAroundChunk(centerChunk.x, centerChunk.z, chunkRadius);
    }

    /**
     * Create deterministic random for a specific grid position
     * CRITICAL: Uses ONLY (worldSeed, gridX, gridZ) to ensure deterministic generation
     * using 'seed ^ ((long)gridX * 341873128712L + (long)gridZ * 132897987541L)' formula + LCG variant.
     */
    private Random createGridRandom(int gridX, int gridZ) {
        return createGridRandom(worldSeed, gridX, gridZ);
    }

    // Mixes the grid coordinates into the world seed before seeding the random.
    private static Random createGridRandom(long worldSeed, int gridX, int gridZ) {
        long seed = worldSeed;
        seed ^= ((long) gridX) * 341873128712L + ((long) gridZ) * 132897987541L;
        // Only the seed derivation fixes determinism here; changing either multiplier or the xor
        // constant relocates every structure.
        return new Random(seed ^ 0x5DEECE66DL);
    }

    private ResourceLocation resolveBiomeId(BlockPos pos) {
        // Sampling at sea level, clamped into build height, keeps one biome per column independent
        // of terrain height.
        int sampleY = Mth.clamp(level.getSeaLevel(), level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
        // Reads the noise biome from the generator rather than from loaded chunks, so unloaded
        // cells resolve to the same biome.
        Holder<Biome> biomeHolder = level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(sampleY),
                QuartPos.fromBlock(pos.getZ()),
                level.getChunkSource().randomState().sampler()
        );
        return biomeHolder.unwrapKey().map(ResourceKey::location).orElse(null);
    }

    private WeightedTemplate selectTemplate(Random random, ResourceLocation biomeId) {
        if (weightedTemplates.isEmpty() || totalWeight <= 0) {
            return null;
        }

        int allowedWeight = 0;
        for (WeightedTemplate template : weightedTemplates) {
            if (template.matchesAnchorBiome(biomeId)) {
                allowedWeight += template.weight;
            }
        }

        if (allowedWeight <= 0) {
            return null;
        }

        // The draw spans only biome-allowed weight, so a filtered template never takes a share.
        // Example: weights 3 and 5 with only the 5 allowed always draw from 0 to 4.
        int randomWeight = random.nextInt(allowedWeight);
        int currentWeight = 0;
        for (WeightedTemplate template : weightedTemplates) {
            if (!template.matchesAnchorBiome(biomeId)) {
                continue;
            }

            currentWeight += template.weight;
            if (randomWeight < currentWeight) {
                return template;
            }
        }

        return null;
    }

    /**
     * Convert chunk coordinate to grid coordinate
     */
    private int chunkToGrid(int chunkCoord) {
        // Chunks are 16 blocks, GRID_SIZE is in blocks
        int blockCoord = chunkCoord * 16;
        // floorDiv keeps negative chunks in negative cells; plain division would round -16/128 to
        // 0.
        return Math.floorDiv(blockCoord, GRID_SIZE);
    }

    /**
     * Get the grid cell size
     */
    public static int getGridSize() {
        return GRID_SIZE;
    }

    /**
     * Get the generation probability
     */
    public static double getGenerationProbability() {
        return GENERATION_PROBABILITY;
    }

    /**
     * Get number of enabled templates
     */
    public int getEnabledTemplateCount() {
        return weightedTemplates.size();
    }

    /**
     * Get total weight sum
     */
    public int getTotalWeight() {
        return totalWeight;
    }
}
