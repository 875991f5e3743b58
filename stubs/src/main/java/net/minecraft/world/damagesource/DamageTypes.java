// Stand-in for Minecraft 1.21.1 net.minecraft.world.damagesource.DamageTypes: only what this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = create("in_fire");
    ResourceKey<DamageType> ON_FIRE = create("on_fire");
    ResourceKey<DamageType> LAVA = create("lava");
    ResourceKey<DamageType> IN_WALL = create("in_wall");
    ResourceKey<DamageType> DROWN = create("drown");
    ResourceKey<DamageType> STARVE = create("starve");
    ResourceKey<DamageType> FALL = create("fall");
    ResourceKey<DamageType> GENERIC = create("generic");
    ResourceKey<DamageType> GENERIC_KILL = create("generic_kill");
    ResourceKey<DamageType> MAGIC = create("magic");
    ResourceKey<DamageType> INDIRECT_MAGIC = create("indirect_magic");
    ResourceKey<DamageType> WITHER = create("wither");
    ResourceKey<DamageType> MOB_ATTACK = create("mob_attack");
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = create("mob_attack_no_aggro");
    ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");
    ResourceKey<DamageType> ARROW = create("arrow");
    ResourceKey<DamageType> TRIDENT = create("trident");
    ResourceKey<DamageType> MOB_PROJECTILE = create("mob_projectile");
    ResourceKey<DamageType> THROWN = create("thrown");
    ResourceKey<DamageType> EXPLOSION = create("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = create("player_explosion");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world");

    /**
     * The vanilla damage types, as the built-in data pack registers them: each key with its
     * message id and food exhaustion.
     */
    static void bootstrap(net.minecraft.core.Registry<DamageType> registry) {
        // The game fills these from data through a bootstrap context, and its DamageType also
        // carries scaling, effects and a death message type; this stub records only message id and
        // exhaustion, and only into a MappedRegistry.
        if (!(registry instanceof net.minecraft.core.MappedRegistry<DamageType> mapped)) {
            return;
        }
        register(mapped, IN_FIRE, "inFire", 0.1F);
        register(mapped, ON_FIRE, "onFire", 0.0F);
        register(mapped, LAVA, "lava", 0.1F);
        register(mapped, IN_WALL, "inWall", 0.0F);
        register(mapped, DROWN, "drown", 0.0F);
        register(mapped, STARVE, "starve", 0.0F);
        register(mapped, FALL, "fall", 0.0F);
        register(mapped, GENERIC, "generic", 0.0F);
        register(mapped, GENERIC_KILL, "genericKill", 0.0F);
        register(mapped, MAGIC, "magic", 0.0F);
        register(mapped, INDIRECT_MAGIC, "indirectMagic", 0.0F);
        register(mapped, WITHER, "wither", 0.0F);
        register(mapped, MOB_ATTACK, "mob", 0.1F);
        register(mapped, MOB_ATTACK_NO_AGGRO, "mob", 0.1F);
        register(mapped, PLAYER_ATTACK, "player", 0.1F);
        register(mapped, ARROW, "arrow", 0.1F);
        register(mapped, TRIDENT, "trident", 0.1F);
        register(mapped, MOB_PROJECTILE, "mob", 0.1F);
        register(mapped, THROWN, "thrown", 0.1F);
        register(mapped, EXPLOSION, "explosion", 0.1F);
        register(mapped, PLAYER_EXPLOSION, "explosion.player", 0.1F);
        register(mapped, FELL_OUT_OF_WORLD, "outOfWorld", 0.0F);
    }

    private static void register(net.minecraft.core.MappedRegistry<DamageType> registry, ResourceKey<DamageType> key, String msgId, float exhaustion) {
        if (registry.getHolder(key).isEmpty()) {
            registry.register(key, new DamageType(msgId, exhaustion));
        }
    }

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
