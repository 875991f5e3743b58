// Stand-in for NeoForge 21.1 net.neoforged.neoforge.common.NeoForge: only what this mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    /**
     * The game bus. It takes no mod-bus events and posts nothing until the loader starts it, once
     * every mod is constructed.
     */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .startShutdown()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException("IModBusEvent events are not allowed on the common NeoForge bus! Use a mod bus instead.");
                }
            })
            .build();
}
