// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.monster.EnderMan: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    private boolean creepy;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    public boolean isCreepy() { return this.creepy; }

    /**
     * Sets creepy here; Minecraft sets a separate stared-at flag instead.
     */
    public void setBeingStaredAt() { this.creepy = true; }
}
