// Stand-in for NeoForge 21.1 net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus for mods to give their living entity types their default attributes. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) {
        this.map = map;
    }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        // Only repeats within this map throw; NeoForge checks DefaultAttributes first.
        if (this.map.put(entity, map) != null) {
            throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entity);
        }
        DefaultAttributes.put(entity, map);
    }
}
