/*
 * Runs server-wide periodic work at the end of every server tick. It drains all pathing tasks on
 * each tick and cleans up expired damage records in the relation system every 200 ticks. Every 180
 * ticks it re-evaluates the worship buffs of each player in the server's player list through
 * WorshipEffectHandler.
 */
package minelio.hundred_years_war.handler;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

import minelio.hundred_years_war.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.utils.RelationSystem;

public class ModTickHandler {
    /**
     * Static counter shared by every listener. Calling registerTickHandler twice would add a
     * second listener, and both would advance this counter on each tick.
     */
    private static int damageRecordCleanupCounter = 0;
    private static final int DAMAGE_RECORD_CLEANUP_INTERVAL = 200;

    // 敬拜移动效果检测相关
    private static int worshipCheckCounter = 0;
    private static final int WORSHIP_CHECK_INTERVAL = 180; // 每9秒检测一次 (180 ticks)

    public static void registerTickHandler() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
            registry.executeAllTasks();

            // 定期清理过期的伤害记录
            damageRecordCleanupCounter++;
            if (damageRecordCleanupCounter >= DAMAGE_RECORD_CLEANUP_INTERVAL) {
                RelationSystem.cleanupExpiredDamageRecords();
                damageRecordCleanupCounter = 0;
            }

            // 敬拜移动效果定期检测
            worshipCheckCounter++;
            if (worshipCheckCounter >= WORSHIP_CHECK_INTERVAL) {
                // The counter is reset before the check runs, so an exception inside the check
                // still restarts the 180-tick wait.
                worshipCheckCounter = 0;
                checkWorshipEffectsForAllPlayers(server);
            }
        });
    }

    /**
     * 检查所有玩家的敬拜移动效果
     */
    private static void checkWorshipEffectsForAllPlayers(MinecraftServer server) {
        server.method_3760().method_14571().forEach(player -> {
            WorshipEffectHandler.checkPlayerWorshipEffect(player);
        });
    }
}
