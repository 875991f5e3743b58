// Stand-in for NeoForge 21.1 net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Fired on the mod bus: the reload listeners registered are kept in order.
public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
    }

    public void registerReloadListener(PreparableReloadListener reloadListener) {
        // Listed here; NeoForge registers it with the manager.
        this.listeners.add(reloadListener);
    }

    public List<PreparableReloadListener> getListeners() {
        return this.listeners;
    }
}
