// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.attributes.AttributeMap: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Set<AttributeInstance> attributesToUpdate = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    private void onAttributeModified(AttributeInstance instance) {
        this.attributesToUpdate.add(instance);
    }

    public Set<AttributeInstance> getAttributesToUpdate() { return this.attributesToUpdate; }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return this.attributes.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList();
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = this.attributes.get(attribute.value());
        if (instance == null) {
            instance = this.supplier.createInstance(this::onAttributeModified, attribute);
            if (instance != null) {
                this.attributes.put(attribute.value(), instance);
            }
        }
        return instance;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return this.attributes.get(attribute.value()) != null || this.supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = this.attributes.get(attribute.value());
        return instance != null ? instance.getModifier(id) != null : this.supplier.hasModifier(attribute, id);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = this.attributes.get(attribute.value());
        if (instance != null) {
            return instance.getValue();
        }
        // When no instance exists, this stub falls back to the attribute's default if the supplier
        // lacks the attribute, unlike Minecraft, which asks the supplier, and the supplier throws
        // IllegalArgumentException for an attribute it does not hold.
        return this.supplier.hasAttribute(attribute) ? this.supplier.getValue(attribute) : attribute.value().getDefaultValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = this.attributes.get(attribute.value());
        if (instance != null) {
            return instance.getBaseValue();
        }
        // The default-value fallback here also differs from Minecraft, which throws for an
        // attribute the supplier does not hold.
        return this.supplier.hasAttribute(attribute) ? this.supplier.getBaseValue(attribute) : attribute.value().getDefaultValue();
    }

    public void addTransientAttributeModifiers(com.google.common.collect.Multimap<Holder<Attribute>, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = this.getInstance(attribute);
            if (instance != null) {
                instance.removeModifier(modifier.id());
                instance.addTransientModifier(modifier);
            }
        });
    }

    public void removeAttributeModifiers(com.google.common.collect.Multimap<Holder<Attribute>, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = this.getInstance(attribute);
            if (instance != null) {
                instance.removeModifier(modifier.id());
            }
        });
    }

    public void assignAllValues(AttributeMap other) {
        other.attributes.values().forEach(instance -> {
            AttributeInstance mine = this.getInstance(instance.getAttribute());
            if (mine != null) {
                mine.replaceFrom(instance);
            }
        });
    }
}
