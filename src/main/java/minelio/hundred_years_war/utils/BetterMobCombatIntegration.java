/*
 * Bridges the mod's combat entities to Better Combat and Better Mob Combat purely through
 * reflection, so neither has to be present. The static initializer resolves every class, method
 * and field once; if any is missing, the integration stays off and callers fall back to the mod's
 * own behavior. When loaded and enabled in ServerModConfig, it starts weapon-driven attacks whose
 * damage is filtered by ServerRelationHelper, checks reach with Better Mob Combat's own range
 * test, and turns off that mod's same-entity-type check at startup.
 */
package minelio.hundred_years_war.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

public class BetterMobCombatIntegration {

    private static boolean isBetterMobCombatLoaded = false;
    private static boolean checkPerformed = false;
    

    /**
     * Handles resolved once at class load; the methods here read them only after checking
     * isBetterMobCombatLoaded.
     */
    private static Class<?> weaponRegistryClass;
    private static Class<?> weaponAttributesClass;
    private static Class<?> weaponAttributesAttackClass;
    private static Class<?> mobCombatHelperClass;
    private static Class<?> mobTargetFinderClass;
    private static Class<?> attackHandClass;
    private static Class<?> mobAttackHelperClass;
    private static Class<?> mobAttackWindupClass;
    private static Class<?> betterMobCombatClass;
    private static Class<?> bmcServerConfigClass;
    

    private static Method getAttributesMethod;
    private static Method attacksMethod;
    private static Method processAttackMethod;
    private static Method findAttackTargetsMethod;
    private static Method getCurrentAttackMethod;
    private static Method angleMethod;
    private static Method startUpswingMethod;
    private static Method getServerConfigMethod;
    private static Method updateServerConfigMethod;
    

    private static Field sameEntityTypeField;
    
    static {
        checkAndLoadBetterMobCombat();
    }
    

    /**
     * Every lookup must succeed: the first missing class, method or field jumps to the catch and
     * leaves the flag false even if earlier handles were filled.
     */
    private static void checkAndLoadBetterMobCombat() {
        if (checkPerformed) {
            return;
        }
        
        try {

            weaponRegistryClass = Class.forName("net.bettercombat.logic.WeaponRegistry");
            weaponAttributesClass = Class.forName("net.bettercombat.api.WeaponAttributes");
            weaponAttributesAttackClass = Class.forName("net.bettercombat.api.WeaponAttributes$Attack");
            mobCombatHelperClass = Class.forName("me.Thelnfamous1.bettermobcombat.logic.MobCombatHelper");
            mobTargetFinderClass = Class.forName("me.Thelnfamous1.bettermobcombat.logic.MobTargetFinder");
            attackHandClass = Class.forName("net.bettercombat.api.AttackHand");
            mobAttackHelperClass = Class.forName("me.Thelnfamous1.bettermobcombat.logic.MobAttackHelper");
            mobAttackWindupClass = Class.forName("me.Thelnfamous1.bettermobcombat.api.MobAttackWindup");
            betterMobCombatClass = Class.forName("me.Thelnfamous1.bettermobcombat.BetterMobCombat");
            bmcServerConfigClass = Class.forName("me.Thelnfamous1.bettermobcombat.config.BMCServerConfig");
            
            getAttributesMethod = weaponRegistryClass.getMethod("getAttributes", class_1799.class);
            attacksMethod = weaponAttributesClass.getMethod("attacks");
            processAttackMethod = mobCombatHelperClass.getMethod("processAttack", class_1937.class, class_1308.class, int.class, List.class, BiConsumer.class);
            findAttackTargetsMethod = mobTargetFinderClass.getMethod("findAttackTargets", class_1309.class, class_1297.class, weaponAttributesAttackClass, double.class);
            getCurrentAttackMethod = mobAttackHelperClass.getMethod("getCurrentAttack", class_1309.class, int.class);
            angleMethod = weaponAttributesAttackClass.getMethod("angle");
            startUpswingMethod = mobAttackWindupClass.getMethod("bettermobcombat$startUpswing", weaponAttributesClass, BiConsumer.class);
            getServerConfigMethod = betterMobCombatClass.getMethod("getServerConfig");
            updateServerConfigMethod = betterMobCombatClass.getMethod("updateServerConfig", bmcServerConfigClass, boolean.class);
            sameEntityTypeField = bmcServerConfigClass.getField("mobs_check_for_same_entity_type");
            
            // Set before disableSameEntityTypeCheck runs, because that method returns early while
            // the flag is false.
            isBetterMobCombatLoaded = true;
            System.out.println("[HundredYearsWar] Better Mob Combat integration loaded successfully");
            

            if (ServerModConfig.INSTANCE.isEnableBetterMobCombat()) {
                disableSameEntityTypeCheck();
            }
            
        } catch (Exception e) {

            isBetterMobCombatLoaded = false;
            System.out.println("[HundredYearsWar] Better Mob Combat not found, using default attack system");
        }
        
        checkPerformed = true;
    }
    

