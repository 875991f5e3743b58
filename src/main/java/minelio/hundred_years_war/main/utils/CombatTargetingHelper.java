/*
 * Decides which living entities the mod's combat units and ordinary mobs may target, and
 * recognises magic-summon entities by interface name. A unit with a null owner UUID combines with
 * two server config switches to form three nested modes: unowned, unowned and friendly to hostile
 * mobs, and also aggressive. Most other predicates build on these modes. Mob-side checks first
 * decide whether a mob gets a relation-aware target goal and at what priority;
 * canRelationAwareMobTarget then filters each candidate. Summon detection walks the class
 * hierarchy by reflection and stores the answer per runtime class in a shared concurrent map.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;

public final class CombatTargetingHelper {
    private static final double BASE_COMBAT_INVISIBLE_TARGET_DETECTION_DISTANCE = 10.0D;
    /**
     * Squared so it can be compared with distanceToSqr without a square root: 10 blocks gives 100.
     */
    private static final double BASE_COMBAT_INVISIBLE_TARGET_DETECTION_DISTANCE_SQR =
        BASE_COMBAT_INVISIBLE_TARGET_DETECTION_DISTANCE * BASE_COMBAT_INVISIBLE_TARGET_DETECTION_DISTANCE;
    private static final String IRONS_MAGIC_SUMMON_INTERFACE = "io.redspace.ironsspellbooks.entity.mobs.IMagicSummon";
    /**
     * Per-class memo for isMagicSummonClass whose entries are never removed; two threads looking
     * up a new class at once may both resolve it, but they store the same answer.
     */
    private static final Map<Class<?>, Boolean> MAGIC_SUMMON_CLASS_CACHE = new ConcurrentHashMap<>();

    private CombatTargetingHelper() {
    }

    public static boolean isNullOwnerUnit(BaseCombatEntity bce) {
        return bce != null && bce.getOwnerUUID() == null;
    }

    public static boolean isNullOwnerEnemyMode(BaseCombatEntity bce) {
        // Each mode requires the previous one, so isAggressiveNullOwnerUnit implies
        // isNullOwnerEnemyMode, which implies isNullOwnerUnit; a null unit is in no mode.
        return isNullOwnerUnit(bce) && ServerModConfig.INSTANCE.isNullOwnerUnitsFriendlyToEnemy();
    }

    public static boolean isAggressiveNullOwnerUnit(BaseCombatEntity bce) {
        return isNullOwnerEnemyMode(bce) && ServerModConfig.INSTANCE.isNullOwnerUnitsAggressive();
    }

    public static boolean isListedTarget(BaseCombatEntity bce, LivingEntity target) {
        return TargetListManager.isInTargetList(target, shouldUseHostileTargetLists(bce));
    }

    public static boolean isBlacklistedTarget(BaseCombatEntity bce, LivingEntity target) {
        return TargetListManager.isInTargetBlacklist(target, shouldUseHostileTargetLists(bce));
    }

    /**
     * Units in enemy-friendly unowned mode read the hostile variant of the target list and
     * blacklist; every other unit, including a null one, reads the normal variant.
     */
    public static boolean shouldUseHostileTargetLists(BaseCombatEntity bce) {
        return isNullOwnerEnemyMode(bce);
    }

    /**
     * Invisible targets are kept only within 10 blocks: at 12 blocks the squared distance 144
     * exceeds 100 and the target is rejected, while at exactly 10 blocks it is kept. Visible
     * targets are never rejected here.
     */
    public static boolean shouldRejectInvisibleBaseCombatTarget(BaseCombatEntity bce, LivingEntity target) {
        return bce != null
            && target != null
            && target.isInvisible()
            && bce.distanceToSqr(target) > BASE_COMBAT_INVISIBLE_TARGET_DETECTION_DISTANCE_SQR;
    }

    /**
     * Two unowned sides count as allies: an unowned unit spares any BaseCombatSupport target that
     * also has no owner.
     */
    public static boolean isNullOwnerAllyTarget(BaseCombatEntity bce, LivingEntity target) {
        return isNullOwnerUnit(bce)
            && target instanceof BaseCombatSupport targetSupport
            && targetSupport.getOwnerUUID() == null;
    }

    public static boolean isPassiveNaturalCreature(LivingEntity entity) {
        return entity instanceof Animal
            || entity instanceof WaterAnimal
            || entity instanceof AmbientCreature;
    }

    /**
     * An aggressive unowned unit attacks anything except unowned allies, animals, water and
     * ambient creatures, and hostile mobs implementing Enemy.
     */
    public static boolean shouldAggressiveNullOwnerUnitAttack(BaseCombatEntity bce, LivingEntity target) {
        return isAggressiveNullOwnerUnit(bce)
            && !isNullOwnerAllyTarget(bce, target)
            && !isPassiveNaturalCreature(target)
            && !(target instanceof Enemy);
    }

    /**
     * Order matters: TamableAnimal is a kind of Animal, so it must be tested before the
     * passive-creature rule, which would otherwise exclude every tamable mob regardless of its
     * attack ability. Units, creepers, endermen and neutral mobs are always excluded.
     */
    public static boolean shouldAddRelationAwareTargetGoal(Mob mob) {
        if (mob instanceof BaseCombatEntity
            || mob instanceof Creeper
            || mob instanceof EnderMan
            || mob instanceof NeutralMob) {
            return false;
        }

        if (mob instanceof TamableAnimal) {
            return hasCombatTargetingCapability(mob);
        }

        return !isPassiveNaturalCreature(mob)
            && (ServerRelationHelper.canParticipateInRelation(mob)
            || mob instanceof Enemy
            || hasCombatTargetingCapability(mob));
    }

    /**
     * A mob counts as able to fight if it is a ranged attacker or has an attack damage attribute
     * at all, whatever its value.
     */
    private static boolean hasCombatTargetingCapability(Mob mob) {
        return mob instanceof RangedAttackMob
            || mob.getAttribute(Attributes.ATTACK_DAMAGE) != null;
    }

    /**
     * Hostile mobs get 3 and others 4; in a goal selector the lower number wins when goals
     * compete.
     */
    public static int getRelationAwareTargetGoalPriority(Mob mob) {
        return mob instanceof Enemy ? 3 : 4;
    }

    /**
     * Checks run from the cheapest rejections (invalid, self or dead target, unsteered mount,
     * protected pair) to relation logic. A relation participant may only target another
     * participant with an enemy relation. A non-participant mob falls through to the unit and
     * participant rules, and any other target is refused.
     */
    public static boolean canRelationAwareMobTarget(Mob mob, LivingEntity target) {
        if (mob == null || target == null || target == mob || !target.isAlive()) {
            return false;
        }

        if (shouldIgnoreAsIndependentCombatTarget(target)) {
            return false;
        }

        if (ServerRelationHelper.isRelationProtected(mob, target)) {
            return false;
        }

        if (ServerRelationHelper.canParticipateInRelation(mob)) {
            return ServerRelationHelper.canParticipateInRelation(target)
                && ServerRelationHelper.isEnemyRelation(mob, target);
        }

        if (target instanceof BaseCombatEntity targetUnit) {
            return canUnownedMobTargetBaseCombatUnit(mob, targetUnit);
        }

        if (ServerRelationHelper.canParticipateInRelation(target)) {
            return canUnownedMobTargetRelationParticipant(mob, target);
        }

        return false;
    }

    /**
     * Mod horses and camels count as targets only while a BaseCombatEntity controls them; unridden
     * ones, or ones steered by anyone else, are ignored.
     */
    public static boolean shouldIgnoreAsIndependentCombatTarget(LivingEntity target) {
        if (!(target instanceof BaseCombatSupport)) {
            return false;
        }

        if (!(target instanceof HywHorseEntity) && !(target instanceof HywCamelEntity)) {
            return false;
        }

        return !(target.getControllingPassenger() instanceof BaseCombatEntity);
    }

    /**
     * Hostile mobs attack any living unit except one in enemy-friendly unowned mode; other mobs
     * attack only units that are aggressive and unowned.
     */
    private static boolean canUnownedMobTargetBaseCombatUnit(Mob mob, BaseCombatEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }

        if (mob instanceof Enemy) {
            return !isNullOwnerEnemyMode(target);
        }

        return isAggressiveNullOwnerUnit(target);
    }

    /**
     * Unknown identities are never targeted. For hostile mobs, an unowned participant is spared
     * only while the config makes unowned units friendly to enemies; non-hostile mobs never target
     * participants through this path.
     */
    private static boolean canUnownedMobTargetRelationParticipant(Mob mob, LivingEntity target) {
        RelationIdentity identity = ServerRelationHelper.getRelationIdentity(target);
        if (!identity.isKnown()) {
            return false;
        }

        if (mob instanceof Enemy) {
            return !identity.isKnownNullOwner()
                || !ServerModConfig.INSTANCE.isNullOwnerUnitsFriendlyToEnemy();
        }

        return false;
    }

    /**
     * Non-combat units never retaliate, and hostile mobs ignore hits from units in enemy-friendly
     * unowned mode, so such a hit does not make the hostile mob target that unit.
     */
    public static boolean shouldIgnoreHurtByTargetRetaliation(Mob mob, LivingEntity attacker) {
        return mob instanceof NonCombatUnit
            || (mob instanceof Enemy
            && attacker instanceof BaseCombatEntity targetUnit
            && isNullOwnerEnemyMode(targetUnit));
    }

    public static boolean isMagicSummonEntity(Entity entity) {
        return entity != null && isMagicSummonClass(entity.getClass());
    }

    /**
     * Checks the cache first. On a miss it resolves the class and stores the result with
     * putIfAbsent, which keeps any value another thread stored in the meantime.
     */
    private static boolean isMagicSummonClass(Class<?> entityClass) {
        if (entityClass == null) {
            return false;
        }

        Boolean cached = MAGIC_SUMMON_CLASS_CACHE.get(entityClass);
        if (cached != null) {
            return cached;
        }

        boolean result = resolveMagicSummonClass(entityClass);
        MAGIC_SUMMON_CLASS_CACHE.putIfAbsent(entityClass, result);
        return result;
    }

    /**
     * Depth-first search: the class itself, then each directly implemented interface (recursing
     * into its superinterfaces), then the superclass. Matching is by fully qualified name, so the
     * interface class never has to be loaded. Interfaces have a null superclass and the walk stops
     * at Object, and both cases give false.
     */
    private static boolean resolveMagicSummonClass(Class<?> entityClass) {
        if (entityClass == null || entityClass == Object.class) {
            return false;
        }

        if (IRONS_MAGIC_SUMMON_INTERFACE.equals(entityClass.getName())) {
            return true;
        }

        for (Class<?> interfaceClass : entityClass.getInterfaces()) {
            if (resolveMagicSummonClass(interfaceClass)) {
                return true;
            }
        }

        return resolveMagicSummonClass(entityClass.getSuperclass());
    }
}
