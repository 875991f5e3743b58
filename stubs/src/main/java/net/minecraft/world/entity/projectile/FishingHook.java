// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.projectile.FishingHook: only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    /**
     * Always true here; Minecraft recomputes it from the surrounding water.
     */
    private boolean openWater = true;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public boolean isOpenWaterFishing() { return this.openWater; }
}
