package minelio.hundred_years_war.main.template;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.google.gson.JsonPrimitive;

import minelio.hundred_years_war.main.utils.ConfigFileMigration;
import minelio.hundred_years_war.main.utils.HywLogger;
import net.minecraft.server.MinecraftServer;

/**
 * Keeps the building templates: finds them, reads their metadata, loads, saves, renames and
 * overwrites them.
 *
 * <p>Templates are HYWT files (see {@link TemplateSerializer}). Player templates live under
 * {@code config/hundredyearswar/templates}, in any subfolder; the subfolder is the template's
 * directory in the placement screen. Templates shipped with the mod are listed in
 * {@code data/hundred_years_war/templates/index.json} and read from the mod's resources; they are
 * read-only. A template's id is its file name without the extension, normalised (see
 * {@link #normalizeTemplateId}); a player template hides a shipped one with the same id.
 *
 * <p>The server reads the files ({@link #initialize}); a client keeps the metadata list the
 * server sends ({@link #replaceMetadataFromServer}). In single player both sides share this one
 * instance, and the server's list, read from disk, is the one handed out.
 */
public final class TemplateManager {
    /**
     * Compared case-insensitively wherever file names are checked, so ".HYWT" files count too.
     */
    public static final String FILE_EXTENSION = ".hywt";
    /** Where player templates are saved. */
    public static final Path TEMPLATE_ROOT = ConfigFileMigration.CONFIG_ROOT.resolve("templates");
    /** The shipped templates: an index of ids and the files beside it. */
    private static final String RESOURCE_ROOT = "data/hundred_years_war/templates/";
    private static final String RESOURCE_INDEX = RESOURCE_ROOT + "index.json";
    /** Fully loaded templates kept in memory; the least recently used is dropped past this count. */
    private static final int MAX_CACHED_TEMPLATES = 32;

    private static final TemplateManager INSTANCE = new TemplateManager();

