// Stand-in for NeoForge 21.1 net.neoforged.neoforge.network.registration.NetworkRegistry: only what this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The payload types registered through RegisterPayloadHandlersEvent, by id. A payload that
 * arrives is handed to its type's handler through handle.
 */
public final class NetworkRegistry {
    private static final Map<ResourceLocation, PayloadRegistration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static synchronized void register(PayloadRegistration<?> registration) {
        ResourceLocation id = registration.type().id();
        if (PAYLOADS.containsKey(id)) {
            throw new IllegalStateException("Payload " + id + " is already registered");
        }
        PAYLOADS.put(id, registration);
    }

    @Nullable
    public static synchronized PayloadRegistration<?> getRegistration(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    public static synchronized Collection<PayloadRegistration<?>> getRegistrations() {
        return Collections.unmodifiableCollection(PAYLOADS.values());
    }

    /**
     * Hands a payload to the handler registered for its type, checking that it may travel the
     * context's way. Returns false when its type is not registered.
     */
    @SuppressWarnings("unchecked")
    public static boolean handle(CustomPacketPayload payload, IPayloadContext context) {
        PayloadRegistration<CustomPacketPayload> registration = (PayloadRegistration<CustomPacketPayload>) getRegistration(payload.type().id());
        if (registration == null) {
            return false;
        }
        if (registration.flow().isPresent() && registration.flow().get() != context.flow()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not travel " + context.flow().id());
        }
        // In this stub the handler runs at once on the calling thread. NeoForge runs handlers on
        // the main game thread by default.
        registration.handler().handle(payload, context);
        return true;
    }

    /** Forgets every registration, for a new start. */
    public static synchronized void clear() {
        PAYLOADS.clear();
    }
}
