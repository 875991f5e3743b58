/*
 * Keeps custom entity skins in sync on the client. It maps local custom PNG files to SHA-256
 * content hashes, so a custom skin id can become a synced id naming the provider and hash, and it
 * resolves synced ids back to a local file or a downloaded cache file. While a player and level
 * exist, tick scans rendered combat entities every 20 game ticks and requests missing synced
 * skins, sends queued upload chunks within a per-tick byte budget, and expires cooldowns and idle
 * downloads. Server packets feed the other path: upload requests queue a file for chunked sending,
 * and download chunks are assembled in order, verified by hash and image size, then written to the
 * cache.
 */
package minelio.hundred_years_war.client.render.skin;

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
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.client.config.EntitySkinSyncClientConfig;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.network.packets.EntitySkinDownloadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadRequestPacket;

/**
 * 客户端自定义皮肤同步管理器。
 *
 * 负责远端自定义皮肤的本地缓存、上传限速、下载拼包和超时清理。
 */
public final class EntitySkinSyncClientManager {
    /**
     * Relative path, so it resolves against the process working directory; each downloaded skin is
     * stored here as "<hash>.png".
     */
    private static final Path CLIENT_CACHE_ROOT = Path.of("cache", "hundredyearswar", "entity_skins", "client");
    /**
     * Upload chunk size. A 40,000-byte file gives (40000 + 16383) / 16384 = 3 chunks of 16384,
     * 16384 and 7232 bytes.
     */
    private static final int CHUNK_SIZE = 16 * 1024;
    /**
     * Per-tick upload budget, which equals two full chunks.
     */
    private static final int MAX_UPLOAD_BYTES_PER_TICK = 32 * 1024;
    // 上传与下载的皮肤文件大小上限。
    private static final int MAX_SKIN_SIZE_BYTES = 1024 * 1024;
    /**
     * Wall-clock milliseconds before the same skin id may be requested again.
     */
    private static final long REQUEST_COOLDOWN_MS = 5_000L;
    /**
     * Wall-clock idle limit for a download, counted from its last accepted chunk.
     */
    private static final long DOWNLOAD_TIMEOUT_MS = 30_000L;
    /**
     * Measured in level game time, not wall-clock time.
     */
    private static final long REQUEST_SCAN_INTERVAL_TICKS = 20L;

    // 本地自定义文件索引: path -> (hash, lastModified)，文件未修改时复用已算出的 SHA-256。
    private static final Map<Path, LocalFileInfo> LOCAL_FILES = new HashMap<>();
    /**
     * Reverse index from hash to file. Entries whose file has disappeared are pruned lazily in
     * resolveLocalCustomPath.
     */
    private static final Map<String, Path> LOCAL_HASH_TO_PATH = new HashMap<>();
    /**
     * Skin id mapped to the earliest wall-clock millisecond at which another request may be sent.
     */
    private static final Map<String, Long> REQUEST_COOLDOWNS = new HashMap<>();
    /**
     * In-progress downloads keyed by transfer id.
     */
    private static final Map<UUID, DownloadState> DOWNLOADS = new HashMap<>();
    /**
     * Round-robin queue. An upload that still has chunks to send goes back to the tail after each
     * chunk.
     */
    private static final Deque<UploadState> UPLOAD_QUEUE = new ArrayDeque<>();
    /**
     * Set once the custom texture directory has been walked. It is cleared only by
     * invalidateLocalIndex.
     */
    private static boolean localIndexInitialized;
    /**
     * Long.MIN_VALUE means no scan has happened yet, so the next tick scans immediately.
     */
    private static long lastRequestScanTick = Long.MIN_VALUE;

    private EntitySkinSyncClientManager() {}

    /**
     * Without a player or level, all network transfer state is dropped on every tick, so in-flight
     * uploads and downloads do not survive leaving a world. The local file index is kept.
     */
    public static void tick(Minecraft client) {
        if (client.player == null || client.level == null) {
            clearTransientState();
            return;
        }

        scanRemoteSkinRequests(client);
        processUploads();
        cleanupRequestCooldowns();
        cleanupStaleDownloads();
    }