    /**
     * Guards every map below and their combined updates; the volatile flags are also read without
     * it.
     */
    private final Object lock = new Object();
    /** Metadata read from disk and resources, by id (server side). */
    private final Map<String, TemplateMetadata> serverMetadata = new LinkedHashMap<>();
    /** The file of each player template, by id. */
    private final Map<String, Path> templateFiles = new LinkedHashMap<>();
    /** The resource path of each shipped template, by id. */
    private final Map<String, String> resourcePaths = new LinkedHashMap<>();
    /** Metadata received from the server (client side). */
    private final Map<String, TemplateMetadata> clientMetadata = new LinkedHashMap<>();
    /**
     * Access order (third argument true): every get moves an entry to the end, so the 33rd
     * template put drops the one read least recently. Because a get also changes the order, every
     * access must hold the lock.
     */
    private final Map<String, HywStructureTemplate> templateCache = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, HywStructureTemplate> eldest) {
            return size() > MAX_CACHED_TEMPLATES;
        }
    };

    /**
     * Volatile because isInitialized and activeMetadata read these flags; isInitialized reads
     * without the lock.
     */
    private volatile boolean initialized;
    private volatile boolean clientInitialized;
    /** The server passed to {@link #initialize}; its list is handed out only while it runs. */
    @Nullable
    private volatile MinecraftServer runningServer;
    private Path templateRoot = TEMPLATE_ROOT;

    private TemplateManager() {
    }

    public static TemplateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Turns what a player typed into an id: trimmed, lower case, without the file extension and
     * without any folder part; every character other than a-z, 0-9, '_', '-' and '.' becomes '_'.
     * An empty or null input gives an empty id.
     */
    public static String normalizeTemplateId(String rawId) {
        if (rawId == null) {
            return "";
        }
        // Backslashes become slashes so Windows-style paths lose their folder part too. Example: "
        // Sub\Tower.HYWT " gives "tower", and "My Tower!" gives "my_tower_".
        String id = rawId.trim().replace('\\', '/');
        int slash = id.lastIndexOf('/');
        if (slash >= 0) {
            id = id.substring(slash + 1);
        }
        // The extension is matched before lower-casing, so ".HYWT" is stripped as well.
        if (id.toLowerCase(Locale.ROOT).endsWith(FILE_EXTENSION)) {
            id = id.substring(0, id.length() - FILE_EXTENSION.length());
        }
        // The second trim drops spaces left in front of the extension, as in "tower .hywt".
        id = id.trim().toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(id.length());
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
            out.append(allowed ? c : '_');
        }
        // Leading dots would make hidden files (and "." or ".." folders), so they are dropped.
        int start = 0;
        while (start < out.length() && out.charAt(start) == '.') {
            start++;
        }
        return out.substring(start);
    }

    // ==================== Start ====================

    /** Server side: reads every template under the world's server. Safe to call again. */
    public void initialize(MinecraftServer server) {
        // The lock is re-entrant, so rescanTemplates can take it again inside this block.
        synchronized (lock) {
            rescanTemplates();
            runningServer = server;
            initialized = true;
        }
    }

    /** Client side: starts with no metadata until the server sends its list. */
    public void initializeClient() {
        synchronized (lock) {
            clientMetadata.clear();
            clientInitialized = true;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Forgets what was read and reads the template folder and the shipped index again. */
    public void rescanTemplates() {
        synchronized (lock) {
            serverMetadata.clear();
            templateFiles.clear();
            resourcePaths.clear();
            // Cleared so that loadTemplate reads the files again after a rescan.
            templateCache.clear();
            // Shipped templates first: the folder scan that follows can then remove a shipped id
            // and put a player template in its place.
            scanResourceTemplates();
            scanTemplateFolder();
            HywLogger.LOGGER.info("Found {} building templates ({} shipped, {} in {})",
                    serverMetadata.size(), resourcePaths.size(), templateFiles.size(), templateRoot);
        }
    }

    private void scanTemplateFolder() {
        if (!Files.isDirectory(templateRoot)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(templateRoot)) {
            // Sorting makes duplicate ids resolve the same way every time: the first path in order
            // wins.
            files = walk.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(FILE_EXTENSION))
                    .filter(path -> !path.getFileName().toString().startsWith("."))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            HywLogger.LOGGER.error("Could not list templates in {}", templateRoot, e);
            return;
        }
        for (Path file : files) {
            // The id comes from the file name only, so "a/Tower.hywt" and "b/tower.hywt" clash,
            // and the second is ignored.
            String id = normalizeTemplateId(file.getFileName().toString());
            // A name that normalises to nothing, such as " .hywt", gets no id and is skipped.
            if (id.isEmpty()) {
                continue;
            }
            if (templateFiles.containsKey(id)) {
                HywLogger.LOGGER.warn("Template id '{}' is used by both {} and {}; the second is ignored",
                        id, templateFiles.get(id), file);
                continue;
            }
            TemplateMetadata metadata = readFileMetadata(file);
            if (metadata == null) {
                continue;
            }
            // getParent is null for files directly in the root; they get the directory "".
            Path relativeParent = templateRoot.relativize(file).getParent();
            describe(metadata, id, file.getFileName().toString(),
                    relativeParent == null ? "" : relativeParent.toString(), false);
            // A player template hides a shipped template with the same id.
            resourcePaths.remove(id);
            templateFiles.put(id, file);
            serverMetadata.put(id, metadata);
        }
    }

    /**
     * Reads a file's metadata. Files written before the occupancy bitmap existed are upgraded in
     * place first (the bitmap is rebuilt from the blocks and appended), then read again.
     */
    @Nullable
    private TemplateMetadata readFileMetadata(Path file) {
        try {
            return TemplateSerializer.deserializeMetadata(file);
        } catch (TemplateSerializer.MissingHorizontalOccupancyException missing) {
            try {
                // Size and modification time are taken before the rebuild and handed to the append
                // with it. The metadata is read again whether or not the append wrote.
                long size = Files.size(file);
                long modified = Files.getLastModifiedTime(file).toMillis();
                TemplateHorizontalOccupancy occupancy = TemplateSerializer.buildHorizontalOccupancyForMigration(file);
                if (TemplateSerializer.appendHorizontalOccupancyIfUnchanged(file, occupancy, size, modified)) {
                    HywLogger.LOGGER.info("Added the horizontal occupancy bitmap to template {}", file);
                }
                return TemplateSerializer.deserializeMetadata(file);
            } catch (IOException e) {
                HywLogger.LOGGER.error("Could not upgrade template {}", file, e);
                return null;
            }
        } catch (IOException e) {
            HywLogger.LOGGER.error("Could not read template {}", file, e);
            return null;
        }
    }

    /** The index is {"templates": ["file name or path under templates/", ...]}. */
    private void scanResourceTemplates() {
        ClassLoader loader = TemplateManager.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(RESOURCE_INDEX)) {
            // Without an index there are no shipped templates, and nothing is logged.
            if (in == null) {
                return;
            }
            JsonElement root;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader);
            }
            // Any other index shape counts as an empty list. Non-primitive entries are skipped;
            // numbers are used as their text.
            JsonArray entries = root.isJsonObject() && root.getAsJsonObject().get("templates") instanceof JsonArray array
                    ? array : new JsonArray();
            for (JsonElement entry : entries) {
                if (!entry.isJsonPrimitive()) {
                    continue;
                }
                String relative = entry.getAsString().replace('\\', '/');
                // The extension is optional in the index: "castle" is read as "castle.hywt".
                if (!relative.toLowerCase(Locale.ROOT).endsWith(FILE_EXTENSION)) {
                    relative = relative + FILE_EXTENSION;
                }
                String id = normalizeTemplateId(relative);
                // The resource path keeps the subfolder; the id does not.
                String resourcePath = RESOURCE_ROOT + relative;
                byte[] data = readResource(resourcePath);
                if (id.isEmpty() || data == null) {
                    HywLogger.LOGGER.warn("Shipped template {} is listed but missing", resourcePath);
                    continue;
                }
                TemplateMetadata metadata;
                // deserializeMetadata takes a Path, so the resource bytes go through a temporary
                // file. The finally block deletes it on every path, including the continue.
                Path temporary = Files.createTempFile("hyw-template", FILE_EXTENSION);
                try {
                    Files.write(temporary, data);
                    metadata = TemplateSerializer.deserializeMetadata(temporary);
                } catch (IOException e) {
                    HywLogger.LOGGER.error("Could not read shipped template {}", resourcePath, e);
                    continue;
                } finally {
                    Files.deleteIfExists(temporary);
                }
                int slash = relative.lastIndexOf('/');
                // Without a slash, substring(0) keeps the whole name and the directory is "".
                describe(metadata, id, relative.substring(slash + 1), slash < 0 ? "" : relative.substring(0, slash), true);
                resourcePaths.put(id, resourcePath);
                serverMetadata.put(id, metadata);
            }
        } catch (IOException | RuntimeException e) {
            HywLogger.LOGGER.error("Could not read the shipped template index {}", RESOURCE_INDEX, e);
        }
    }

    @Nullable
    private static byte[] readResource(String path) throws IOException {
        try (InputStream in = TemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static void describe(TemplateMetadata metadata, String id, String fileName, String directory, boolean resource) {
        metadata.setTemplateId(id);
        metadata.setFileName(fileName);
        metadata.setTemplateDirectory(directory);
        metadata.setResourceTemplate(resource);
    }

    // ==================== Reading ====================

    private Map<String, TemplateMetadata> activeMetadata() {
        // The server's list, read from disk, wins while this JVM runs a server.
        MinecraftServer server = runningServer;
        // The client list is used only once the client has been initialised and no running server
        // is known. A server passed as null counts as running. With neither side initialised, this
        // is the empty server map.
        boolean serverActive = initialized && (server == null || server.isRunning());
        return serverActive || !clientInitialized ? serverMetadata : clientMetadata;
    }

    /** The metadata of a template, or null when there is none with that id. */
    @Nullable
    public TemplateMetadata getMetadata(String templateId) {
        if (templateId == null) {
            return null;
        }
        synchronized (lock) {
            Map<String, TemplateMetadata> metadata = activeMetadata();
            // The exact key is tried first, then the normalised one, so "Tower.hywt" also finds
            // "tower".
            TemplateMetadata found = metadata.get(templateId);
            return found != null ? found : metadata.get(normalizeTemplateId(templateId));
        }
    }

    /** Every template's metadata, sorted by id. */
    public List<TemplateMetadata> getAllMetadata() {
        synchronized (lock) {
            List<TemplateMetadata> all = new ArrayList<>(activeMetadata().values());
            // Returns a sorted copy; entries without an id go last.
            all.sort(Comparator.comparing(TemplateMetadata::getTemplateId, Comparator.nullsLast(String::compareTo)));
            return all;
        }
    }

    public Set<String> getAllTemplateIds() {
        synchronized (lock) {
            // A sorted copy, not a view of the map.
            return new TreeSet<>(activeMetadata().keySet());
        }
    }

    public boolean isResourceTemplate(String templateId) {
        TemplateMetadata metadata = getMetadata(templateId);
        return metadata != null && metadata.isResourceTemplate();
    }

    /** Only player templates, known on this server, can be written. */
    public boolean isTemplateWritable(String templateId) {
        synchronized (lock) {
            // Checks the server's file map whatever list is active, so on a client alone this is
            // always false.
            return templateId != null && templateFiles.containsKey(normalizeTemplateId(templateId));
        }
    }

    /** The whole template (blocks, entities), read on first use; null when unknown or unreadable. */
    @Nullable
    public HywStructureTemplate loadTemplate(String templateId) {
        if (templateId == null) {
            return null;
        }
        String id = normalizeTemplateId(templateId);
        Path file;
        String resourcePath;
        // The file is read outside the lock so slow IO does not block other callers. Two
        // concurrent loads of one id may both read it, and the later put replaces the earlier.
        synchronized (lock) {
            HywStructureTemplate cached = templateCache.get(id);
            if (cached != null) {
                return cached;
            }
            file = templateFiles.get(id);
            resourcePath = resourcePaths.get(id);
        }
        HywStructureTemplate template = null;
        try {
            // The scan never leaves an id in both maps, so at most one of these branches applies.
            if (file != null) {
                template = TemplateSerializer.deserializeFull(file);
            } else if (resourcePath != null) {
                byte[] data = readResource(resourcePath);
                template = data == null ? null : TemplateSerializer.deserializeFromBytes(data);
            }
        } catch (IOException e) {
            HywLogger.LOGGER.error("Could not load template '{}'", id, e);
            return null;
        }
        // Failed loads are not cached; an unknown id is looked up again on the next call.
        if (template != null) {
            synchronized (lock) {
                templateCache.put(id, template);
            }
        }
        return template;
    }

    // ==================== Writing ====================

    /**
     * Saves a new template, or replaces a player template with the same id. The file goes into
     * the template folder (or where the template with that id already is). Shipped ids are refused.
     */
    public boolean saveTemplate(HywStructureTemplate template, String templateId) {
        String id = normalizeTemplateId(templateId);
        if (template == null || id.isEmpty()) {
            return false;
        }
        synchronized (lock) {
            // A player template that hid a shipped one has its id removed from resourcePaths, so
            // it can still be saved.
            if (resourcePaths.containsKey(id)) {
                HywLogger.LOGGER.warn("Template id '{}' belongs to a shipped template and cannot be saved over", id);
                return false;
            }
            // A new id gets a file in the template root; an existing one keeps its file and
            // folder.
            Path file = templateFiles.getOrDefault(id, templateRoot.resolve(id + FILE_EXTENSION));
            return writeTemplate(id, file, template);
        }
    }

    /** Replaces the blocks of an existing player template, keeping its file and folder. */
    public boolean overwriteTemplateStructure(String templateId, HywStructureTemplate template) {
        String id = normalizeTemplateId(templateId);
        synchronized (lock) {
            Path file = templateFiles.get(id);
            if (file == null || template == null) {
                return false;
            }
            return writeTemplate(id, file, template);
        }
    }

    /**
     * Writes edited properties (name, generation settings, attributes) into a player template's
     * file. The blocks stay as they are; the file is rewritten whole.
     */
    public boolean saveMetadataToFile(String templateId, TemplateMetadata metadata) {
        String id = normalizeTemplateId(templateId);
        if (metadata == null) {
            return false;
        }
        // Called before taking the lock; loadTemplate takes the lock itself and may read the file.
        HywStructureTemplate existing = loadTemplate(id);
        synchronized (lock) {
            Path file = templateFiles.get(id);
            if (file == null || existing == null) {
                return false;
            }
            Map<String, JsonElement> attributes = metadata.getCustomAttributes();
            // Name and generation settings come from the edited metadata; description and author
            // come from string attributes, else they are kept. Everything else is copied from the
            // stored template.
            HywStructureTemplate updated = new HywStructureTemplate.Builder(metadata.getName(), existing.getSize())
                    .setCategory(existing.getCategory())
                    .setDescription(stringAttribute(attributes, "description", existing.getDescription()))
                    .setEntrance(existing.getEntrance())
                    .setAuthor(stringAttribute(attributes, "author", existing.getAuthor()))
                    .setCreatedTime(existing.getCreatedTime())
                    .setPlayerYaw(existing.getPlayerYaw())
                    .setIncludeEntities(existing.includesEntities())
                    .setIncludeBlockData(existing.includesBlockData())
                    .setHasMirrorVersion(existing.hasMirrorVersion())
                    .setEnableGeneration(metadata.isGenerationEnabled())
                    .setGenerationWeight(metadata.getGenerationWeight())
                    .setConnectionLayerDepth(metadata.getConnectionLayerDepth())
                    .setMinGenerationHeight(metadata.getMinGenerationHeight())
                    .setMaxGenerationHeight(metadata.getMaxGenerationHeight())
                    .setGenerateOnSurface(metadata.isGenerateOnSurface())
                    .putAllAttributes(attributes)
                    .copyContentFrom(existing)
                    .build();
            return writeTemplate(id, file, updated);
        }
    }

    private static String stringAttribute(Map<String, JsonElement> attributes, String key, String fallback) {
        JsonElement value = attributes == null ? null : attributes.get(key);
        // A value that is not a JSON string, such as a number or an object, keeps the fallback.
        if (value instanceof JsonPrimitive primitive && primitive.isString()) {
            return primitive.getAsString();
        }
        return fallback;
    }

    /**
     * Moves a player template to a new id (its file is renamed in the same folder). Returns the
     * new id, or null when the template is not a player template, the new id is empty or taken,
     * or the file cannot be moved.
     */
    @Nullable
    public String renameTemplate(String oldTemplateId, String newTemplateId) {
        String oldId = normalizeTemplateId(oldTemplateId);
        String newId = normalizeTemplateId(newTemplateId);
        synchronized (lock) {
            Path oldFile = templateFiles.get(oldId);
            if (oldFile == null || newId.isEmpty()) {
                return null;
            }
            if (newId.equals(oldId)) {
                return oldId;
            }
            // serverMetadata holds shipped and player ids alike, so renaming onto a shipped id is
            // refused too.
            if (serverMetadata.containsKey(newId)) {
                return null;
            }
            Path newFile = oldFile.resolveSibling(newId + FILE_EXTENSION);
            try {
                // Without REPLACE_EXISTING the move fails if a file of that name exists, even one
                // that is not indexed. The maps below change only after the move succeeds.
                Files.move(oldFile, newFile);
            } catch (IOException e) {
                HywLogger.LOGGER.error("Could not rename template {} to {}", oldFile, newFile, e);
                return null;
            }
            templateFiles.remove(oldId);
            templateFiles.put(newId, newFile);
            TemplateMetadata metadata = serverMetadata.remove(oldId);
            if (metadata != null) {
                metadata.setTemplateId(newId);
                metadata.setFileName(newFile.getFileName().toString());
                serverMetadata.put(newId, metadata);
            }
            // The cached template follows the new id, so it is not read from disk again.
            HywStructureTemplate cached = templateCache.remove(oldId);
            if (cached != null) {
                templateCache.put(newId, cached);
            }
            return newId;
        }
    }

    /** Writes the file, then takes its metadata from what was written. Called holding the lock. */
    private boolean writeTemplate(String id, Path file, HywStructureTemplate template) {
        try {
            // If the write fails, the maps are left unchanged and false is returned.
            TemplateSerializer.serialize(template, file);
        } catch (IOException e) {
            HywLogger.LOGGER.error("Could not save template '{}' to {}", id, file, e);
            return false;
        }
        // The metadata is read back from the written file, through the same upgrade path as a
        // scan, so it reflects what was actually stored.
        TemplateMetadata metadata = readFileMetadata(file);
        if (metadata == null) {
            return false;
        }
        // A file outside the template root gets the directory "".
        Path relativeParent = file.startsWith(templateRoot) ? templateRoot.relativize(file).getParent() : null;
        describe(metadata, id, file.getFileName().toString(), relativeParent == null ? "" : relativeParent.toString(), false);
        templateFiles.put(id, file);
        serverMetadata.put(id, metadata);
        // The caller's object is cached as it is, under the id.
        templateCache.put(id, template);
        return true;
    }

    // ==================== Client ====================

    public void clearClientMetadata() {
        synchronized (lock) {
            clientMetadata.clear();
        }
    }

    /** Replaces the client's list with the one the server sent. */
    public void replaceMetadataFromServer(Collection<TemplateMetadata> metadataList) {
        synchronized (lock) {
            clientMetadata.clear();
            if (metadataList != null) {
                for (TemplateMetadata metadata : metadataList) {
                    // Entries without an id are dropped; for a duplicate id the later entry wins.
                    if (metadata != null && metadata.getTemplateId() != null) {
                        clientMetadata.put(metadata.getTemplateId(), metadata);
                    }
                }
            }
            // Set even for a null list, which leaves the client with an empty list.
            clientInitialized = true;
        }
    }
}
