/*
 * Empty marker interface; implementing it only tags a class as heavy.
 */
package minelio.hundred_years_war.entity.entities.tags;

public interface HeavyUnit {}
