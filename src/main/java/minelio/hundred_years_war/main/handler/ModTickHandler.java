package minelio.hundred_years_war.main.handler;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import minelio.hundred_years_war.main.entity.skin.EntitySkinSyncServerManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * Registered on the event bus automatically; all handlers and counters here are static.
 */
@EventBusSubscriber
public class ModTickHandler {
    
    /** Damage record cleanup counter */
    private static int damageRecordCleanupCounter = 0;

    /** Damage record cleanup interval in ticks (200 ticks = 10 seconds) */
    private static final int DAMAGE_RECORD_CLEANUP_INTERVAL = 200;

    /** Worship check counter */
    private static int worshipCheckCounter = 0;

    /** Worship check interval in ticks (180 ticks = 9 seconds) */
    private static final int WORSHIP_CHECK_INTERVAL = 180;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Execute all pathfinding tasks
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        // Pathfinding tasks run every server tick, ahead of the periodic jobs below.
        registry.executeAllTasks();

        // Cleanup expired damage records (every 200 ticks = 10 seconds)
        damageRecordCleanupCounter++;
        // This counter is reset after the cleanup call, so if the cleanup throws, it is retried on
        // the next tick.
        if (damageRecordCleanupCounter >= DAMAGE_RECORD_CLEANUP_INTERVAL) {
            RelationSystem.cleanupExpiredDamageRecords();
            damageRecordCleanupCounter = 0;
        }

        // Check worship effects for all players (every 180 ticks = 9 seconds)
        worshipCheckCounter++;
        // This counter is reset before the sweep, so a throw from the sweep still waits a full 180
        // ticks. The sweep runs 20 ticks before the 200-tick effects would expire.
        if (worshipCheckCounter >= WORSHIP_CHECK_INTERVAL) {
            worshipCheckCounter = 0;
            checkWorshipEffectsForAllPlayers(event.getServer());
        }

        // Skin sync runs every tick.
        EntitySkinSyncServerManager.tick(event.getServer());
    }

    /**
     * Check worship effects for all players on the server
     */
    private static void checkWorshipEffectsForAllPlayers(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            WorshipEffectHandler.checkPlayerWorshipEffect(player);
        }
    }
}
