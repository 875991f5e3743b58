// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.NbtUtils: only what this mod calls.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static IntArrayTag createUUID(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array)) {
            // A null tag gets this message; the game fails on null with a NullPointerException.
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag, but found " + (tag == null ? "nothing" : tag.getType().getName()) + ".");
        }
        int[] v = array.getAsArray();
        if (v.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + v.length + ".");
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** {Name: block id, Properties: {name: value}}, as the game writes it. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        String id = state.getBlock().getRegistryId();
        tag.putString("Name", id != null ? id : "minecraft:air");
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                props.putString(e.getKey().getName(), nameOf(e.getKey(), e.getValue()));
            }
            tag.put("Properties", props);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /** The state named by the tag: the block from the getter (or the block registry), air when unknown. */
    public static BlockState readBlockState(HolderGetter<Block> blockGetter, CompoundTag tag) {
        BlockState air = Blocks.AIR.defaultBlockState();
        if (!tag.contains("Name", Tag.TAG_STRING)) return air;
        String name = tag.getString("Name");
        Block block = null;
        // Bad names yield air here; the game parses strictly and throws.
        ResourceLocation location = ResourceLocation.tryParse(name);
        if (location != null && blockGetter != null) {
            Optional<? extends Holder<Block>> holder = blockGetter.get(ResourceKey.create(Registries.BLOCK, location));
            if (holder.isPresent()) block = holder.get().value();
        }
        // The game has no registry fallback: a block missing from the getter gives air.
        if (block == null && location != null) block = BuiltInRegistries.BLOCK.get(location);
        if (block == null) return air;
        BlockState state = block.defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag props = tag.getCompound("Properties");
            for (String key : props.getAllKeys()) {
                Property<?> property = block.getStateDefinition().getProperty(key);
                if (property != null) state = setValueHelper(state, property, props.getString(key));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValueHelper(BlockState state, Property<T> property, String value) {
        Optional<T> v = property.getValue(value);
        // An unreadable value is skipped silently; the game also logs a warning.
        return v.isPresent() ? state.setValue(property, v.get()) : state;
    }
}
