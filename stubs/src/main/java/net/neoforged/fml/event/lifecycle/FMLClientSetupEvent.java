// Stand-in for NeoForge 21.1 net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: only what this mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Client setup, on the mod bus. The loader posts it on the main thread, so queued work runs at once. */
public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /**
     * Runs the work at once; NeoForge queues it to run later on the main thread.
     */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
        return CompletableFuture.completedFuture(work.get());
    }
}
