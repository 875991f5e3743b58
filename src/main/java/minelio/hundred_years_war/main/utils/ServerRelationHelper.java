/*
 * Works out which owner UUID an entity fights for and compares two such owners to decide
 * protection, enmity, neutrality, friendship and control. getRelationIdentity first tries
 * identities the entity carries itself (player, combat support unit, tamed animal, stored marker),
 * and otherwise follows summoner or owner links found by fixed types or reflection, with a visited
 * set guarding against loops. Identities found through a summoner are written back into the
 * entity's marker, so later lookups stop at the direct check. Pair checks then compare the two
 * UUIDs and ask RelationSystem for the relation in each direction, after the target-blacklist rule
 * has had its say.
 */
package minelio.hundred_years_war.main.utils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;

public class ServerRelationHelper {
    /**
     * Return types tried, in this order, for an exact public no-argument method; the first one
     * that links wins.
     */
    private static final Class<?>[] ENTITY_OWNER_RETURN_TYPES = new Class<?>[]{
        Entity.class,
        net.minecraft.world.entity.LivingEntity.class,
        net.minecraft.world.entity.Mob.class,
        net.minecraft.world.entity.player.Player.class
    };
    /**
     * One cache per looked-up method name, keyed by concrete entity class. Optional.empty is
     * stored too, so a class without the method is searched only once.
     */
    private static final Map<Class<?>, Optional<MethodHandle>> OWNER_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<MethodHandle>> SUMMONER_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<MethodHandle>> TRUE_OWNER_METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * True when the entity's relation identity is known, including a known null owner.
     */
    public static boolean canParticipateInRelation(Entity entity) {
        return getRelationIdentity(entity).isKnown();
    }

    /**
     * Reduces the identity to its UUID, so callers using this lose the known/unknown distinction
     * that isKnown() keeps when no UUID is present.
     */
    private static UUID resolveRelationUUID(Entity entity) {
        return getRelationIdentity(entity).ownerUUID();
    }

    /**
     * Recursive step: visitedEntities collects UUIDs of entities passed through, so a summoner
     * chain that loops back, say A summoned by B and B by A, ends as unknown instead of recursing
     * forever.
     */
    private static RelationIdentity resolveRelationIdentity(Entity entity, HashSet<UUID> visitedEntities) {
        if (entity == null) {
            return RelationIdentity.unknown();
        }

        RelationIdentity directIdentity = resolveDirectRelationIdentity(entity);
        if (directIdentity != null) {
            return directIdentity;
        }

        UUID entityUuid = entity.getUUID();
        // Only entities without a direct identity are recorded, since direct ones return before
        // this point and cannot start a loop.
        if (!visitedEntities.add(entityUuid)) {
            return RelationIdentity.unknown();
        }

        Entity livingSummoner = resolveLivingSummonerEntity(entity);
        if (livingSummoner != null && livingSummoner != entity) {
            RelationIdentity identity = resolveRelationIdentity(livingSummoner, visitedEntities);
            // Caches the result on the summoned entity. An unknown result clears any old marker
            // rather than keeping a stale one.
            applyRelationIdentityMarker(entity, identity);
            HywLogger.relationTargetInfo(HywLogger.LOGGER,
                "[RelationTargetDebug] resolve_summoner entity={} summoner={} identity={} marker_after={}",
                describeEntity(entity),
                describeEntity(livingSummoner),
                describeRelationIdentity(identity),
                describeRelationMarker(entity)
            );
            return identity;
        }

        // Reached only when no summoner or true owner was found; for living entities this returns
        // null, so they end as unknown.
        Entity dynamicOwner = resolveDynamicOwnerEntity(entity);
        if (dynamicOwner != null && dynamicOwner != entity) {
            return resolveRelationIdentity(dynamicOwner, visitedEntities);
        }

        // unknown，不同于已知的 null owner。

        return RelationIdentity.unknown();
    }

    /**
     * Returns null, not unknown, when no rule applies, so the caller knows to go on to the
     * summoner and owner lookups. Checks run in order, so a player that is also markable is always
     * identified by its own UUID.
     */
    private static RelationIdentity resolveDirectRelationIdentity(Entity entity) {
        if (entity instanceof Player player) {
            return RelationIdentity.owner(player.getUUID());
        }
        if (entity instanceof BaseCombatSupport equipmentEntity) {
            return RelationIdentity.owner(equipmentEntity.getOwnerUUID());
        }
        if (entity instanceof TamableAnimal tamable && tamable.isTame()) {
            return RelationIdentity.owner(tamable.getOwnerUUID());
        }
        // A marker can hold three states: known null owner, a UUID, or set without a UUID, which
        // counts as unknown.
        if (entity instanceof RelationOwnerMarkedEntity markedEntity && markedEntity.hyw$hasRelationIdentityMarker()) {
            if (markedEntity.hyw$isKnownNullRelationOwner()) {
                return RelationIdentity.knownNullOwner();
            }
            UUID markedOwnerUUID = markedEntity.hyw$getMarkedRelationOwnerUUID();
            return markedOwnerUUID == null ? RelationIdentity.unknown() : RelationIdentity.owner(markedOwnerUUID);
        }
        return null;
    }

