// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.WalkAnimationState: only what this mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void setSpeed(float speed) { this.speed = speed; }

    public void update(float targetSpeed, float lerp) {
        this.speedOld = this.speed;
        this.speed += (targetSpeed - this.speed) * lerp;
        this.position += this.speed;
    }

    public float speed() { return this.speed; }

    public float speed(float partialTick) { return this.speedOld + (this.speed - this.speedOld) * partialTick; }

    public float position() { return this.position; }

    public float position(float partialTick) { return this.position - this.speed * (1.0F - partialTick); }

    public boolean isMoving() { return this.speed > 1.0E-5F; }
}
