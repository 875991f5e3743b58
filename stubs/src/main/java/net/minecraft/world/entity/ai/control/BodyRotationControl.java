// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.control.BodyRotationControl: only what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl implements Control {
    private final Mob mob;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    /**
     * This stub always turns the body toward the head, unlike Minecraft, which also follows the
     * movement direction and waits for the head to settle.
     */
    public void clientTick() {
        this.mob.yBodyRot = this.rotateTowards(this.mob.yBodyRot, this.mob.yHeadRot, (float) this.mob.getMaxHeadYRot());
    }
}
