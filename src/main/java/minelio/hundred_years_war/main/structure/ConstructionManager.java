/*
 * Runs queued structure builds on the server tick. Each task added through addTask is ticked once
 * per pass and dropped once it reports complete. Core block entities queued through
 * addBlockEntityToRestore get restoreTask on their own server level in the next pass, then leave
 * the queue. Both static lists are shared across threads, so every loop over them holds the list's
 * lock. Both are emptied when the server stops, so nothing carries into the next start.
 */
package minelio.hundred_years_war.main.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import minelio.hundred_years_war.main.blocks.BaseStructureCoreBlockEntity;

@EventBusSubscriber(modid = "hundred_years_war")
public class ConstructionManager {
    /**
     * The synchronized wrapper guards single add and clear calls, but a loop over it must lock it
     * by hand, as tick does.
     */
    private static final List<ConstructionTask> tasks = Collections.synchronizedList(new ArrayList<>());
    private static final List<BaseStructureCoreBlockEntity> blocksToRestore = Collections.synchronizedList(new ArrayList<>());

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // tick runs once per server tick, so each task advances once per tick in total.
        tick(server.overworld());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // 服务器停止时清空所有任务和待恢复的方块实体
        tasks.clear();
        blocksToRestore.clear();
    }

    public static void addTask(ConstructionTask task) {
        tasks.add(task);
    }

    public static void tick(ServerLevel serverLevel) {
        // A synchronizedList iterator is guarded only while its monitor is held, and
        // iterator.remove lets a finished task leave mid-loop without a
        // ConcurrentModificationException.
        synchronized (tasks) {
            Iterator<ConstructionTask> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                ConstructionTask task = iterator.next();
                task.tick();
                if (task.isComplete()) {
                    iterator.remove();
                }
            }
        }
        // Each queued entity is restored once, on the server level it belongs to, then dropped,
        // so a restore that fails is not retried.
        synchronized (blocksToRestore) {
            Iterator<BaseStructureCoreBlockEntity> blockIterator = blocksToRestore.iterator();
            while (blockIterator.hasNext()) {
                BaseStructureCoreBlockEntity blockEntity = blockIterator.next();
                // An entity whose level is not a ServerLevel at this point is dropped without a
                // restore.
                if (blockEntity.getLevel() instanceof ServerLevel level) {
                    blockEntity.restoreTask(level);
                }
                blockIterator.remove();
            }
        }
    }

    public static void addBlockEntityToRestore(BaseStructureCoreBlockEntity blockEntity) {
        blocksToRestore.add(blockEntity);
    }
}
