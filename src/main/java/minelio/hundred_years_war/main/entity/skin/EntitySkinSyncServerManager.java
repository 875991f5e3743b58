/*
 * Relays custom combat-entity skins from the player who provides them to every player who asks,
 * keeping verified copies on disk under their content hash. A sync request is served straight from
 * that disk cache when the file exists; otherwise it joins a per-skin PendingResolution, and the
 * provider is asked to upload the image in chunks under a PendingUpload keyed by a random transfer
 * id. A finished upload is checked against the catalog's hash and reference size, cached, then
 * queued for every waiting player. Outgoing bytes leave only from tick, which also expires idle
 * sessions, so tick must run regularly; all state sits in unsynchronized static maps.
 */
package minelio.hundred_years_war.main.entity.skin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.EntitySkinDownloadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinSyncRequestPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadRequestPacket;

public final class EntitySkinSyncServerManager {
    /**
     * Relative to the server's working directory; each file is named after its content hash plus
     * ".png".
     */
    private static final Path SERVER_CACHE_ROOT =
            Path.of("cache", "hundredyearswar", "entity_skins", "server");
    /**
     * Bytes per download packet; with the per-tick budget below, a player receives at most two
     * full chunks per tick.
     */
    private static final int CHUNK_SIZE = 16384;
    private static final int MAX_DOWNLOAD_BYTES_PER_PLAYER_TICK = 32768;
    /**
     * 1 MiB (1,048,576 bytes), enforced on upload totals, assembled uploads and cached files read
     * back.
     */
    private static final int MAX_SKIN_SIZE_BYTES = 1 * 1024 * 1024;
    /**
     * Minimum gap between two upload requests sent to a provider for the same skin, whether the
     * last one failed or the provider was offline.
     */
    private static final long REQUEST_RETRY_COOLDOWN_MS = 5000L;
    /**
     * An upload with no chunk for this long is dropped, and an idle resolution without an active
     * transfer is discarded.
     */
    private static final long SESSION_TIMEOUT_MS = 30000L;

    /**
     * One entry per skin id, so concurrent requests for the same skin share a single upload.
     */
    private static final Map<String, PendingResolution> PENDING_RESOLUTIONS = new HashMap<>();
    private static final Map<UUID, PendingUpload> PENDING_UPLOADS = new HashMap<>();
    private static final Map<UUID, Deque<OutgoingDownload>> OUTGOING_DOWNLOADS = new HashMap<>();
    /**
     * Mirrors the skin ids sitting in each player's download queue, so the same skin is never
     * queued twice; entries are removed together with the queue.
     */
    private static final Map<UUID, Set<String>> QUEUED_SKINS_BY_PLAYER = new HashMap<>();

    private EntitySkinSyncServerManager() {}

    /**
     * Downloads are sent before expiry runs, so a resolution pruned in this call cannot affect
     * chunks already queued.
     */
    public static void tick(MinecraftServer server) {
        processOutgoingDownloads(server);
        cleanupExpiredSessions(server);
    }

