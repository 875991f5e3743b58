/*
 * Turns the camera's input flags and the Freecam roll states into a new velocity for a FreeCamera,
 * replacing whatever velocity it had. Forward and side vectors come from yaw alone, so pitch never
 * tilts horizontal movement.
 */
package minelio.hundred_years_war.freecam.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_3532;

import minelio.hundred_years_war.freecam.Freecam;

@Environment(EnvType.CLIENT)
public class Motion {
    /**
     * sin 45° ≈ 0.7071; forward plus strafe gives a vector of length hSpeed·√2, which this scales
     * back to about hSpeed.
     */
    public static final double DIAGONAL_MULTIPLIER = class_3532.method_15374((float) Math.toRadians(45f));

    @SuppressWarnings("ConstantConditions")
    public static void doMotion(FreeCamera freeCamera, double hSpeed, double vSpeed) {
        float yaw = freeCamera.method_36454();
        double velocityX = 0.0D;
        double velocityY = 0.0D;
        double velocityZ = 0.0D;
        class_243 forward = class_243.method_1030(0.0F, yaw);
        class_243 side = class_243.method_1030(0.0F, yaw + 90.0F);
        // Refreshes the input flags before they are read below.
        freeCamera.field_3913.method_3129(false, 0.3f);
        // Sprinting multiplies the horizontal speed by 1.5, e.g. 1.0 becomes 1.5; vSpeed is never
        // scaled.
        hSpeed *= freeCamera.method_5624() ? 1.5D : 1.0D;

        boolean straight = false;
        if (freeCamera.field_3913.field_3910 || Freecam.isRollUp()) {
            velocityX += forward.field_1352 * hSpeed;
            velocityZ += forward.field_1350 * hSpeed;
            straight = true;
        }
        if (freeCamera.field_3913.field_3909 || Freecam.isRollDown()) {
            velocityX -= forward.field_1352 * hSpeed;
            velocityZ -= forward.field_1350 * hSpeed;
            straight = true;
        }

        boolean strafing = false;
        if (freeCamera.field_3913.field_3906 || Freecam.isRollRight()) {
            velocityZ += side.field_1350 * hSpeed;
            velocityX += side.field_1352 * hSpeed;
            strafing = true;
        }
        if (freeCamera.field_3913.field_3908 || Freecam.isRollLeft()) {
            velocityZ -= side.field_1350 * hSpeed;
            velocityX -= side.field_1352 * hSpeed;
            strafing = true;
        }
        // Opposite keys cancel each other's velocity but still set their flag, so the diagonal
        // scaling also applies to what remains.
        if (straight && strafing) {
            velocityX *= DIAGONAL_MULTIPLIER;
            velocityZ *= DIAGONAL_MULTIPLIER;
        }
        if (freeCamera.field_3913.field_3904) {
            velocityY += vSpeed;
        }
        if (freeCamera.field_3913.field_3903) {
            velocityY -= vSpeed;
        }

        freeCamera.method_18800(velocityX, velocityY, velocityZ);
    }
}
