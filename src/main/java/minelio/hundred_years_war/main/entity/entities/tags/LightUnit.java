/*
 * Empty marker interface; a class opts in just by implementing it.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface LightUnit {
}
