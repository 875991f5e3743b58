// Stand-in for Minecraft 1.21.1 net.minecraft.server.packs.resources.ResourceManager: only what this mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    /** A manager with no packs. */
    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Set<String> getNamespaces() {
            return Set.of();
        }

        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            return Optional.empty();
        }
    }
}
