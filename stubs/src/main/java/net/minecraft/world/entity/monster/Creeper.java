// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.monster.Creeper: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swell;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public boolean isIgnited() { return this.ignited; }

    public void ignite() { this.ignited = true; }

    public int getSwellDir() { return this.ignited ? 1 : -1; }

    /**
     * Always 0 here, ignoring partialTick, since swell never changes; Minecraft interpolates the
     * growing swell.
     */
    public float getSwelling(float partialTick) { return (float) this.swell / 28.0F; }
}
