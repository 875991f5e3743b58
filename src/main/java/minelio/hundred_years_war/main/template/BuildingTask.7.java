package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LightEngine;
import minelio.hundred_years_war.main.extensions.LevelChunkBlockEntityExtension;
import minelio.hundred_years_war.main.extensions.ThreadedLevelLightEngineExtension;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;

public class BuildingTask {
    private final boolean useBuildTime;
    private int asyncPlacementApplyIndex = 0;
    private int asyncSectionBatchIndex = 0;
    private int asyncSectionChangeIndex = 0;
    private Long2ObjectOpenHashMap<ShortOpenHashSet> pendingSectionUpdates = new Long2ObjectOpenHashMap<>();
    private Long2ObjectLinkedOpenHashMap<short[][]> pendingChunkLightUpdates = new Long2ObjectLinkedOpenHashMap<>();
    private int pendingLightSectionCount;
    private LongLinkedOpenHashSet pendingFullChunkUpdates = new LongLinkedOpenHashSet();
    private final List<CompletableFuture<Void>> pendingLightTaskBarriers = new ArrayList<>();
    private final LongLinkedOpenHashSet relitChunks = new LongLinkedOpenHashSet();
    private final LongLinkedOpenHashSet pendingLightPacketChunks = new LongLinkedOpenHashSet();
    private final LongOpenHashSet sentLightPacketChunks = new LongOpenHashSet();
    private final IdentityHashMap<BlockState, Optional<Holder<PoiType>>> poiTypeCache = new IdentityHashMap<>();
    private int naturalFullChunkPacketsSent = 0;
    private int naturalSectionPacketsSent = 0;
    private int naturalLightSectionsSubmitted = 0;
    private int naturalLightPacketsSent = 0;

    private static final class SectionChangeBatch {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;

        SectionChangeBatch(long sectionKey, short[] relativePositions, BlockState[] states) {
            this.sectionKey = sectionKey;
            this.relativePositions = relativePositions;
            this.states = states;
        }

        int size() {
            return relativePositions.length;
        }
    }

