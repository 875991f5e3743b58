/*
 * Declares the methods each puppet entity exposes: a UUID getter and setter, the freecam check,
 * removal, health sync and method_31483.
 */
package minelio.hundred_years_war.entity.entities.puppets;

import java.util.UUID;

import net.minecraft.class_1297;

public interface IPuppet {
	UUID method_6139();

	void method_6732(UUID uuid);

	void checkOwnerFreecamStatus();

	void removePuppetSafely();

	void syncHealthWithPassenger();

	class_1297 method_31483();
}
