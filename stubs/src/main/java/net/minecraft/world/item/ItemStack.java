// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.ItemStack: only what this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Holds an item, a count and the data components set on the stack (custom data among them);
 * components are compared by equals when stacks are matched.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private ItemEnchantments enchantments = ItemEnchantments.EMPTY;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        // In this stub any damageable item is unstackable, unlike Minecraft, which only refuses to
        // stack damageable items once they are damaged.
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public int getMaxDamage() {
        return isEmpty() ? 0 : item.getMaxDamage();
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        // This stub only floors damage at 0, unlike Minecraft, which also caps it at the stack's
        // maximum damage.
        this.damage = Math.max(0, damage);
    }

    public boolean isDamaged() {
        return isDamageableItem() && damage > 0;
    }

    /** Adds the damage; a stack that reaches its maximum damage breaks (its count goes down by one). */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // The entity and slot are ignored in this stub. Minecraft applies damage only on the
        // server, spares players with infinite materials, lets enchantments reduce the amount and
        // tells the entity when the item breaks.
        if (!isDamageableItem() || amount <= 0) {
            return;
        }
        setDamageValue(damage + amount);
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        }
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        copy.enchantments = enchantments;
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void onUseTick(Level level, LivingEntity entity, int remainingUseDuration) {
        getItem().onUseTick(level, entity, this, remainingUseDuration);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public Component getHoverName() {
        return getItem().getName(this);
    }

    public ItemEnchantments getEnchantments() {
        return enchantments;
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        // Enchantments sit in their own field in this stub, not in the enchantments component as
        // in Minecraft. So get and has on that component miss them, and save drops them.
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(enchantments);
        mutable.upgrade(enchantment, level);
        enchantments = mutable.toImmutable();
    }

    public boolean isEnchanted() {
        return !enchantments.isEmpty();
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        if (!isEmpty()) {
            // Only the item's default modifiers are used in this stub, unlike Minecraft, which
            // also applies the stack's modifier component and its enchantments.
            item.getDefaultAttributeModifiers().forEach(slot, action);
        }
    }

    // ==================== Data components ====================

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets the component (null removes it) and returns the previous value; the empty stack takes none. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public <T, U> T update(DataComponentType<T> type, T defaultValue, U updateContext, java.util.function.BiFunction<T, U, T> updater) {
        return set(type, updater.apply(getOrDefault(type, defaultValue), updateContext));
    }

    public <T> T update(DataComponentType<T> type, T defaultValue, java.util.function.UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, defaultValue)));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    /** Whether the stack shows the enchantment glint. */
    public boolean hasFoil() {
        // This stub ignores the glint override component, which in Minecraft decides the glint
        // whenever it is set.
        return isEnchanted() || getItem().isFoil(this);
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && BuiltInRegistries.ITEM.wrapAsHolder(item).is(tag);
    }

    private boolean sameComponents(ItemStack other) {
        return damage == other.damage && components.equals(other.components) && enchantments.equals(other.enchantments);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.sameComponents(b);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** The stack as a tag: its item id, count and damage (an empty stack may not be saved). */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        tag.putString("id", id == null ? "minecraft:air" : id.toString());
        tag.putInt("count", count);
        // Only damage, custom data and block entity data are written in this stub, unlike
        // Minecraft, which encodes every component on the stack.
        CompoundTag components = new CompoundTag();
        if (damage > 0) {
            components.putInt("minecraft:damage", damage);
        }
        CustomData customData = get(DataComponents.CUSTOM_DATA);
        if (customData != null) {
            components.put("minecraft:custom_data", customData.copyTag());
        }
        CustomData blockEntityData = get(DataComponents.BLOCK_ENTITY_DATA);
        if (blockEntityData != null) {
            components.put("minecraft:block_entity_data", blockEntityData.copyTag());
        }
        if (!components.isEmpty()) {
            tag.put("components", components);
        }
        return tag;
    }

    /** Saves the stack into the given compound tag (e.g. one already holding a slot number). */
    public Tag save(HolderLookup.Provider registries, Tag outputTag) {
        Tag saved = save(registries);
        if (outputTag instanceof CompoundTag output && saved instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) {
                output.put(key, compound.get(key));
            }
            return output;
        }
        return saved;
    }

    /** Like save, but an empty stack gives an empty tag. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id")) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null) {
            return Optional.empty();
        }
        // This stub takes any stored count, unlike Minecraft, which rejects a count outside 1 to
        // 99.
        ItemStack stack = new ItemStack(item, compound.contains("count") ? compound.getInt("count") : 1);
        CompoundTag components = compound.getCompound("components");
        stack.setDamageValue(components.getInt("minecraft:damage"));
        if (components.contains("minecraft:custom_data")) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(components.getCompound("minecraft:custom_data")));
        }
        if (components.contains("minecraft:block_entity_data")) {
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(components.getCompound("minecraft:block_entity_data")));
        }
        return Optional.of(stack);
    }

    /** The stack in the tag, or EMPTY when the tag is empty or names no known item. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
