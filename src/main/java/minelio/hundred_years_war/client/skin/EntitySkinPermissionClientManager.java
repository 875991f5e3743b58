package minelio.hundred_years_war.client.skin;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

import minelio.hundred_years_war.main.entity.skin.EntitySkinFeatures;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Asks the skin permission API whether the local player is a supporter, and at which tier. The
 * answer gates the custom skin editor ({@link #hasSkinPermission()}) and the skin packs that need a
 * tier ({@link #hasSupporterTier(int)}). The query runs off the client thread; a failed query is
 * retried after {@link EntitySkinFeatures#SKIN_PERMISSION_RETRY_DELAY_MS}. A change of player asks
 * again. The API address and key come from the JVM property or the environment variable named in
 * {@link EntitySkinFeatures}, the address falling back to the default.
 */
public final class EntitySkinPermissionClientManager {
    /**
     * Serves as both the connect timeout and the whole-request timeout.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);

    private static HttpClient httpClient;
    private static UUID checkedPlayer;
    private static boolean skinPermission;
    private static int supporterTier;
    private static boolean resolved;
    private static long nextAttemptAt;
    private static CompletableFuture<Result> pending;
    /**
     * Bumped whenever the permission or the tier changes, so skin caches keyed on it rebuild.
     */
    private static int skinCacheRevision;

    /**
     * player lets a late answer for an earlier player be dropped. success false means retry later,
     * not a denial.
     */
    private record Result(UUID player, boolean success, boolean permission, int tier) {
    }

    private EntitySkinPermissionClientManager() {
    }

    /**
     * An in-flight query is abandoned, not cancelled; its answer is never read. skinCacheRevision
     * is not reset.
     */
    public static void initialize() {
        checkedPlayer = null;
        skinPermission = false;
        supporterTier = 0;
        resolved = false;
        nextAttemptAt = 0L;
        pending = null;
    }

    /**
     * Called each client tick: takes a finished answer, and starts a query when the player has none
     * yet and the retry delay has passed.
     */
    public static void tick(Minecraft minecraft) {
        if (pending != null && pending.isDone()) {
            // isDone is true, so getNow cannot block. The future never completes exceptionally,
            // because query ends in exceptionally().
            Result result = pending.getNow(null);
            pending = null;
            applyResult(result);
        }

        if (minecraft.player == null) {
            return;
        }
        UUID playerId = minecraft.player.getUUID();
        if (!playerId.equals(checkedPlayer)) {
            // Another player (or the first one): forget the old answer and ask again.
            checkedPlayer = playerId;
            resolved = false;
            nextAttemptAt = 0L;
            setState(false, 0);
        }
        // Only one query runs at a time. After a failure, nextAttemptAt holds off the next try.
        if (resolved || pending != null || System.currentTimeMillis() < nextAttemptAt) {
            return;
        }
        // With the bypass, no query is made. hasSkinPermission answers true on its own, while the
        // tier stays 0.
        if (EntitySkinFeatures.BYPASS_SUPPORTER_PERMISSION_CHECK) {
            resolved = true;
            return;
        }
        pending = query(playerId, minecraft.player.getName().getString());
    }

    private static void applyResult(Result result) {
        // Drops answers for a player who is no longer current, so a slow reply never applies to
        // the wrong player.
        if (result == null || !result.player().equals(checkedPlayer)) {
            return;
        }
        if (!result.success()) {
            // A failed query keeps the current state, which is false/0 after a player change. It
            // only schedules a retry, and resolved stays false.
            nextAttemptAt = System.currentTimeMillis() + EntitySkinFeatures.SKIN_PERMISSION_RETRY_DELAY_MS;
            return;
        }
        resolved = true;
        setState(result.permission(), result.tier());
    }

    private static void setState(boolean permission, int tier) {
        if (skinPermission != permission || supporterTier != tier) {
            skinPermission = permission;
            supporterTier = tier;
            // The revision moves only on a real change, so caches survive a re-check that returns
            // the same answer.
            skinCacheRevision++;
        }
    }

    private static CompletableFuture<Result> query(UUID playerId, String playerName) {
        // Both values are URL-encoded. A null name is sent as an empty name parameter.
        String url = getApiUrl() + "?uuid=" + URLEncoder.encode(playerId.toString(), StandardCharsets.UTF_8)
                + "&name=" + URLEncoder.encode(playerName == null ? "" : playerName, StandardCharsets.UTF_8);
        HttpRequest.Builder request;
        try {
            request = HttpRequest.newBuilder(URI.create(url)).timeout(REQUEST_TIMEOUT).GET();
        } catch (IllegalArgumentException e) {
            HywLogger.LOGGER.warn("Invalid skin permission API address: {}", url);
            return CompletableFuture.completedFuture(new Result(playerId, false, false, 0));
        }
        String apiKey = getApiKey();
        // A null or blank key sends no header at all.
        if (apiKey != null && !apiKey.isBlank()) {
            request.header("X-Api-Key", apiKey);
        }
        return getHttpClient().sendAsync(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> parseResponse(playerId, response))
                .exceptionally(error -> {
                    HywLogger.LOGGER.warn("Skin permission query failed: {}", error.toString());
                    return new Result(playerId, false, false, 0);
                });
    }

    /**
     * A 200 answer is a JSON object: "allowed" (or "hasPermission") tells the permission, "tier"
     * (or "supporterTier") the tier; a missing tier is 0.
     */
    private static Result parseResponse(UUID playerId, HttpResponse<String> response) {
        // Any other status is a failure to retry, not a denial.
        if (response.statusCode() != 200) {
            return new Result(playerId, false, false, 0);
        }
        try {
            JsonElement element = JsonParser.parseString(response.body());
            if (!element.isJsonObject()) {
                return new Result(playerId, false, false, 0);
            }
            JsonObject root = element.getAsJsonObject();
            // Either key granting is enough.
            boolean permission = readBoolean(root, "allowed") || readBoolean(root, "hasPermission");
            // Takes the larger of both tier keys, e.g. tier 2 and supporterTier 3 gives 3.
            // Negative values clamp to 0 below.
            int tier = Math.max(readInt(root, "tier"), readInt(root, "supporterTier"));
            return new Result(playerId, true, permission, Math.max(0, tier));
        } catch (RuntimeException e) {
            return new Result(playerId, false, false, 0);
        }
    }

    private static boolean readBoolean(JsonObject root, String name) {
        return root.has(name) && root.get(name).isJsonPrimitive() && root.get(name).getAsBoolean();
    }

    private static int readInt(JsonObject root, String name) {
        return root.has(name) && root.get(name).isJsonPrimitive() ? root.get(name).getAsInt() : 0;
    }

    /**
     * synchronized, so concurrent first calls build only one client.
     */
    private static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder().connectTimeout(REQUEST_TIMEOUT).build();
        }
        return httpClient;
    }

    private static String getApiUrl() {
        String url = System.getProperty(EntitySkinFeatures.SKIN_PERMISSION_API_URL_PROPERTY);
        if (url == null || url.isBlank()) {
            url = System.getenv(EntitySkinFeatures.SKIN_PERMISSION_API_URL_ENV);
        }
        // A blank property falls through to the environment, and a blank environment value to the
        // default.
        return url == null || url.isBlank() ? EntitySkinFeatures.DEFAULT_SKIN_PERMISSION_API_URL : url.trim();
    }

    private static String getApiKey() {
        String key = System.getProperty(EntitySkinFeatures.SKIN_PERMISSION_API_KEY_PROPERTY);
        // Unlike the address, the key is not trimmed and has no default.
        return key == null || key.isBlank() ? System.getenv(EntitySkinFeatures.SKIN_PERMISSION_API_KEY_ENV) : key;
    }

    public static boolean hasSkinPermission() {
        // The bypass grants permission without waiting for any query.
        return EntitySkinFeatures.BYPASS_SUPPORTER_PERMISSION_CHECK || skinPermission;
    }

    public static int getSupporterTier() {
        return supporterTier;
    }

    /**
     * Packs that need no tier (0) are always open.
     */
    public static boolean hasSupporterTier(int requiredTier) {
        // e.g. requiredTier 2 passes with supporterTier 3 and fails with 1.
        return requiredTier <= 0 || EntitySkinFeatures.BYPASS_SKIN_PACK_PERMISSION_CHECK || supporterTier >= requiredTier;
    }

    public static int getSkinCacheRevision() {
        return skinCacheRevision;
    }
}
