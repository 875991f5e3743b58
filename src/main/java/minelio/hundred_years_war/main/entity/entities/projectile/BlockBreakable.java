/*
 * Contract for projectiles that may break blocks on impact: an on/off flag plus radius, hardness,
 * count and probability limits.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

public interface BlockBreakable {

    boolean canBreakBlocks();

    void setCanBreakBlocks(boolean canBreakBlocks);

    float getBreakRadius();

    float getMaxBreakableHardness();

    int getMaxBreakableBlocks();

    float getBaseBreakProbability();

}
