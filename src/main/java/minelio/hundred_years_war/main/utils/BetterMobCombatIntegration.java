/*
 * Bridges the combat entities to the optional Better Combat and Better Mob Combat mods purely
 * through reflection, so the code runs whether or not those classes are present. A static
 * initializer resolves the needed classes, methods and one config field once; if any lookup
 * throws, the integration is marked not loaded and the public methods fall back to false, 0, a
 * no-op or a plain distance check. Callers use isActivated or isBetterCombatWeapon to choose this
 * path, then isWithinBetterCombatRange and performBetterMobCombatAttack to test reach and start a
 * weapon swing. Hits from that swing pass through a team filter before damage is dealt.
 */
package minelio.hundred_years_war.main.utils;

import java.util.function.BiConsumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class BetterMobCombatIntegration {
    
    /**
     * Set true only after every class, method and field below resolved; each use of the cached
     * reflection objects is gated on it, so a null cached Method is not invoked.
     */
    private static boolean isBetterMobCombatLoaded = false;
    /**
     * Set after the try/catch whatever the outcome, so a failed load is never retried.
     */
    private static boolean checkPerformed = false;
    
    // Cached reflection objects - initialized when the class loads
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
    private static java.lang.reflect.Method getAttributesMethod;
    private static java.lang.reflect.Method attacksMethod;
    private static java.lang.reflect.Method processAttackMethod;
    private static java.lang.reflect.Method findAttackTargetsMethod;
    private static java.lang.reflect.Method getCurrentAttackMethod;
    private static java.lang.reflect.Method angleMethod;
    private static java.lang.reflect.Method attackHandAttackMethod;
    private static java.lang.reflect.Method attackHandAttributesMethod;
    private static java.lang.reflect.Method weaponAttackRangeMethod;
    private static java.lang.reflect.Method startUpswingMethod;
    private static java.lang.reflect.Method getAttackCooldownMethod;
    private static java.lang.reflect.Method getUpswingTicksMethod;
    private static java.lang.reflect.Method isWithinAttackRangeMethod;
    private static java.lang.reflect.Method getServerConfigMethod;
    private static java.lang.reflect.Method updateServerConfigMethod;
    /**
     * Public boolean on the config object, read and written with getBoolean and setBoolean in
     * disableSameEntityTypeCheck.
     */
    private static java.lang.reflect.Field sameEntityTypeField;
    
    static {
        // Initialize reflection objects when class loads
        checkAndLoadBetterMobCombat();
    }
    
    /**
     * Classes are resolved first, then methods with their exact parameter types; the first missing
     * class or signature throws, skips the remaining lookups and leaves the integration disabled
     * even if earlier ones succeeded.
     */
    private static void checkAndLoadBetterMobCombat() {
        if (checkPerformed) return;
        
        try {
            // Cache all reflection objects during class loading
            weaponRegistryClass = Class.forName("net.bettercombat.logic.WeaponRegistry");
            // Classes from both Better Combat and Better Mob Combat are required, so either one
            // missing disables the whole integration.
            weaponAttributesClass = Class.forName("net.bettercombat.api.WeaponAttributes");
            weaponAttributesAttackClass = Class.forName("net.bettercombat.api.WeaponAttributes$Attack");
            mobCombatHelperClass = Class.forName("me.Thelnfamous1.bettermobcombat.logic.MobCombatHelper");
            mobTargetFinderClass = Class.forName("me.Thelnfamous1.bettermobcombat.logic.MobTargetFinder");
            attackHandClass = Class.forName("net.bettercombat.api.AttackHand");
            mobAttackHelperClass = Class.forName("me.Thelnfamous1.bettermobcombat.logic.MobAttackHelper");
            mobAttackWindupClass = Class.forName("me.Thelnfamous1.bettermobcombat.api.MobAttackWindup");
            
            // Cache server config related classes and methods
            betterMobCombatClass = Class.forName("me.Thelnfamous1.bettermobcombat.BetterMobCombat");
            bmcServerConfigClass = Class.forName("me.Thelnfamous1.bettermobcombat.config.BMCServerConfig");
            
            // Cache all methods
            getAttributesMethod = weaponRegistryClass.getMethod("getAttributes", ItemStack.class);
            attacksMethod = weaponAttributesClass.getMethod("attacks");
            // getMethod matches on name plus erased parameter types, so List and BiConsumer stand
            // for the generic parameters.
            processAttackMethod = mobCombatHelperClass.getMethod("processAttack", 
                net.minecraft.world.level.Level.class, net.minecraft.world.entity.Mob.class, 
                int.class, java.util.List.class, java.util.function.BiConsumer.class);
            findAttackTargetsMethod = mobTargetFinderClass.getMethod("findAttackTargets", 
                net.minecraft.world.entity.LivingEntity.class, net.minecraft.world.entity.Entity.class, 
                weaponAttributesAttackClass, double.class);
            getCurrentAttackMethod = mobAttackHelperClass.getMethod("getCurrentAttack", 
                net.minecraft.world.entity.LivingEntity.class, int.class);
            angleMethod = weaponAttributesAttackClass.getMethod("angle");
            attackHandAttackMethod = attackHandClass.getMethod("attack");
            attackHandAttributesMethod = attackHandClass.getMethod("attributes");
            weaponAttackRangeMethod = weaponAttributesClass.getMethod("attackRange");
            // These three are looked up on MobAttackWindup and later invoked with the entity as
            // receiver, so they only work for entities implementing that type; otherwise invoke
            // throws and the callers fall back to 0 or false.
            startUpswingMethod = mobAttackWindupClass.getMethod("bettermobcombat$startUpswing", weaponAttributesClass, java.util.function.BiConsumer.class);
            getAttackCooldownMethod = mobAttackWindupClass.getMethod("bettermobcombat$getAttackCooldown");
            getUpswingTicksMethod = mobAttackWindupClass.getMethod("bettermobcombat$getUpswingTicks");
            isWithinAttackRangeMethod = mobCombatHelperClass.getMethod("isWithinAttackRange", 
                net.minecraft.world.entity.LivingEntity.class, net.minecraft.world.entity.Entity.class, 
                weaponAttributesAttackClass, double.class);
            
            // Cache server config methods and fields
            getServerConfigMethod = betterMobCombatClass.getMethod("getServerConfig");
            updateServerConfigMethod = betterMobCombatClass.getMethod("updateServerConfig", bmcServerConfigClass, boolean.class);
            sameEntityTypeField = bmcServerConfigClass.getField("mobs_check_for_same_entity_type");
            
            // Marked loaded before the config tweak because disableSameEntityTypeCheck returns
            // early unless this flag is set.
            isBetterMobCombatLoaded = true;
            System.out.println("[HundredYearsWar] Better Mob Combat integration loaded successfully");
            
            // With the compat option off, Better Mob Combat's same-entity-type setting is left
            // untouched.
            if (ServerModConfig.INSTANCE.isEnableBetterCombatCompat()) {
                disableSameEntityTypeCheck();
            }
        } catch (Exception e) {
            // Any failed lookup lands here, including a missing method in a mod whose classes were
            // found.
            isBetterMobCombatLoaded = false;
            System.out.println("[HundredYearsWar] Better Mob Combat not found, using default attack system");
        }
        checkPerformed = true;
    }
    
    public static boolean isBetterMobCombatLoaded() {
        return isBetterMobCombatLoaded;
    }
    
    /**
     * Requires the mod to be loaded, the compat option on and EpicFightIntegration not activated,
     * so that integration takes precedence when both are usable.
     */
    public static boolean isActivated() { return isBetterMobCombatLoaded() && ServerModConfig.INSTANCE.isEnableBetterCombatCompat() && !EpicFightIntegration.isActivated(); }
    
    // Checks whether the item has Better Combat attack attributes
    public static boolean isBetterCombatWeapon(ItemStack itemStack) {
        // Null or empty stacks short-circuit before any reflective call.
        if (!isBetterMobCombatLoaded || itemStack == null || itemStack.isEmpty()) return false;
        try {
            // Use cached reflection methods to check if weapon has attacks
            Object attributes = getAttributesMethod.invoke(null, itemStack);
            if (attributes == null) return false;
            
            Object attacks = attacksMethod.invoke(attributes);
            if (attacks == null) return false;
            
            // A non-array result and an empty array both mean the item defines no Better Combat
            // attack.
            if (attacks instanceof Object[] attackArray) {
                return attackArray.length > 0;
            }
            
            return false;
        } catch (Exception e) {
            // If reflection fails, assume not a Better Mob Combat weapon
            return false;
        }
    }
    
    /**
     * Needs the compat option, the load flag and a Mob, since startUpswing and the damage callback
     * act on a mob; the result reports whether a swing actually began.
     */
    public static boolean performBetterMobCombatAttack(BaseCombatEntity entity, LivingEntity target) {
        if(!ServerModConfig.INSTANCE.isEnableBetterCombatCompat()) return false;
        if (!isBetterMobCombatLoaded || !(entity instanceof Mob)) return false;
        ItemStack mainHandItem = entity.getMainHandItem();
        
        try {
            // Record the cooldown state before calling startUpswing
            int beforeCooldown = getCurrentAttackCooldown(entity);
            int beforeUpswingTicks = getCurrentUpswingTicks(entity);
            
            // A main-hand item without Better Combat attributes returns false without starting any
            // swing.
            Object weaponAttributes = getAttributesMethod.invoke(null, mainHandItem);
            if (weaponAttributes == null) return false;
            
            Object attacks = attacksMethod.invoke(weaponAttributes);
            if (attacks == null) return false;
           
            // Call startUpswing directly without ensureEntityFacesTarget
            
            BiConsumer<Mob, Entity> damageApplicator = (mob, entityTarget) -> {
				// Apply team-based damage logic
				if ((entityTarget instanceof BaseCombatEntity || entityTarget instanceof Player) && !ServerRelationHelper.isEnemyRelation(mob, entityTarget)) return;
				mob.doHurtTarget(entityTarget);
			};
            
            startUpswingMethod.invoke(entity, weaponAttributes, damageApplicator);
            
            // Check if startUpswing actually triggered an attack by comparing cooldown state
            int afterCooldown = getCurrentAttackCooldown(entity);
            int afterUpswingTicks = getCurrentUpswingTicks(entity);
            
            // If cooldown increased, that means an attack was successfully initiated
            return afterCooldown > beforeCooldown || afterUpswingTicks > beforeUpswingTicks;
            
        } catch (Exception e) {
            // Reflection failures are logged with a stack trace and reported as no attack.
            System.out.println("[HundredYearsWar] Error during Better Mob Combat attack: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns 0 when not loaded, on null, on a non-numeric result or on reflection failure;
     * negatives are clamped to 0, so the before/after comparison in performBetterMobCombatAttack
     * only sees values of 0 or more.
     */
    public static int getCurrentAttackCooldown(BaseCombatEntity entity) {
        if (!isBetterMobCombatLoaded || entity == null || getAttackCooldownMethod == null) {
            return 0;
        }
        
        try {
            Object result = getAttackCooldownMethod.invoke(entity);
            return result instanceof Number ? Math.max(0, ((Number) result).intValue()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Gets the current upswing ticks of the entity via reflection
     */
    private static int getCurrentUpswingTicks(BaseCombatEntity entity) {
        // Same guards and clamping as getCurrentAttackCooldown, applied to the upswing counter.
        if (!isBetterMobCombatLoaded || entity == null || getUpswingTicksMethod == null) {
            return 0;
        }
        
        try {
            Object result = getUpswingTicksMethod.invoke(entity);
            return result instanceof Number ? Math.max(0, ((Number) result).intValue()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Helper method to ensure entity faces its target using direct look calculation
     */
    private static void ensureEntityFacesTarget(BaseCombatEntity entity, LivingEntity target) {
        double targetX = target.getX();
        // Aims three quarters of the way up the eye height: a target at y 64 with eye height 1.62
        // gives a look point at y 65.215.
        double targetY = target.getY() + target.getEyeHeight() * 0.75;
        double targetZ = target.getZ();

        // The two floats cap how far yaw and pitch may turn per step.
        entity.getLookControl().setLookAt(targetX, targetY, targetZ, 10.0F, 90.0F);
    }
    
    
    /**
     * Checks if a target is within range for Better Mob Combat attacks
     */
    public static boolean isWithinBetterCombatRange(BaseCombatEntity entity, LivingEntity target) {
        // With compat off or the mod absent, reach is a plain squared-distance test against the
        // entity's attack reach.
        if (!ServerModConfig.INSTANCE.isEnableBetterCombatCompat() || !isBetterMobCombatLoaded) {
            return isWithinDefaultRange(entity, target);
        }
        
        // A null target is rejected before any reflective call.
        if (target == null) {
            return false;
        }
        
        try {
            // First ensure entity is looking at the target
            ensureEntityFacesTarget(entity, target);
            
            // Any null along this chain, no attack hand or no attack, drops to the default range
            // check below, as does any reflection exception.
            Object attackHand = getCurrentAttackMethod.invoke(null, entity, 0);
            if (attackHand != null) {
                Object attack = attackHandAttackMethod.invoke(attackHand);
                if (attack != null) {
                    // Range comes from the weapon attributes when positive, otherwise from the
                    // entity's own reach.
                    double attackRange = getAttackRangeFromAttackHand(entity, attackHand);
                    // A null or non-Boolean result throws inside the try and also ends in the
                    // default range check.
                    return (Boolean) isWithinAttackRangeMethod.invoke(null, entity, target, attack, attackRange);
                }
            }
        } catch (Exception e) {
            System.out.println("[HundredYearsWar] Better Mob Combat range check failed: " + e.getMessage());
        }
        
        // Fallback to default range if Better Mob Combat fails
        return isWithinDefaultRange(entity, target);
    }
    
    /**
     * Example: a weapon reporting attackRange 3.5 yields 3.5; a value of 0, a non-number or any
     * reflection error yields getAttackReach().
     */
    private static double getAttackRangeFromAttackHand(BaseCombatEntity entity, Object attackHand) {
        if (attackHand == null) return entity.getAttackReach();
        try {
            Object weaponAttributes = attackHandAttributesMethod.invoke(attackHand);
            if (weaponAttributes != null) {
                Object attackRangeValue = weaponAttackRangeMethod.invoke(weaponAttributes);
                if (attackRangeValue instanceof Number && ((Number) attackRangeValue).doubleValue() > 0) {
                    return ((Number) attackRangeValue).doubleValue();
                }
            }
        } catch (Exception e) {
            // Ignore and use fallback
        }
        return entity.getAttackReach();
    }
    
    private static boolean isWithinDefaultRange(BaseCombatEntity entity, LivingEntity target) {
        // Compares squared values to avoid a square root: reach 3 allows distanceSq up to 9, so a
        // target 2.9 blocks away (8.41) is in range.
        double distanceSq = entity.distanceToSqr(target);
        float attackReach = entity.getAttackReach();
        return distanceSq <= attackReach * attackReach;
    }
    
    /**
     * Disables same entity type checks in Better Mob Combat by directly modifying runtime config
     */
    public static void disableSameEntityTypeCheck() {
        // Runs from the static initializer when compat is enabled, and is gated again here on both
        // the load flag and the compat option.
        if (!isBetterMobCombatLoaded) {
            System.out.println("[HundredYearsWar] Better Mob Combat not loaded, cannot disable same entity type check");
            return;
        }
        if(!ServerModConfig.INSTANCE.isEnableBetterCombatCompat()) return;
        
        try {
            // Get current server config
            Object currentConfig = getServerConfigMethod.invoke(null);
            if (currentConfig == null) {
                System.out.println("[HundredYearsWar] Failed to get Better Mob Combat server config");
                return;
            }
            
            // Check if we need to change the value
            boolean currentSameEntityTypeCheck = sameEntityTypeField.getBoolean(currentConfig);
            // An already false flag returns early, so the config object is only changed and pushed
            // back through updateServerConfig when it still holds true.
            if (!currentSameEntityTypeCheck) {
                System.out.println("[HundredYearsWar] Better Mob Combat same entity type checks already disabled");
                return;
            }
            
            // Modify the config field directly
            sameEntityTypeField.setBoolean(currentConfig, false);
            
            // Update the server config with the modified settings
            updateServerConfigMethod.invoke(null, currentConfig, true);
            
            System.out.println("[HundredYearsWar] Successfully disabled Better Mob Combat same entity type checks via runtime config modification");
            
        } catch (Exception e) {
            // Reflection failures are logged rather than thrown to the caller.
            System.out.println("[HundredYearsWar] Failed to modify Better Mob Combat runtime config: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

	/**
     * Resets combo count to 0 for entities implementing Better Combat's PlayerAttackProperties
     */
    public static void resetComboCount(BaseCombatEntity entity) {
        // Unlike the other helpers, this resolves the class and method on each call and ignores
        // the load flag; an entity that does not implement PlayerAttackProperties is left
        // untouched, and a missing class ends in the catch.
        try {
            Class<?> playerAttackPropertiesClass = Class.forName("net.bettercombat.logic.PlayerAttackProperties");
            
            if (playerAttackPropertiesClass.isInstance(entity)) {
                java.lang.reflect.Method setComboCountMethod = playerAttackPropertiesClass.getMethod("setComboCount", int.class);
                setComboCountMethod.invoke(entity, 0);
            }
        } catch (Exception e) {
            // Silently ignore errors
        }
    }
}