    /**
     * Drops only transfer and request state; the local hash index survives. Resetting the scan
     * tick makes the next tick scan at once.
     */
    public static void clearTransientState() {
        REQUEST_COOLDOWNS.clear();
        DOWNLOADS.clear();
        UPLOAD_QUEUE.clear();
        lastRequestScanTick = Long.MIN_VALUE;
    }

    /**
     * Clears both maps along with the flag, so the next lookup re-walks the directory and rehashes
     * every file instead of reusing cached hashes.
     */
    public static void invalidateLocalIndex() {
        localIndexInitialized = false;
        LOCAL_FILES.clear();
        LOCAL_HASH_TO_PATH.clear();
    }

    /**
     * Returns the input unchanged unless it parses as a CUSTOM id, a provider is given, the file
     * exists and hashing succeeds. Hashing also records the file in the reverse index, so the
     * resulting synced id can later be mapped back to this file.
     */
    public static String toAppliedSkinId(String skinId, @Nullable UUID providerUuid) {
        var parsed = EntitySkinCatalog.parseSkinId(skinId).orElse(null);
        if (parsed == null || parsed.source() != EntitySkinCatalog.SkinSource.CUSTOM || providerUuid == null) {
            return skinId;
        }

        Path customPath = EntitySkinCatalog.resolveCustomPathFromSkinId(skinId);
        if (customPath == null || !Files.isRegularFile(customPath)) {
            return skinId;
        }

        String hash = computeAndRememberHash(customPath);
        if (hash == null) {
            return skinId;
        }

        return EntitySkinCatalog.serializeSyncedSkinId(providerUuid, hash);
    }

    /**
     * Null for a synced id means it is not available yet. requestRemoteSkinIfMissing relies on
     * that to decide whether to ask the server.
     */
    @Nullable
    public static Path resolveTexturePath(String skinId) {
        var parsed = EntitySkinCatalog.parseSkinId(skinId).orElse(null);
        if (parsed == null) {
            return null;
        }

        if (parsed.source() == EntitySkinCatalog.SkinSource.CUSTOM) {
            Path customPath = EntitySkinCatalog.resolveCustomPathFromSkinId(skinId);
            return customPath != null && Files.isRegularFile(customPath) ? customPath : null;
        }

        if (parsed.source() != EntitySkinCatalog.SkinSource.SYNCED) {
            return null;
        }

        // Only the providing player looks for the original file among their own custom textures;
        // everyone else must use the download cache.
        Path localPath = isLocalProvider(parsed.providerUuid())
                ? resolveLocalCustomPath(parsed.contentHash())
                : null;
        if (localPath != null && Files.isRegularFile(localPath)) {
            return localPath;
        }

        // With downloads disabled, a cached file is ignored even when it exists on disk.
        if (!EntitySkinSyncClientConfig.isRemoteSkinDownloadEnabled()) {
            return null;
        }

        Path cachePath = resolveCachedPath(parsed.contentHash());
        if (Files.isRegularFile(cachePath)) {
            return cachePath;
        }

        return null;
    }

    /**
     * Called when the server asks this client to upload a skin. The request is dropped silently if
     * no source file exists or the decoded dimensions differ from the expected ones.
     */
    public static void handleUploadRequest(EntitySkinUploadRequestPacket packet) {
        Path sourcePath = resolveUploadSource(packet.getSkinId());
        if (sourcePath == null || !Files.isRegularFile(sourcePath)) {
            return;
        }

        var imageSize = readImageSize(sourcePath);
        if (imageSize == null || imageSize.width() != packet.getExpectedWidth() || imageSize.height() != packet.getExpectedHeight()) {
            return;
        }

        try {
            byte[] data = Files.readAllBytes(sourcePath);
            // Upload size must be 1 to 1 MiB bytes, which matches the limit finishDownload applies
            // on the receiving side.
            if (data.length <= 0 || data.length > MAX_SKIN_SIZE_BYTES) {
                return;
            }

            // Any earlier upload with the same transfer id is removed, so a repeated request
            // restarts from chunk 0 instead of interleaving two copies.
            removeUpload(packet.getTransferId());
            UPLOAD_QUEUE.addLast(new UploadState(packet, data));
        } catch (IOException ignored) {
        }
    }

