// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ServerLevel: only what this mod calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A level on the server. Blocks and entities are held by the Level; the server level adds its
 * server, seed, chunk source, players, the lookup by UUID and the tick.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final StructureManager structureManager = new StructureManager();
    private final PoiManager poiManager = new PoiManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess registryAccess, long seed) {
        super(false, dimension, registryAccess);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(dimensionPath(server, dimension).resolve("data").toFile(), registryAccess);
    }

    /** The overworld's folder is the world folder; another dimension's is dimensions/NAMESPACE/PATH. */
    private static Path dimensionPath(MinecraftServer server, ResourceKey<Level> dimension) {
        Path root = server.getWorldPath(LevelResource.ROOT);
        // The nether and end get dimensions/minecraft/... folders here; the game keeps them in
        // DIM-1 and DIM1.
        if (dimension == Level.OVERWORLD) {
            return root;
        }
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    /** The level's saved data, read from and written to its data folder. */
    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /**
     * Each level has its own manager here; the game's levels share the server's.
     */
    public StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    /** The structures started in the level's chunks: none, as no world generation runs. */
    public StructureManager structureManager() {
        return structureManager;
    }

    /** The points of interest (workstations, beds, ...) in the level. */
    public PoiManager getPoiManager() {
        return poiManager;
    }

    /** Writes the level's saved data. */
    public void save() {
        dataStorage.save();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** A new chunk is filled by the level's generator, as the game generates it. */
    @Override
    protected LevelChunk generate(LevelChunk chunk) {
        chunkSource.getGenerator().fillFromNoise(Blender.empty(), chunkSource.randomState(), structureManager, chunk).join();
        return chunk;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public void addFreshEntityWithPassengers(Entity entity) {
        entity.getSelfAndPassengers().forEach(this::addFreshEntity);
    }

    /** Adds the entity and its passengers unless one of them (by UUID) is already in the level. */
    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        if (entity.getSelfAndPassengers().map(Entity::getUUID).anyMatch(uuid -> getEntity(uuid) != null)) {
            return false;
        }
        addFreshEntityWithPassengers(entity);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntityFromList(player);
    }

    /** Every chunk of this stand-in level counts as loaded. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    /** Particles go to clients; none are connected, so none are sent. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T type, double posX, double posY, double posZ,
            int particleCount, double xOffset, double yOffset, double zOffset, double speed) {
        return 0;
    }

    /**
     * One tick: the game time moves on and each entity in the level that is not a player and not
     * riding ticks once, then its passengers ride along, each after its vehicle.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Day time always moves on here; the game holds it while the daylight cycle rule is off,
        // and also ticks weather, blocks and chunks.
        setGameTime(getGameTime() + 1);
        setDayTime(getDayTime() + 1);
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved() && !entity.isPassenger() && !(entity instanceof ServerPlayer)) {
                entity.tick();
                tickPassengers(entity);
            }
        }
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : List.copyOf(vehicle.getPassengers())) {
            if (!passenger.isRemoved() && passenger.getVehicle() == vehicle && !(passenger instanceof ServerPlayer)) {
                passenger.rideTick();
                tickPassengers(passenger);
            }
        }
    }
}
