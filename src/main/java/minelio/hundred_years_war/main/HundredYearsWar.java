/*
 * Wires the mod into NeoForge and drives its server-side lifecycle. The constructor loads
 * configuration and list files, registers blocks, entities, items, attributes and network payloads
 * on the mod event bus, and subscribes this instance to the game event bus. Server start reloads
 * that configuration and reads the per-world state files from the world root folder. Server stop
 * writes those files back and then clears the in-memory state held by the static managers. Login,
 * logout and death-respawn events create, drop or resync each player's share of that state, and
 * the command event hands the dispatcher to the command registry.
 */
package minelio.hundred_years_war.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.blocks.ModScreenHandlers;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.commands.Commands;
import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.events.BuildingSyncEventHandler;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.generation.materialization.StructureMaterializationManager;
import minelio.hundred_years_war.main.handler.WorldTickHandler;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.RelationSyncPacket;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywCompatRegistry;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.ExpBlacklistManager;
import minelio.hundred_years_war.main.utils.FirstJoinHandler;
import minelio.hundred_years_war.main.utils.FreecamStateManager;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.PlayerSettingsManager;
import minelio.hundred_years_war.main.utils.PuppetManager;
import minelio.hundred_years_war.main.utils.PuppetPlayerVisibilityManager;
import minelio.hundred_years_war.main.utils.PuppetStateHandler;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TargetListManager;
import minelio.hundred_years_war.main.utils.TeamRelationData;

/**
 * NeoForge builds this class through the annotation, with MODID as the mod id it is matched
 * against.
 */
@Mod(HundredYearsWar.MODID)
public class HundredYearsWar {
    /**
     * Kept as a public constant so the annotation and other classes use the same id string.
     */
    public static final String MODID = "hundred_years_war";
    private static final Logger LOGGER = HywLogger.LOGGER;

    /**
     * NeoForge passes the mod event bus here; registries and payload listeners must be attached
     * during construction. The configuration and list files are also loaded again at server start,
     * so edits made between server runs are picked up.
     */
    public HundredYearsWar(IEventBus modEventBus) {
        ServerModConfig.load();
        HywGlobalModifierConfig.load();
        RtsFreecamServerConfig.load();

        // A relative path, so it resolves against the process working directory; it is created
        // only when absent.
        File configDir = new File("config/hundredyearswar");
        if (!configDir.exists()) {
            configDir.mkdirs();
            LOGGER.info("Created config/hundredyearswar directory");
        }

        LOGGER.info("Loading BaseCombatEntity target list...");
        TargetListManager.loadTargetList();
        LOGGER.info("Finished loading BaseCombatEntity target list");

        LOGGER.info("Loading target blacklist...");
        TargetListManager.loadTargetBlacklist();
        LOGGER.info("Finished loading target blacklist");

        LOGGER.info("Loading hostile target list...");
        TargetListManager.loadHostileTargetList();
        LOGGER.info("Finished loading hostile target list");

        LOGGER.info("Loading hostile target blacklist...");
        TargetListManager.loadHostileTargetBlacklist();
        LOGGER.info("Finished loading hostile target blacklist");

        LOGGER.info("Loading experience blacklist...");
        ExpBlacklistManager.loadExpBlacklist();
        LOGGER.info("Finished loading experience blacklist");

        ModBlocks.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModScreenHandlers.register(modEventBus);

        // The no-argument call runs immediately, while the listener below runs later, when
        // NeoForge fires the payload registration event on the mod bus.
        ServerPacketHandler.register();
        modEventBus.addListener((RegisterPayloadHandlersEvent event) -> {
            ServerPacketHandler.register(event);
        });

        HywAttributes.ATTRIBUTES.register(modEventBus);
        // Registering the class object subscribes its static event handler methods, not an
        // instance.
        modEventBus.register(HywEntityRegistry.class);
        HywItemRegistry.register(modEventBus);
        HywCompatRegistry.register(modEventBus);

        // Registers this instance's non-static handlers below on the game bus; without it none of
        // the server or player events in this class would fire.
        NeoForge.EVENT_BUS.register(this);
        HywEntityRegistry.ENTITY_TYPES.register(modEventBus);

        WorldTickHandler.register();
        BuildingSyncEventHandler.init();
    }

