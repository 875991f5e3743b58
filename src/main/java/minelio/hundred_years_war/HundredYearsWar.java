/*
 * Sets up the server side of the mod when it loads: it loads config and the target and experience
 * lists, initializes the item, attribute, block and entity registries, and hooks up commands,
 * packet receivers and tick handlers. World data follows the server lifecycle. On starting,
 * first-join data, relations.dat, recruitment configs, squads.dat and puppet_states.dat are loaded
 * from the world path. On stopping, the same files are saved and freecam and temporary puppet
 * states are cleared. For each player, the entity-load hook registers relations, syncs them to the
 * client and may give an ownerless "Player's Elite Squad" team to that player, while disconnect
 * drops that player's freecam and puppet state.
 */
package minelio.hundred_years_war;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import minelio.hundred_years_war.blocks.ModBlocks;
import minelio.hundred_years_war.commands.Commands;
import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.handler.ModTickHandler;
import minelio.hundred_years_war.network.ServerPacketHandler;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;
import minelio.hundred_years_war.registry.LootTableModifiers;
import minelio.hundred_years_war.selection.SelectionSystem;
import minelio.hundred_years_war.structure.ConstructionManager;
import minelio.hundred_years_war.utils.ExpBlacklistManager;
import minelio.hundred_years_war.utils.FirstJoinHandler;
import minelio.hundred_years_war.utils.FreecamStateManager;
import minelio.hundred_years_war.utils.PuppetStateHandler;
import minelio.hundred_years_war.utils.ServerManager;
import minelio.hundred_years_war.utils.TargetListManager;
import minelio.hundred_years_war.utils.TeamRelationData;

public class HundredYearsWar implements ModInitializer {

