package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public interface Rider {

	/**
	 * @return As a living entity
	 */
	LivingEntity asLivingEntity();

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
	default double getMountedSpeed(AbstractHorse horse) {
		// The horse argument is unused here, so the result always equals getHorseSpeed unless
		// overridden.
		return this.getHorseSpeed();
	}

	/**
	 * Ensure the given horse is saddled, otherwise saddle it. Only runs on the server side.
	 *
	 * @param horse The horse to saddle
	 */
	default void ensureHorseSaddled(AbstractHorse horse)
	{
		// A null horse is ignored, and nothing runs on the client side.
		if (horse == null || horse.level().isClientSide)
			return;

		// equipSaddle is only called when isSaddled returns false, so repeated calls don't
		// reapply it.
		if (!horse.isSaddled())
			horse.equipSaddle(new ItemStack(Items.SADDLE), null);
	}
}