    /**
     * Silently ignores requests whose entity is not a combat entity in the requester's level,
     * whose skin id is not the entity's current one, or whose skin is not a synced catalog skin.
     */
    public static void handleSkinSyncRequest(ServerPlayer requester, EntitySkinSyncRequestPacket packet) {
        Entity entity = requester.level().getEntity(packet.getEntityId());
        if (!(entity instanceof BaseCombatEntity combatEntity)) {
            return;
        }
        if (!packet.getSkinId().equals(combatEntity.getCustomSkinId())) {
            return;
        }
        if (!EntitySkinCatalog.isSyncedSkinId(packet.getSkinId())) {
            return;
        }

        String contentHash = EntitySkinCatalog.resolveSyncedContentHash(packet.getSkinId());
        UUID providerUuid = EntitySkinCatalog.resolveSyncedProviderUuid(packet.getSkinId());
        EntitySkinCatalog.ImageSize referenceSize = EntitySkinCatalog.getReferenceImageSize(combatEntity);
        if (contentHash == null || providerUuid == null || referenceSize == null) {
            return;
        }

        // Cache hit: the file is served without contacting the provider or creating a resolution.
        Path cachePath = resolveCachedPath(contentHash);
        if (Files.isRegularFile(cachePath)) {
            enqueueCachedDownload(requester, packet.getEntityId(), packet.getSkinId(), cachePath, referenceSize.width(), referenceSize.height());
            return;
        }

        long now = System.currentTimeMillis();
        // Only the first request creates the entry, so its entity id and reference size are the
        // ones later sent to every waiting player.
        PendingResolution resolution = PENDING_RESOLUTIONS.computeIfAbsent(packet.getSkinId(), key -> new PendingResolution(
                packet.getEntityId(),
                packet.getSkinId(),
                providerUuid,
                referenceSize.width(),
                referenceSize.height(),
                now
        ));
        resolution.waitingPlayers.add(requester.getUUID());
        resolution.lastTouched = now;

        // At most one upload per skin is in flight, and a new one waits for the cooldown even
        // after a failure.
        if (resolution.activeTransferId != null || resolution.nextOwnerRequestTime > now) {
            return;
        }

        MinecraftServer server = requester.getServer();
        if (server == null) {
            return;
        }

        ServerPlayer owner = server.getPlayerList().getPlayer(providerUuid);
        // Provider offline: the requester stays registered, and a later request after the cooldown
        // tries again.
        if (owner == null) {
            resolution.nextOwnerRequestTime = now + REQUEST_RETRY_COOLDOWN_MS;
            return;
        }

        UUID transferId = UUID.randomUUID();
        resolution.activeTransferId = transferId;
        // Setting the cooldown here as well keeps a quickly failed upload from being re-requested
        // within 5 s.
        resolution.nextOwnerRequestTime = now + REQUEST_RETRY_COOLDOWN_MS;

        PendingUpload upload = new PendingUpload(
                transferId,
                packet.getEntityId(),
                packet.getSkinId(),
                providerUuid,
                referenceSize.width(),
                referenceSize.height(),
                now
        );
        PENDING_UPLOADS.put(transferId, upload);

        ServerPacketHandler.sendEntitySkinUploadRequest(
                owner,
                new EntitySkinUploadRequestPacket(transferId, packet.getEntityId(), packet.getSkinId(), referenceSize.width(), referenceSize.height())
        );
    }

    /**
     * Any unknown transfer, wrong sender or rejected chunk aborts the whole transfer through
     * failUpload, which does nothing for an unknown id.
     */
    public static void handleSkinUploadChunk(ServerPlayer sender, EntitySkinUploadChunkPacket packet) {
        PendingUpload upload = PENDING_UPLOADS.get(packet.getTransferId());
        if (upload == null || !upload.ownerUuid.equals(sender.getUUID()) || !upload.accept(packet)) {
            failUpload(packet.getTransferId());
            return;
        }

        upload.lastTouched = System.currentTimeMillis();
        if (upload.isComplete()) {
            MinecraftServer server = sender.getServer();
            if (server != null) {
                completeUpload(server, upload);
            }
            // The upload is removed once complete even when no server is available and nothing was
            // cached.
            PENDING_UPLOADS.remove(upload.transferId);
        }
    }

