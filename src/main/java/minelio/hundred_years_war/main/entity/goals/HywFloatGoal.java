package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;

/**
 * Keeps a combat entity, or the horse it rides, from sinking in water or lava by jumping while the
 * fluid is deep enough.
 */
public class HywFloatGoal extends Goal {
    private final BaseCombatEntity entity;

    public HywFloatGoal(BaseCombatEntity entity) {
        this.entity = entity;
        this.m_7021_(EnumSet.of(Goal.Flag.JUMP));
        entity.m_21573_().m_7008_(true);
    }

    @Override
    public boolean m_8036_() {
        Mob targetMob = getTargetMob();
        // Water triggers only when the fluid height exceeds the mob's threshold, but lava triggers
        // on any contact.
        return (targetMob.m_20069_() && targetMob.m_204036_(FluidTags.f_13131_) > targetMob.m_20204_()) ||
                targetMob.m_20077_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        Mob targetMob = getTargetMob();
        // Jumps on about 80% of ticks, so floating bobs rather than holding steady.
        if (targetMob.m_217043_().m_188501_() < 0.8f) {
            targetMob.m_21569_().m_24901_();
        }
    }

    // When mounted on a horse, the horse is the one that has to float.
    private Mob getTargetMob() {
        if (this.entity.m_20202_() instanceof HywHorseEntity horse) {
            // Applied on every lookup because the mount can change after construction.
            horse.m_21573_().m_7008_(true);
            return horse;
        }
        return this.entity;
    }
}
