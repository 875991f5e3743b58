package minelio.hundred_years_war;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

import minelio.hundred_years_war.main.HundredYearsWar;
import minelio.hundred_years_war.main.network.LegacyPacketPayload;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/**
 * The mod constructed on a mod bus as the loader does it, once a run: registries filled registry by
 * registry, default attributes, the payload type, then the game bus started.
 */
public final class ModRegistration {
    /**
     * Set once; every later call returns this same instance.
     */
    private static HundredYearsWar mod;

    private ModRegistration() {
    }

    public static synchronized HundredYearsWar ensure() {
        if (mod != null) {
            return mod;
        }
        // Set before the mod is constructed, so it is already in place when logging first starts.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // Accepts only mod bus events.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
        mod = new HundredYearsWar(modBus);
        modBus.start();
        // One RegisterEvent per built-in registry, each carrying that registry's key, as the
        // loader posts them.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        // A LinkedHashMap keeps the attributes in the order the mod added them.
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        // Each supplier is copied through a builder before it goes into the global defaults.
        attributes.forEach((type, supplier) -> DefaultAttributes.put(type, new AttributeSupplier.Builder(supplier).build()));
        // Skipped when the payload type is already registered, for example by PacketLoop, so it is
        // never registered twice.
        if (NetworkRegistry.getRegistration(LegacyPacketPayload.ID) == null) {
            modBus.post(new RegisterPayloadHandlersEvent());
        }
        // The game bus starts only after all registration has been posted.
        NeoForge.EVENT_BUS.start();
        return mod;
    }
}
