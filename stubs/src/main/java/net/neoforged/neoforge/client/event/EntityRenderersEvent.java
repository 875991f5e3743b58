// Stand-in for NeoForge 21.1 net.neoforged.neoforge.client.event.EntityRenderersEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
}
