// Stand-in for Minecraft 1.21.1 net.minecraft.server.MinecraftServer: only what this mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: a world folder, its levels, the player list, and a queue of tasks run on the server
 * thread (the thread that made it) at each tick.
 */
public class MinecraftServer implements Executor {
    private final Path worldFolder;
    private final Thread serverThread;
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final ResourceManager resourceManager;
    private final RegistryAccess.Frozen registryAccess;
    private final Commands commands = new Commands(Commands.CommandSelection.INTEGRATED);
    private final RecipeManager recipeManager = new RecipeManager();
    /** How long each of the last 100 ticks took, in nanoseconds, indexed by tick count modulo 100. */
    private final long[] tickTimesNanos = new long[100];
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.registryAccess = createRegistryAccess();
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
        this.resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, MinecraftServer.class.getClassLoader());
    }

    /**
     * The built-in registries and the data-driven ones the mod looks up: the damage types as the
     * built-in data pack gives them, the flat world's one biome, the others empty as no data pack fills them.
     */
    private static RegistryAccess.Frozen createRegistryAccess() {
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), new Biome());
        registries.add(biomes);
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(damageTypes);
        registries.add(damageTypes);
        registries.add(new MappedRegistry<>(Registries.ENCHANTMENT));
        registries.add(new MappedRegistry<>(Registries.STRUCTURE));
        registries.add(new MappedRegistry<>(Registries.BANNER_PATTERN));
        registries.add(new MappedRegistry<>(Registries.LOOT_TABLE));
        return new RegistryAccess.ImmutableRegistryAccess(registries);
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    /** Adds a level the server runs; the first one added is the overworld. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        // Falls back to the first level added when no level has the overworld key; the game's
        // gives null then.
        ServerLevel overworld = levels.get(Level.OVERWORLD);
        return overworld != null ? overworld : levels.values().stream().findFirst().orElse(null);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    /** The command tree; mods add to it on RegisterCommandsEvent. */
    public Commands getCommands() {
        return commands;
    }

    /** Writes every level's saved data, as a save of the world does. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        // Flags are ignored and the result is always true; the game also saves players and chunks.
        for (ServerLevel level : levels.values()) {
            level.save();
        }
        return true;
    }

    /** The structure templates: the overworld's manager, shared by the levels. */
    public StructureTemplateManager getStructureManager() {
        return overworld().getStructureManager();
    }

    /** The recipes the data packs loaded: none are loaded on the stand-in server. */
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * Fixed at 4, as on the integrated server; a dedicated server reads it from its properties.
     */
    public int getOperatorUserPermissionLevel() {
        return 4;
    }

    /** An operator's permission level, or 0. */
    public int getProfilePermissions(GameProfile profile) {
        // Every op gets the operator level here; the game gives the level stored in the op's
        // entry.
        return playerList.isOp(profile) ? getOperatorUserPermissionLevel() : 0;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Only clears the running flag; the game's halt also waits for the server thread when asked.
     */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread; from another thread it waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    /** Queues the task for the next tick, whatever the thread. */
    public void tell(TickTask task) {
        pendingTasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        if (isSameThread()) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(task, this::tellTask);
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return isSameThread() ? CompletableFuture.completedFuture(task.get()) : CompletableFuture.supplyAsync(task, this::tellTask);
    }

    private void tellTask(Runnable task) {
        pendingTasks.add(task);
    }

    /** Runs every queued task on the server thread. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    /**
     * One server tick: the queued tasks and each level's tick, with the tick events NeoForge posts on
     * the game bus around the server's and each level's tick.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickCount++;
        runAllTasks();
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, level));
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }
}
