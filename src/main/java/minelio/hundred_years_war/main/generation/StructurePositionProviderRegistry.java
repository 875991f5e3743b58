/*
 * Keeps a process-wide list of provider factories and turns them into providers for a given level.
 * Factories can be added from any thread, because the list is copy-on-write. createProviders asks
 * each factory in registration order and keeps the non-null providers. The same factory or
 * provider may be registered more than once and then appears more than once.
 */
package minelio.hundred_years_war.main.generation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

public final class StructurePositionProviderRegistry {
    private static final CopyOnWriteArrayList<StructurePositionProviderFactory> FACTORIES = new CopyOnWriteArrayList<>();

    private StructurePositionProviderRegistry() {
    }

    public static void registerFactory(StructurePositionProviderFactory factory) {
        // Duplicate registrations are kept, so one factory added twice gives two providers for
        // every level.
        FACTORIES.add(Objects.requireNonNull(factory, "factory"));
    }

    /**
     * 便捷方法：注册一个在所有世界中激活的 provider 实例。
     * 实际上相当于注册一个忽略 level 的工厂。
     */
    public static void registerProvider(StructurePositionProvider provider) {
        Objects.requireNonNull(provider, "provider");
        // The lambda returns the same provider instance for every level.
        registerFactory(level -> provider);
    }

    static List<StructurePositionProvider> createProviders(ServerLevel level) {
        if (FACTORIES.isEmpty()) {
            return Collections.emptyList();
        }
        List<StructurePositionProvider> providers = new ArrayList<>(FACTORIES.size());
        for (StructurePositionProviderFactory factory : FACTORIES) {
            // A factory that returns null for this level is skipped, which is how a factory stays
            // inactive in some levels.
            StructurePositionProvider provider = factory.create(level);
            if (provider != null) {
                providers.add(provider);
            }
        }
        return providers;
    }
}
