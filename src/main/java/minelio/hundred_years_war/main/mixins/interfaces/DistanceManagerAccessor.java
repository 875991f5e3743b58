/*
 * Exposes three private DistanceManager fields: the two ticket-throttler handles for sending and
 * releasing chunk tasks, and the main-thread executor. Code outside can then queue or release
 * chunk work through the same channels.
 */
package minelio.hundred_years_war.main.mixins.interfaces;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.util.thread.ProcessorHandle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DistanceManager.class)
public interface DistanceManagerAccessor {

    @Accessor("ticketThrottlerInput")
    ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> hyw$getTicketThrottlerInput();

    @Accessor("ticketThrottlerReleaser")
    ProcessorHandle<ChunkTaskPriorityQueueSorter.Release> hyw$getTicketThrottlerReleaser();

    @Accessor("mainThreadExecutor")
    Executor hyw$getMainThreadExecutor();
}
