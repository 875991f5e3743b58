/*
 * Keeps one static reference to the running server, set when the started event arrives and cleared
 * when stopping begins, so static code elsewhere can reach the server and look up online players
 * by name.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * 服务器管理类
 * 用于管理Minecraft服务器实例，提供服务器相关功能
 */
@EventBusSubscriber
public class ServerManager {
    /**
     * Null before the started event and again from the stopping event onward; both handlers only
     * overwrite it.
     */
    private static MinecraftServer server;
    
    // 当服务器启动时获取服务器实例
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        server = event.getServer();
    }

    // 当服务器停止时清除服务器实例引用
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        server = null;
    }
    
    /**
     * 获取当前服务器实例
     * 
     * @return 服务器实例，如果服务器未启动则返回 null
     */
    public static MinecraftServer getServer() {
        return server;
    }
    
    /**
     * 根据玩家名获取玩家实体
     * 
     * @param playerName 玩家名称
     * @return 玩家实体，如果玩家不在线或服务器未启动则返回 null
     */
    public static ServerPlayer getPlayerByName(String playerName) {
        // Before start or after stopping has begun this returns null instead of calling into the
        // player list.
        if (server == null) return null;
        return server.getPlayerList().getPlayerByName(playerName);
    }
}
