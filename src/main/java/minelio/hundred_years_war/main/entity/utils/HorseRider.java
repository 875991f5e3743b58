/*
 * Contract for horse-riding entities: implementers expose themselves as a LivingEntity and report
 * whether they have a valid target. Defaults supply a fixed 0.38 horse speed that is reused for
 * any mount, plus a saddle fitter that acts only server-side.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public interface HorseRider {
    LivingEntity asLivingEntity();

    boolean hasValidTarget();

    default double getHorseSpeed() {
        return 0.38;
    }

    default double getMountedSpeed(AbstractHorse mount) {
        return getHorseSpeed();
    }

    default void ensureHorseSaddled(AbstractHorse horse) {
        if (horse == null || horse.level().isClientSide) {
            return;
        }
        if (!horse.isSaddled()) {
            horse.equipSaddle(new ItemStack(Items.SADDLE), SoundSource.NEUTRAL);
        }
    }
}
