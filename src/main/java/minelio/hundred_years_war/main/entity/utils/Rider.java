package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.class_1309;
import net.minecraft.class_1496;

public interface Rider {

	/**
	 * @return As a living entity
	 */
	class_1309 asLivingEntity();

	/**
	 * @return If the tracked target is still valid or not
	 */
	boolean hasValidTarget();

	/**
	 * @return Base horse speed
	 */
	default double getHorseSpeed()
	{
		return 0.38;
	}

	/**
	 * @param horse The horse entity to compute the mounted rider speed
	 * @return The mounted rider speed
	 */
	default double getMountedSpeed(class_1496 horse) {
		// The horse argument is unused here, so the result always equals getHorseSpeed unless
		// overridden.
		return this.getHorseSpeed();
	}

	/**
	 * Ensure the given horse is saddled, otherwise saddle it. Only runs on the server side.
	 *
	 * @param horse The horse to saddle
	 */
	default void ensureHorseSaddled(class_1496 horse)
	{
		// A null horse is ignored, and nothing runs when the horse's world flag field_9236 is set.
		if (horse == null || horse.method_37908().field_9236)
			return;

		// method_6576 is only called when method_6725 returns false, so repeated calls don't
		// reapply it.
		if (!horse.method_6725())
			horse.method_6576(null);
	}
}
