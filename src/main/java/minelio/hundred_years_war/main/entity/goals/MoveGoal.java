/*
 * Declares no members; it only marks implementing classes as this type.
 */
package minelio.hundred_years_war.main.entity.goals;

public interface MoveGoal {}
