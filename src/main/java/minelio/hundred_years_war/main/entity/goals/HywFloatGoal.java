/*
 * Keeps a combat entity, or the horse it rides, afloat by jumping while it sits deeper in water
 * than its jump threshold, or while it is in lava. Every check and tick looks up the mob again, so
 * mounting or dismounting takes effect at once.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;

public class HywFloatGoal extends Goal {
    private final BaseCombatEntity entity;

    public HywFloatGoal(BaseCombatEntity entity) {
        this.entity = entity;
        // Claiming the JUMP flag stops other goals that use jumping from running at the same time.
        this.setFlags(EnumSet.of(Goal.Flag.JUMP));
        entity.getNavigation().setCanFloat(true);
    }

    @Override
    public boolean canUse() {
        Mob targetMob = getTargetMob();
        return (targetMob.isInWater() && targetMob.getFluidHeight(FluidTags.WATER) > targetMob.getFluidJumpThreshold()) ||
                targetMob.isInLava();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        Mob targetMob = getTargetMob();
        // A jump on about 80% of ticks keeps the mob rising without a jump every tick.
        if (targetMob.getRandom().nextFloat() < 0.8f) {
            targetMob.getJumpControl().jump();
        }
    }

    // When mounted on a horse, the horse is the one that has to float.
    private Mob getTargetMob() {
        if (this.entity.getVehicle() instanceof HywHorseEntity horse) {
            horse.getNavigation().setCanFloat(true);
            return horse;
        }
        return this.entity;
    }
}
