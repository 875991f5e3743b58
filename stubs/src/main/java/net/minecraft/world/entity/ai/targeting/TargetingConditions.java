// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.targeting.TargetingConditions: only what this mod calls.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();
    private final boolean isCombat;
    private double range = -1.0D;
    private boolean checkLineOfSight = true;
    private boolean testInvisible = true;
    @Nullable private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }

    public static TargetingConditions forNonCombat() { return new TargetingConditions(false); }

    public TargetingConditions copy() {
        TargetingConditions copy = this.isCombat ? forCombat() : forNonCombat();
        copy.range = this.range;
        copy.checkLineOfSight = this.checkLineOfSight;
        copy.testInvisible = this.testInvisible;
        copy.selector = this.selector;
        return copy;
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    public TargetingConditions ignoreInvisibilityTesting() {
        this.testInvisible = false;
        return this;
    }

    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target) {
            return false;
        }
        if (!target.canBeSeenByAnyone()) {
            return false;
        }
        if (this.selector != null && !this.selector.test(target)) {
            return false;
        }
        // With no attacker, a combat check passes even on Peaceful difficulty here, which the game
        // rejects.
        if (attacker == null) {
            return !this.isCombat || target.canBeSeenAsEnemy();
        }
        if (this.isCombat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) {
            return false;
        }
        if (this.range > 0.0D) {
            // Invisible targets always get a fixed 0.07 factor here, where the game scales by the
            // target's visibility to the attacker and keeps at least 2 blocks of range.
            double distance = this.range * (this.testInvisible && target.isInvisible() ? 0.07D : 1.0D);
            if (attacker.distanceToSqr(target.getX(), target.getY(), target.getZ()) > distance * distance) {
                return false;
            }
        }
        if (this.checkLineOfSight && attacker instanceof Mob mob && !mob.getSensing().hasLineOfSight(target)) {
            return false;
        }
        return true;
    }
}
