package minelio.hundred_years_war.client.freecam.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;

/**
 * A camera position and rotation that can be stepped along the view: taken from an entity so that
 * the free camera's eyes (it always swims) end up where that entity's eyes are.
 */
public class FreecamPosition {
    public double x;
    public double y;
    public double z;
    public float pitch;
    public float yaw;

    public FreecamPosition(Entity entity) {
        this.x = entity.getX();
        this.y = entity.getEyeY() - entity.getEyeHeight(Pose.SWIMMING);
        this.z = entity.getZ();
        this.pitch = entity.getXRot();
        this.yaw = entity.getYRot();
    }

    /**
     * Turns the view round: yaw by 180 degrees, pitch mirrored.
     */
    public void mirrorRotation() {
        this.yaw += 180.0F;
        this.pitch = -this.pitch;
    }

    /**
     * Moves along the view direction; a negative distance moves backwards.
     */
    public void moveForward(double distance) {
        double pitchRad = Math.toRadians(this.pitch);
        double yawRad = Math.toRadians(-this.yaw);
        this.x += Math.sin(yawRad) * Math.cos(pitchRad) * distance;
        this.y += -Math.sin(pitchRad) * distance;
        this.z += Math.cos(yawRad) * Math.cos(pitchRad) * distance;
    }

    /**
     * Moves along the view's up direction (square to the view); a negative distance moves down.
     */
    public void moveUpward(double distance) {
        double pitchRad = Math.toRadians(this.pitch);
        double yawRad = Math.toRadians(-this.yaw);
        this.x += Math.sin(yawRad) * Math.sin(pitchRad) * distance;
        this.y += Math.cos(pitchRad) * distance;
        this.z += Math.cos(yawRad) * Math.sin(pitchRad) * distance;
    }
}
