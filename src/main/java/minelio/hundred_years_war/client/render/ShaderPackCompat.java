/*
 * Reports whether an Iris shader pack is active, reaching the Iris API only through reflection so
 * the code runs without it. findApi resolves the API once at class load, trying two package names,
 * and if neither loads every query returns false. The answer is cached, with the reflective call
 * repeated at most once per 5 ms; any reflective or linkage failure reads as no shader pack in
 * use.
 */
package minelio.hundred_years_war.client.render;

import java.lang.reflect.Method;

public final class ShaderPackCompat {
    private static final long CHECK_INTERVAL_NANOS = 5_000_000L;
    private static final ApiAccess API = findApi();

    /**
     * Long.MIN_VALUE marks that no check has run yet, so the first call always queries the API.
     */
    private static long lastCheckNanos = Long.MIN_VALUE;
    private static boolean shaderPackInUse;

    private ShaderPackCompat() {
    }

    public static boolean isShaderPackInUse() {
        if (API == null) {
            return false;
        }

        long now = System.nanoTime();
        if (lastCheckNanos == Long.MIN_VALUE || now - lastCheckNanos >= CHECK_INTERVAL_NANOS) {
            lastCheckNanos = now;
            try {
                // Boolean.TRUE.equals turns a null or non-Boolean result into false.
                shaderPackInUse = Boolean.TRUE.equals(API.isShaderPackInUse().invoke(API.instance()));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                shaderPackInUse = false;
            }
        }
        return shaderPackInUse;
    }

    private static ApiAccess findApi() {
        String[] classNames = new String[] {
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"
        };

        for (String className : classNames) {
            try {
                // Passing false loads the class without running its static initializers;
                // getInstance below is what first calls into it.
                Class<?> apiClass = Class.forName(className, false, ShaderPackCompat.class.getClassLoader());
                Object instance = apiClass.getMethod("getInstance").invoke(null);
                return new ApiAccess(instance, apiClass.getMethod("isShaderPackInUse"));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Optional integration. Try the next known Iris API package name.
            }
        }

        return null;
    }

    private record ApiAccess(Object instance, Method isShaderPackInUse) {
    }
}
