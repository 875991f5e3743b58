// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.DistanceManager: only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.world.level.ChunkPos;

/** The chunk tickets: which chunks are held loaded, by whom, at which level. */
public class DistanceManager {
    private final Map<Long, List<Ticket>> tickets = new LinkedHashMap<>();
    /** Chunk loading runs at once on the stand-in, so no task goes through the throttler. */
    private final ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> ticketThrottlerInput = null;
    private final ProcessorHandle<ChunkTaskPriorityQueueSorter.Release> ticketThrottlerReleaser = null;
    private final Executor mainThreadExecutor;

    public DistanceManager(Executor mainThreadExecutor) {
        this.mainThreadExecutor = mainThreadExecutor;
    }

    /**
     * Tickets are only recorded here; in the game adding one also raises the chunk's level and
     * loads it.
     */
    public <T> void addTicket(TicketType<T> type, ChunkPos pos, int level, T key) {
        Ticket ticket = new Ticket(type, level, key);
        List<Ticket> list = tickets.computeIfAbsent(pos.toLong(), chunk -> new ArrayList<>());
        if (!list.contains(ticket)) {
            list.add(ticket);
        }
    }

    public <T> void removeTicket(TicketType<T> type, ChunkPos pos, int level, T key) {
        List<Ticket> list = tickets.get(pos.toLong());
        if (list != null) {
            list.remove(new Ticket(type, level, key));
            if (list.isEmpty()) {
                tickets.remove(pos.toLong());
            }
        }
    }

    public boolean hasTickets() {
        return !tickets.isEmpty();
    }

    /** The number of tickets on the chunk. */
    public int getTicketCount(ChunkPos pos) {
        List<Ticket> list = tickets.get(pos.toLong());
        return list == null ? 0 : list.size();
    }

    private record Ticket(TicketType<?> type, int level, Object key) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Ticket ticket && ticket.type == type && ticket.level == level && Objects.equals(ticket.key, key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(type), level, key);
        }
    }
}
