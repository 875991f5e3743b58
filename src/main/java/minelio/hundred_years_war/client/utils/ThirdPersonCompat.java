package minelio.hundred_years_war.client.utils;

import net.neoforged.fml.ModList;

public final class ThirdPersonCompat {
    // resets the third person mod's camera agent when that mod is loaded
    public static void killFadeIn() {
        // Without this check Class.forName would throw on every call when the mod is absent.
        if (!ModList.get().isLoaded("leawind_third_person")) {
            return;
        }

        try {
            // Reflection keeps this class loadable without the third person mod on the classpath.
            Class<?> tpCls = Class.forName("com.github.leawind.thirdperson.ThirdPerson");
            Object camAgent = tpCls.getField("CAMERA_AGENT").get(null);
            camAgent.getClass().getMethod("reset").invoke(camAgent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
