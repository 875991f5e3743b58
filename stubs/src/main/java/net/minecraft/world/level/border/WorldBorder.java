// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.border.WorldBorder: only what this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A stationary square border around a centre. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.999997E7F;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    /**
     * Always STATIONARY in this stub; Minecraft's border reports GROWING or SHRINKING while a size
     * change is under way.
     */
    public BorderStatus getStatus() { return BorderStatus.STATIONARY; }

    public double getMinX() { return centerX - size / 2.0; }
    public double getMaxX() { return centerX + size / 2.0; }
    public double getMinZ() { return centerZ - size / 2.0; }
    public double getMaxZ() { return centerZ + size / 2.0; }
    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) { this.size = size; }
}
