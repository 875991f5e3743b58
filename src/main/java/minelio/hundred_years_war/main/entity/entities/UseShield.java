/*
 * An empty marker interface with no members, useful only for type checks on the classes that
 * implement it.
 */
package minelio.hundred_years_war.main.entity.entities;

public interface UseShield{
}