    /**
     * Each rejection clears activeTransferId but keeps the resolution and its waiting players, so
     * a later request can start a fresh upload after the cooldown.
     */
    private static void completeUpload(MinecraftServer server, PendingUpload upload) {
        PendingResolution resolution = PENDING_RESOLUTIONS.get(upload.skinId);
        if (resolution == null) {
            return;
        }

        byte[] data = upload.bytes.toByteArray();
        // The hash is looked up again here, so a skin that stopped being synced during the
        // transfer is rejected.
        String expectedHash = EntitySkinCatalog.resolveSyncedContentHash(upload.skinId);
        if (expectedHash == null || data.length <= 0 || data.length > MAX_SKIN_SIZE_BYTES) {
            resolution.activeTransferId = null;
            return;
        }
        String actualHash = hashBytes(data);
        if (!expectedHash.equals(actualHash)) {
            resolution.activeTransferId = null;
            return;
        }
        EntitySkinCatalog.ImageSize imageSize = readImageSize(data);
        // The decoded image must match the size captured when the upload was requested.
        if (imageSize == null || imageSize.width() != upload.expectedWidth || imageSize.height() != upload.expectedHeight) {
            resolution.activeTransferId = null;
            return;
        }

        Path cachePath = resolveCachedPath(expectedHash);
        // Writing to a sibling temp file and moving it atomically means no reader sees a
        // half-written cache file; if that path fails, the inner catch writes the target directly,
        // and only a failure there abandons the transfer.
        Path tempPath = cachePath.resolveSibling(cachePath.getFileName() + ".tmp");
        try {
            try {
                Files.createDirectories(cachePath.getParent());
                Files.write(tempPath, data);
                Files.move(tempPath, cachePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                // Fall back to writing the cache file directly
                Files.write(cachePath, data);
            }
        } catch (IOException ignored) {
            resolution.activeTransferId = null;
            return;
        } finally {
            try {
                Files.deleteIfExists(tempPath);
            } catch (IOException ignored) {
            }
        }

        // The resolution is finished only after the file is on disk; the verified bytes in memory
        // are reused for the fan-out instead of being read back.
        PENDING_RESOLUTIONS.remove(upload.skinId);
        // Players who went offline meanwhile are skipped.
        for (UUID waitingPlayerId : new HashSet<>(resolution.waitingPlayers)) {
            ServerPlayer target = server.getPlayerList().getPlayer(waitingPlayerId);
            if (target != null) {
                enqueueDownload(target, resolution.entityId, resolution.skinId, data, resolution.expectedWidth, resolution.expectedHeight);
            }
        }
    }

    /**
     * Only the resolution's current transfer is released; a stale transfer id leaves a newer
     * active one untouched.
     */
    private static void failUpload(UUID transferId) {
        PendingUpload upload = PENDING_UPLOADS.remove(transferId);
        if (upload == null) {
            return;
        }
        PendingResolution resolution = PENDING_RESOLUTIONS.get(upload.skinId);
        if (resolution == null || !transferId.equals(resolution.activeTransferId)) {
            return;
        }
        resolution.activeTransferId = null;
        resolution.lastTouched = System.currentTimeMillis();
    }

    /**
     * Read errors or an empty or oversized file drop the request silently, and no resolution is
     * created for a retry.
     */
    private static void enqueueCachedDownload(
            ServerPlayer target,
            int entityId,
            String skinId,
            Path cachePath,
            int expectedWidth,
            int expectedHeight
    ) {
        try {
            byte[] data = Files.readAllBytes(cachePath);
            if (data.length <= 0 || data.length > MAX_SKIN_SIZE_BYTES) {
                return;
            }
            enqueueDownload(target, entityId, skinId, data, expectedWidth, expectedHeight);
        } catch (IOException ignored) {
        }
    }

    /**
     * A skin already queued for this player is not queued again, even for a different entity id.
     */
    private static void enqueueDownload(ServerPlayer target, int entityId, String skinId, byte[] data, int expectedWidth, int expectedHeight) {
        Set<String> queuedSkins = QUEUED_SKINS_BY_PLAYER.computeIfAbsent(target.getUUID(), ignored -> new HashSet<>());
        if (!queuedSkins.add(skinId)) {
            return;
        }
        Deque<OutgoingDownload> queue = OUTGOING_DOWNLOADS.computeIfAbsent(target.getUUID(), ignored -> new ArrayDeque<>());
        queue.addLast(new OutgoingDownload(entityId, skinId, data, expectedWidth, expectedHeight));
    }

    /**
     * Sends in round-robin across each player's downloads, at most one chunk per download per
     * tick. Example with two 40,000-byte skins A and B: tick 1 sends A0 and B0 (16384 each, budget
     * spent), tick 2 sends A1 and B1, tick 3 sends A2 and B2 (7232 each).
     */
    private static void processOutgoingDownloads(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Deque<OutgoingDownload>>> iterator = OUTGOING_DOWNLOADS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Deque<OutgoingDownload>> entry = iterator.next();
            ServerPlayer target = server.getPlayerList().getPlayer(entry.getKey());
            // Offline players lose their whole queue.
            if (target == null) {
                iterator.remove();
                QUEUED_SKINS_BY_PLAYER.remove(entry.getKey());
                continue;
            }

            int budget = MAX_DOWNLOAD_BYTES_PER_PLAYER_TICK;
            // Bounds the loop to one pass over the queue, since unfinished downloads are re-added
            // at the back.
            int rounds = entry.getValue().size();
            while (budget > 0 && rounds-- > 0 && !entry.getValue().isEmpty()) {
                OutgoingDownload download = entry.getValue().removeFirst();
                int nextChunkSize = download.nextChunkSize();
                if (nextChunkSize <= 0) {
                    removeQueuedSkin(entry.getKey(), download.skinId);
                    continue;
                }
                // A chunk that does not fit goes back to the front and waits for the next tick; a
                // first chunk never exceeds the budget, so every queue makes progress.
                if (nextChunkSize > budget) {
                    entry.getValue().addFirst(download);
                    break;
                }
                ServerPacketHandler.sendEntitySkinDownloadChunk(target, download.createNextPacket());
                budget -= nextChunkSize;
                if (download.isComplete()) {
                    removeQueuedSkin(entry.getKey(), download.skinId);
                } else {
                    entry.getValue().addLast(download);
                }
            }
            if (entry.getValue().isEmpty()) {
                iterator.remove();
                QUEUED_SKINS_BY_PLAYER.remove(entry.getKey());
            }
        }
    }

