// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.control.Control: only what this mod calls.
package net.minecraft.world.entity.ai.control;

public interface Control {
    default float rotateTowards(float current, float wanted, float maxStep) {
        float delta = wanted - current;
        delta %= 360.0F;
        if (delta >= 180.0F) {
            delta -= 360.0F;
        }
        if (delta < -180.0F) {
            delta += 360.0F;
        }
        float step = Math.max(-maxStep, Math.min(maxStep, delta));
        return current + step;
    }
}
