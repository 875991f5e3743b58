/*
 * Empty marker interface with no methods; classes mark themselves by implementing it.
 */
package minelio.hundred_years_war.entity.entities;

public interface UseShield {
}