    private void applyAsyncWorldChanges(ServerLevel serverLevel, AsyncBuildResult asyncBuildResult, int targetPlacementCount, BuildingWorkBudget workBudget) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        SectionMutationContext mutationContext = new SectionMutationContext();
        applySectionBatchedChanges(serverLevel, asyncBuildResult, targetPlacementCount, workBudget, pos, mutationContext);
    }

    private void applySectionBatchedChanges(ServerLevel serverLevel, AsyncBuildResult asyncBuildResult, int targetPlacementCount, BuildingWorkBudget workBudget, BlockPos.MutableBlockPos pos, SectionMutationContext mutationContext) {
        while (asyncSectionBatchIndex < asyncBuildResult.sectionBatches.size() && asyncPlacementApplyIndex < targetPlacementCount) {
            SectionChangeBatch batch = asyncBuildResult.sectionBatches.get(asyncSectionBatchIndex);
            int remainingChanges = batch.size() - asyncSectionChangeIndex;
            int projectedApplied = asyncPlacementApplyIndex + remainingChanges;
            // In section-ordered mode a batch is never split at the target: if finishing it would
            // overshoot a target short of the total, stop and wait for a later call with a higher
            // target.
            boolean targetBoundaryFallback = asyncBuildResult.sectionOrdered && targetPlacementCount < asyncBuildResult.totalWorldChanges && projectedApplied > targetPlacementCount;
            if (targetBoundaryFallback || workBudget != null && !(asyncBuildResult.sectionOrdered ? workBudget.tryAcquireOperation() : workBudget.tryAcquireBulkOperation())) {
                break;
            }
            SectionPos sectionPos = SectionPos.of(batch.sectionKey);
            // Section-ordered batches are applied whole; otherwise stop exactly at the target,
            // e.g. change index 10, target 50, applied 45 gives limit min(size, 15).
            int changeLimit = asyncBuildResult.sectionOrdered
                ? batch.size()
                : Math.min(batch.size(), asyncSectionChangeIndex + targetPlacementCount - asyncPlacementApplyIndex);
            for (int changeIndex = asyncSectionChangeIndex; changeIndex < changeLimit; changeIndex++) {
                short relative = batch.relativePositions[changeIndex];
                pos.set(sectionPos.minBlockX() + SectionPos.sectionRelativeX(relative), sectionPos.minBlockY() + SectionPos.sectionRelativeY(relative), sectionPos.minBlockZ() + SectionPos.sectionRelativeZ(relative));
                applyDirectSectionChange(serverLevel, pos, batch.states[changeIndex], mutationContext, !asyncBuildResult.sectionOrdered);
                asyncPlacementApplyIndex++;
                asyncSectionChangeIndex++;
            }
            // A partly applied batch keeps its change index so the next call resumes mid-batch.
            if (asyncSectionChangeIndex < batch.size()) {
                break;
            }
            asyncSectionChangeIndex = 0;
            asyncSectionBatchIndex++;
            // Unordered mode records per-block section deltas instead, so no whole-chunk resend is
            // queued here.
            if (!asyncBuildResult.sectionOrdered) {
                continue;
            }
            // Batches of one chunk are contiguous in section order, so a full chunk packet is
            // queued once the last batch of that chunk (or of the whole result) is done.
            long currentChunkKey = ChunkPos.asLong(sectionPos.x(), sectionPos.z());
            if (asyncSectionBatchIndex >= asyncBuildResult.sectionBatches.size()) {
                pendingFullChunkUpdates.add(currentChunkKey);
            } else {
                SectionPos nextSectionPos = SectionPos.of(asyncBuildResult.sectionBatches.get(asyncSectionBatchIndex).sectionKey);
                if (nextSectionPos.x() != sectionPos.x() || nextSectionPos.z() != sectionPos.z()) {
                    pendingFullChunkUpdates.add(currentChunkKey);
                }
            }
        }
    }

    private void applyDirectSectionChange(ServerLevel serverLevel, BlockPos.MutableBlockPos pos, BlockState state, SectionMutationContext mutationContext, boolean batchSectionDelta) {
        if (serverLevel.isOutsideBuildHeight(pos.getY())) {
            return;
        }
        mutationContext.resolve(serverLevel, pos);
        LevelChunk chunk = mutationContext.chunk;
        LevelChunkSection section = mutationContext.section;
        if (chunk == null || section == null) {
            return;
        }
        int localX = pos.getX() & 15;
        int localY = pos.getY() & 15;
        int localZ = pos.getZ() & 15;
        BlockState oldState = section.getBlockState(localX, localY, localZ);
        // Identity is checked first as a cheap path before the equals call; unchanged blocks cause
        // no light, POI, block entity or packet work.
        if (oldState == state || oldState.equals(state)) {
            return;
        }
        ((LevelChunkBlockEntityExtension) chunk).hyw$discardPendingBlockEntity(pos);

        // Air-only status is sampled before and after the write; the light engine is only told
        // when a section flips between empty and non-empty.
        boolean oldEmpty = section.hasOnlyAir();
        // The returned previous state, not the earlier read, feeds the light, POI and block entity
        // checks.
        BlockState changed = section.setBlockState(localX, localY, localZ, state, false);
        mutationContext.motionBlocking.update(localX, pos.getY(), localZ, state);
        mutationContext.motionBlockingNoLeaves.update(localX, pos.getY(), localZ, state);
        mutationContext.oceanFloor.update(localX, pos.getY(), localZ, state);
        mutationContext.worldSurface.update(localX, pos.getY(), localZ, state);
        boolean newEmpty = section.hasOnlyAir();
        if (oldEmpty != newEmpty) {
            serverLevel.getChunkSource().getLightEngine().updateSectionStatus(pos, newEmpty);
        }
        if (LightEngine.hasDifferentLightProperties(chunk, pos, changed, state)) {
            chunk.getSkyLightSources().update(chunk, localX, pos.getY(), localZ);
            long chunkPosKey = chunk.getPos().toLong();
            // Arrays are indexed by section relative to the level's lowest section, one slot per
            // section, allocated lazily.
            short[][] chunkPendingLightUpdates = pendingChunkLightUpdates.computeIfAbsent(chunkPosKey, key -> new short[serverLevel.getSectionsCount()][]);
            int relativeSectionIndex = SectionPos.blockToSectionCoord(pos.getY()) - serverLevel.getMinSection();
            short[] sectionPendingLightUpdates = chunkPendingLightUpdates[relativeSectionIndex];
            if (sectionPendingLightUpdates == null) {
                sectionPendingLightUpdates = new short[16 * 16];
                chunkPendingLightUpdates[relativeSectionIndex] = sectionPendingLightUpdates;
                // Counts sections with pending light work, not blocks; it drives the per-flush
                // batch size.
                pendingLightSectionCount++;
            }
            // One short per (z, y) column row; each bit marks a changed x.
            int targetIndex = localZ << 4 | localY;
            sectionPendingLightUpdates[targetIndex] = (short) (sectionPendingLightUpdates[targetIndex] | 1 << localX);
        }
        reconcilePoi(serverLevel, pos, changed, state);
        reconcileBlockEntity(chunk, pos, changed, state);
        chunk.setUnsaved(true);
        if (batchSectionDelta) {
            long sectionKey = SectionPos.asLong(pos);
            ShortOpenHashSet sectionChanges = pendingSectionUpdates.computeIfAbsent(sectionKey, key -> new ShortOpenHashSet());
            sectionChanges.add(SectionPos.sectionRelativePos(pos));
        }
    }

    private void reconcilePoi(ServerLevel serverLevel, BlockPos blockPos, BlockState oldState, BlockState newState) {
        // Lookups are cached per state instance; an empty Optional is cached too, so states with
        // no POI are resolved once.
        Optional<Holder<PoiType>> oldType = this.poiTypeCache.computeIfAbsent(oldState, PoiTypes::forState);
        Optional<Holder<PoiType>> newType = this.poiTypeCache.computeIfAbsent(newState, PoiTypes::forState);
        // Swapping between two states of the same POI type leaves the POI record untouched.
        if (Objects.equals(oldType, newType)) {
            return;
        }
        if (oldType.isPresent()) {
            serverLevel.getPoiManager().remove(blockPos);
        }
        newType.ifPresent(holder -> serverLevel.getPoiManager().add(blockPos, holder));
    }

    private void reconcileBlockEntity(LevelChunk chunk, BlockPos blockPos, BlockState oldState, BlockState newState) {
        // The old block entity is dropped whenever the old state had one, even if the new state
        // makes the same kind.
        if (oldState.hasBlockEntity()) {
            chunk.removeBlockEntity(blockPos);
        }
        // The pattern check also binds the block as a factory; states flagged with a block entity
        // whose block is not an EntityBlock get none.
        if (!newState.hasBlockEntity() || !(newState.getBlock() instanceof EntityBlock entityBlock)) {
            return;
        }
        // The position is copied because the caller passes a reused mutable position.
        BlockEntity blockEntity = entityBlock.newBlockEntity(blockPos.immutable(), newState);
        if (blockEntity != null) {
            chunk.addAndRegisterBlockEntity(blockEntity);
        }
    }

    /**
     * Returns true only when every queue, including light barriers and light packets, is drained;
     * full chunk and section packets share a cap of 16 per call.
     */
    private boolean flushPendingSectionUpdates(ServerLevel serverLevel, BuildingWorkBudget workBudget, boolean allowLightUpdates, boolean progressiveLightPackets) {
        if (pendingFullChunkUpdates.isEmpty() && pendingSectionUpdates.isEmpty() && pendingChunkLightUpdates.isEmpty() && pendingLightTaskBarriers.isEmpty() && relitChunks.isEmpty() && pendingLightPacketChunks.isEmpty()) {
            return true;
        }
        ThreadedLevelLightEngine lightEngine = serverLevel.getChunkSource().getLightEngine();
        int packetsSent = 0;

        int maxPackets = 16;
        while (!pendingFullChunkUpdates.isEmpty() && packetsSent < maxPackets) {
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                break;
            }
            long chunkPosKey = pendingFullChunkUpdates.iterator().nextLong();
            pendingFullChunkUpdates.remove(chunkPosKey);
            int chunkX = ChunkPos.getX(chunkPosKey);
            int chunkZ = ChunkPos.getZ(chunkPosKey);
            LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ);
            // Unloaded chunks are dropped without a packet but still count toward the cap, so the
            // loop stays bounded.
            if (chunk == null) {
                packetsSent++;
                continue;
            }
            ChunkPos chunkPos = chunk.getPos();
            // The full chunk packet carries light too, so such chunks need no separate section
            // packet.
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(chunk, serverLevel.getChunkSource().getLightEngine(), null, null);
            for (ServerPlayer player : serverLevel.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
            FreecamViewTracker.sendFullChunkUpdate(serverLevel, chunkPos, packet);
            naturalFullChunkPacketsSent++;
            packetsSent++;
        }

        while (!pendingSectionUpdates.isEmpty() && packetsSent < maxPackets) {
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                break;
            }
            long sectionPosKey = pendingSectionUpdates.keySet().iterator().nextLong();
            ShortOpenHashSet relativePositions = pendingSectionUpdates.remove(sectionPosKey);
            SectionPos sectionPos = SectionPos.of(sectionPosKey);
            // Skipped entries still count toward the packet cap.
            if (relativePositions == null || relativePositions.isEmpty()) {
                packetsSent++;
                continue;
            }
            LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(sectionPos.x(), sectionPos.z());
            if (chunk == null) {
                packetsSent++;
                continue;
            }
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(sectionPos.minBlockY()));
            ClientboundSectionBlocksUpdatePacket packet = new ClientboundSectionBlocksUpdatePacket(sectionPos, relativePositions, section);
            ChunkPos chunkPos = sectionPos.chunk();
            for (ServerPlayer player : serverLevel.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
            FreecamViewTracker.sendSectionBlockUpdates(serverLevel, chunkPos, packet);
            naturalSectionPacketsSent++;
            packetsSent++;
        }

        // Light work runs after block packets so clients see the new blocks before the relit data.
        if (allowLightUpdates) {
            flushPendingLightUpdates(serverLevel, lightEngine, workBudget, progressiveLightPackets);
        }
        return pendingFullChunkUpdates.isEmpty() && pendingSectionUpdates.isEmpty() && pendingChunkLightUpdates.isEmpty() && pendingLightTaskBarriers.isEmpty() && relitChunks.isEmpty() && pendingLightPacketChunks.isEmpty();
    }

    private void flushPendingLightUpdates(ServerLevel serverLevel, ThreadedLevelLightEngine lightEngine, BuildingWorkBudget workBudget, boolean progressiveLightPackets) {
        // Light is only scheduled once every earlier batch has finished on the light engine, so
        // packets never carry half-computed light.
        this.pendingLightTaskBarriers.removeIf(CompletableFuture::isDone);
        if (!this.pendingLightTaskBarriers.isEmpty()) {
            beginNaturalLightBarrierWait();
            return;
        }
        endNaturalLightBarrierWait();
        // In progressive mode light packets for finished batches are sent before more light work
        // is queued.
        if (progressiveLightPackets && (!this.relitChunks.isEmpty() || !this.pendingLightPacketChunks.isEmpty())) {
            flushRelitChunkPackets(serverLevel, lightEngine, workBudget);
            if (!this.relitChunks.isEmpty() || !this.pendingLightPacketChunks.isEmpty()) {
                return;
            }
        }
        // With nothing left to schedule, any remaining relit chunks still get their packets.
        if (this.pendingChunkLightUpdates.isEmpty()) {
            flushRelitChunkPackets(serverLevel, lightEngine, workBudget);
            return;
        }

        LongOpenHashSet scheduledChunks = new LongOpenHashSet();
        int scheduledBatches = 0;
        // Spread the pending sections over roughly twelve flushes, within fixed bounds.
        int sectionTarget = Mth.clamp((this.pendingLightSectionCount + 12 - 1) / 12, 32, 128);
        ThreadedLevelLightEngineExtension lightEngineExtension = (ThreadedLevelLightEngineExtension) lightEngine;
        var iterator = this.pendingChunkLightUpdates.long2ObjectEntrySet().iterator();
        while (iterator.hasNext() && scheduledBatches < sectionTarget) {
            var entry = iterator.next();
            long chunkPosKey = entry.getLongKey();
            short[][] chunkPendingLightUpdates = entry.getValue();
            int chunkX = ChunkPos.getX(chunkPosKey);
            int chunkZ = ChunkPos.getZ(chunkPosKey);
            boolean chunkDrained = true;
            // Sections are submitted top down within a chunk.
            for (int relativeSectionIndex = chunkPendingLightUpdates.length - 1; relativeSectionIndex >= 0; relativeSectionIndex--) {
                short[] changes = chunkPendingLightUpdates[relativeSectionIndex];
                if (changes == null) {
                    continue;
                }
                // Stopping mid-chunk keeps the chunk entry so its remaining sections are picked up
                // on the next flush.
                if (scheduledBatches >= sectionTarget || workBudget != null && !workBudget.tryAcquireOperation()) {
                    chunkDrained = false;
                    break;
                }
                // The slot is cleared before submission so the same bits are never submitted
                // twice.
                chunkPendingLightUpdates[relativeSectionIndex] = null;
                this.pendingLightSectionCount--;
                lightEngineExtension.hyw$checkSectionBlocks(chunkX, serverLevel.getMinSection() + relativeSectionIndex, chunkZ, changes);
                this.relitChunks.add(chunkPosKey);
                scheduledChunks.add(chunkPosKey);
                scheduledBatches++;
                naturalLightSectionsSubmitted++;
            }
            if (!chunkDrained) {
                break;
            }
            iterator.remove();
        }
        if (!scheduledChunks.isEmpty()) {
            // One barrier per touched chunk; the next flush waits until all have completed.
            for (LongIterator coveredChunks = scheduledChunks.iterator(); coveredChunks.hasNext(); ) {
                long chunkPosKey = coveredChunks.nextLong();
                pendingLightTaskBarriers.add(
                    lightEngineExtension.hyw$waitForPendingTasks(
                        ChunkPos.getX(chunkPosKey),
                        ChunkPos.getZ(chunkPosKey)
                    )
                );
            }
            beginNaturalLightBarrierWait();
            // Kicks the light engine so the queued checks run without waiting for another trigger.
            lightEngine.tryScheduleUpdate();
        }
    }

    private void flushRelitChunkPackets(ServerLevel serverLevel, ThreadedLevelLightEngine lightEngine, BuildingWorkBudget workBudget) {
        // Up to 16 relit chunks per call are expanded into packet candidates.
        for (int chunksQueued = 0; !this.relitChunks.isEmpty() && chunksQueued < 16; chunksQueued++) {
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                break;
            }
            long centerChunkPosKey = this.relitChunks.iterator().nextLong();
            this.relitChunks.remove(centerChunkPosKey);
            int centerChunkX = ChunkPos.getX(centerChunkPosKey);
            int centerChunkZ = ChunkPos.getZ(centerChunkPosKey);
            // Light spreads across chunk borders, so the 3x3 neighbourhood of each relit chunk is
            // resent.
            for (int chunkOffsetX = -1; chunkOffsetX <= 1; chunkOffsetX++) {
                for (int chunkOffsetZ = -1; chunkOffsetZ <= 1; chunkOffsetZ++) {
                    long chunkPosKey = ChunkPos.asLong(centerChunkX + chunkOffsetX, centerChunkZ + chunkOffsetZ);
                    // Chunks already sent in this round are skipped so overlapping neighbourhoods
                    // send each chunk once.
                    if (!this.sentLightPacketChunks.contains(chunkPosKey)) {
                        this.pendingLightPacketChunks.add(chunkPosKey);
                    }
                }
            }
        }

        int packetsSent = 0;
        while (!this.pendingLightPacketChunks.isEmpty() && packetsSent < 16) {
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                break;
            }
            long chunkPosKey = this.pendingLightPacketChunks.iterator().nextLong();
            this.pendingLightPacketChunks.remove(chunkPosKey);
            // Marked sent even when the chunk is unloaded, so it is not retried this round.
            this.sentLightPacketChunks.add(chunkPosKey);
            ChunkPos chunkPos = new ChunkPos(chunkPosKey);
            if (serverLevel.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) {
                packetsSent++;
                continue;
            }
            ClientboundLightUpdatePacket packet = new ClientboundLightUpdatePacket(chunkPos, lightEngine, null, null);
            for (ServerPlayer player : serverLevel.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
            FreecamViewTracker.sendLightUpdate(serverLevel, chunkPos, packet);
            naturalLightPacketsSent++;
            packetsSent++;
        }
        // The sent set is only reset when the round is fully drained, so later relights can resend
        // those chunks.
        if (this.relitChunks.isEmpty() && this.pendingLightPacketChunks.isEmpty()) {
            this.sentLightPacketChunks.clear();
        }
    }

    /**
     * System tasks and instant builds never publish light packets progressively.
     */
    private boolean publishesProgressiveLightPackets() {
        return !isSystemTask() && useBuildTime;
    }
}