    /**
     * Fabric calls this once when the mod loads; apart from the config and list loads, the work
     * here only registers handlers, and world-bound data waits for the lifecycle callbacks.
     */
    @Override
    public void onInitialize() {
        // 首先加载配置文件
        ServerModConfig.load();

        // 确保配置目录存在
        File configDir = new File("config/hundredyearswar");
        // Checking exists() first means the directory is created and the message logged only on a
        // run where it is missing, and it is in place before the target list and experience
        // blacklist loads below.
        if (!configDir.exists()) {
            configDir.mkdirs();
            System.out.println("已创建config/hundredyearswar目录");
        }

        // 加载目标列表配置文件
        System.out.println("正在加载BaseCombatEntity目标列表...");
        TargetListManager.loadTargetList();
        System.out.println("BaseCombatEntity目标列表加载完成");

        // 加载经验黑名单配置文件
        System.out.println("正在加载经验黑名单...");
        ExpBlacklistManager.loadExpBlacklist();
        System.out.println("经验黑名单加载完成");

        // 初始化物品注册
        HywItemRegistry.initialize();

        // 初始化属性注册
        HywAttributes.initialize();

        // 初始化方块注册
        ModBlocks.initialize();

        // Commands, lifecycle handlers, entities, packet receivers and the mod tick handler are
        // registered only after items, attributes and blocks have been initialized above.
        registerCommands();
        setupServerLifecycleEvents();
        initializeOtherSystems();

        // 注册世界 Tick 处理器
        minelio.hundred_years_war.handler.WorldTickHandler.register();

        // 注册实体加载事件（用于首次加入检测）
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // ENTITY_LOAD fires for every loaded entity, so only class_3222 instances go on. The
            // body runs on each such load, so every step after the cast repeats whenever the same
            // player is loaded again.
            if (entity instanceof net.minecraft.class_3222) {
                net.minecraft.class_3222 player = (net.minecraft.class_3222) entity;
                FirstJoinHandler.handlePlayerFirstJoin(player);
                
                // 添加关系管理系统
                UUID playerUUID = player.method_5667();
                String playerName = player.method_5477().getString();
                
                // 添加玩家并确保关系
                minelio.hundred_years_war.utils.RelationSystem.addPlayerAndEnsureRelations(playerUUID, playerName);
                
                // 发送关系数据给客户端
                minelio.hundred_years_war.network.packets.RelationSyncPacket.sendToClient(player);
                
                // 若"Player's Elite Squad"团队尚无所有者，则为其设置所有者
                // 检查是否存在名为"Player's Elite Squad"的团队
                for (java.util.UUID teamUUID : minelio.hundred_years_war.utils.RelationSystem.getAllTeams().keySet()) {
                    TeamRelationData team = minelio.hundred_years_war.utils.RelationSystem.getTeamRelationData(teamUUID);
                    if (team != null && "Player's Elite Squad".equals(team.getTeamName())) {
                        // 检查该团队是否已有所有者
                        boolean hasOwner = false;
                        // A single OWNER entry is enough; for example, members {A: OWNER, C:
                        // another type} set hasOwner to true and the joining player is not added,
                        // while a team with no OWNER entry makes the joining player its owner.
                        for (java.util.Map.Entry<java.util.UUID, TeamRelationData.MemberType> entry : team.getAllMembers().entrySet()) {
                            if (entry.getValue() == TeamRelationData.MemberType.OWNER) {
                                hasOwner = true;
                                break;
                            }
                        }
                        
                        // 如果没有所有者，则将该玩家设置为所有者
                        if (!hasOwner) {
                            // Since this runs on player entity load, the owner becomes whichever
                            // player loads first while the team lacks an OWNER, and later loads
                            // see hasOwner true and leave the team unchanged.
                            team.addMember(playerUUID, TeamRelationData.MemberType.OWNER);
                            System.out.println("玩家 " + playerName + " 已被设置为团队 " + "Player's Elite Squad" + " 的所有者");
                        }
                        break; // 找到该团队后即退出循环
                    }
                }
            }
        });

        // 注册玩家退出事件，清理状态
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Only this player's freecam and puppet state is removed here; relation and first-join
            // data stay in memory until the server-stopping save.
            net.minecraft.class_3222 player = handler.method_32311();
            UUID playerUUID = player.method_5667();
            FreecamStateManager.removePlayerState(playerUUID);
            // 清理该玩家的控制状态
            minelio.hundred_years_war.utils.PuppetStateHandler.clearPlayerState(playerUUID);
        });

        // 注册结构管理器事件
        ConstructionManager.register();

        // 注册战利品表修改器
        LootTableModifiers.init();

        // 初始化服务器管理器
        ServerManager.init();
    }

    private void registerCommands() {
        // Commands.registerCommands receives only the dispatcher; both environment arguments are
        // ignored, so the same commands are registered in every environment.
        CommandRegistrationCallback.EVENT.register((dispatcher, environment, registrationEnvironment) ->
                Commands.registerCommands(dispatcher));
    }

    /**
     * Two SERVER_STARTING and two SERVER_STOPPING handlers are registered, and Fabric invokes them
     * in registration order, so first-join and relation data load before squads and puppet states
     * and are saved in that same order on stop.
     */
    private void setupServerLifecycleEvents() {
        // 服务器启动时加载数据
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // 加载首次加入数据
            Path worldPath = server.method_27050(net.minecraft.class_5218.field_24188);
            // Every file lives under the path method_27050 returns for class_5218.field_24188, so
            // each world keeps its own first-join, relation, squad and puppet-state data.
            FirstJoinHandler.loadFirstJoinData(worldPath);
            
            // 加载关系数据
            Path relationSavePath = worldPath.resolve("relations.dat");
            minelio.hundred_years_war.utils.RelationSystem.loadRelations(relationSavePath);
            
            // 加载所有招募配置
            minelio.hundred_years_war.recruitment.RecruitmentConfigManager.loadAllConfigs();
        });

        // 服务器停止时保存数据
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // 保存首次加入数据
            Path worldPath = server.method_27050(net.minecraft.class_5218.field_24188);
            FirstJoinHandler.saveFirstJoinData(worldPath);
            
            // 保存关系数据
            Path relationSavePath = worldPath.resolve("relations.dat");
            try {
                minelio.hundred_years_war.utils.RelationSystem.saveRelations(relationSavePath);
            } catch (IOException e) {
                // A failed relation save is only logged, so the freecam and puppet cleanup below
                // and later stopping handlers, including the squad save, still run.
                e.printStackTrace();
            }

            // 清理所有摄像头状态
            FreecamStateManager.clearAllStates();

            // 清理所有临时控制状态
            PuppetStateHandler.clearAllTemporaryStates();
        });
        
        // 服务器启动时加载队伍数据
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            Path squadsPath = server.method_27050(net.minecraft.class_5218.field_24188).resolve("squads.dat");
            try {
                // A failed squad load is only printed, so the puppet-state load below still runs
                // and one unreadable file does not stop the other from loading.
                SelectionSystem.loadSquads(squadsPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 加载持久化的控制状态
            Path puppetStatesPath = server.method_27050(net.minecraft.class_5218.field_24188).resolve("puppet_states.dat");
            try {
                PuppetStateHandler.loadPersistentStates(puppetStatesPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        
        // 服务器停止时保存队伍数据
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The file names here must match squads.dat and puppet_states.dat in the second
            // starting handler, or saved data would not be found on the next start.
            Path squadsPath = server.method_27050(net.minecraft.class_5218.field_24188).resolve("squads.dat");
            try {
                SelectionSystem.saveSquads(squadsPath);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // 保存持久化的控制状态
            Path puppetStatesPath = server.method_27050(net.minecraft.class_5218.field_24188).resolve("puppet_states.dat");
            try {
                PuppetStateHandler.savePersistentStates(puppetStatesPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Entity types are registered before packet receivers and the tick handler; all three run
     * during mod initialization, before any server starts.
     */
    private void initializeOtherSystems() {
        // 注册实体
        HywEntityRegistry.registerEntities();

        // 注册网络包处理器
        ServerPacketHandler.registerReceivers();

        // 注册tick处理器
        ModTickHandler.registerTickHandler();
    }
}
