package minelio.hundred_years_war.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_3218;

import minelio.hundred_years_war.blocks.BaseStructureCoreBlockEntity;

public class ConstructionManager {
    /**
     * Synchronized lists, because tasks may be added from other threads while the server tick
     * iterates them under their own lock.
     */
    private static final List<ConstructionTask> tasks = Collections.synchronizedList(new ArrayList<>());
    private static final List<BaseStructureCoreBlockEntity> blocksToRestore = Collections.synchronizedList(new ArrayList<>());

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Run a tick for each loaded level
            for (class_3218 level : server.method_3738()) {
                // tick runs once per loaded level; tasks advance only on the overworld's tick, so
                // once per server tick.
                tick(level);
            }
        });

        // Reset tasks when the server has stopped
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Cleared on stop so tasks and pending restores do not carry over into the next server
            // started in the same process.
            tasks.clear();
            blocksToRestore.clear();
        });
    }

    public static void addTask(ConstructionTask task){
        tasks.add(task);
    }

    public static void tick(class_3218 serverLevel){
        // Process construction tasks
        if (serverLevel == serverLevel.method_8503().method_30002()) synchronized (tasks) {
            Iterator<ConstructionTask> iterator = tasks.iterator();
            while (iterator.hasNext()){
                ConstructionTask task = iterator.next();
                task.tick(); // Incremental tick method
                if(task.isComplete()){
                    // Completed tasks are removed through the iterator; removing from the list
                    // directly during iteration would throw.
                    iterator.remove();
                }
            }
        }

        // Delegate restoreTask to BaseStructureCoreBlockEntity
        synchronized (blocksToRestore) {
            Iterator<BaseStructureCoreBlockEntity> blockIterator = blocksToRestore.iterator();
            while (blockIterator.hasNext()) {
                BaseStructureCoreBlockEntity blockEntity = blockIterator.next();
                // Each pending block entity is restored on the level it belongs to, and then removed.
                if (blockEntity.method_10997() != serverLevel) {
                    continue;
                }
                blockEntity.restoreTask(serverLevel);
                blockIterator.remove();
            }
        }
    }

    public static void addBlockEntityToRestore(BaseStructureCoreBlockEntity blockEntity) {
        blocksToRestore.add(blockEntity);
    }
}
