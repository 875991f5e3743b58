/*
 * Resets the camera agent of the leawind_third_person mod through reflection when that mod is
 * loaded, so the mod is not needed to compile or run this code.
 */
package minelio.hundred_years_war.utils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * (客户端) 兼容第三人称模组的小工具。
 * ★ 通过反射调用 com.github.leawind.thirdperson.ThirdPerson.CAMERA_AGENT 的 reset()。
 */
@Environment(EnvType.CLIENT)
public final class ThirdPersonCompat {

    /** 如果装了 leawind_third_person 就重置其相机代理 */
    public static void killFadeIn() {
        if (!FabricLoader.getInstance().isModLoaded("leawind_third_person")) return;   // 没装→直接返回

        // Any failure, whether a missing class, field or method or an exception thrown by reset,
        // is caught as a Throwable and printed, so the caller never sees it.
        try {
            // ① 拿到全局单例
            Object camAgent = Class.forName("com.github.leawind.thirdperson.ThirdPerson")
                                    .getField("CAMERA_AGENT")
                                    .get(null);

            // ② 调 reset()
            camAgent.getClass()
                    .getMethod("reset")
                    .invoke(camAgent);
        } catch (Throwable t) {
            // 失败时只打印堆栈便于核查
            t.printStackTrace();
        }
    }

}
