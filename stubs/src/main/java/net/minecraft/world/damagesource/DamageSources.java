// Stand-in for Minecraft 1.21.1 net.minecraft.world.damagesource.DamageSources: only what this mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
        // The vanilla types come with the game's built-in data; a registry without them gets them here.
        if (this.damageTypes.getHolder(DamageTypes.GENERIC).isEmpty()) {
            DamageTypes.bootstrap(this.damageTypes);
        }
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(this.damageTypes.getHolderOrThrow(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(this.damageTypes.getHolderOrThrow(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        return new DamageSource(this.damageTypes.getHolderOrThrow(key), directEntity, causingEntity);
    }

    /**
     * Each call builds a new source here; the game makes one source for each fixed type like this
     * in its constructor and hands that same object back every time.
     */
    public DamageSource generic() { return this.source(DamageTypes.GENERIC); }

    public DamageSource genericKill() { return this.source(DamageTypes.GENERIC_KILL); }

    public DamageSource inWall() { return this.source(DamageTypes.IN_WALL); }

    public DamageSource starve() { return this.source(DamageTypes.STARVE); }

    public DamageSource fall() { return this.source(DamageTypes.FALL); }

    public DamageSource drown() { return this.source(DamageTypes.DROWN); }

    public DamageSource magic() { return this.source(DamageTypes.MAGIC); }

    public DamageSource wither() { return this.source(DamageTypes.WITHER); }

    public DamageSource fellOutOfWorld() { return this.source(DamageTypes.FELL_OUT_OF_WORLD); }

    public DamageSource mobAttack(LivingEntity mob) { return this.source(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource noAggroMobAttack(LivingEntity mob) { return this.source(DamageTypes.MOB_ATTACK_NO_AGGRO, mob); }

    public DamageSource playerAttack(Player player) { return this.source(DamageTypes.PLAYER_ATTACK, player); }

    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return this.source(DamageTypes.ARROW, arrow, owner); }

    public DamageSource thrown(Entity projectile, @Nullable Entity owner) { return this.source(DamageTypes.THROWN, projectile, owner); }

    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity owner) { return this.source(DamageTypes.MOB_PROJECTILE, projectile, owner); }

    public DamageSource indirectMagic(Entity source, @Nullable Entity owner) { return this.source(DamageTypes.INDIRECT_MAGIC, source, owner); }

    public DamageSource explosion(@Nullable Entity source, @Nullable Entity owner) {
        return this.source(owner != null && source != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, source, owner);
    }
}
