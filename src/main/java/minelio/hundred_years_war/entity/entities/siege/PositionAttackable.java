package minelio.hundred_years_war.entity.entities.siege;

import net.minecraft.class_1309;
import net.minecraft.class_243;

/**
 * An entity that can aim at and fire on a world position as well as on a living target.
 */
public interface PositionAttackable {
    
    /**
     * Performs a position-based attack at the specified target position
     * @param targetPosition The world position to attack
     * @param pullProgress Power level for the attack
     */
    void performPositionAttack(class_243 targetPosition, float pullProgress);
    
    /**
     * Checks if this entity can fire at the specified position
     * @param targetPosition The position to check
     * @return true if the entity can fire at this position
     */
    boolean canFireAtPosition(class_243 targetPosition);

    /**
     * Checks if the entity currently has a position target
     * @return true if a position target is set
     */
    boolean hasPositionTarget();

    /**
     * Gets the current position target
     * @return The target position, or null if none is set
     */
    class_243 getPositionTarget();

    /**
     * Sets a position target for the entity to attack
     * @param targetPosition The position to target, or null to clear the target
     */
    void setPositionTarget(class_243 targetPosition);

    /**
     * Fires at a position or at a living target, whichever is given
     */
    void PerformRangedAttackBoth(class_243 targetPosition, class_1309 target);
}