    public static void handleDownloadChunk(EntitySkinDownloadChunkPacket packet) {
        String contentHash = EntitySkinCatalog.resolveSyncedContentHash(packet.getSkinId());
        if (contentHash == null) {
            return;
        }

        // If this player provided the skin and still holds the file, the transfer is discarded
        // instead of being cached.
        Path localPath = isLocalProvider(EntitySkinCatalog.resolveSyncedProviderUuid(packet.getSkinId()))
                ? resolveLocalCustomPath(contentHash)
                : null;
        if (localPath != null && Files.isRegularFile(localPath)) {
            DOWNLOADS.remove(packet.getTransferId());
            return;
        }

        if (!EntitySkinSyncClientConfig.isRemoteSkinDownloadEnabled()) {
            DOWNLOADS.remove(packet.getTransferId());
            return;
        }

        // The first chunk seen for a transfer id fixes its metadata. After a rejection the state
        // is removed, so a later chunk with index 2 would create a fresh state expecting index 0
        // and be rejected as well.
        DownloadState state = DOWNLOADS.computeIfAbsent(packet.getTransferId(), ignored -> new DownloadState(packet));
        if (!state.accept(packet)) {
            DOWNLOADS.remove(packet.getTransferId());
            return;
        }

        // The state is removed after finishing whether or not finishDownload accepted the data.
        if (state.isComplete()) {
            finishDownload(state);
            DOWNLOADS.remove(packet.getTransferId());
        }
    }

    /**
     * The cooldown is keyed by skin id, not entity. A request at t=1000 sets 6000, so a scan at
     * t=2000 for any entity wearing that skin sends nothing.
     */
    private static void requestSkin(int entityId, String skinId) {
        if (!EntitySkinSyncClientConfig.isRemoteSkinDownloadEnabled()) {
            return;
        }

        long now = System.currentTimeMillis();
        Long nextAllowed = REQUEST_COOLDOWNS.get(skinId);
        if (nextAllowed != null && nextAllowed > now) {
            return;
        }

        REQUEST_COOLDOWNS.put(skinId, now + REQUEST_COOLDOWN_MS);
        ClientPacketHandler.sendEntitySkinSyncRequestPacket(entityId, skinId);
    }

    /**
     * rounds caps the iterations at the queue length seen at the start. Example: with three
     * uploads A, B, C each needing a full chunk, A and B use the whole 32768-byte budget and go to
     * the tail, so the queue becomes C, A, B and C is served first next tick.
     */
    private static void processUploads() {
        int budget = MAX_UPLOAD_BYTES_PER_TICK;
        int rounds = UPLOAD_QUEUE.size();

        while (budget > 0 && rounds-- > 0 && !UPLOAD_QUEUE.isEmpty()) {
            UploadState state = UPLOAD_QUEUE.removeFirst();
            int nextChunkSize = state.nextChunkSize();
            // A finished upload is dropped here by not re-adding it.
            if (nextChunkSize <= 0) {
                continue;
            }

            // A chunk that does not fit the remaining budget goes back to the front, so it is
            // first next tick. Example: 7232 bytes sent, then 16384, leaving 9152, so the next
            // full chunk waits.
            if (nextChunkSize > budget) {
                UPLOAD_QUEUE.addFirst(state);
                break;
            }

            ClientPacketHandler.sendEntitySkinUploadChunkPacket(state.createNextPacket());
            budget -= nextChunkSize;
            if (!state.isComplete()) {
                UPLOAD_QUEUE.addLast(state);
            }
        }
    }

