package minelio.hundred_years_war;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.blocks.ModScreenHandlers;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywCompatRegistry;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/** The mod's registers subscribed to a mod bus as its constructor does, then filled registry by registry, once a run. */
public final class ModRegistration {
    private static boolean done;

    private ModRegistration() {
    }

    public static synchronized void ensure() {
        if (done) {
            return;
        }
        done = true;
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
        ModBlocks.register(modBus);
        ModBlockEntities.register(modBus);
        ModScreenHandlers.register(modBus);
        HywAttributes.ATTRIBUTES.register(modBus);
        HywItemRegistry.register(modBus);
        HywCompatRegistry.register(modBus);
        modBus.register(HywEntityRegistry.class);
        HywEntityRegistry.ENTITY_TYPES.register(modBus);
        modBus.start();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        // Default attributes, as the loader collects them from the mod's subscribers.
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach((type, supplier) -> DefaultAttributes.put(type, new AttributeSupplier.Builder(supplier).build()));
    }
}
