/*
 * While a free camera is active, turns off two optional camera mods reached only by reflection,
 * then restores them afterwards. onFreecamEnable records whether each mod was on and switches it
 * off. keepDisabledDuringFreecam switches either one off again while the lock is held, and
 * onFreecamDisable turns back on only what was on at enable time. Reflective lookups run once per
 * mod and are cached. A missing mod or a failed call reads as disabled, and its setters do
 * nothing.
 */
package minelio.hundred_years_war.client.utils;

import java.lang.reflect.Method;

public final class FreecamExternalCameraCompat {
    private FreecamExternalCameraCompat() {
    }

    /**
     * The lock makes repeated enable calls no-ops, so the saved states are not overwritten with
     * the already-disabled false.
     */
    public static void onFreecamEnable() {
        if (compatibilityLockActive) {
            return;
        }

        compatibilityLockActive = true;
        // The state is read before anything is switched off, so it reflects the user's own
        // setting.
        firstPersonWasEnabled = isFirstPersonEnabled();
        if (firstPersonWasEnabled) {
            setFirstPersonEnabled(false);
        }

        realCameraWasEnabled = isRealCameraEnabled();
        if (realCameraWasEnabled) {
            setRealCameraEnabled(false);
        }
    }

    /**
     * Only has an effect between enable and disable. It does not touch the saved states, so what
     * is restored still depends on the state at enable time.
     */
    public static void keepDisabledDuringFreecam() {
        if (!compatibilityLockActive) {
            return;
        }

        if (isFirstPersonEnabled()) {
            setFirstPersonEnabled(false);
        }
        if (isRealCameraEnabled()) {
            setRealCameraEnabled(false);
        }
    }

    /**
     * The saved flags are reset after restoring, so a later enable starts from fresh readings.
     */
    public static void onFreecamDisable() {
        if (!compatibilityLockActive) {
            return;
        }

        compatibilityLockActive = false;
        if (firstPersonWasEnabled) {
            setFirstPersonEnabled(true);
        }
        if (realCameraWasEnabled) {
            setRealCameraEnabled(true);
        }
        firstPersonWasEnabled = false;
        realCameraWasEnabled = false;
    }

    /**
     * The resolved flag is set before the lookup, so a failed lookup is not retried on later
     * calls. The result is true only when both methods were found.
     */
    private static boolean resolveFirstPersonApi() {
        if (firstPersonApiResolved) {
            return firstPersonIsEnabledMethod != null && firstPersonSetEnabledMethod != null;
        }
        firstPersonApiResolved = true;

        try {
            // Both methods are static and are invoked with a null receiver.
            Class<?> apiClass = Class.forName("dev.tr7zw.firstperson.api.FirstPersonAPI");
            firstPersonIsEnabledMethod = apiClass.getMethod("isEnabled");
            firstPersonSetEnabledMethod = apiClass.getMethod("setEnabled", boolean.class);
        } catch (Throwable ignored) {
        }

        return firstPersonIsEnabledMethod != null && firstPersonSetEnabledMethod != null;
    }

    private static boolean isFirstPersonEnabled() {
        if (!resolveFirstPersonApi()) {
            return false;
        }

        try {
            // A null or non-Boolean result makes the cast throw, which is caught and reads as
            // disabled.
            return (Boolean) firstPersonIsEnabledMethod.invoke(null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void setFirstPersonEnabled(boolean enabled) {
        if (!resolveFirstPersonApi()) {
            return;
        }

        try {
            firstPersonSetEnabledMethod.invoke(null, enabled);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Three methods are required. The reset method is extra and does not decide the result.
     */
    private static boolean resolveRealCameraApi() {
        if (realCameraApiResolved) {
            return realCameraConfigMethod != null
                    && realCameraEnabledMethod != null
                    && realCameraSetEnabledMethod != null;
        }
        realCameraApiResolved = true;

        try {
            Class<?> configFileClass = Class.forName("com.xtracr.realcamera.config.ConfigFile");
            Class<?> modConfigClass = Class.forName("com.xtracr.realcamera.config.ModConfig");
            // config is static, while enabled and setEnabled are instance methods called on the
            // object it returns.
            realCameraConfigMethod = configFileClass.getMethod("config");
            realCameraEnabledMethod = modConfigClass.getMethod("enabled");
            realCameraSetEnabledMethod = modConfigClass.getMethod("setEnabled", boolean.class);

            // The reset hook is optional
            try {
                Class<?> coreClass = Class.forName("com.xtracr.realcamera.RealCameraCore");
                realCameraResetMethod = coreClass.getMethod("reset");
            } catch (Throwable ignored) {
                realCameraResetMethod = null;
            }
        } catch (Throwable ignored) {
        }

        return realCameraConfigMethod != null
                && realCameraEnabledMethod != null
                && realCameraSetEnabledMethod != null;
    }

    /**
     * The config object is fetched again on every call rather than cached.
     */
    private static Object getRealCameraConfig() {
        if (!resolveRealCameraApi()) {
            return null;
        }
        try {
            return realCameraConfigMethod.invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isRealCameraEnabled() {
        Object config = getRealCameraConfig();
        if (config == null) {
            return false;
        }
        try {
            return (Boolean) realCameraEnabledMethod.invoke(config);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void setRealCameraEnabled(boolean enabled) {
        Object config = getRealCameraConfig();
        if (config == null) {
            return;
        }
        try {
            realCameraSetEnabledMethod.invoke(config, enabled);
            // Reset runs after each setEnabled when it is available. If setEnabled throws, reset
            // is skipped.
            if (realCameraResetMethod != null) {
                realCameraResetMethod.invoke(null);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lock and saved states are kept separate from the reflection caches below, which are never
     * cleared.
     */
    private static boolean compatibilityLockActive = false;
    private static boolean firstPersonWasEnabled = false;
    private static boolean realCameraWasEnabled = false;

    private static boolean firstPersonApiResolved = false;
    private static Method firstPersonIsEnabledMethod;
    private static Method firstPersonSetEnabledMethod;

    private static boolean realCameraApiResolved = false;
    private static Method realCameraConfigMethod;
    private static Method realCameraEnabledMethod;
    private static Method realCameraSetEnabledMethod;
    private static Method realCameraResetMethod;
}
