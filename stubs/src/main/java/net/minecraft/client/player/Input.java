// Stand-in for Minecraft 1.21.1 net.minecraft.client.player.Input: only what this mod calls.
package net.minecraft.client.player;

// The movement input the player reads each tick: impulses and key flags, as last set.
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public void tick(boolean isSneaking, float sneakingSpeedMultiplier) {
    }

    public boolean hasForwardImpulse() {
        return this.forwardImpulse > 1.0E-5F;
    }
}