    /**
     * Prefers getSummoner over getTrueOwner; a method that returns the entity itself is treated as
     * absent so the recursion never revisits the same object.
     */
    private static Entity resolveLivingSummonerEntity(Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            return null;
        }
        Entity summoner = invokeEntityOwnerMethod(entity, SUMMONER_METHOD_CACHE, "getSummoner");
        if (summoner != null && summoner != entity) {
            return summoner;
        }

        Entity trueOwner = invokeEntityOwnerMethod(entity, TRUE_OWNER_METHOD_CACHE, "getTrueOwner");
        return trueOwner != null && trueOwner != entity ? trueOwner : null;
    }

    /**
     * Only non-living entities use this path. Projectile and OwnableEntity owners are read
     * directly before falling back to a reflective getOwner.
     */
    private static Entity resolveDynamicOwnerEntity(Entity entity) {
        if (entity == null || entity instanceof LivingEntity) {
            return null;
        }

        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            if (owner != null && owner != entity) {
                return owner;
            }
        }
        if (entity instanceof OwnableEntity ownableEntity) {
            Entity owner = ownableEntity.getOwner();
            if (owner != null && owner != entity) {
                return owner;
            }
        }

        Entity reflectedOwner = invokeEntityOwnerMethod(entity, OWNER_METHOD_CACHE, "getOwner");
        if (reflectedOwner != null && reflectedOwner != entity) {
            return reflectedOwner;
        }

        return null;
    }

    /**
     * The cache decides which method name is bound: once a class is stored in a cache, later calls
     * with that cache reuse its handle whatever methodName says.
     */
    private static Entity invokeEntityOwnerMethod(Entity entity, Map<Class<?>, Optional<MethodHandle>> cache, String methodName) {
        if (entity == null) {
            return null;
        }

        Optional<MethodHandle> methodOptional = cache.computeIfAbsent(entity.getClass(),
            ignored -> findEntityMethod(entity.getClass(), methodName));
        if (methodOptional.isEmpty()) {
            return null;
        }

        try {
            Object result = methodOptional.get().invoke(entity);
            // Non-entity or null results mean no owner.
            return result instanceof Entity owner ? owner : null;
        } catch (Throwable ignored) {
            // Any failure while invoking the owner method is treated as no owner.
            return null;
        }
    }

    /**
     * Exact signatures are tried first. The fallback accepts any public method whose return type
     * is an Entity subtype not in the list, for example one declared to return Zombie, and binds
     * it through unreflect.
     */
    private static Optional<MethodHandle> findEntityMethod(Class<?> entityClass, String methodName) {
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        for (Class<?> returnType : ENTITY_OWNER_RETURN_TYPES) {
            try {
                return Optional.of(lookup.findVirtual(entityClass, methodName, MethodType.methodType(returnType)));
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
            }
        }

        try {
            Method method = entityClass.getMethod(methodName);
            if (Entity.class.isAssignableFrom(method.getReturnType())) {
                return Optional.of(lookup.unreflect(method));
            }
        } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
        }

        return Optional.empty();
    }

    public static UUID getRelationUUID(Entity entity) {
        return resolveRelationUUID(entity);
    }

    /**
     * Null input gives unknown, never null, so callers can call isKnown() and ownerUUID() on the
     * result without checking.
     */
    public static RelationIdentity getRelationIdentity(Entity entity) {
        if (entity == null) {
            return RelationIdentity.unknown();
        }

        RelationIdentity directIdentity = resolveDirectRelationIdentity(entity);
        if (directIdentity != null) {
            return directIdentity;
        }

        return resolveRelationIdentity(entity, new HashSet<>());
    }

    public static String describeEntity(Entity entity) {
        if (entity == null) {
            return "null";
        }
        // Gives the registry id and numeric entity id, for example "minecraft:arrow#42", for debug
        // logs.
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + "#" + entity.getId();
    }

    public static String describeRelationIdentity(Entity entity) {
        return describeRelationIdentity(getRelationIdentity(entity));
    }

    /**
     * Possible outputs are "unknown", "known_null" or the owner UUID as text.
     */
    public static String describeRelationIdentity(RelationIdentity identity) {
        if (identity == null || !identity.isKnown()) {
            return "unknown";
        }
        return identity.isKnownNullOwner() ? "known_null" : String.valueOf(identity.ownerUUID());
    }

    /**
     * Reports only the stored marker, without resolving: "none" when the entity is not markable or
     * has no marker set.
     */
    public static String describeRelationMarker(Entity entity) {
        if (entity instanceof RelationOwnerMarkedEntity markedEntity && markedEntity.hyw$hasRelationIdentityMarker()) {
            if (markedEntity.hyw$isKnownNullRelationOwner()) {
                return "known_null";
            }
            UUID markedOwnerUUID = markedEntity.hyw$getMarkedRelationOwnerUUID();
            return markedOwnerUUID == null ? "unknown" : String.valueOf(markedOwnerUUID);
        }
        return "none";
    }

    /**
     * Lets a spawned entity take over its source's resolved owner; if target is not markable
     * nothing happens, and an unknown source clears the target's marker.
     */
    public static void copyRelationIdentity(Entity source, Entity target) {
        RelationIdentity identity = getRelationIdentity(source);
        applyRelationIdentityMarker(target, identity);
    }

    private static void applyRelationIdentityMarker(Entity target, RelationIdentity identity) {
        if (target instanceof RelationOwnerMarkedEntity markedTarget) {
            if (!identity.isKnown()) {
                markedTarget.hyw$clearRelationIdentityMarker();
                return;
            }
            if (identity.isKnownNullOwner()) {
                markedTarget.hyw$markKnownNullRelationOwner();
            } else {
                markedTarget.hyw$markRelationOwnerUUID(identity.ownerUUID());
            }
        }
    }

    /**
     * Two entities without UUIDs never count as having the same owner.
     */
    public static boolean hasSameRelationOwner(Entity entity1, Entity entity2) {
        UUID uuid1 = resolveRelationUUID(entity1);
        UUID uuid2 = resolveRelationUUID(entity2);
        return uuid1 != null && uuid1.equals(uuid2);
    }

    /**
     * Protection is decided in order: blacklist pair, same owner, both without UUID, one without
     * UUID, then directional relations where any HOSTILE wins over FRIENDLY or CONTROL. Example: A
     * to B FRIENDLY but B to A HOSTILE gives false.
     */
    public static boolean isRelationProtected(Entity entity1, Entity entity2) {
        if (entity1 == null || entity2 == null) {
            return false;
        }

        if (isTargetBlacklistProtectedPair(entity1, entity2)) {
            return true;
        }

        RelationIdentity identity1 = getRelationIdentity(entity1);
        RelationIdentity identity2 = getRelationIdentity(entity2);
        UUID uuid1 = identity1.ownerUUID();
        UUID uuid2 = identity2.ownerUUID();

        if (uuid1 != null && uuid1.equals(uuid2)) {
            return true;
        }

        // Both lacking a UUID protects only when both identities are known, such as two units with
        // known null owners; an unknown side makes this false.
        if (uuid1 == null && uuid2 == null) {
            return identity1.isKnown() && identity2.isKnown();
        }

        if (uuid1 == null || uuid2 == null) {
            return false;
        }

        RelationSystem.RelationType relation1 = RelationSystem.getRelation(uuid1, uuid2);
        RelationSystem.RelationType relation2 = RelationSystem.getRelation(uuid2, uuid1);

        if (relation1 == RelationSystem.RelationType.HOSTILE || relation2 == RelationSystem.RelationType.HOSTILE) {
            return false;
        }

        return relation1 == RelationSystem.RelationType.FRIENDLY
            || relation2 == RelationSystem.RelationType.FRIENDLY
            || relation1 == RelationSystem.RelationType.CONTROL
            || relation2 == RelationSystem.RelationType.CONTROL;
    }

    /**
     * Looks at the target and its direct passengers only, so an attacker does not hit a vehicle
     * carrying an ally; passengers of passengers are not checked.
     */
    public static boolean shouldIgnoreFriendlyCollision(Entity attacker, Entity target) {
        if (attacker == null || target == null) {
            return false;
        }

        if (isRelationProtected(attacker, target)) {
            return true;
        }

        for (Entity passenger : target.getPassengers()) {
            if (isRelationProtected(attacker, passenger)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Player attackers follow the player friendly fire config: with it enabled, damage is never
     * cancelled except for blacklist pairs.
     */
    public static boolean shouldCancelFriendlyDamage(Entity attacker, Entity target) {
        if (attacker == null || target == null) {
            return false;
        }

        if (isTargetBlacklistProtectedPair(attacker, target)) {
            return true;
        }

        if (attacker instanceof Player player) {
            return !ServerModConfig.INSTANCE.isEnablePlayerFriendlyFire()
                && isPlayerFriendlyFireTarget(player, target);
        }

        // An attacker with an unknown identity never gets damage cancelled.
        if (!canParticipateInRelation(attacker)) {
            return false;
        }
        return shouldIgnoreFriendlyCollision(attacker, target);
    }

    public static boolean isTargetBlacklistProtectedPair(Entity attacker, Entity target) {
        if (attacker == null || target == null) {
            return false;
        }

        // Tried both ways, since either side may be the combat support unit whose blacklist
        // applies.
        return isProtectedByHywUnitBlacklist(attacker, target) || isProtectedByHywUnitBlacklist(target, attacker);
    }

    /**
     * Only BaseCombatSupport entities check the blacklist, but passengers are searched
     * recursively, so a unit riding deep in a passenger stack still protects.
     */
    private static boolean isProtectedByHywUnitBlacklist(Entity hywSide, Entity otherSide) {
        if (hywSide instanceof BaseCombatSupport) {
            // The flag passed to TargetListManager is true only for units with a known null owner
            // while the config option is enabled.
            boolean hostile = getRelationIdentity(hywSide).isKnownNullOwner()
                && ServerModConfig.INSTANCE.isNullOwnerUnitsFriendlyToEnemy();
            if (isBlacklistedSelfOrPassenger(otherSide, hostile)) {
                return true;
            }
        }

        for (Entity passenger : hywSide.getPassengers()) {
            if (isProtectedByHywUnitBlacklist(passenger, otherSide)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the whole passenger tree of entity; non-living entities are not checked themselves,
     * but their passengers are.
     */
    private static boolean isBlacklistedSelfOrPassenger(Entity entity, boolean hostile) {
        if (entity instanceof LivingEntity livingEntity && TargetListManager.isInTargetBlacklist(livingEntity, hostile)) {
            return true;
        }

        for (Entity passenger : entity.getPassengers()) {
            if (isBlacklistedSelfOrPassenger(passenger, hostile)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Players are never friendly-fire targets here; only a non-player target and
     * its non-player passengers are checked for relation protection.
     */
    public static boolean isPlayerFriendlyFireTarget(Player player, Entity target) {
        if (player == null || target == null || target instanceof Player) {
            return false;
        }

        if (isRelationProtected(player, target)) {
            return true;
        }

        for (Entity passenger : target.getPassengers()) {
            if (!(passenger instanceof Player) && isRelationProtected(player, passenger)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike isRelationProtected, a one-sided UUID counts as enemy here, for example a player
     * against a wild mob that has no UUID.
     */
    public static boolean isEnemyRelation(Entity entity1, Entity entity2) {
        if (!(entity1 instanceof net.minecraft.world.entity.LivingEntity) ||
                !(entity2 instanceof net.minecraft.world.entity.LivingEntity)) {
            return false;
        }

        if (isTargetBlacklistProtectedPair(entity1, entity2)) {
            return false;
        }

        UUID uuid1 = resolveRelationUUID(entity1);
        UUID uuid2 = resolveRelationUUID(entity2);

        // Neither side has an owner UUID: not enemies.
        if (uuid1 == null && uuid2 == null) {
            return false;
        }

        // Only one side has an owner UUID: treat as enemy.
        if (uuid1 == null || uuid2 == null) {
            return true;
        }

        if (uuid1.equals(uuid2)) {
            return false;
        }

        RelationSystem.RelationType relation1 = RelationSystem.getRelation(uuid1, uuid2);
        RelationSystem.RelationType relation2 = RelationSystem.getRelation(uuid2, uuid1);

        return relation1 == RelationSystem.RelationType.HOSTILE ||
               relation2 == RelationSystem.RelationType.HOSTILE;
    }

    /**
     * Only BaseCombatSupport units can be controlled: the player controls units it owns
     * and units whose owner has a CONTROL relation towards the player.
     */
    public static boolean hasControlOver(Player player, Entity entity) {
        // Creative control is checked before the type test, so it grants control over any entity.
        if (CreativeModeSettings.canControlAllUnits(player)) {
            return true;
        }
        if (!(entity instanceof BaseCombatSupport)) {
            return false;
        }

        UUID playerUUID = player.getUUID();
        BaseCombatSupport equipmentEntity = (BaseCombatSupport) entity;
        UUID entityOwnerUUID = equipmentEntity.getOwnerUUID();

        if (entityOwnerUUID != null && entityOwnerUUID.equals(playerUUID)) {
            return true;
        }
        if (entityOwnerUUID == null) {
            return false;
        }

        RelationSystem.RelationType ownerToPlayer = RelationSystem.getRelation(entityOwnerUUID, playerUUID);
        return ownerToPlayer == RelationSystem.RelationType.CONTROL;
    }

    /**
     * Non-living input returns true here, unlike the other pair checks. Only the relation from
     * uuid1 to uuid2 is read, so the result can differ when the arguments are swapped.
     */
    public static boolean isNeutralRelation(Entity entity1, Entity entity2) {
        if (!(entity1 instanceof net.minecraft.world.entity.LivingEntity) ||
                !(entity2 instanceof net.minecraft.world.entity.LivingEntity)) {
            return true;
        }

        UUID uuid1 = resolveRelationUUID(entity1);
        UUID uuid2 = resolveRelationUUID(entity2);

        if (uuid1 == null && uuid2 == null) {
            return false;
        }

        if (uuid1 == null || uuid2 == null) {
            return false;
        }

        if (uuid1.equals(uuid2)) {
            return false;
        }

        RelationSystem.RelationType relation1 = RelationSystem.getRelation(uuid1, uuid2);
        return relation1 == RelationSystem.RelationType.NEUTRAL;
    }

    public static boolean isFriendlyRelation(Entity entity1, Entity entity2) {
        if (!(entity1 instanceof net.minecraft.world.entity.LivingEntity) ||
                !(entity2 instanceof net.minecraft.world.entity.LivingEntity)) {
            return false;
        }

        UUID uuid1 = resolveRelationUUID(entity1);
        UUID uuid2 = resolveRelationUUID(entity2);

        // Both sides without a UUID count as friendly only when both identities are known,
        // matching isRelationProtected.
        if (uuid1 == null && uuid2 == null) {
            return canParticipateInRelation(entity1) && canParticipateInRelation(entity2);
        }

        if (uuid1 == null || uuid2 == null) {
            return false;
        }

        // A shared owner is not reported as a friendly relation; hasSameRelationOwner covers that
        // case.
        if (uuid1.equals(uuid2)) {
            return false;
        }

        RelationSystem.RelationType relation1 = RelationSystem.getRelation(uuid1, uuid2);
        return relation1 == RelationSystem.RelationType.FRIENDLY;
    }

    /**
     * Has no LivingEntity check; CONTROL in either direction counts.
     */
    public static boolean isControlRelation(Entity entity1, Entity entity2) {
        UUID uuid1 = resolveRelationUUID(entity1);
        UUID uuid2 = resolveRelationUUID(entity2);

        if (uuid1 == null || uuid2 == null) {
            return false;
        }

        if (uuid1.equals(uuid2)) {
            return false;
        }

        RelationSystem.RelationType relation1 = RelationSystem.getRelation(uuid1, uuid2);
        RelationSystem.RelationType relation2 = RelationSystem.getRelation(uuid2, uuid1);

        return relation1 == RelationSystem.RelationType.CONTROL ||
               relation2 == RelationSystem.RelationType.CONTROL;
    }

    /**
     * Same rules as isEnemyRelation but for raw UUIDs, without the blacklist or entity type
     * checks.
     */
    public static boolean isEnemyRelationByUUID(UUID uuid1, UUID uuid2) {
        if (uuid1 == null && uuid2 == null) {
            return false;
        }

        if (uuid1 == null || uuid2 == null) {
            return true;
        }

        if (uuid1.equals(uuid2)) {
            return false;
        }

        RelationSystem.RelationType relation1 = RelationSystem.getRelation(uuid1, uuid2);
        RelationSystem.RelationType relation2 = RelationSystem.getRelation(uuid2, uuid1);

        return relation1 == RelationSystem.RelationType.HOSTILE ||
               relation2 == RelationSystem.RelationType.HOSTILE;
    }

    /**
     * Reads only uuid1's relation towards uuid2, like isNeutralRelation.
     */
    public static boolean isNeutralRelationByUUID(UUID uuid1, UUID uuid2) {
        if (uuid1 == null && uuid2 == null) {
            return false;
        }

        if (uuid1 == null || uuid2 == null) {
            return false;
        }

        if (uuid1.equals(uuid2)) {
            return false;
        }

        RelationSystem.RelationType relation1 = RelationSystem.getRelation(uuid1, uuid2);
        return relation1 == RelationSystem.RelationType.NEUTRAL;
    }
}
