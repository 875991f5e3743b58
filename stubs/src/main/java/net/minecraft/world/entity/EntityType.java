// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.EntityType: only what this mod calls.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Every type built, by the id handed to {@link Builder#build(String)}. */
    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player",
            Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).noSave().sized(0.6F, 1.8F).eyeHeight(1.62F)
                    .clientTrackingRange(32).updateInterval(2));
    public static final EntityType<net.minecraft.world.entity.animal.Pig> PIG = register("pig",
            Builder.of(net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F).clientTrackingRange(10));
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> ARROW =
            Builder.<net.minecraft.world.entity.projectile.Arrow>of(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).eyeHeight(0.13F).clientTrackingRange(4).updateInterval(20).build("minecraft:arrow");
    static { registerVanilla("arrow", ARROW); }
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM =
            Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).eyeHeight(0.2125F).clientTrackingRange(6).updateInterval(20).build("minecraft:item");
    static { registerVanilla("item", ITEM); }
    public static final EntityType<net.minecraft.world.entity.ExperienceOrb> EXPERIENCE_ORB =
            Builder.<net.minecraft.world.entity.ExperienceOrb>of(net.minecraft.world.entity.ExperienceOrb::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(6).updateInterval(20).build("minecraft:experience_orb");
    static { registerVanilla("experience_orb", EXPERIENCE_ORB); }
    public static final EntityType<net.minecraft.world.entity.projectile.ThrownPotion> POTION =
            Builder.<net.minecraft.world.entity.projectile.ThrownPotion>of(net.minecraft.world.entity.projectile.ThrownPotion::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(10).build("minecraft:potion");
    static { registerVanilla("potion", POTION); }
    public static final EntityType<FishingHook> FISHING_BOBBER =
            Builder.<FishingHook>createNothing(MobCategory.MISC).noSave().sized(0.25F, 0.25F).build("minecraft:fishing_bobber");
    static { registerVanilla("fishing_bobber", FISHING_BOBBER); }

    /** Vanilla types go into the entity type registry as the game registers them. */
    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        EntityType<T> type = builder.build("minecraft:" + name);
        registerVanilla(name, type);
        return type;
    }

    private static void registerVanilla(String name, EntityType<?> type) {
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE,
                ResourceLocation.withDefaultNamespace(name), type);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean serialize;
    private final int clientTrackingRange;
    private final int updateInterval;
    @Nullable private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean fireImmune,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval, @Nullable String id) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id;
    }

    @Nullable
    public T create(Level level) {
        // Vanilla returns null here when the type's feature flags are not enabled in the level.
        // This stub skips that check and always calls the factory, which gives null for
        // createNothing types.
        return this.factory.create(this, level);
    }

    public MobCategory getCategory() { return this.category; }

    public EntityDimensions getDimensions() { return this.dimensions; }

    public float getWidth() { return this.dimensions.width(); }

    public float getHeight() { return this.dimensions.height(); }

    public boolean fireImmune() { return this.fireImmune; }

    public boolean canSerialize() { return this.serialize; }

    public int clientTrackingRange() { return this.clientTrackingRange; }

    public int updateInterval() { return this.updateInterval; }

    public String getDescriptionId() {
        ResourceLocation key = getKey(this);
        return key == null ? "entity.unknown" : "entity." + key.getNamespace() + "." + key.getPath();
    }

    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getDefaultLootTable() {
        ResourceLocation key = getKey(this);
        ResourceLocation location = key == null ? ResourceLocation.withDefaultNamespace("empty")
                : ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "entities/" + key.getPath());
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, location);
    }

    public Component getDescription() { return Component.translatable(this.getDescriptionId()); }

    public String toShortString() {
        ResourceLocation key = getKey(this);
        return key == null ? "unknown" : key.getPath();
    }

    @Nullable
    public T tryCast(Entity entity) {
        return entity.getType() == this ? (T) entity : null;
    }

    @Nullable
    public static ResourceLocation getKey(EntityType<?> type) {
        // Vanilla reads the key from the defaulted entity type registry, which never gives null.
        // This stub parses the id handed to build and gives null when that id is null. That is why
        // getDescriptionId, getDefaultLootTable and toShortString here fall back to unknown or
        // empty names.
        return type == null || type.id == null ? null : ResourceLocation.parse(type.id);
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        // The lookup uses the stub's own map filled by Builder.build, not the entity type registry
        // as in vanilla. A type made straight through the constructor is therefore not found.
        return key == null ? Optional.empty() : Optional.ofNullable(BY_ID.get(key.toString()));
    }

    public static Optional<EntityType<?>> by(CompoundTag tag) {
        return byString(tag.getString("id"));
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        // Unlike vanilla, no warning is logged when the id names no type; the result is just
        // empty.
        return by(tag).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        // A RuntimeException thrown by load reaches the caller here. Vanilla catches it, logs it
        // and treats that entity, with its passengers, as absent.
        return create(tag, level).map(onLoaded).map(entity -> {
            if (tag.contains("Passengers", 9)) {
                ListTag passengers = tag.getList("Passengers", 10);
                for (int i = 0; i < passengers.size(); i++) {
                    Entity passenger = loadEntityRecursive(passengers.getCompound(i), level, onLoaded);
                    if (passenger != null) {
                        passenger.startRiding(entity, true);
                    }
                }
            }
            return entity;
        }).orElse(null);
    }

    @Override
    public String toString() { return this.id == null ? "EntityType" : this.id; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean fireImmune;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = this.dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(String id) {
            EntityType<T> type = new EntityType<>(this.factory, this.category, this.serialize, this.fireImmune,
                    this.dimensions, this.clientTrackingRange, this.updateInterval, id);
            if (id != null) {
                ResourceLocation key = ResourceLocation.tryParse(id);
                BY_ID.put(key != null ? key.toString() : id, type);
            }
            return type;
        }
    }
}
