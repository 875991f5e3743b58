package minelio.hundred_years_war.client.utils;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;

/**
 * Client-side integration wrapper for Better Mob Combat
 * Uses reflection to safely check for attack animations without compile-time dependency
 */
public class BetterMobCombatClientIntegration {
    
    /**
     * Only ever set true after both the interface class and its method resolve, so later calls can
     * invoke the cached reflection handles without re-checking them.
     */
    private static boolean isBetterMobCombatLoaded = false;
    private static boolean checkPerformed = false;
    
    private static Class<?> mobAttackAnimationClass;
    private static Method hasActiveAttackAnimationMethod;
    
    static {
        checkAndLoadBetterMobCombat();
    }
    
    /**
     * Runs once from the static initialiser; the checkPerformed guard makes any further call a
     * no-op, so the result is fixed for the life of the class.
     */
    private static void checkAndLoadBetterMobCombat() {
        if (checkPerformed) {
            return;
        }
        
        try {
            // Try to load Better Mob Combat classes
            mobAttackAnimationClass = Class.forName("me.Thelnfamous1.bettermobcombat.api.MobAttackAnimation");
            hasActiveAttackAnimationMethod = mobAttackAnimationClass.getMethod("bettermobcombat$hasActiveAttackAnimation");
            
            isBetterMobCombatLoaded = true;
            System.out.println("[HundredYearsWar] Better Mob Combat client integration loaded successfully");
            
        } catch (Exception e) {
            // Better Mob Combat not installed or incompatible version
            isBetterMobCombatLoaded = false;
            System.out.println("[HundredYearsWar] Better Mob Combat client features not found");
        }
        
        checkPerformed = true;
    }
    
    /**
     * Safely check if entity has active attack animation through Better Mob Combat
     * Returns false if Better Mob Combat is not loaded
     */
    public static boolean hasActiveAttackAnimation(LivingEntity entity) {
        // A null entity and a missing mod both read as "no active animation", so callers need no
        // separate check.
        if (!isBetterMobCombatLoaded || entity == null) {
            return false;
        }
        
        try {
            // Check if entity implements MobAttackAnimation interface
            if (mobAttackAnimationClass.isInstance(entity)) {
                // Call the interface method
                return (boolean) hasActiveAttackAnimationMethod.invoke(entity);
            }
        } catch (Exception e) {
            // Should not happen, but fail gracefully
        }
        
        // Entities that do not implement the interface, and any failure from the reflective call,
        // also fall through to false.
        return false;
    }
}
