/*
 * Contract for projectiles whose impacts may break blocks, exposing an on/off switch and four
 * limits.
 */
package minelio.hundred_years_war.entity.entities.projectile;

public interface BlockBreakable {
    boolean canBreakBlocks();
    void setCanBreakBlocks(boolean canBreak);
    float getBreakRadius();
    float getMaxBreakableHardness();
    int getMaxBreakableBlocks();
    float getBaseBreakProbability();
}
