/*
 * Detects at class load, through reflection, whether Better Mob Combat's MobAttackAnimation
 * interface and its active-animation method exist, and lets client code ask whether an entity is
 * mid attack animation. When the lookup fails, every query answers false, so the mod runs without
 * that dependency.
 */
package minelio.hundred_years_war.utils;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;

@Environment(EnvType.CLIENT)
public class BetterMobCombatClientIntegration {
    
    private static boolean isBetterMobCombatLoaded = false;
    private static boolean checkPerformed = false;

    private static Class<?> mobAttackAnimationClass;
    private static Method hasActiveAttackAnimationMethod;
    
    static {
        checkAndLoadBetterMobCombat();
    }
    

    /**
     * Runs from the static initializer; a missing class or method leaves the integration off, and
     * checkPerformed stops any second attempt.
     */
    private static void checkAndLoadBetterMobCombat() {
        if (checkPerformed) {
            return;
        }
        
        try {

            mobAttackAnimationClass = Class.forName("me.Thelnfamous1.bettermobcombat.api.MobAttackAnimation");
            
            hasActiveAttackAnimationMethod = mobAttackAnimationClass.getMethod("bettermobcombat$hasActiveAttackAnimation");
            
            isBetterMobCombatLoaded = true;
            System.out.println("[HundredYearsWar] Better Mob Combat client integration loaded successfully");
            
        } catch (Exception e) {

            isBetterMobCombatLoaded = false;
            System.out.println("[HundredYearsWar] Better Mob Combat client features not found");
        }
        
        checkPerformed = true;
    }
    

    public static boolean hasActiveAttackAnimation(class_1309 entity) {
        if (!isBetterMobCombatLoaded || entity == null) {
            return false;
        }
        
        try {

            // Entities that don't implement the interface lack the method, so they are answered
            // false before invoking.
            if (!mobAttackAnimationClass.isInstance(entity)) {
                return false;
            }
            

            // Any reflective failure, including the call itself throwing, is reported as no active
            // animation.
            return (Boolean) hasActiveAttackAnimationMethod.invoke(entity);
            
        } catch (Exception e) {

            return false;
        }
    }
}
