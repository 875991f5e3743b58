/*
 * Empty marker interface with no members; it only tags the types that implement it.
 */
package minelio.hundred_years_war.main.entity.utils;

public interface Mountable {
}
