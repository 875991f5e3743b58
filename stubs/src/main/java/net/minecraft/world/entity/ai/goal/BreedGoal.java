// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.goal.BreedGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.animal.Animal;

public class BreedGoal extends Goal {
    protected final Animal animal;
    private final Class<? extends Animal> partnerClass;
    private final double speedModifier;
    @Nullable protected Animal partner;

    public BreedGoal(Animal animal, double speedModifier) {
        this(animal, speedModifier, animal.getClass());
    }

    public BreedGoal(Animal animal, double speedModifier, Class<? extends Animal> partnerClass) {
        this.animal = animal;
        this.speedModifier = speedModifier;
        this.partnerClass = partnerClass;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!this.animal.isInLove()) {
            return false;
        }
        this.partner = this.getFreePartner();
        return this.partner != null;
    }

    @Override
    public boolean canContinueToUse() {
        return this.partner != null && this.partner.isAlive() && this.partner.isInLove();
    }

    @Override
    public void stop() {
        this.partner = null;
    }

    /**
     * This stub only approaches the partner, unlike Minecraft, which keeps a love timer and calls
     * breed once the two are close, so here the goal lasts until either animal leaves love mode or
     * the partner dies.
     */
    @Override
    public void tick() {
        if (this.partner != null) {
            this.animal.getLookControl().setLookAt(this.partner, 10.0F, (float) this.animal.getMaxHeadXRot());
            this.animal.getNavigation().moveTo(this.partner, this.speedModifier);
        }
    }

    @Nullable
    private Animal getFreePartner() {
        Animal best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Animal other : this.animal.level().getEntitiesOfClass(this.partnerClass, this.animal.getBoundingBox().inflate(8.0D), a -> true)) {
            if (this.animal.canMate(other) && this.animal.distanceToSqr(other) < bestDistance) {
                best = other;
                bestDistance = this.animal.distanceToSqr(other);
            }
        }
        return best;
    }
}
