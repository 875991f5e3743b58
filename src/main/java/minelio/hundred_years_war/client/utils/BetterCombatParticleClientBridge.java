/*
 * Forwards an attack animation to an optional particle library that is found at runtime by
 * reflection, so this code runs whether or not that library is present. handleAttackParticle
 * checks its inputs, resolves the library once through ensureLoaded, builds a Better Combat
 * AttackHand for the animated hand, reads the settings for that animation and calls the library's
 * send method. The load outcome and the looked-up methods sit in static fields that every call
 * shares. An exception during any later send clears available, and because checked stays true, all
 * later calls then return early.
 */
package minelio.hundred_years_war.client.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.bettercombat.api.AttackHand;
import net.bettercombat.api.ComboState;
import net.bettercombat.api.WeaponAttributes;
import net.bettercombat.logic.WeaponRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class BetterCombatParticleClientBridge {
    private static final String PARTICLE_UTIL_CLASS = "malfu.bc_particle.particle.BCParticleUtil";
    private static final String SETTINGS_LOADER_CLASS = "malfu.bc_particle.config.ParticleSettingsLoader";

    /**
     * checked records that a load was tried and available holds its outcome, so the reflective
     * lookup runs at most once.
     */
    private static boolean checked;
    private static boolean available;
    /**
     * settingsLoader is the library's INSTANCE object and the receiver for getSettingsMethod;
     * sendParticleMethod is static and is invoked with a null receiver.
     */
    private static Object settingsLoader;
    private static Method getSettingsMethod;
    private static Method sendParticleMethod;

    private BetterCombatParticleClientBridge() {
    }

    public static void handleAttackParticle(
            LivingEntity attacker,
            int animatedHandId,
            String animationName,
            float height,
            boolean releaseForAll,
            String particleId,
            String particleId2
    ) {
        // ensureLoaded comes last, so unusable input never triggers the reflective lookup.
        if (attacker == null || animationName == null || animationName.isEmpty() || !ensureLoaded()) {
            return;
        }

        AttackHand hand = createAttackHand(attacker, animatedHandId, animationName);
        if (hand == null) {
            return;
        }

        try {
            // Settings are looked up by animation name; a result that is not a list, or an empty
            // list, means no particles are configured.
            Object settings = getSettingsMethod.invoke(settingsLoader, animationName);
            if (!(settings instanceof List<?>) || ((List<?>) settings).isEmpty()) {
                return;
            }

            invokeWithHywVisualRotation(attacker, hand, (List<?>) settings, height, releaseForAll, particleId, particleId2);
        } catch (Throwable ignored) {
            // Catching Throwable also covers InvocationTargetException from the library.
            available = false;
        }
    }

    private static void invokeWithHywVisualRotation(
            LivingEntity attacker,
            AttackHand hand,
            List<?> settings,
            float height,
            boolean releaseForAll,
            String particleId,
            String particleId2
    ) throws Exception {
        // Attackers other than BaseCombatEntity are sent with their current rotation as is.
        if (!(attacker instanceof BaseCombatEntity combatEntity)) {
            sendParticleMethod.invoke(null, attacker, hand, settings, height, releaseForAll, particleId, particleId2);
            return;
        }

        // The entity's visual rotation for the current partial tick is applied before the send so
        // that particles follow the rendered pose; the finally block restores it even when the
        // call throws.
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        combatEntity.applyVisualRotationForRender(partialTicks);
        try {
            sendParticleMethod.invoke(null, attacker, hand, settings, height, releaseForAll, particleId, particleId2);
        } finally {
            combatEntity.restoreVisualRotationAfterRender();
        }
    }

    private static AttackHand createAttackHand(LivingEntity attacker, int animatedHandId, String animationName) {
        // Only id 1 selects the off hand; any other value, including 0 or a negative number, uses
        // the main hand.
        boolean offHand = animatedHandId == 1;
        ItemStack stack = offHand ? attacker.getOffhandItem() : attacker.getMainHandItem();
        WeaponAttributes attributes = WeaponRegistry.getAttributes(stack);
        if (attributes == null || attributes.attacks() == null || attributes.attacks().length == 0) {
            return null;
        }

        WeaponAttributes.Attack selectedAttack = null;
        // The first non-null attack whose animation equals the name wins. With attacks [slash,
        // stab], "stab" picks the second, and "spin" falls back to the first.
        for (WeaponAttributes.Attack attack : attributes.attacks()) {
            if (attack != null && animationName.equals(attack.animation())) {
                selectedAttack = attack;
                break;
            }
        }
        if (selectedAttack == null) {
            selectedAttack = attributes.attacks()[0];
        }
        // The combo position is always 1 out of the total attack count, whichever attack matched.
        return new AttackHand(selectedAttack, new ComboState(1, attributes.attacks().length), offHand, attributes, stack);
    }

    private static boolean ensureLoaded() {
        if (checked) {
            return available;
        }
        checked = true;

        try {
            ClassLoader loader = BetterCombatParticleClientBridge.class.getClassLoader();
            // The class file is probed as a resource before loading, and "a.b.C" becomes
            // "a/b/C.class"; Class.forName is then called with initialize false.
            String classResource = PARTICLE_UTIL_CLASS.replace('.', '/') + ".class";
            if (loader.getResource(classResource) == null) {
                available = false;
                return false;
            }

            Class<?> loaderClass = Class.forName(SETTINGS_LOADER_CLASS, false, loader);
            Field instanceField = loaderClass.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            settingsLoader = instanceField.get(null);
            getSettingsMethod = loaderClass.getDeclaredMethod("getSettings", String.class);
            getSettingsMethod.setAccessible(true);

            Class<?> particleClass = Class.forName(PARTICLE_UTIL_CLASS, false, loader);
            sendParticleMethod = findSendParticleMethod(particleClass);
            if (sendParticleMethod == null) {
                available = false;
                return false;
            }
            sendParticleMethod.setAccessible(true);

            available = true;
            return true;
        } catch (Throwable ignored) {
            available = false;
            return false;
        }
    }

    private static Method findSendParticleMethod(Class<?> particleClass) {
        // The names are tried in order with the exact parameter list; the first one found is used,
        // and null means neither exists.
        String[] names = new String[]{
                "sendPacketParticleDataForBMC",
                "sendPacketParticleDataForMobs"
        };
        for (String name : names) {
            try {
                return particleClass.getDeclaredMethod(
                        name,
                        LivingEntity.class,
                        AttackHand.class,
                        List.class,
                        float.class,
                        boolean.class,
                        String.class,
                        String.class
                );
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
