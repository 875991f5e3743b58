// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.Level: only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A level that holds what is put in it: blocks in chunks made on first use (filled by generate), block
 * entities, and entities added. Height -64 to 320 like the overworld. Nothing ticks by itself.
 */
public class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private DamageSources damageSources;
    private final Scoreboard scoreboard = new Scoreboard();
    private long gameTime;
    private long dayTime;
    private long subTickCount;

    protected Level() {
        this(false, OVERWORLD, RegistryAccess.EMPTY);
    }

    protected Level(boolean isClientSide) {
        this(isClientSide, OVERWORLD, RegistryAccess.EMPTY);
    }

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this(isClientSide, dimension, registryAccess);
    }

    protected Level(boolean isClientSide, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override public boolean isClientSide() { return isClientSide; }

    @Override public RegistryAccess registryAccess() { return registryAccess; }

    @Nullable @Override public MinecraftServer getServer() { return null; }

    @Override public RandomSource getRandom() { return random; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    /** The game's recipes: the server's; a level without a server has none. */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return getServer() == null ? null : getServer().getRecipeManager(); }

    public Scoreboard getScoreboard() { return scoreboard; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public long getGameTime() { return gameTime; }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    /**
     * Here the first half of each 24000-tick day is day; the game checks that the sky is darkened
     * less than 4, never in a fixed-time dimension.
     */
    public boolean isDay() { return dayTime % 24000L < 12000L; }

    @Override public long nextSubTickCount() { return subTickCount++; }

    // Blocks and chunks.

    /** The level's chunk source; a plain level keeps its chunks itself and has none. */
    public ChunkSource getChunkSource() { return null; }

    /**
     * Every dimension gets -64 to 320 here, where the game reads the range from the dimension
     * type.
     */
    @Override public int getMinBuildHeight() { return -64; }

    @Override public int getHeight() { return 384; }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> generate(new LevelChunk(this, new ChunkPos(chunkX, chunkZ))));
    }

    /** Fills a new chunk; a plain level's stay all air. */
    protected LevelChunk generate(LevelChunk chunk) { return chunk; }

    /**
     * Always true here since getChunk makes chunks on use; the game answers true only for loaded
     * chunks.
     */
    @Override public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /**
     * flags and recursionLeft are ignored here, so no neighbour, shape or light updates follow,
     * unlike the game.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, false);
        if (old == null) return false;
        if (old.getBlock() != state.getBlock() || !state.hasBlockEntity()) {
            BlockEntity be = chunk.getBlockEntity(pos);
            if (be != null) {
                be.setRemoved();
                chunk.removeBlockEntity(pos);
            }
        }
        if (state.getBlock() instanceof EntityBlock entityBlock && chunk.getBlockEntity(pos) == null) {
            BlockEntity be = entityBlock.newBlockEntity(pos.immutable(), state);
            if (be != null) chunk.addAndRegisterBlockEntity(be);
        } else if (chunk.getBlockEntity(pos) != null) {
            chunk.getBlockEntity(pos).setBlockState(state);
        }
        return true;
    }

    /**
     * A block holding a source fluid stays as it is here and others become air; the game puts the
     * fluid's own block there instead.
     */
    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).isSource() ? getBlockState(pos) : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /**
     * dropBlock and entity are ignored and the result is always air here; the game drops items
     * when asked and leaves any fluid behind.
     */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).addAndRegisterBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * Only blocks count here; the game also counts collidable entities such as boats and, for an
     * entity, the world border.
     */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        for (VoxelShape shape : getBlockCollisions(entity, box)) {
            if (!shape.isEmpty()) return false;
        }
        return true;
    }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    /** The collision shapes of the blocks that the box touches, moved to their positions. */
    public Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only cells the box overlaps are read here, so a fence just below is missed; the game
        // reads one more cell around for tall shapes.
        int x0 = (int) Math.floor(box.minX - 1.0E-7), x1 = (int) Math.floor(box.maxX + 1.0E-7);
        int y0 = (int) Math.floor(box.minY - 1.0E-7), y1 = (int) Math.floor(box.maxY + 1.0E-7);
        int z0 = (int) Math.floor(box.minZ - 1.0E-7), z1 = (int) Math.floor(box.maxZ + 1.0E-7);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    pos.set(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB part : moved.toAabbs()) {
                        if (part.intersects(box)) {
                            shapes.add(moved);
                            break;
                        }
                    }
                }
            }
        }
        return shapes;
    }

    // Light and tint: full sky light, no tint.

    @Override public float getShade(Direction direction, boolean shade) { return 1.0F; }

    @Override public LevelLightEngine getLightEngine() { return LevelLightEngine.EMPTY; }

    /**
     * White everywhere here and the resolver is never called; the game asks it for the biome's
     * colour at the position.
     */
    @Override public int getBlockTint(BlockPos pos, ColorResolver resolver) { return 0xFFFFFF; }

    // Entities.

    public boolean addFreshEntity(Entity entity) {
        // Only the same entity twice is refused here; the game's server level also refuses another
        // entity whose UUID is already present.
        if (entities.contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Removes an entity from the level's list (the game does this when an entity is removed). */
    public void removeEntityFromList(Entity entity) { entities.remove(entity); }

    /** Every entity added and not removed. */
    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return new ArrayList<>(entities);
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) if (e.getId() == id) return e;
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    /** The players in the level (entities that are players). */
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if ((Object) e instanceof Player p) out.add(p);
        return out;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (uuid.equals(((Entity) (Object) p).getUUID())) return p;
        return null;
    }

    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> predicate) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player p : players()) {
            Entity e = (Entity) (Object) p;
            if (predicate != null && !predicate.test(e)) continue;
            double d = e.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, e -> e != entity);
    }

    /**
     * creativeOnly is ignored and spectators count here; the game skips spectators, and creative
     * players too when the flag is true.
     */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeOnly) {
        return getNearestPlayer(x, y, z, maxDistance, (Predicate<Entity>) null);
    }

    @Nullable
    public <T extends LivingEntity> T getNearestEntity(List<? extends T> entities, TargetingConditions conditions, @Nullable LivingEntity source,
                                                       double x, double y, double z) {
        T best = null;
        double bestDist = Double.MAX_VALUE;
        for (T candidate : entities) {
            if (!conditions.test(source, candidate)) continue;
            double d = candidate.distanceToSqr(x, y, z);
            if (d < bestDist) {
                bestDist = d;
                best = candidate;
            }
        }
        return best;
    }

    @Nullable
    public Player getNearestPlayer(TargetingConditions conditions, @Nullable LivingEntity source, double x, double y, double z) {
        List<LivingEntity> candidates = new ArrayList<>();
        for (Player p : players()) if ((Object) p instanceof LivingEntity living) candidates.add(living);
        LivingEntity nearest = getNearestEntity(candidates, conditions, source, x, y, z);
        return (Object) nearest instanceof Player p ? p : null;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    // Effects: the stand-in plays and draws nothing.

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source) {
    }

    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    /**
     * Any interaction but NONE becomes DESTROY here; the game gives TRIGGER_BLOCK for TRIGGER and
     * may pick DESTROY_WITH_DECAY or KEEP by game rules.
     */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return new Explosion(this, source, x, y, z, radius, fire,
                interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
    }

    @Override
    public void close() {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
