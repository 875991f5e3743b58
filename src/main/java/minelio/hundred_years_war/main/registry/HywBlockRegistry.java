/*
 * An empty class with no members; it registers no blocks.
 */
package minelio.hundred_years_war.main.registry;

public class HywBlockRegistry {
}
