/*
 * Empty marker interface: it declares no methods, so implementing it only tags a type.
 */
package minelio.hundred_years_war.entity.entities.mounted;

public interface NpcHorse {
}