    /**
     * Verifies that the assembled bytes hash to the hash named in the skin id and decode to the
     * expected dimensions. Any failed check returns before the cache or the resolver is touched.
     */
    private static void finishDownload(DownloadState state) {
        String expectedHash = EntitySkinCatalog.resolveSyncedContentHash(state.skinId);
        if (expectedHash == null || state.bytes.size() <= 0 || state.bytes.size() > MAX_SKIN_SIZE_BYTES) {
            return;
        }

        byte[] data = state.bytes.toByteArray();
        String actualHash = hashBytes(data);
        if (!expectedHash.equals(actualHash)) {
            return;
        }

        var imageSize = readImageSize(data);
        if (imageSize == null || imageSize.width() != state.expectedWidth || imageSize.height() != state.expectedHeight) {
            return;
        }

        Path cachePath = resolveCachedPath(expectedHash);
        // The temp file "<hash>.png.tmp" sits beside the target, so the move stays within one
        // directory.
        Path tempPath = cachePath.resolveSibling(cachePath.getFileName() + ".tmp");
        try {
            Files.createDirectories(cachePath.getParent());
            Files.write(tempPath, data);
            // With ATOMIC_MOVE, readers see either the old file or the complete new one. A file
            // system without atomic moves throws an IOException here, which triggers the direct
            // write below.
            Files.move(tempPath, cachePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            // 原子替换失败时退回直接写入缓存文件
            try {
                Files.write(cachePath, data);
            } catch (IOException ignoredAgain) {
            }
        } finally {
            // Runs on every path, so no temp file is left behind even after the fallback write.
            try {
                Files.deleteIfExists(tempPath);
            } catch (IOException ignored) {
            }
        }

        // 新文件落盘后清空已解析的皮肤缓存。
        EntitySkinResolver.invalidateAll();
    }

    /**
     * Example: after a scan at tick 100, ticks 101 to 119 return early and tick 120 scans again.
     */
    private static void scanRemoteSkinRequests(Minecraft client) {
        long now = client.level.getGameTime();
        if (lastRequestScanTick != Long.MIN_VALUE && now - lastRequestScanTick < REQUEST_SCAN_INTERVAL_TICKS) return;
        lastRequestScanTick = now;

        // Up to three ids are checked per entity: preview, custom and assigned pack. Each is
        // requested independently.
        for (Entity entity : client.level.entitiesForRendering()) {
            if (!(entity instanceof BaseCombatEntity combatEntity)) {
                continue;
            }

            var previewSkin = EntitySkinPreviewManager.getPreviewSkin(entity.getId());

            if (previewSkin != null && !previewSkin.useDefaultTexture()) {
                requestRemoteSkinIfMissing(combatEntity, previewSkin.skinId());
            }

            if (combatEntity.hasCustomSkin()) {
                requestRemoteSkinIfMissing(combatEntity, combatEntity.getCustomSkinId());
            }

            if (combatEntity.hasAssignedPackSkin()) {
                requestRemoteSkinIfMissing(combatEntity, combatEntity.getAssignedPackSkinId());
            }
        }
    }

    /**
     * Non-synced ids and ids that already resolve are skipped. When downloads are disabled,
     * resolveTexturePath returns null, but requestSkin then returns before sending anything.
     */
    private static void requestRemoteSkinIfMissing(BaseCombatEntity entity, String skinId) {
        if (!EntitySkinCatalog.isSyncedSkinId(skinId) || resolveTexturePath(skinId) != null) {
            return;
        }

        requestSkin(entity.getId(), skinId);
    }

    /**
     * The provider is not checked here, so a skin this client only downloaded can still be
     * uploaded from its cache copy.
     */
    @Nullable
    private static Path resolveUploadSource(String skinId) {
        String contentHash = EntitySkinCatalog.resolveSyncedContentHash(skinId);
        if (contentHash == null) {
            return null;
        }

        Path localPath = resolveLocalCustomPath(contentHash);
        if (localPath != null && Files.isRegularFile(localPath)) {
            return localPath;
        }

        Path cachePath = resolveCachedPath(contentHash);
        return Files.isRegularFile(cachePath) ? cachePath : null;
    }

    /**
     * Builds the index on first use. A mapping whose file is gone is removed, so later lookups for
     * that hash miss without checking the disk.
     */
    @Nullable
    private static Path resolveLocalCustomPath(@Nullable String contentHash) {
        if (contentHash == null) {
            return null;
        }

        ensureLocalIndex();
        var path = LOCAL_HASH_TO_PATH.get(contentHash);
        if (path != null && Files.isRegularFile(path)) {
            return path;
        }

        if (path != null) {
            LOCAL_HASH_TO_PATH.remove(contentHash);
        }

        return null;
    }

    private static Path resolveCachedPath(String contentHash) {
        return CLIENT_CACHE_ROOT.resolve(contentHash + ".png");
    }

    /**
     * False when no player exists, for example between worlds.
     */
    private static boolean isLocalProvider(@Nullable UUID providerUuid) {
        var minecraft = Minecraft.getInstance();
        return providerUuid != null && minecraft.player != null && providerUuid.equals(minecraft.player.getUUID());
    }

    /**
     * The flag is set before any I/O, so a failure to create or walk the directory leaves the
     * index empty or partial until invalidateLocalIndex. Only files ending in ".png", in any
     * letter case, are hashed.
     */
    private static void ensureLocalIndex() {
        if (localIndexInitialized) {
            return;
        }

        localIndexInitialized = true;
        try {
            Files.createDirectories(EntitySkinCatalog.CUSTOM_TEXTURE_ROOT);
        } catch (IOException ignored) {
            return;
        }

        try (Stream<Path> stream = Files.walk(EntitySkinCatalog.CUSTOM_TEXTURE_ROOT)) {
            stream.filter(Files::isRegularFile)
                    .filter(candidate -> candidate.getFileName().toString().toLowerCase().endsWith(".png"))
                    .forEach(EntitySkinSyncClientManager::computeAndRememberHash);
        } catch (IOException ignored) {
        }
    }

    /**
     * Reuses the stored hash while the modification time is unchanged. After an edit it rehashes,
     * and the two-argument remove drops the old hash only if it still points at this path, so
     * another file with that hash stays mapped.
     */
    @Nullable
    private static String computeAndRememberHash(Path path) {
        try {
            long lastModified = Files.getLastModifiedTime(path).toMillis();
            var cached = LOCAL_FILES.get(path);

            if (cached != null && cached.lastModified == lastModified) {
                LOCAL_HASH_TO_PATH.put(cached.hash, path);
                return cached.hash;
            }

            String hash = hashFile(path);
            if (hash == null) return null;

            if (cached != null) {
                LOCAL_HASH_TO_PATH.remove(cached.hash, path);
            }

            LOCAL_FILES.put(path, new LocalFileInfo(hash, lastModified));
            LOCAL_HASH_TO_PATH.put(hash, path);
            return hash;
        } catch (IOException ignored) {
            return null;
        }
    }

    @Nullable
    private static String hashFile(Path path) {
        try (InputStream inputStream = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) digest.update(buffer, 0, read);
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    @Nullable
    private static EntitySkinCatalog.ImageSize readImageSize(Path path) {
        try (InputStream inputStream = Files.newInputStream(path)) {
            return readImageSize(inputStream);
        } catch (IOException ignored) {
            return null;
        }
    }

    @Nullable
    private static EntitySkinCatalog.ImageSize readImageSize(byte[] data) {
        try (InputStream inputStream = new ByteArrayInputStream(data)) {
            return readImageSize(inputStream);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * ImageIO.read returns null when no reader recognizes the data, so non-image bytes give null,
     * which every caller treats as a size mismatch.
     */
    @Nullable
    private static EntitySkinCatalog.ImageSize readImageSize(InputStream inputStream) throws IOException {
        BufferedImage image = ImageIO.read(inputStream);
        return image == null ? null : new EntitySkinCatalog.ImageSize(image.getWidth(), image.getHeight());
    }

    /**
     * Uses the same hex form as hashFile, so downloaded data can be compared directly with hashes
     * in skin ids. SHA-256 is required on every Java platform, so the exception path is not
     * expected in practice.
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
     * Removing elapsed entries keeps the map limited to ids requested within the last 5 seconds.
     */
    private static void cleanupRequestCooldowns() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> iterator = REQUEST_COOLDOWNS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() <= now) iterator.remove();
        }
    }

    /**
     * Removes every queued upload with this transfer id, not only the first one.
     */
    private static void removeUpload(UUID transferId) {
        Iterator<UploadState> iterator = UPLOAD_QUEUE.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().transferId.equals(transferId)) iterator.remove();
        }
    }

    /**
     * Because lastTouched moves on each accepted chunk, only transfers idle for more than 30,000
     * ms are dropped, however long the whole transfer takes.
     */
    private static void cleanupStaleDownloads() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, DownloadState>> iterator = DOWNLOADS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue().lastTouched > DOWNLOAD_TIMEOUT_MS) {
                iterator.remove();
            }
        }
    }

    /**
     * Modification time in epoch milliseconds, paired with the hash computed for that version of
     * the file.
     */
    private record LocalFileInfo(String hash, long lastModified) {}

    /**
     * A cursor over an in-memory copy of the file that produces consecutive chunk packets.
     */
    private static final class UploadState {
        private final UUID transferId;
        private final int entityId;
        private final String skinId;
        private final byte[] data;
        private final int totalChunks;
        private int nextChunkIndex;

        private UploadState(EntitySkinUploadRequestPacket requestPacket, byte[] data) {
            this.transferId = requestPacket.getTransferId();
            this.entityId = requestPacket.getEntityId();
            this.skinId = requestPacket.getSkinId();
            this.data = data;
            // Ceiling division. The minimum of 1 only matters for empty data, which
            // handleUploadRequest already rejects.
            this.totalChunks = Math.max(1, (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
        }

        /**
         * Only the last chunk can be shorter than CHUNK_SIZE. It returns 0 once all chunks are
         * sent.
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
         * Must be called only while not complete. The cursor advances after the packet is built,
         * and each packet carries the chunk count and total size so the receiver can validate it.
         */
        private EntitySkinUploadChunkPacket createNextPacket() {
            int start = nextChunkIndex * CHUNK_SIZE;
            int end = Math.min(data.length, start + CHUNK_SIZE);
            byte[] chunk = new byte[end - start];
            System.arraycopy(data, start, chunk, 0, chunk.length);

            EntitySkinUploadChunkPacket packet = new EntitySkinUploadChunkPacket(
                    transferId,
                    entityId,
                    skinId,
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

    // 按顺序拼接下载分块，任何元数据不一致或越界的分块都会使本次传输失效。
    private static final class DownloadState {
        private final UUID transferId;
        private final int entityId;
        private final String skinId;
        private final int expectedWidth;
        private final int expectedHeight;
        private final int totalChunks;
        private final int totalSize;
        /**
         * Grows in chunk order. accept never lets it exceed totalSize.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Wall-clock time of creation or of the last accepted chunk, read by
         * cleanupStaleDownloads.
         */
        private long lastTouched;
        private int nextChunkIndex;

        /**
         * Metadata comes from the first packet seen. That same packet is then passed to accept, so
         * it must carry chunk index 0.
         */
        private DownloadState(EntitySkinDownloadChunkPacket packet) {
            this.transferId = packet.getTransferId();
            this.entityId = packet.getEntityId();
            this.skinId = packet.getSkinId();
            this.expectedWidth = packet.getExpectedWidth();
            this.expectedHeight = packet.getExpectedHeight();
            this.totalChunks = packet.getTotalChunks();
            this.totalSize = packet.getTotalSize();
            this.lastTouched = System.currentTimeMillis();
        }

        /**
         * Every chunk must repeat the first chunk's metadata exactly and arrive at the next
         * expected index. Duplicates and out-of-order chunks therefore fail.
         */
        private boolean accept(EntitySkinDownloadChunkPacket packet) {
            if (!transferId.equals(packet.getTransferId())
                    || entityId != packet.getEntityId()
                    || !skinId.equals(packet.getSkinId())
                    || expectedWidth != packet.getExpectedWidth()
                    || expectedHeight != packet.getExpectedHeight()
                    || totalChunks != packet.getTotalChunks()
                    || totalSize != packet.getTotalSize()
                    || nextChunkIndex != packet.getChunkIndex()) {
                return false;
            }

            // Example: with totalSize 40000 and 32768 bytes received, an 8000-byte chunk would
            // reach 40768 and is rejected.
            if (packet.getChunkData().length <= 0 || bytes.size() + packet.getChunkData().length > totalSize) {
                return false;
            }

            bytes.write(packet.getChunkData(), 0, packet.getChunkData().length);
            lastTouched = System.currentTimeMillis();
            nextChunkIndex++;
            return true;
        }

        /**
         * Both conditions must hold. If all declared chunks arrive but fewer bytes than totalSize,
         * the state never completes and stays pending until the timeout removes it.
         */
        private boolean isComplete() {
            return nextChunkIndex >= totalChunks && bytes.size() == totalSize;
        }
    }
}
