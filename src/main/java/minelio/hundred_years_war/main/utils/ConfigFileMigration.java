/*
 * Relocates and retires configuration files under config/hundredyearswar, using atomic moves where
 * the file system allows them and ordinary moves otherwise. moveLegacyFile returns whichever path
 * callers should read afterwards. archiveDeprecated turns an obsolete file into a .Deprecated copy
 * headed by a notice naming the config that replaced it. Both methods log failures instead of
 * throwing.
 */
package minelio.hundred_years_war.main.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class ConfigFileMigration {
    public static final Path CONFIG_ROOT = Path.of("config", "hundredyearswar");
    public static final Path TARGET_LISTS_DIR = CONFIG_ROOT.resolve("target_lists");
    public static final Path CLIENT_DATA_DIR = CONFIG_ROOT.resolve("client_data");

    /**
     * Returns newPath when there is nothing to move, after a successful move, or when newPath
     * already exists, in which case the legacy file stays in place. Only a failed move returns
     * legacyPath, so the caller keeps reading the old file.
     */
    public static Path moveLegacyFile(Path legacyPath, Path newPath) {
        if (!Files.isRegularFile(legacyPath)) {
            return newPath;
        }
        if (Files.exists(newPath)) {
            HywLogger.LOGGER.warn("Legacy config {} was not moved because {} already exists", legacyPath, newPath);
            return newPath;
        }

        try {
            Files.createDirectories(newPath.getParent());
            move(legacyPath, newPath);
            HywLogger.LOGGER.info("Moved legacy config from {} to {}", legacyPath, newPath);
            return newPath;
        } catch (IOException exception) {
            HywLogger.LOGGER.error("Failed to move legacy config from {} to {}", legacyPath, newPath, exception);
            return legacyPath;
        }
    }

    public static void archiveDeprecated(Path legacyPath, String mergedConfigName) {
        if (!Files.isRegularFile(legacyPath)) {
            return;
        }
        // For example, settings.json5 becomes settings.json5.Deprecated, which is written first
        // through settings.json5.Deprecated.tmp.
        Path deprecatedPath = legacyPath.resolveSibling(legacyPath.getFileName() + ".Deprecated");
        Path temporaryPath = deprecatedPath.resolveSibling(deprecatedPath.getFileName() + ".tmp");
        try {
            String content = Files.readString(legacyPath, StandardCharsets.UTF_8);
            String notice = "// DEPRECATED: This configuration file is no longer used.\n"
                + "// Its settings have been merged into " + mergedConfigName + ".\n"
                + "// The content below is retained only for reference.\n\n";
            Files.writeString(temporaryPath, notice + content, StandardCharsets.UTF_8);
            // The legacy file is moved onto the archive name first, so it leaves its original
            // location; the temp file with the notice then replaces it. If the second step fails,
            // the archive still holds the content without the notice.
            replace(legacyPath, deprecatedPath);
            replace(temporaryPath, deprecatedPath);
            HywLogger.LOGGER.info("Archived deprecated config {} as {}", legacyPath, deprecatedPath);
        } catch (IOException exception) {
            HywLogger.LOGGER.error("Failed to archive deprecated config {}", legacyPath, exception);
        } finally {
            try {
                Files.deleteIfExists(temporaryPath);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Without REPLACE_EXISTING, the move fails if the target already exists; the non-atomic
     * fallback applies only when the file system cannot move atomically.
     */
    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target);
        }
    }

    private static void replace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private ConfigFileMigration() {}
}
