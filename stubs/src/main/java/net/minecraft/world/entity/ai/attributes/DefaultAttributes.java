// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.attributes.DefaultAttributes: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    /** Filled the way NeoForge fills it: from EntityAttributeCreationEvent (see {@link #put}). */
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();
    private static final AttributeSupplier EMPTY = AttributeSupplier.builder().build();

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : EMPTY;
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** What NeoForge's attribute hooks do with the suppliers given to EntityAttributeCreationEvent. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
