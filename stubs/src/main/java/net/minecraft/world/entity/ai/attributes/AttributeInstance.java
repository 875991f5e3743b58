// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.attributes.AttributeInstance: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifierById = new LinkedHashMap<>();
    private final Map<ResourceLocation, AttributeModifier> permanentModifiers = new HashMap<>();
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;
    private final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return this.attribute; }

    public double getBaseValue() { return this.baseValue; }

    public void setBaseValue(double baseValue) {
        if (baseValue != this.baseValue) {
            this.baseValue = baseValue;
            this.setDirty();
        }
    }

    private void setDirty() {
        this.dirty = true;
        this.onDirty.accept(this);
    }

    public Set<AttributeModifier> getModifiers() { return new HashSet<>(this.modifierById.values()); }

    public Collection<AttributeModifier> getModifiers(AttributeModifier.Operation operation) {
        return this.modifierById.values().stream().filter(m -> m.operation() == operation).toList();
    }

    @Nullable
    public AttributeModifier getModifier(ResourceLocation id) { return this.modifierById.get(id); }

    public boolean hasModifier(ResourceLocation id) { return this.modifierById.containsKey(id); }

    private void addModifier(AttributeModifier modifier) {
        AttributeModifier old = this.modifierById.putIfAbsent(modifier.id(), modifier);
        if (old != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        this.setDirty();
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        this.modifierById.put(modifier.id(), modifier);
        this.setDirty();
    }

    public void addTransientModifier(AttributeModifier modifier) { this.addModifier(modifier); }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        this.removeModifier(modifier.id());
        this.addModifier(modifier);
        this.permanentModifiers.put(modifier.id(), modifier);
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        this.addModifier(modifier);
        this.permanentModifiers.put(modifier.id(), modifier);
    }

    public void removeModifier(AttributeModifier modifier) { this.removeModifier(modifier.id()); }

    public boolean removeModifier(ResourceLocation id) {
        AttributeModifier removed = this.modifierById.remove(id);
        this.permanentModifiers.remove(id);
        if (removed == null) {
            return false;
        }
        this.setDirty();
        return true;
    }

    public void removeModifiers() {
        this.modifierById.clear();
        this.permanentModifiers.clear();
        this.setDirty();
    }

    public double getValue() {
        if (this.dirty) {
            this.cachedValue = this.calculateValue();
            this.dirty = false;
        }
        return this.cachedValue;
    }

    private double calculateValue() {
        double base = this.getBaseValue();
        for (AttributeModifier m : this.getModifiers(AttributeModifier.Operation.ADD_VALUE)) {
            base += m.amount();
        }
        double value = base;
        for (AttributeModifier m : this.getModifiers(AttributeModifier.Operation.ADD_MULTIPLIED_BASE)) {
            value += base * m.amount();
        }
        for (AttributeModifier m : this.getModifiers(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)) {
            value *= 1.0D + m.amount();
        }
        return this.attribute.value().sanitizeValue(value);
    }

    public void replaceFrom(AttributeInstance other) {
        this.baseValue = other.baseValue;
        this.modifierById.clear();
        this.modifierById.putAll(other.modifierById);
        this.permanentModifiers.clear();
        this.permanentModifiers.putAll(other.permanentModifiers);
        this.setDirty();
    }
}
