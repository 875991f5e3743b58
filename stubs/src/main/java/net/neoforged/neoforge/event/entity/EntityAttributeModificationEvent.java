// Stand-in for NeoForge 21.1 net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeModificationEvent {
}
