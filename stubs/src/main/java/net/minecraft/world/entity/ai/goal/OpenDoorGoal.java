// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.goal.OpenDoorGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

/**
 * Minecraft opens doors in start; there is no start here.
 */
public class OpenDoorGoal extends DoorInteractGoal {
    private final boolean closeDoor;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        super(mob);
        this.closeDoor = closeDoor;
    }

    public boolean closesDoor() { return this.closeDoor; }
}
