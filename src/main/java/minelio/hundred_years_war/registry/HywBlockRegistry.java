/*
 * Declares an empty class in the registry package, with no fields or methods.
 */
package minelio.hundred_years_war.registry;

public class HywBlockRegistry {
}
