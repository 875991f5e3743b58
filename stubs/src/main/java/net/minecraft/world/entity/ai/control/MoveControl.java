// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.control.MoveControl: only what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl implements Control {
    public static final float MIN_SPEED = 5.0E-4F;
    public static final float MIN_SPEED_SQR = 2.5000003E-7F;
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() { return this.operation == Operation.MOVE_TO; }

    public double getSpeedModifier() { return this.speedModifier; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        if (this.operation != Operation.JUMPING) {
            this.operation = Operation.MOVE_TO;
        }
    }

    public void strafe(float forward, float right) {
        this.operation = Operation.STRAFE;
        this.strafeForwards = forward;
        this.strafeRight = right;
        this.speedModifier = 0.25D;
    }

    /** Turns the wanted move into the mob's heading and speed; the world moves it, not this. */
    public void tick() {
        if (this.operation == Operation.STRAFE) {
            float speed = (float) (this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
            this.mob.setSpeed(speed);
            this.mob.setZza(this.strafeForwards);
            this.mob.setXxa(this.strafeRight);
            this.operation = Operation.WAIT;
        } else if (this.operation == Operation.MOVE_TO) {
            this.operation = Operation.WAIT;
            this.mob.setXxa(0.0F);
            double dx = this.wantedX - this.mob.getX();
            double dz = this.wantedZ - this.mob.getZ();
            double dy = this.wantedY - this.mob.getY();
            double distSqr = dx * dx + dy * dy + dz * dz;
            if (distSqr < MIN_SPEED_SQR) {
                this.mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
            this.mob.setYRot(this.rotlerp(this.mob.getYRot(), yaw, 90.0F));
            // no further than the wanted position, so the mob stops there
            this.mob.setSpeed((float) Math.min(this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED), Math.sqrt(dx * dx + dz * dz)));
        } else if (this.operation == Operation.JUMPING) {
            this.mob.setSpeed((float) (this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (this.mob.onGround()) {
                this.operation = Operation.WAIT;
            }
        } else {
            this.mob.setZza(0.0F);
            this.mob.setXxa(0.0F);
        }
    }

    /**
     * This stub returns the unwrapped sum, which can fall outside 0 to 360, unlike Minecraft's
     * rotlerp, which wraps the result back into that range.
     */
    protected float rotlerp(float current, float wanted, float maxStep) {
        return this.rotateTowards(current, wanted, maxStep);
    }

    public double getWantedX() { return this.wantedX; }

    public double getWantedY() { return this.wantedY; }

    public double getWantedZ() { return this.wantedZ; }

    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING;
    }
}
