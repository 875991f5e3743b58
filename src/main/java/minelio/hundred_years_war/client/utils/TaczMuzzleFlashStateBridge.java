/*
 * Reads and writes five private fields of TACZ's MuzzleFlashRender through reflection: the shoot
 * timestamp, a start mark flag, a random rotation value, and the flash's normal and pose matrices.
 * Every access passes a null receiver, so the fields are handled as static state shared with the
 * renderer itself. The Field handles are looked up once when the class loads. Each typed getter
 * and setter wraps reflective access failures in IllegalStateException.
 */
package minelio.hundred_years_war.client.utils;

import com.tacz.guns.client.model.functional.MuzzleFlashRender;

import java.lang.reflect.Field;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class TaczMuzzleFlashStateBridge {
    /**
     * Resolved during static initialisation. If any of these names is absent, findField throws and
     * the class fails to initialise, so none of its accessors can be used.
     */
    private static final Field SHOOT_TIME_STAMP = findField("shootTimeStamp");
    private static final Field MUZZLE_FLASH_START_MARK = findField("muzzleFlashStartMark");
    private static final Field MUZZLE_FLASH_RANDOM_ROTATE = findField("muzzleFlashRandomRotate");
    private static final Field MUZZLE_FLASH_NORMAL = findField("muzzleFlashNormal");
    private static final Field MUZZLE_FLASH_POSE = findField("muzzleFlashPose");

    private TaczMuzzleFlashStateBridge() {
    }

    static long getShootTimeStamp() {
        return getLong(SHOOT_TIME_STAMP);
    }

    static void setShootTimeStamp(long value) {
        setLong(SHOOT_TIME_STAMP, value);
    }

    static boolean getMuzzleFlashStartMark() {
        return getBoolean(MUZZLE_FLASH_START_MARK);
    }

    static void setMuzzleFlashStartMark(boolean value) {
        setBoolean(MUZZLE_FLASH_START_MARK, value);
    }

    static float getMuzzleFlashRandomRotate() {
        return getFloat(MUZZLE_FLASH_RANDOM_ROTATE);
    }

    static void setMuzzleFlashRandomRotate(float value) {
        setFloat(MUZZLE_FLASH_RANDOM_ROTATE, value);
    }

    /**
     * Returns a copy, so changing the result does not alter the renderer's matrix. A null field
     * yields null.
     */
    static Matrix3f getMuzzleFlashNormal() {
        return getMatrix3f(MUZZLE_FLASH_NORMAL);
    }

    /**
     * Stores the given reference without copying, so later changes the caller makes to value are
     * seen through the field.
     */
    static void setMuzzleFlashNormal(Matrix3f value) {
        setObject(MUZZLE_FLASH_NORMAL, value);
    }

    static Matrix4f getMuzzleFlashPose() {
        return getMatrix4f(MUZZLE_FLASH_POSE);
    }

    static void setMuzzleFlashPose(Matrix4f value) {
        setObject(MUZZLE_FLASH_POSE, value);
    }

    /**
     * getDeclaredField finds only fields declared on MuzzleFlashRender itself, not inherited ones.
     * setAccessible(true) lets the private fields be read and written.
     */
    private static Field findField(String name) {
        try {
            Field field = MuzzleFlashRender.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to access TACZ muzzle flash field: " + name, e);
        }
    }

    private static long getLong(Field field) {
        try {
            return field.getLong(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setLong(Field field, long value) {
        try {
            field.setLong(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean getBoolean(Field field) {
        try {
            return field.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setBoolean(Field field, boolean value) {
        try {
            field.setBoolean(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static float getFloat(Field field) {
        try {
            return field.getFloat(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setFloat(Field field, float value) {
        try {
            field.setFloat(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The cast assumes the field holds a Matrix3f. The new Matrix3f(value) copy keeps callers from
     * sharing the live instance.
     */
    private static Matrix3f getMatrix3f(Field field) {
        try {
            Matrix3f value = (Matrix3f) field.get(null);
            return value == null ? null : new Matrix3f(value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Matrix4f getMatrix4f(Field field) {
        try {
            Matrix4f value = (Matrix4f) field.get(null);
            return value == null ? null : new Matrix4f(value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shared by both matrix setters. The value is stored as given, including null.
     */
    private static void setObject(Field field, Object value) {
        try {
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
