/*
 * Loads equipment JSON files from the classpath with Gson and keeps each result in a static,
 * thread-safe map keyed by the namespaced path. load rejects null or blank input and then asks the
 * map, which calls loadUncached once per key. Failures are stored as empty, so they are not
 * retried until clear empties the map.
 */
package minelio.hundred_years_war.main.entity.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class EquipmentDataCache {
    private static final Gson GSON = new Gson();
    /**
     * Results are wrapped in Optional because computeIfAbsent stores nothing for a null value, and
     * wrapping keeps failed or missing files cached as empty.
     */
    private static final ConcurrentMap<String, Optional<EquipmentData>> CACHE = new ConcurrentHashMap<>();

    private EquipmentDataCache() {
    }

    public static EquipmentData load(Class<?> resourceContext, String namespacedPath) {
        if (resourceContext == null || namespacedPath == null || namespacedPath.isBlank()) {
            return null;
        }
        // The key is the path alone, so the first caller's resourceContext decides which class
        // reads the file, and every later caller gets that result.
        return CACHE.computeIfAbsent(namespacedPath, key -> Optional.ofNullable(loadUncached(resourceContext, key))).orElse(null);
    }

    public static void clear() {
        CACHE.clear();
    }

    private static EquipmentData loadUncached(Class<?> resourceContext, String namespacedPath) {
        // Limit 2 splits only at the first colon, so "a:b/c.json" becomes /assets/a/b/c.json and
        // "a:b:c" keeps "b:c" as the path; input without a colon yields null.
        String[] parts = namespacedPath.split(":", 2);
        if (parts.length != 2) {
            return null;
        }

        // The leading slash makes getResourceAsStream treat the path as absolute rather than
        // relative to resourceContext's package.
        String fullPath = "/assets/" + parts[0] + "/" + parts[1];
        InputStream stream = resourceContext.getResourceAsStream(fullPath);
        if (stream == null) {
            return null;
        }

        // Try-with-resources closes the stream on every path; read or parse errors are printed and
        // turned into null, which load then caches as empty.
        try (InputStream inputStream = stream;
             Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, EquipmentData.class);
        } catch (IOException | JsonParseException exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