    /**
     * The world folder exists only once a server is running, so every per-world load happens here
     * rather than in the constructor.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        ServerModConfig.load();
        HywGlobalModifierConfig.load();
        RtsFreecamServerConfig.load();

        TargetListManager.loadTargetList();
        TargetListManager.loadTargetBlacklist();
        TargetListManager.loadHostileTargetList();
        TargetListManager.loadHostileTargetBlacklist();
        ExpBlacklistManager.loadExpBlacklist();

        // Root of the current world's save folder; every state file below is resolved as a direct
        // child of it.
        var worldPath = event.getServer().getWorldPath(LevelResource.ROOT);
        FirstJoinHandler.loadFirstJoinData(worldPath);

        Path relationSavePath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("relations.dat");
        RelationSystem.loadRelations(relationSavePath);

        RecruitmentConfigManager.loadAllConfigs();
        // Unlike the static loaders, the template manager is a singleton that is handed the
        // running server itself.
        TemplateManager.getInstance().initialize(event.getServer());

        Path supplyPath = worldPath.resolve("supply.dat");
        SupplyManager.loadData(supplyPath);

        Path playerSettingsPath = worldPath.resolve("player_settings.json");
        PlayerSettingsManager.load(playerSettingsPath);

        Path squadSavePath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("squads.dat");
        // Squad and puppet-state load failures are only printed, so the server still starts with
        // whatever state those loaders leave behind.
        try {
            SelectionSystem.loadSquads(squadSavePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Path puppetStatesPath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("puppet_states.dat");
        try {
            PuppetStateHandler.loadPersistentStates(puppetStatesPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * All saves run before the clears at the end, so the runtime state is written to disk before
     * it is emptied.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        var worldPath = event.getServer().getWorldPath(LevelResource.ROOT);
        FirstJoinHandler.saveFirstJoinData(worldPath);

        Path relationSavePath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("relations.dat");
        // Relation, supply, squad and puppet-state save failures are only printed, so the remaining
        // saves and clears in this method still run.
        try {
            RelationSystem.saveRelations(relationSavePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Path supplyPath = worldPath.resolve("supply.dat");
        try {
            SupplyManager.saveData(supplyPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Unlike the other saves it gets no path here; the only path this class gives it is the
        // one passed to load at server start. Its exceptions are not caught in this method.
        PlayerSettingsManager.save();

        Path squadSavePath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("squads.dat");
        try {
            SelectionSystem.saveSquads(squadSavePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Path puppetStatesPath = event.getServer().getWorldPath(LevelResource.ROOT).resolve("puppet_states.dat");
        try {
            PuppetStateHandler.savePersistentStates(puppetStatesPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // These managers hold static state that outlives a single server in the same process, so
        // clearing them keeps one world's runtime data from carrying into the next server start.
        FreecamViewTracker.clearAll();
        ChunkVisibilityManager.clearAll();
        HywChunkManager.clearAll();
        NearbyStructureGenerationManager.clearAll();
        StructureMaterializationManager.clearAll();
        GroupPathingManager.clearAll();
        FreecamStateManager.clearAllStates();
        PuppetPlayerVisibilityManager.clearAll();
        PuppetStateHandler.clearAllTemporaryStates();
        SelectionSystem.clearAllSelections();
        PathingTaskManagerRegistry.getInstance().clearAllTaskManagers();
        FormationManager.clearAllFormations();
    }

    /**
     * Only server-side players are handled; the pattern match both checks and casts the entity.
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FirstJoinHandler.handlePlayerFirstJoin(player);

            UUID playerUUID = player.getUUID();
            String playerName = player.getName().getString();
            // Relations are ensured before the sync packet below, so the client receives data that
            // already includes this player.
            RelationSystem.addPlayerAndEnsureRelations(playerUUID, playerName);

            // Runs on every login with the fixed value 2000.0.
            SupplyManager.registerSupplySource(playerUUID, SupplyManager.SupplySourceType.PLAYER, 2000.0);

            RelationSyncPacket.sendToClient(player);
            ServerPacketHandler.sendCreativeSettingsSync(player);

            PlayerSettingsManager.PlayerSettings settings = PlayerSettingsManager.getSettings(player);
            ServerPacketHandler.sendPlayerSettingsSync(player, settings);

            ServerPacketHandler.sendFreecamSettingsSync(player);

            // The first player to join an ownerless "Player's Elite Squad" team becomes its owner
            for (UUID teamUUID : RelationSystem.getAllTeams().keySet()) {
                TeamRelationData team = RelationSystem.getTeamRelationData(teamUUID);
                // The constant is on the left so a team with a null name compares as false instead
                // of throwing.
                if (team != null && "Player's Elite Squad".equals(team.getTeamName())) {
                    boolean hasOwner = false;
                    for (Map.Entry<UUID, TeamRelationData.MemberType> entry : team.getAllMembers().entrySet()) {
                        if (entry.getValue() == TeamRelationData.MemberType.OWNER) {
                            hasOwner = true;
                            break;
                        }
                    }
                    // Example: a team whose only member A is a plain member has no owner, so the
                    // joining player B becomes OWNER; when C logs in later, B is found as owner
                    // and nothing changes.
                    if (!hasOwner) {
                        team.addMember(playerUUID, TeamRelationData.MemberType.OWNER);
                        LOGGER.info("Player {} has been set as the owner of team Player's Elite Squad", playerName);
                    }
                    // Stops at the first team with this name, so any later team sharing the name
                    // is never checked.
                    break;
                }
            }
        }
    }

    /**
     * Per-player counterpart of the clears at server stop; the puppet is removed before the
     * freecam and puppet states for the same player are cleared.
     */
    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerUUID = player.getUUID();

            PuppetManager.removePuppetForPlayer(player);

            FreecamViewTracker.removePlayer(player);
            FreecamStateManager.removePlayerState(playerUUID);
            PuppetStateHandler.clearPlayerState(playerUUID);
            SelectionSystem.removePlayerSelection(player);
            // The pathing task manager is keyed by UUID, while selection and freecam view removal
            // take the player object.
            PathingTaskManagerRegistry.getInstance().removeTaskManager(playerUUID);

            CreativeModeSettings.remove(player);
            ChunkVisibilityManager.clearPlayerSyncAll(player);
        }
    }

    /**
     * Clone also fires when a player returns from the End; isWasDeath limits this handler to
     * respawns after death.
     */
    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer player) {
            UUID playerUUID = player.getUUID();
            String playerName = player.getName().getString();
            RelationSystem.addPlayerAndEnsureRelations(playerUUID, playerName);
            // Sent to the new player entity that the clone event supplies.
            RelationSyncPacket.sendToClient(player);
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // The dispatcher comes from the event, so commands are registered each time NeoForge fires
        // it.
        Commands.registerCommands(event.getDispatcher());
    }
}