    /**
     * Idle uploads are expired first so their resolutions lose the active transfer; such a
     * resolution, touched no more recently, can then be discarded in the same pass.
     */
    private static void cleanupExpiredSessions(MinecraftServer server) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, PendingUpload>> uploadIterator = PENDING_UPLOADS.entrySet().iterator();
        while (uploadIterator.hasNext()) {
            Map.Entry<UUID, PendingUpload> entry = uploadIterator.next();
            if (now - entry.getValue().lastTouched > SESSION_TIMEOUT_MS) {
                uploadIterator.remove();
                PendingResolution resolution = PENDING_RESOLUTIONS.get(entry.getValue().skinId);
                if (resolution != null && entry.getKey().equals(resolution.activeTransferId)) {
                    resolution.activeTransferId = null;
                }
            }
        }

        Iterator<Map.Entry<String, PendingResolution>> resolutionIterator = PENDING_RESOLUTIONS.entrySet().iterator();
        while (resolutionIterator.hasNext()) {
            Map.Entry<String, PendingResolution> entry = resolutionIterator.next();
            PendingResolution resolution = entry.getValue();
            // Offline waiting players are pruned each tick, but a resolution that still has an
            // active transfer is kept even with none left.
            resolution.waitingPlayers.removeIf(playerId -> server.getPlayerList().getPlayer(playerId) == null);
            if (resolution.activeTransferId == null && now - resolution.lastTouched > SESSION_TIMEOUT_MS) {
                resolutionIterator.remove();
            }
        }
    }

    private static Path resolveCachedPath(String contentHash) {
        // The hash string is used as the file name exactly as the catalog returns it.
        return SERVER_CACHE_ROOT.resolve(contentHash + ".png");
    }

    private static void removeQueuedSkin(UUID playerId, String skinId) {
        Set<String> queuedSkins = QUEUED_SKINS_BY_PLAYER.get(playerId);
        if (queuedSkins != null) {
            queuedSkins.remove(skinId);
        }
    }

    /**
     * Returns null when ImageIO finds no decoder for the bytes or reading fails.
     */
    @Nullable
    private static EntitySkinCatalog.ImageSize readImageSize(byte[] data) {
        try (InputStream inputStream = new ByteArrayInputStream(data)) {
            BufferedImage image = ImageIO.read(inputStream);
            return image == null ? null : new EntitySkinCatalog.ImageSize(image.getWidth(), image.getHeight());
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Lower-case hexadecimal SHA-256, 64 characters, compared with the catalog's value by plain
     * string equality.
     */
    private static String hashBytes(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Missing SHA-256 digest", e);
        }
    }

    /**
     * Per-skin state shared by all players waiting on it while the provider is asked to upload.
     */
    private static final class PendingResolution {
        private final int entityId;
        private final String skinId;
        private final UUID providerUuid;
        private final int expectedWidth;
        private final int expectedHeight;
        /**
         * Set semantics keep a player who requests repeatedly from being listed twice.
         */
        private final LinkedHashSet<UUID> waitingPlayers = new LinkedHashSet<>();
        /**
         * Starts at 0 so the first request may contact the provider immediately.
         */
        private long nextOwnerRequestTime;
        private long lastTouched;
        /**
         * Null whenever no upload is in flight for this skin.
         */
        @Nullable private UUID activeTransferId;

        private PendingResolution(int entityId, String skinId, UUID providerUuid, int expectedWidth, int expectedHeight, long createdAt) {
            this.entityId = entityId;
            this.skinId = skinId;
            this.providerUuid = providerUuid;
            this.expectedWidth = expectedWidth;
            this.expectedHeight = expectedHeight;
            this.lastTouched = createdAt;
        }
    }

    /**
     * Reassembles one provider upload; chunks must arrive strictly in order from index 0.
     */
    private static final class PendingUpload {
        private final UUID transferId;
        private final int entityId;
        private final String skinId;
        private final UUID ownerUuid;
        private final int expectedWidth;
        private final int expectedHeight;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final long createdAt;
        private int expectedChunkIndex;
        /**
         * -1 until the first accepted chunk fixes both totals; later chunks must repeat the same
         * values.
         */
        private int totalChunks = -1;
        private int totalSize = -1;
        private long lastTouched;

        private PendingUpload(UUID transferId, int entityId, String skinId, UUID ownerUuid, int expectedWidth, int expectedHeight, long createdAt) {
            this.transferId = transferId;
            this.entityId = entityId;
            this.skinId = skinId;
            this.ownerUuid = ownerUuid;
            this.expectedWidth = expectedWidth;
            this.expectedHeight = expectedHeight;
            this.createdAt = createdAt;
            this.lastTouched = createdAt;
        }

        /**
         * Rejects a chunk for another transfer, entity or skin, out of order, or empty, then
         * checks the declared totals and that appending it would not exceed totalSize.
         */
        private boolean accept(EntitySkinUploadChunkPacket packet) {
            if (!transferId.equals(packet.getTransferId())
                    || entityId != packet.getEntityId()
                    || !skinId.equals(packet.getSkinId())
                    || packet.getChunkIndex() != expectedChunkIndex
                    || packet.getChunkData().length <= 0) {
                return false;
            }
            if (totalChunks < 0) {
                totalChunks = packet.getTotalChunks();
                totalSize = packet.getTotalSize();
            } else if (totalChunks != packet.getTotalChunks() || totalSize != packet.getTotalSize()) {
                return false;
            }
            // Checked after the totals are recorded; a false return makes the caller abort the
            // transfer.
            if (totalChunks <= 0 || totalSize <= 0 || totalSize > MAX_SKIN_SIZE_BYTES) {
                return false;
            }
            if (bytes.size() + packet.getChunkData().length > totalSize) {
                return false;
            }
            bytes.write(packet.getChunkData(), 0, packet.getChunkData().length);
            expectedChunkIndex++;
            return true;
        }

        private boolean isComplete() {
            // Example: totalSize 20000 over 2 chunks completes after chunks of 16384 and 3616
            // bytes; exactly matching the count and the byte total is required.
            return totalChunks > 0 && expectedChunkIndex >= totalChunks && bytes.size() == totalSize;
        }
    }

    /**
     * One download of a whole skin to one player, sliced into CHUNK_SIZE pieces with its own
     * random transfer id.
     */
    private static final class OutgoingDownload {
        private final UUID transferId;
        private final int entityId;
        private final String skinId;
        private final byte[] data;
        private final int expectedWidth;
        private final int expectedHeight;
        private final int totalChunks;
        private int nextChunkIndex;

        private OutgoingDownload(int entityId, String skinId, byte[] data, int expectedWidth, int expectedHeight) {
            this.transferId = UUID.randomUUID();
            this.entityId = entityId;
            this.skinId = skinId;
            this.data = data;
            this.expectedWidth = expectedWidth;
            this.expectedHeight = expectedHeight;
            // Ceiling division, e.g. 40000 bytes gives (40000 + 16383) / 16384 = 3 chunks; at
            // least 1 even for empty data.
            this.totalChunks = Math.max(1, (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
        }

        /**
         * Returns 0 once all chunks are sent, else the size of the next slice, e.g. 40000 - 32768
         * = 7232 for the third chunk of 40,000 bytes.
         */
        private int nextChunkSize() {
            if (isComplete()) {
                return 0;
            }
            int start = nextChunkIndex * CHUNK_SIZE;
            int end = Math.min(data.length, start + CHUNK_SIZE);
            return end - start;
        }

        /**
         * Uses the same slice as nextChunkSize, so the size charged against the budget matches the
         * bytes sent; it then advances the index.
         */
        private EntitySkinDownloadChunkPacket createNextPacket() {
            int start = nextChunkIndex * CHUNK_SIZE;
            int end = Math.min(data.length, start + CHUNK_SIZE);
            byte[] chunk = new byte[end - start];
            System.arraycopy(data, start, chunk, 0, chunk.length);
            EntitySkinDownloadChunkPacket packet = new EntitySkinDownloadChunkPacket(
                    transferId,
                    entityId,
                    skinId,
                    expectedWidth,
                    expectedHeight,
                    nextChunkIndex,
                    totalChunks,
                    data.length,
                    chunk
            );
            nextChunkIndex++;
            return packet;
        }

        private boolean isComplete() {
            return nextChunkIndex >= totalChunks;
        }
    }
}
