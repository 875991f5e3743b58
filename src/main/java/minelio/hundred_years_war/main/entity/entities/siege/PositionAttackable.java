package minelio.hundred_years_war.main.entity.entities.siege;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Interface for siege units that can attack specific positions with artillery.
 */
public interface PositionAttackable {
    /**
     * Performs a ranged attack at a specific position.
     * @param targetPos Position to target
     * @param pullProgress How much the weapon has been pulled back
     */
    void performPositionAttack(Vec3 targetPos, float pullProgress);

    /**
     * Checks if the entity can fire at the specified target position.
     * Validates rotation angle and internal state (e.g., assembled).
     * @param targetPos Target position to check
     * @return true if firing is possible, false otherwise
     */
    boolean canFireAtPosition(Vec3 targetPos);

    /**
     * Checks if the entity has a position target set.
     * @return true if position target is active, false otherwise
     */
    boolean hasPositionTarget();

    /**
     * Gets the current position target.
     * @return Target position, or null if none set
     */
    Vec3 getPositionTarget();

    /**
     * Sets the position target for the entity to attack.
     * @param targetPos Position to attack, or null to clear
     */
    void setPositionTarget(Vec3 targetPos);

    /**
     * Handles ranged attack for both entity and position targets.
     * Converts entity targets to positions and fires projectiles.
     * @param targetPos Position to target, or null to use target entity's position
     * @param target Target entity, or null for position-only attacks
     */
    void PerformRangedAttackBoth(Vec3 targetPos, LivingEntity target);
}
