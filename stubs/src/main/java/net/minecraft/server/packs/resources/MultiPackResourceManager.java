// Stand-in for Minecraft 1.21.1 net.minecraft.server.packs.resources.MultiPackResourceManager: only what this mod calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * The resource manager over the packs on the class path (the mod's own resources): a location
 * ns:path is the file {@code <assets|data>/ns/path}.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader classLoader;

    public MultiPackResourceManager(PackType type, ClassLoader classLoader) {
        this.type = type;
        this.classLoader = classLoader;
    }

    @Override
    public Set<String> getNamespaces() {
        return Set.of();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String path = type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath();
        URL url = classLoader.getResource(path);
        if (url == null) {
            return Optional.empty();
        }
        // Namespace serves as pack id; Minecraft gives the pack's id.
        return Optional.of(new Resource(location.getNamespace(), url::openStream));
    }
}