    public static boolean isBetterMobCombatLoaded() {
        return isBetterMobCombatLoaded;
    }


    /**
     * Being loaded is not enough; the server config switch must also be on.
     */
    public static boolean isActivated() {
        return isBetterMobCombatLoaded() && ServerModConfig.INSTANCE.isEnableBetterMobCombat();
    }

    /**
     * A stack counts as a weapon when the registry returns attributes whose attacks() is a
     * non-empty array; null or empty stacks, unregistered items and reflective errors give false.
     */
    public static boolean isBetterCombatWeapon(class_1799 itemStack) {

        if (!isBetterMobCombatLoaded || itemStack == null || itemStack.method_7960()) {
            return false;
        }
        
        try {

            // Static method, hence the null receiver.
            Object attributes = getAttributesMethod.invoke(null, itemStack);

            if (attributes == null) {
                return false;
            }

            Object attacks = attacksMethod.invoke(attributes);

            if (attacks == null) {
                return false;
            }

            if (!(attacks instanceof Object[] attackArray)) {
                return false;
            }

            return attackArray.length > 0;

        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Starts the weapon's attack windup instead of dealing damage directly; true means the upswing
     * began and damage comes later through the applicator. False when the config switch is off,
     * the integration isn't loaded, the entity isn't a class_1308, the held item has no attributes
     * or attacks, or the call fails.
     */
    public static boolean performBetterMobCombatAttack(BaseCombatEntity entity, class_1309 target) {
        if (!ServerModConfig.INSTANCE.isEnableBetterMobCombat()) {
            return false;
        }
        
        if (!isBetterMobCombatLoaded || !(entity instanceof class_1308)) {
            return false;
        }
        
        class_1799 mainHandItem = entity.method_6047();
        
        try {

            Object weaponAttributes = getAttributesMethod.invoke(null, mainHandItem);
            if (weaponAttributes == null) {
                return false;
            }
            
            Object attacks = attacksMethod.invoke(weaponAttributes);
            if (attacks == null) {
                return false;
            }


            // Combat entities and players are attacked only when ServerRelationHelper calls them
            // enemies of the attacker; any other entity hit by the swing is attacked
            // unconditionally.
            BiConsumer<class_1308, class_1297> damageApplicator = (mob, entityTarget) -> {
                if (entityTarget instanceof BaseCombatEntity || entityTarget instanceof class_1657) {
                    if (ServerRelationHelper.isEnemyRelation(mob, entityTarget))
                        mob.method_6121(entityTarget);
                }
                else {
                    mob.method_6121(entityTarget);
                }
            };

            // Invoked on the entity itself, which must implement MobAttackWindup; otherwise invoke
            // throws and the catch returns false.
            startUpswingMethod.invoke(entity, weaponAttributes, damageApplicator);

            return true;
        } catch (Exception e) {
            System.out.println("[HundredYearsWar] Error during Better Mob Combat attack: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Points the entity's look control at the target's y raised by 0.75 times method_5751, so the
     * range test that follows sees the entity facing the target.
     */
    private static void ensureEntityFacesTarget(BaseCombatEntity entity, class_1309 target) {

        double targetX = target.method_23317();
        double targetY = target.method_23318() + target.method_5751() * 0.75;
        double targetZ = target.method_23321();

        entity.method_5988().method_6230(targetX, targetY, targetZ, 10.0F, 90.0F);
    }

    
    /**
     * 重置连击计数
     *
     * @param entity 要重置连击的实体
     */
    public static void resetComboCount(BaseCombatEntity entity) {
        // Looks the class up on every call; only entities implementing PlayerAttackProperties get
        // combo count 0, and any failure, including the class being absent, is silently ignored.
        try {

            Class<?> playerAttackPropertiesClass = Class.forName("net.bettercombat.logic.PlayerAttackProperties");

            if (playerAttackPropertiesClass.isInstance(entity)) {

                Method setComboCountMethod = playerAttackPropertiesClass.getMethod("setComboCount", int.class);

                setComboCountMethod.invoke(entity, 0);

            }
        } catch (Exception e) {

        }
    }

    /**
     * 检查实体是否在近战攻击范围内
     * 使用 Better Mob Combat 的 isWithinAttackRange 方法
     *
     * @param entity 攻击者实体
     * @param target 目标实体
     * @return 是否在攻击范围内
     */
    public static boolean isWithinBetterCombatRange(BaseCombatEntity entity, class_1309 target) {
        // With the integration off, only plain reach decides; with it on, plain reach must still
        // pass before the finer test.
        if (!ServerModConfig.INSTANCE.isEnableBetterMobCombat() || !isBetterMobCombatLoaded) {
            // 如果 Better Mob Combat 未启用，使用默认距离检测
            return isWithinDefaultRange(entity, target);
        }
        if (!isWithinDefaultRange(entity, target)) {
            // 如果默认距离检测失败，直接返回false
            return false;
        }
        
        try {

            if (target != null) {
                ensureEntityFacesTarget(entity, target);
            }

            Class<?> mobCombatHelperClass = Class.forName("me.Thelnfamous1.bettermobcombat.logic.MobCombatHelper");
            Method isWithinAttackRangeMethod = mobCombatHelperClass.getMethod("isWithinAttackRange", 
                class_1309.class, class_1297.class, weaponAttributesAttackClass, double.class);

            // Uses the attack for combo index 0; with no current attack hand or attack, the plain
            // reach result already established stands, so the answer is true.
            Object attackHand = getCurrentAttackMethod.invoke(null, entity, 0);
            if (attackHand == null) {
                return true;
            }

            Method attackMethod = attackHandClass.getMethod("attack");
            Object attack = attackMethod.invoke(attackHand);

            if (attack == null) {
                return true;
            }

            // Better Mob Combat's own test receives the attack and the entity's reach.
            return (Boolean) isWithinAttackRangeMethod.invoke(null, entity, target, attack, entity.getAttackReach());
            
        } catch (Exception e) {
            // 如果反射调用失败，回退到默认距离检测的结果
            System.out.println("[HundredYearsWar] Better Mob Combat range check failed: " + e.getMessage());
            // The plain distance check has already passed here, so a reflective failure counts as
            // in range.
            return true;
        }
    }

    /**
     * Compares squared distance with reach squared; e.g. reach 3 allows up to 9, so 8.5 is in
     * range and 9.5 is not.
     */
    private static boolean isWithinDefaultRange(BaseCombatEntity entity, class_1309 target) {
        // 默认距离检测：检查是否在攻击距离内
        double distanceSq = entity.method_5858(target);
        float attackReach = entity.getAttackReach();
        return distanceSq <= (attackReach * attackReach);
    }

    /**
     * 禁用Better Mob Combat的相同实体类型检查
     * 使用反射动态修改Better Mob Combat的服务器配置
     */
    public static void disableSameEntityTypeCheck() {
        if (!isBetterMobCombatLoaded) {
            System.out.println("[HundredYearsWar] Better Mob Combat not loaded, cannot disable same entity type check");
            return;
        }
        
        if (!ServerModConfig.INSTANCE.isEnableBetterMobCombat()) {
            return;
        }
        
        try {
            // 获取Better Mob Combat当前的服务器配置
            Object currentConfig = getServerConfigMethod.invoke(null);

            if (currentConfig == null) {
                System.out.println("[HundredYearsWar] Failed to get Better Mob Combat server config");
                return;
            }
            

            boolean currentSameEntityTypeCheck = sameEntityTypeField.getBoolean(currentConfig);

            if (!currentSameEntityTypeCheck) {
                System.out.println("[HundredYearsWar] Better Mob Combat same entity type checks already disabled");
                return;
            }

            sameEntityTypeField.setBoolean(currentConfig, false);

            updateServerConfigMethod.invoke(null, currentConfig, true);
            
            System.out.println("[HundredYearsWar] Successfully disabled Better Mob Combat same entity type checks via runtime config modification");
            
        } catch (Exception e) {

            System.out.println("[HundredYearsWar] Failed to modify Better Mob Combat runtime config: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
