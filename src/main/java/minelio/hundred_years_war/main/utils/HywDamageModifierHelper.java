/*
 * Finds who is behind a damage source and scales outgoing damage when that is a BaseCombatEntity.
 * An attacker is taken from the causing entity, then the direct entity, each either as itself or
 * through its owner. Spell and bullet damage from other mods is recognised only by comparing
 * runtime class names and damage type keys with string constants, so those classes need not be
 * present. Owners come from Projectile.getOwner or, for matching spell entities, from a getOwner
 * method located reflectively.
 */
package minelio.hundred_years_war.main.utils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class HywDamageModifierHelper {

    private static final String IRONS_SPELL_DAMAGE_SOURCE_CLASS = "io.redspace.ironsspellbooks.damage.SpellDamageSource";
    private static final String IRONS_SPELL_ENTITY_PREFIX = "io.redspace.ironsspellbooks.entity.spells.";
    private static final String TACZ_BULLET_CLASS = "com.tacz.guns.entity.EntityKineticBullet";
    /**
     * Return types are tried in this order because findVirtual needs the exact declared return
     * type of getOwner.
     */
    private static final Class<?>[] ENTITY_OWNER_RETURN_TYPES = {
        Entity.class,
        LivingEntity.class,
        Mob.class,
        Player.class
    };

    private HywDamageModifierHelper() {
    }

    /**
     * The multipliers are multiplied together: extra 1.5, global 2.0 when included, and bullet 0.5
     * give 1.5, so 10 damage becomes 15. The spell and bullet factors can both apply to one
     * source.
     */
    public static float applyHywOutgoingDamageModifiers(float amount, DamageSource source, boolean includeGlobalMultiplier) {
        BaseCombatEntity attacker = getHywAttackSource(source);
        // Damage not traced to a BaseCombatEntity is returned unchanged, with no multiplier at
        // all.
        if (attacker == null) {
            return amount;
        }

        double multiplier = HywGlobalModifierConfig.INSTANCE.getExtraDamageMultiplier();
        if (includeGlobalMultiplier) {
            multiplier *= HywGlobalModifierConfig.INSTANCE.getGlobalDamageMultiplier();
        }
        if (isTaczBulletDamage(source)) {
            multiplier *= HywGlobalModifierConfig.INSTANCE.getTaczDamageMultiplier();
        }
        if (isIronsSpellLikeDamage(source)) {
            multiplier *= HywGlobalModifierConfig.INSTANCE.getIronSpellDamageMultiplier();
        }
        return (float) (amount * multiplier);
    }

    public static float applyGlobalDamageMultiplier(float amount) {
        return (float) (amount * HywGlobalModifierConfig.INSTANCE.getGlobalDamageMultiplier());
    }

    public static BaseCombatEntity getHywAttackSource(DamageSource source) {
        if (source == null) {
            return null;
        }
        // The causing entity is tried before the direct one, so an arrow shot by a
        // BaseCombatEntity resolves to the shooter either way.
        BaseCombatEntity attacker = asHywOrOwner(source.getEntity());
        if (attacker != null) {
            return attacker;
        }
        return asHywOrOwner(source.getDirectEntity());
    }

    public static LivingEntity getLivingAttackSource(DamageSource source) {
        if (source == null) {
            return null;
        }
        LivingEntity attacker = asLivingOrOwner(source.getEntity());
        if (attacker != null) {
            return attacker;
        }
        return asLivingOrOwner(source.getDirectEntity());
    }

    public static boolean isPlayerAttackSource(DamageSource source) {
        return getLivingAttackSource(source) instanceof Player;
    }

    public static Entity getRelationAttackSource(DamageSource source) {
        LivingEntity livingAttacker = getLivingAttackSource(source);
        if (livingAttacker != null) {
            return livingAttacker;
        }
        if (source == null) {
            return null;
        }
        // Falls back from a living attacker to the raw causing entity, then the direct entity, so
        // non-living sources such as an ownerless projectile are still returned.
        return source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
    }

    public static boolean isIronsSpellLikeDamage(DamageSource source) {
        if (source == null) {
            return false;
        }
        if (IRONS_SPELL_DAMAGE_SOURCE_CLASS.equals(source.getClass().getName())) {
            return true;
        }
        // Checks the direct entity first, then the causing entity, each by the spell package
        // prefix.
        return isIronsSpellEntity(source.getDirectEntity()) || isIronsSpellEntity(source.getEntity());
    }

    public static boolean isTaczBulletDamage(DamageSource source) {
        if (source == null) {
            return false;
        }
        return isTaczBullet(source.getDirectEntity())
            || isTaczBullet(source.getEntity())
            || isTaczBulletDamageType(source);
    }

    public static boolean isIronsSpellEntity(Entity entity) {
        return entity != null
            && entity.getClass().getName().startsWith(IRONS_SPELL_ENTITY_PREFIX);
    }

    private static boolean isTaczBullet(Entity entity) {
        return entity != null && TACZ_BULLET_CLASS.equals(entity.getClass().getName());
    }

    private static boolean isTaczBulletDamageType(DamageSource source) {
        // unwrapKey is empty for a holder without a registry key, which yields false; otherwise
        // the key must be in the tacz namespace with a path starting with bullet.
        return source.typeHolder()
            .unwrapKey()
            .map(key -> "tacz".equals(key.location().getNamespace())
                && key.location().getPath().startsWith("bullet"))
            .orElse(false);
    }

    private static BaseCombatEntity asHywOrOwner(Entity entity) {
        if (entity instanceof BaseCombatEntity baseCombatEntity) {
            return baseCombatEntity;
        }
        Entity owner = getOwnerEntity(entity);
        return owner instanceof BaseCombatEntity baseCombatEntity ? baseCombatEntity : null;
    }

    private static LivingEntity asLivingOrOwner(Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            return livingEntity;
        }
        Entity owner = getOwnerEntity(entity);
        return owner instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    private static Entity getOwnerEntity(Entity entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof Projectile projectile) {
            return projectile.getOwner();
        }
        // Only entities whose class name starts with IRONS_SPELL_ENTITY_PREFIX get the reflective
        // lookup; any other non-projectile has no owner here.
        if (!isIronsSpellEntity(entity)) {
            return null;
        }

        // publicLookup reaches only public methods of public classes.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        for (Class<?> returnType : ENTITY_OWNER_RETURN_TYPES) {
            try {
                MethodHandle getOwner = lookup.findVirtual(
                    entity.getClass(),
                    "getOwner",
                    MethodType.methodType(returnType)
                );
                // invoke is declared to throw Throwable, which is why the second catch below is
                // needed.
                Object owner = getOwner.invoke(entity);
                return owner instanceof Entity ownerEntity ? ownerEntity : null;
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
                // Try the next return type.
            } catch (Throwable ignored) {
                // Any other throwable, such as one raised inside getOwner itself, stops the search
                // and gives null.
                return null;
            }
        }

        try {
            // getMethod finds a public getOwner with any return type, covering types outside
            // ENTITY_OWNER_RETURN_TYPES.
            MethodHandle getOwner = lookup.unreflect(entity.getClass().getMethod("getOwner"));
            Object owner = getOwner.invoke(entity);
            return owner instanceof Entity ownerEntity ? ownerEntity : null;
        } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
