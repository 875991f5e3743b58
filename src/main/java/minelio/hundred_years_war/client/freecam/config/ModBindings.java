/*
 * Declares the freecam key mappings as enum constants, each wrapping a builder call in a memoized
 * supplier, so the FreecamKeyMapping is built on the first getKeyMapping call and the same object
 * is returned afterwards. Because the build reads its default key from HywFreecamConfig.INSTANCE
 * at that moment, the config must be in place before any mapping is first requested. stream,
 * forEach and getAllKeyMappings walk the constants in declaration order; updateKeyBindings copies
 * the live key codes back into the config and calls save.
 */
package minelio.hundred_years_war.client.freecam.config;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.FreecamKeyMapping;
import minelio.hundred_years_war.client.freecam.config.keys.FreecamKeyMappingBuilder;
import minelio.hundred_years_war.client.freecam.mixins.KeyMappingAccessor;

/**
 * Enum représentant les bindings du mod.
 */
public enum ModBindings {
    KEY_TOGGLE(() -> FreecamKeyMappingBuilder.builder("toggle")
            .translationKey("key.hyw.freecamToggle")
            .category("hyw.commands")
            .action(Freecam::toggle)
            .holdAction(Freecam::activateTripodHandler)
            .defaultKey(HywFreecamConfig.INSTANCE.keyBindings.toggleKey)
            .build()),
    KEY_TRIPOD_RESET(() -> FreecamKeyMappingBuilder.builder("tripodReset")
            .translationKey("key.hyw.freecamTripodReset")
            .category("hyw.commands")
            .holdAction(Freecam::resetTripodHandler)
            .defaultKey(HywFreecamConfig.INSTANCE.keyBindings.tripodResetKey)
            .build());

    private final Supplier<FreecamKeyMapping> keyMapping;

    ModBindings(Supplier<FreecamKeyMapping> keyMapping) {
        // Guava's memoize caches the first result, so each builder, including its read of the
        // config default, runs at most once per constant.
        this.keyMapping = Suppliers.memoize(keyMapping::get);
    }

    public FreecamKeyMapping getKeyMapping() {
        return keyMapping.get();
    }

    public static Stream<FreecamKeyMapping> stream() {
        return Arrays.stream(values()).map(ModBindings::getKeyMapping);
    }

    public static void forEach(Consumer<FreecamKeyMapping> consumer) {
        stream().forEach(consumer);
    }

    @NotNull
    public static Collection<FreecamKeyMapping> getAllKeyMappings() {
        return stream().toList();
    }

    public static void updateKeyBindings() {
        // The cast requires the mapping object to also implement KeyMappingAccessor at runtime,
        // otherwise a ClassCastException is thrown; getValue yields the raw key code stored in the
        // config.
        HywFreecamConfig.INSTANCE.keyBindings.toggleKey = ((KeyMappingAccessor) KEY_TOGGLE.getKeyMapping()).getKey().getValue();
        HywFreecamConfig.INSTANCE.keyBindings.tripodResetKey = ((KeyMappingAccessor) KEY_TRIPOD_RESET.getKeyMapping()).getKey().getValue();
        HywFreecamConfig.save();
    }

    public static int getToggleKeyCode() {
        return ((KeyMappingAccessor) KEY_TOGGLE.getKeyMapping()).getKey().getValue();
    }

    public static int getTripodResetKeyCode() {
        return ((KeyMappingAccessor) KEY_TRIPOD_RESET.getKeyMapping()).getKey().getValue();
    }
}
