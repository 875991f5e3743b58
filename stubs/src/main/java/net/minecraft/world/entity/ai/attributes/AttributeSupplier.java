// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.attributes.AttributeSupplier: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    /** Keyed by the attribute itself, so a registry holder and a direct holder of it meet. */
    private final Map<Attribute, AttributeInstance> instances;

    AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = instances;
    }

    private AttributeInstance getAttributeInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = this.instances.get(attribute.value());
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        }
        return instance;
    }

    public double getValue(Holder<Attribute> attribute) { return this.getAttributeInstance(attribute).getValue(); }

    public double getBaseValue(Holder<Attribute> attribute) { return this.getAttributeInstance(attribute).getBaseValue(); }

    public double getModifierValue(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
        AttributeModifier modifier = this.getAttributeInstance(attribute).getModifier(id);
        if (modifier == null) {
            throw new IllegalArgumentException("Can't find modifier " + id + " on attribute " + attribute.value());
        }
        return modifier.amount();
    }

    @Nullable
    public AttributeInstance createInstance(java.util.function.Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        AttributeInstance template = this.instances.get(attribute.value());
        if (template == null) {
            return null;
        }
        AttributeInstance instance = new AttributeInstance(template.getAttribute(), onDirty);
        instance.replaceFrom(template);
        return instance;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return this.instances.containsKey(attribute.value()); }

    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance instance = this.instances.get(attribute.value());
        return instance != null && instance.getModifier(id) != null;
    }

    Iterable<AttributeInstance> instances() { return this.instances.values(); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();
        private boolean instanceFrozen;

        public Builder() {
        }

        /** NeoForge: a builder that starts from an existing supplier. */
        public Builder(AttributeSupplier supplier) {
            for (AttributeInstance instance : supplier.instances()) {
                AttributeInstance copy = new AttributeInstance(instance.getAttribute(), i -> { });
                copy.replaceFrom(instance);
                this.builder.put(instance.getAttribute().value(), copy);
            }
        }

        private AttributeInstance create(Holder<Attribute> attribute) {
            AttributeInstance instance = new AttributeInstance(attribute, i -> {
                if (this.instanceFrozen) {
                    throw new UnsupportedOperationException("Tried to change value for default attribute instance: " + attribute.value());
                }
            });
            this.builder.put(attribute.value(), instance);
            return instance;
        }

        public Builder add(Holder<? extends Attribute> attribute) {
            this.create(cast(attribute));
            return this;
        }

        public Builder add(Holder<? extends Attribute> attribute, double baseValue) {
            this.create(cast(attribute)).setBaseValue(baseValue);
            return this;
        }

        /** NeoForge: whether the builder already holds this attribute. */
        public boolean hasAttribute(Holder<Attribute> attribute) { return this.builder.containsKey(attribute.value()); }

        @SuppressWarnings("unchecked")
        private static Holder<Attribute> cast(Holder<? extends Attribute> attribute) {
            return (Holder<Attribute>) attribute;
        }

        public AttributeSupplier build() {
            this.instanceFrozen = true;
            return new AttributeSupplier(new LinkedHashMap<>(this.builder));
        }
    }
}
