// Stand-in for the TACZ mod com.tacz.guns.client.model.functional.MuzzleFlashRender: only what this mod calls.
package com.tacz.guns.client.model.functional;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class MuzzleFlashRender {
    public static boolean isSelf;

    // The shared flash state; this mod reads and writes it by reflection.
    private static long shootTimeStamp;
    private static boolean muzzleFlashStartMark;
    private static float muzzleFlashRandomRotate;
    private static Matrix3f muzzleFlashNormal;
    private static Matrix4f muzzleFlashPose;
}
