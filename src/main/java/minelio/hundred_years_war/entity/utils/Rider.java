/*
 * Declares no members, so implementing it adds only this type to a class.
 */
package minelio.hundred_years_war.entity.utils;

public interface Rider {}
