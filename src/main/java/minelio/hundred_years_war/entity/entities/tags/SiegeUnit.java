/*
 * Empty marker interface; FollowEntityGoal checks it to keep implementers from teleporting.
 */
package minelio.hundred_years_war.entity.entities.tags;

public interface SiegeUnit {}
