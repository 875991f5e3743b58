// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.goal.FollowParentGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import javax.annotation.Nullable;

import net.minecraft.world.entity.animal.Animal;

public class FollowParentGoal extends Goal {
    private final Animal animal;
    @Nullable private Animal parent;
    private final double speedModifier;

    public FollowParentGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        if (this.animal.getAge() >= 0) {
            return false;
        }
        Animal nearest = null;
        double best = Double.MAX_VALUE;
        for (Animal other : this.animal.level().getEntitiesOfClass(this.animal.getClass(), this.animal.getBoundingBox().inflate(8.0D, 4.0D, 8.0D), a -> true)) {
            if (other.getAge() >= 0) {
                double distance = this.animal.distanceToSqr(other);
                if (distance <= best) {
                    best = distance;
                    nearest = other;
                }
            }
        }
        if (nearest == null || best < 9.0D) {
            return false;
        }
        this.parent = nearest;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.animal.getAge() >= 0 || this.parent == null || !this.parent.isAlive()) {
            return false;
        }
        double distance = this.animal.distanceToSqr(this.parent);
        return distance >= 9.0D && distance <= 256.0D;
    }

    @Override
    public void stop() {
        this.parent = null;
    }

    @Override
    public void tick() {
        // This stub requests a new path every tick, unlike Minecraft, which waits about ten ticks
        // between path requests.
        if (this.parent != null) {
            this.animal.getNavigation().moveTo(this.parent, this.speedModifier);
        }
    }
}
